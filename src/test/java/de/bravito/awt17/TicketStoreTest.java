/*
 * Robolectric tests of ticket storage against the app's database, with the app and ticket library
 * started before each test. They check that stored tickets split into current, future and expired
 * lists by their validity window, and that deleteAll keeps anonymous tickets. They check that
 * batch saves return the ids of saved rows, or none when one insert fails. They also check that
 * equal metas hash alike and that colors survive a round trip through strings. Each ticket is
 * built from a JSON meta string, and results are compared as printed id lists.
 */
package de.bravito.awt17;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.response.LogMessageTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TicketStoreTest {

    /**
     * Robolectric's application context, passed to the library, the storage helper and every table
     * or peer the tests open.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        App.start();
        TickeosLibrary.init(context);
    }

    @Test
    public void storedTicketsAreSortedByValidityAndDeleteAllKeepsAnonymousOnes() throws Exception {
        Map<String, Ticket> tickets = new LinkedHashMap<>();
        // Ticket 1 is anonymous and valid from 2020 to 2099, so it is current. Ticket 2 starts in
        // 2098, so it is future. Ticket 3 ended in 2021, so it is expired.
        tickets.put("1", ticket("1", true, "2020-01-01 00:00:00", "2099-12-31 23:59:59"));
        tickets.put("2", ticket("2", false, "2098-06-01 00:00:00", "2099-12-31 23:59:59"));
        tickets.put("3", ticket("3", false, "2020-01-01 00:00:00", "2021-03-01 00:00:00"));
        TicketStorageHelper.storeTickets(context, "localhost", tickets);

        TicketMetaPeer peer = new TicketMetaPeer(context, DatabaseProvider.getInstance(context));
        assertEquals("[1]", ids(peer.getCurrentTickets()));
        assertEquals("[2]", ids(peer.getFutureTickets()));
        assertEquals("[3]", ids(peer.getExpiredTickets()));
        // dates "yyyy-MM-dd HH:mm:ss" read in the default time zone
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2099-12-31 23:59:59").getTime(),
                peer.getTicketById("1").getValidityEnd());

        // Only ticket 1 is anonymous, so it is the one row left after deleteAll.
        peer.deleteAll();
        assertEquals("[1]", ids(peer.getAllTickets()));
    }

    @Test
    public void savesReturnTheSavedRowsIdsAndNoneWhenTheBatchRollsBack() throws Exception {
        LogMessageTable logs = new LogMessageTable(context, DatabaseProvider.getInstance(context));
        logs.save(new LogMessage());
        logs.save(new LogMessage());
        LogMessage first = logs.getUnsentMessages().get(0);
        first.setErrorcount(1); // as a failed upload saves it back
        // The message already has an id, so saving it back yields a list of just that id.
        assertEquals("[" + first.getMessageId() + "]", logs.save(Collections.singletonList(first)).toString());

        Map<String, Ticket> tickets = new LinkedHashMap<>();
        tickets.put("1", ticket("1", false, "2020-01-01 00:00:00", "2099-12-31 23:59:59"));
        TicketStorageHelper.storeTickets(context, "localhost", tickets);
        TicketMetaPeer peer = new TicketMetaPeer(context, DatabaseProvider.getInstance(context));
        TicketMeta stored = peer.getTicketById("1");
        // Built from meta alone, so no ticket row is stored for it. It takes the stored meta's
        // host and backend key.
        TicketMeta withoutTicket = ticket("2", false, "2020-01-01 00:00:00", "2099-12-31 23:59:59").getMetaObject();
        withoutTicket.setHost("localhost");
        withoutTicket.setBackendKey(stored.getBackendKey());
        // the second has no ticket row, so its insert fails and the whole batch rolls back
        assertEquals("[]", peer.save(Arrays.asList(stored, withoutTicket)).toString());
    }

    @Test
    public void equalMetasHaveEqualHashCodes() {
        TicketMeta parsed = ticket("1", true, "2020-01-01 00:00:00", "2099-12-31 23:59:59").getMetaObject();
        TicketMeta saved = ticket("1", true, "2020-01-01 00:00:00", "2099-12-31 23:59:59").getMetaObject();
        saved.getMetaId(); // as saving it does
        // Calling getMetaId on only one of the two must leave both equality and hash code
        // unchanged.
        assertEquals(parsed, saved);
        assertEquals(parsed.hashCode(), saved.hashCode());
    }

    @Test
    public void colorsParseAndConvertBack() {
        assertEquals(0, GraphicUtils.parseColor(null));
        assertEquals(0, GraphicUtils.parseColor(""));
        // Six hex digits carry no alpha and parse with full alpha 0xFF. The next line shows that
        // alpha 0x80 is kept through convertColorToString.
        assertEquals(0xFF336699, GraphicUtils.parseColor("#336699"));
        assertEquals(0x80336699, GraphicUtils.parseColor(GraphicUtils.convertColorToString(0x80336699)));
    }

    private static Ticket ticket(String purchaseId, boolean anonymous, String begin, String end) {
        Ticket ticket = new Ticket();
        // The begin string serves as both purchase time and validity begin. For example,
        // ticket("3", false, …) gives purchase_id "3", title "T3" and anonymous false.
        ticket.setMeta("{\"purchase_id\":\"" + purchaseId + "\",\"anonymous\":" + anonymous + ",\"title\":\"T" + purchaseId
                + "\",\"purchase_datetime\":\"" + begin + "\",\"validity_begin\":\"" + begin + "\",\"validity_end\":\"" + end + "\"}");
        return ticket;
    }

    /**
     * Ticket ids in list order, printed like "[1, 2]". An empty list gives "[]".
     */
    private static String ids(List<TicketMeta> metas) {
        List<String> ids = new ArrayList<>();
        for (TicketMeta meta : metas) {
            ids.add(meta.getTicketId());
        }
        return ids.toString();
    }
}
