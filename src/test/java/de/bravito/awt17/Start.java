/*
 * Prints a walk-through of the app as JavaScript would drive TicketManagerAndroid, with no
 * assertions, so only exceptions stop it. It syncs three tickets, prints the stored tickets and
 * the server's log messages, renders the library's ticket list in TicketListHost, opens the ticket
 * screen for one ticket to print its header areas and pages, and then asks for an unknown ticket.
 * The server is stopped in finally even when a step throws.
 */
package de.bravito.awt17;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.ticket.TickeosTicketActivity;
import de.rendavia.mticket.model.ticket.Ticket;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.util.List;

import ticketserver.TicketServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the app under Robolectric, with the stand-in ticket server on this machine,
 * driven as its JavaScript side would drive TicketManagerAndroid.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Runs before the server starts, so the database and log statics are cleared and
        // startTicketServer's init sees this test's application.
        App app = App.start();
        System.out.println("MainActivity started: " + app.activity.getClass().getName() + ", content "
                + ((android.view.ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
        System.out.println("Module found: " + app.ticketManager.getName());

        TicketServer server = App.startTicketServer(System.getProperty("stub.data"));
        try {
            // Each SyncTickets call only starts services; running them before the next call makes
            // the three syncs happen one after another, in this order.
            for (String[] ticket : new String[][] {{"100001", "K7Q2-1001"}, {"100002", "K7Q2-1002"}, {"100003", "K7Q2-1003"}}) {
                System.out.println("SyncTickets(\"" + ticket[0] + "\", \"" + ticket[1] + "\", \"localhost\")");
                app.ticketManager.SyncTickets(ticket[0], ticket[1], "localhost");
                App.runStartedServices();
            }
            for (Ticket ticket : TickeosLibrary.getTickets(RuntimeEnvironment.getApplication())) {
                System.out.println("Stored ticket " + ticket.getPurchaseId() + " from " + ticket.getHost() + ": "
                        + ticket.getMetaObject().getTitle() + ", template " + (ticket.hasTemplate() ? "present" : "missing"));
            }
            System.out.println("Log messages the server got: " + server.getLogMessages());

            // Setting up the list host can start services of its own, so they are run before the
            // tabs are read.
            ActivityController<TicketListHost> list = Robolectric.buildActivity(TicketListHost.class).setup();
            App.runStartedServices();
            PagerAdapter tabs = ((ViewPager) list.get().findViewById(R.id.tickeos_ticketlist_pager)).getAdapter();
            for (int tab = 0; tab < tabs.getCount(); tab++) {
                // An empty tab prints the text of its empty view instead of an empty row list.
                List<String> rows = list.get().rows(tab);
                System.out.println("Ticket list, tab " + tabs.getPageTitle(tab) + ": "
                        + (rows.isEmpty() ? TicketListHost.text(list.get().tab(tab), R.id.tickeos_ticketlist_empty) : rows));
            }
            System.out.println("Ticket list footer: " + TicketListHost.text(list.get().tab(0), R.id.tickeos_listview_footer));
            list.pause().stop().destroy();

            System.out.println("ShowTicket(\"100001\", \"K7Q2-1001\", \"localhost\")");
            // ShowTicket only records an activity start; the intent is taken from the shadow and
            // the activity is built from it by hand.
            app.ticketManager.ShowTicket("100001", "K7Q2-1001", "localhost");
            Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            TickeosTicketActivity screen = Robolectric.buildActivity(TickeosTicketActivity.class, shown).setup().get();
            System.out.println("Opened " + shown.getComponent().getShortClassName());
            String[] names = {"background", "left", "top", "bottom", "right"};
            // names and areas are matched by index, so both arrays must keep the same order.
            int[] areas = {R.id.tickeos_ticket_header_background, R.id.tickeos_ticket_header_left,
                    R.id.tickeos_ticket_header_top, R.id.tickeos_ticket_header_buttom, R.id.tickeos_ticket_header_right};
            for (int i = 0; i < areas.length; i++) {
                ViewGroup area = (ViewGroup) screen.findViewById(areas[i]);
                // Only each area's first child is reported; an area with no children prints
                // "empty".
                View view = area.getChildCount() == 0 ? null : area.getChildAt(0);
                System.out.println("  header " + names[i] + ": " + (view == null ? "empty"
                        : view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName()));
            }
            ViewGroup pager = (ViewGroup) screen.findViewById(R.id.tickeos_ticket_view_pager);
            System.out.println("  pages: " + pager.getChildCount() + ", page indicator "
                    + (screen.findViewById(R.id.tickeos_ticket_page_indicator).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            // The first page is taken to be a WebView; its HTML is read from the last
            // loadDataWithBaseURL call, and only the first line is printed.
            String html = shadowOf((WebView) pager.getChildAt(0)).getLastLoadDataWithBaseURL().data;
            System.out.println("  page 1, first line: " + html.split("\n")[0]);

            System.out.println("ShowTicket(\"999999\", \"K7Q2-1001\", \"localhost\")");
            // For an unknown purchase id, the first log entry under the module name's tag is
            // printed, along with the next started activity, which is null when none was started.
            app.ticketManager.ShowTicket("999999", "K7Q2-1001", "localhost");
            System.out.println("  logged: " + ShadowLog.getLogsForTag(app.ticketManager.getName()).get(0).msg + "; activity opened: "
                    + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
