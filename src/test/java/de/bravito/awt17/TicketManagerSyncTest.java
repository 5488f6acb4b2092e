/*
 * Robolectric tests of the library's ticket sync and log service against a local stub ticket
 * server. They cover stored tickets and the download events listeners hear, and the download
 * confirmation that is sent and then deleted. They also check failures with the server stopped,
 * two sync intents on one service instance, and deleting tickets the server no longer lists. The
 * rest cover the connectivity receiver, service threads that must end, and log dates set on
 * several threads at once. setUp starts the app and the server and tearDown stops the server;
 * tests that restart it assign the field, so the new one is stopped. Services started by a call
 * run only when App.runStartedServices is called.
 */
package de.bravito.awt17;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.receiver.ConnectivityChangeReceiver;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.response.LogMessageTable;
import de.rendavia.mticket.services.log.LogService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ticketserver.TicketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketManagerSyncTest {

    /**
     * The Robolectric application, used for all library and database queries.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TicketServer server;
    private App app;

    @Before
    public void setUp() throws Exception {
        app = App.start();
        server = App.startTicketServer(System.getProperty("stub.data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncTicketsStoresTheTicketAndSendsTheDownloadConfirmation() throws Exception {
        final List<String> heard = new ArrayList<>();
        TickeosLibraryTicketDownloadEventListener listener = new TickeosLibraryTicketDownloadEventListener() {
            // Each handler records the event with the ticket's id; id() turns a null ticket into
            // null, as in the download service's final event.
            public void onTicketDownloadStarted(TicketIdentification ticket) { heard.add("started " + id(ticket)); }
            public void onTicketDownloadFinished(TicketIdentification ticket) { heard.add("finished " + id(ticket)); }
            public void onTicketDownloadFailed(TicketIdentification ticket, HttpResponseStatus status) { heard.add("failed " + id(ticket)); }
        };
        TickeosLibrary.addLibraryEventListener(listener);
        // The listener is registered through a static method, so finally removes it even when the
        // sync throws.
        try {
            app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
            App.runStartedServices();
        } finally {
            TickeosLibrary.removeLibraryEventListener(listener);
        }

        List<Ticket> tickets = TickeosLibrary.getTickets(context);
        assertEquals(1, tickets.size());
        assertEquals("Tagesticket", tickets.get(0).getMetaObject().getTitle());
        assertTrue(tickets.get(0).hasTemplate());
        // each ticket's download, then the download service's end
        assertEquals("[started 100001, finished 100001, finished null]", heard.toString());
        // LogService sent the confirmation, and the 200 deleted it
        assertEquals(1, server.getLogMessages().size());
        // The confirmation is identified by the message_code field of the JSON the server
        // received.
        assertEquals("ticket_download_confirm", server.getLogMessages().get(0).get("message_code").getAsString());
        // Reads the app's own log table: after the confirmation was sent, nothing is left unsent.
        assertTrue(new LogMessageTable(context, DatabaseProvider.getInstance(context)).getUnsentMessages().isEmpty());
    }

    @Test
    public void aWrongCustomerCodeStoresNothing() throws Exception {
        // Same ticket id with a customer code the server rejects.
        app.ticketManager.SyncTickets("100001", "WRONG", "localhost");
        App.runStartedServices();

        assertTrue(TickeosLibrary.getTickets(context).isEmpty());
    }

    @Test
    public void aSilentSyncWithTheServerStoppedShowsNoDialogAndTheListenersHearFailed() throws Exception {
        // Collected before the server stops, so the failure below is recorded.
        List<String> heard = App.syncHeard();
        server.stop();

        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        App.runStartedServices();

        // This sync is silent, so a failure raises no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[failed " + HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT + "]", heard.toString());
    }

    @Test
    public void twoSyncsQueuedOnOneServiceEachReportToTheirOwnCaller() throws Exception {
        // Stopped first, so both queued syncs fail and reach their error handling.
        server.stop();
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        // A second sync intent, queued behind the first on the same service class.
        TickeosLibrary.syncTickets(app.activity, LibraryCallsTest.ticket("100002", "K7Q2-1002"), false, false);

        // Android hands both queued intents to the same service instance
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The controller handles only the intent it was built with, here the first one queued.
        TicketSyncService service = Robolectric.buildIntentService(TicketSyncService.class,
                application.getNextStartedService()).create().handleIntent().get();
        // onHandleIntent is protected in IntentService, so reflection with setAccessible calls it
        // directly on the same instance with the second queued intent.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, application.getNextStartedService());
        // Runs what the sync posted to the main thread, where the dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();

        // the second, not silent caller shows its error
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aLogWithoutHostEndsTheLogServiceAndLeavesNoThreads() throws Exception {
        // Snapshot of the live threads, so only threads created during the test count.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // as the ticket screen saves a display failure: without a host
        LogHelper.saveLogMessage(context, LogHelper.createTicketDisplayFailureLog("100001", "no header"));
        // The saved message has no host, which is the case this test runs through LogService.
        LogService.start(context);
        App.runStartedServices();

        // Polls up to 50 times at 100 ms, about 5 seconds, for new pool threads to end.
        for (int i = 0; i < 50 && newPoolThreads(before); i++) {
            Thread.sleep(100);
        }
        assertFalse(newPoolThreads(before));
    }

    @Test
    public void aTicketTheServerNoLongerListsIsDeletedByTheNextSync() throws Exception {
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        App.runStartedServices();
        server.stop();
        // The restarted server replaces the quoted id "100001" with "100009" in its JSON, so it no
        // longer lists the first ticket.
        server = App.startTicketServer(json -> json.replace("\"100001\"", "\"100009\""));

        app.ticketManager.SyncTickets("100002", "K7Q2-1002", "localhost");
        App.runStartedServices();

        List<Ticket> tickets = TickeosLibrary.getTickets(context);
        assertEquals(1, tickets.size());
        // Only the newly synced ticket is left, so the sync deleted the unlisted one.
        assertEquals("100002", tickets.get(0).getPurchaseId());
    }

    @Test
    public void aConnectivityChangeStartsLogServiceOnlyWhileConnected() {
        ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();
        // A non-connectivity action starts nothing; getNextStartedService takes each intent off
        // the queue, so each check sees only the latest onReceive.
        receiver.onReceive(context, new Intent("android.intent.action.AIRPLANE_MODE"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(LogService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info and no networks, the device reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void logMessagesDatedOnSeveralThreadsAtOnceKeepTheirDates() throws Exception {
        // Four threads set dates on their own messages at the same time.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<String>> wrong = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Each thread starts 40,000,000,000 ms (about 463 days) after the last, so the threads
            // format different times.
            final long start = t * 40000000000L;
            wrong.add(threads.submit(new Callable<String>() {
                public String call() {
                    // A SimpleDateFormat per thread, because instances are not thread-safe; it is
                    // the reference for each date.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    LogMessage message = new LogMessage();
                    // 3000 steps of 61000 ms cover about 51 hours; 61 seconds changes both the
                    // second and the minute at each step.
                    for (long time = start; time < start + 3000 * 61000L; time += 61000L) {
                        message.setDate(time);
                        if (!message.getDate().equals(format.format(new Date(time)))) {
                            // The first mismatch is returned as text so the failing assertion
                            // shows it; null means every date matched.
                            return message.getDate() + " for " + format.format(new Date(time));
                        }
                    }
                    return null;
                }
            }));
        }
        for (Future<String> result : wrong) {
            // get() waits for each thread and rethrows anything its task threw.
            assertNull(result.get());
        }
        threads.shutdown();
    }

    private static boolean newPoolThreads(Set<Thread> before) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads from Executors' default factory are named "pool-…", which is what this
            // counts.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a null ticket to null instead of throwing.
     */
    private static String id(TicketIdentification ticket) {
        return ticket == null ? null : ticket.getTicketId();
    }
}
