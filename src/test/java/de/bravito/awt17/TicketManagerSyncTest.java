package de.bravito.awt17;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mticket.model.ticket.Ticket;

import java.util.List;

import ticketserver.TicketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TicketManagerSyncTest {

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
    public void syncTicketsStoresMetaAndTemplate() throws Exception {
        app.ticketManager.SyncTickets("100001", "K7Q2-1001", "localhost");
        App.runStartedServices();
        List<Ticket> tickets = TickeosLibrary.getTickets(RuntimeEnvironment.getApplication());
        assertEquals(1, tickets.size());
        assertTrue(tickets.get(0).hasTemplate());
        System.out.println("LOGS " + server.getLogMessages());
    }
}
