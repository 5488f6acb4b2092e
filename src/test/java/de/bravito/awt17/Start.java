package de.bravito.awt17;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mticket.model.ticket.Ticket;

import ticketserver.TicketServer;

/**
 * The start (README): the app under Robolectric, with the stand-in ticket server on this machine,
 * driven as its JavaScript side would drive TicketManagerAndroid.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        App app = App.start();
        System.out.println("MainActivity started: " + app.activity.getClass().getName() + ", content "
                + ((android.view.ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
        System.out.println("Module found: " + app.ticketManager.getName());

        TicketServer server = App.startTicketServer(System.getProperty("stub.data"));
        try {
            System.out.println("SyncTickets(\"100001\", \"K7Q2-1001\", \"localhost\")");
            app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
            App.runStartedServices();
            for (Ticket ticket : TickeosLibrary.getTickets(RuntimeEnvironment.getApplication())) {
                System.out.println("Stored ticket " + ticket.getPurchaseId() + " from " + ticket.getHost() + ": "
                        + ticket.getMetaObject().getTitle() + ", template " + (ticket.hasTemplate() ? "present" : "missing"));
            }
            System.out.println("Log messages the server got: " + server.getLogMessages());
        } finally {
            server.stop();
        }
    }
}
