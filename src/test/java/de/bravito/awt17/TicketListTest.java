/*
 * Robolectric tests of the ticket list screen. Each test syncs tickets from a local stub ticket
 * server through the app's ticket manager and runs the services those syncs start. It then opens
 * TicketListHost activities and checks tabs, rows, the login panel, dialogs and which service
 * starts next. Tickets must be stored before a list opens, so every test syncs and runs services
 * first. Opened controllers collect in hosts so tearDown can destroy them. tearDown also removes
 * the Changes listener, which is registered through a static method, and stops whichever server is
 * current.
 */
package de.bravito.awt17;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ticketserver.TicketServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest {

    /**
     * Reassigned when a test restarts the server, so tearDown stops the one that is running at the
     * end.
     */
    private TicketServer server;
    private App app;
    /**
     * Every controller that open() builds; a test that destroys one itself takes it out first, so
     * tearDown never destroys it twice.
     */
    private final List<ActivityController<TicketListHost>> hosts = new ArrayList<>();
    /**
     * JUnit makes a fresh test instance per test, so each test starts with an empty record.
     */
    private final Changes changes = new Changes();

    @Before
    public void setUp() throws Exception {
        app = App.start();
        // The stub data the server serves is named by the stub.data system property.
        server = App.startTicketServer(System.getProperty("stub.data"));
    }

    @After
    public void tearDown() {
        // the list's fragments stay registered with the library until they are destroyed
        for (ActivityController<TicketListHost> host : hosts) {
            host.pause().stop().destroy();
        }
        // Runs whether or not the test added the listener.
        TicketListPagerFragment.removeTicketChangeListener(changes);
        server.stop();
    }

    @Test
    public void theListShowsTheSyncedTicketsInTheirTabs() throws Exception {
        // Three syncs are only queued here; the next call runs the services they started.
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        app.ticketManager.SyncTickets("100002", "K7Q2-1002", "localhost");
        app.ticketManager.SyncTickets("100003", "K7Q2-1003", "localhost");
        App.runStartedServices();
        TicketListHost host = open();

        ViewPager pager = (ViewPager) host.findViewById(R.id.tickeos_ticketlist_pager);
        assertEquals(View.GONE, host.findViewById(R.id.tickeos_ticketlist_login).getVisibility());
        // Joining the three titles with spaces checks all tabs and their order in one assertion.
        assertEquals("AKTUELL ZUKÜNFTIG ABGELAUFEN", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        // Each row's last entry is arrow for a ready ticket; a failed download shows error in its
        // place.
        assertEquals("[Tagesticket | gueltig bis 31.12.2099 23:59 | Ticket-Nr. 100001 | arrow]", host.rows(0).toString());
        assertEquals("[Monatskarte | gueltig ab 01.06.2098 00:00 | Ticket-Nr. 100002 | arrow]", host.rows(1).toString());
        assertEquals("[Einzelfahrt | gueltig bis 01.03.2021 10:00 | Ticket-Nr. 100003 | arrow]", host.rows(2).toString());
        // The expected footer is built from the library's own last sync time with the same
        // pattern, so the check does not depend on when the test runs.
        String synced = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(TickeosLibrary.getLastTicketSyncDate(host)));
        assertEquals("Zuletzt aktualisiert am " + synced, TicketListHost.text(host.tab(0), R.id.tickeos_listview_footer));

        shadowOf(host).clickMenuItem(R.id.action_refresh);
        // nextService only peeks, so the started intent stays queued.
        assertEquals(TicketSyncService.class.getName(), nextService());
    }

    @Test
    public void theLoginPanelShowsUntilThereAreTicketsAndTheLastTabComesBack() throws Exception {
        // Opened before any sync, so no tickets exist yet.
        TicketListHost first = open();
        assertEquals(View.VISIBLE, first.findViewById(R.id.tickeos_ticketlist_login).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.tickeos_ticketlist_pager).getVisibility());
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        App.runStartedServices();
        ((ViewPager) first.findViewById(R.id.tickeos_ticketlist_pager)).setCurrentItem(1);
        // remove(0) also drops the controller from hosts, so tearDown skips it.
        hosts.remove(0).pause().stop().destroy();

        TicketListHost second = open();
        assertEquals(View.VISIBLE, second.findViewById(R.id.tickeos_ticketlist_pager).getVisibility());
        assertEquals(1, ((ViewPager) second.findViewById(R.id.tickeos_ticketlist_pager)).getCurrentItem());
        // The only stored ticket is not in tab 1, so that tab shows its empty text.
        assertEquals("Keine zukünftigen Tickets vorhanden.", TicketListHost.text(second.tab(1), R.id.tickeos_ticketlist_empty));
    }

    @Test
    public void aFailedTemplateDownloadMarksTheRowAndTheDialogRetriesIt() throws Exception {
        TickeosLibrary.syncTickets(app.activity, LibraryCallsTest.ticket("100001", "K7Q2-1001"), true, false);
        App.runStartedServices();
        // Stopping the server after the sync means the list's downloads fail, which marks the row
        // with error.
        server.stop();
        TicketListHost host = open();
        assertEquals("[Tagesticket | gueltig bis 31.12.2099 23:59 | Ticket-Nr. 100001 | error]", host.rows(0).toString());

        ListView list = (ListView) host.tab(0).findViewById(R.id.tickeos_ticketlist_listview);
        // Clicking position 0 with no view and id 0 is enough to open the failure dialog.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download fehlgeschlagen", shadowOf(dialog).getTitle().toString());
        // The server is restarted before the retry is clicked so the retried download can succeed,
        // and the field is updated so tearDown stops this one.
        server = App.startTicketServer(System.getProperty("stub.data"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread, which starts the download service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TicketDownloadService.class.getName(), nextService());
        App.runStartedServices();
        assertEquals("[Tagesticket | gueltig bis 31.12.2099 23:59 | Ticket-Nr. 100001 | arrow]", host.rows(0).toString());
    }

    @Test
    public void aRefreshWithTheServerStoppedShowsTheNetworkErrorAndTheListenersHearFailed() throws Exception {
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        App.runStartedServices();
        TicketListHost host = open();
        // Taken after the list opened; the assertion below expects only the refresh's failure in
        // it.
        List<String> heard = App.syncHeard();
        server.stop();

        shadowOf(host).clickMenuItem(R.id.action_refresh);
        App.runStartedServices();

        // Compared with the string resource, so the check does not depend on the title's wording.
        assertEquals(host.getString(R.string.error_network_unreachable_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("[failed " + HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT + "]", heard.toString());
    }

    @Test
    public void theTimerTellsTheTabsOfATicketChangeOnTheMainThread() throws Exception {
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        App.runStartedServices();
        // Added before the activity is built, so the first date asked for is due at once.
        TicketListPagerFragment.addTicketChangeListener(changes);
        hosts.add(Robolectric.buildActivity(TicketListHost.class).setup()); // its timer fires at once
        // Three entries are expected: the first ask returns now, the change is delivered on the
        // main thread because waitFor idles its looper, and the second ask returns a day later.
        TicketScreenTest.waitFor(() -> changes.heard.size() > 2);
        assertEquals("[asked, changed on main, asked]", changes.heard.toString());
    }

    @Test
    public void aSyncThatFinishesWhileTheListIsStoppedSchedulesNoTimer() throws Exception {
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        App.runStartedServices();
        // Paused and stopped before the listener is added.
        ActivityController<TicketListHost> host = Robolectric.buildActivity(TicketListHost.class).setup().pause().stop();
        TicketListPagerFragment.addTicketChangeListener(changes);
        // The list's own sync finishes while the list is stopped.
        App.runStartedServices(); // the list's own sync finishes now
        host.destroy();
        // The change is heard but no next date is asked for, so no timer is scheduled.
        assertEquals("[changed on main]", changes.heard.toString());
    }

    /** A view with time-dependent ticket state, as the list's tabs are: its first change is due now. */
    private static class Changes implements TicketListPagerFragment.TicketChangeListener {
        /**
         * Copy-on-write because entries can come from a timer thread while the test thread reads
         * the list in waitFor.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        public Date getNextTicketChangeDate() {
            heard.add("asked");
            // The add above makes the size 1 on the first call, which returns now; every later
            // call returns now plus 86400000 ms, i.e. 24 hours.
            return new Date(System.currentTimeMillis() + (heard.size() == 1 ? 0 : 86400000));
        }

        public void onTicketChange() {
            // Records which thread delivered the change, so the tests can see it reached the main
            // thread.
            heard.add("changed on " + (Looper.getMainLooper().isCurrentThread() ? "main" : "timer"));
        }
    }

    /** Opens the ticket list in the host app's activity and lets the services it starts run. */
    private TicketListHost open() {
        // setup() runs the activity through create, start and resume.
        ActivityController<TicketListHost> host = Robolectric.buildActivity(TicketListHost.class).setup();
        hosts.add(host);
        // Lets the services the list started on opening finish before the test reads it.
        App.runStartedServices();
        return host.get();
    }

    private static String nextService() {
        // Class name of the next started service's component, read without taking it off the
        // queue.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName();
    }
}
