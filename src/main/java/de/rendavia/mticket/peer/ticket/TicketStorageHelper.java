/*
 * Writes downloaded tickets and their meta entries to the database and removes stored template
 * content again. storeTickets stamps each ticket with the host, its map key as purchase id and the
 * active backend key, then saves the ticket, its meta entry and a download-confirmation log.
 * deleteTemplates clears template columns through TicketPeer and then records the cleared state on
 * each TicketMeta through TicketMetaPeer.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * Helper class to store tickets into the database.
 */
public class TicketStorageHelper {
    private static final String TAG = TicketStorageHelper.class.getSimpleName();

    /**
     * Only static methods are offered, so no instance is created.
     */
    private TicketStorageHelper() {
    }

    /**
     * Stores the given tickets into the database.
     *
     * @param context the application context
     * @param host    the host
     * @param tickets the tickets to be stored into the database, may be null
     */
    public static void storeTickets(Context context, String host, Map<String, Ticket> tickets) {
        if (tickets != null) {
            TicketPeer ticketPeer = new TicketPeer(context, DatabaseProvider.getInstance(context));
            TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(context, DatabaseProvider.getInstance(context));
            // Read once before the loop, so every ticket in this call gets the same backend key.
            String activeBackend = BackendManager.getActiveBackend().getKey();
            for (Map.Entry<String, Ticket> ticketEntry : tickets.entrySet()) {
                try {
                    Ticket ticket = ticketEntry.getValue();
                    ticket.setHost(host);
                    // The map key becomes the purchase id, which together with host and backend
                    // key is what TicketPeer matches rows on.
                    ticket.setPurchaseId(ticketEntry.getKey());
                    ticket.setBackendKey(activeBackend);
                    // The ticket row is saved before its meta entry, so a failure in the meta step
                    // still leaves the ticket row stored.
                    ticketPeer.save(ticket);
                    TicketMeta ticketMeta = ticket.getMetaObject();
                    TicketTemplate template = ticket.getTemplateObject();
                    boolean hasTemplate = (null != template);
                    if (ticketMeta != null) {
                        ticketMeta.setHost(host);
                        ticketMeta.setBackendKey(activeBackend);
                        // The meta flag records whether a template object came with this ticket.
                        ticketMeta.setTemplate(hasTemplate);
                        LogCat.v(TAG, "meta: " + ticketMeta.toString());
                        ticketMetaPeer.save(ticketMeta);
                    }
                    if (hasTemplate) {
                        saveTicketDownloadConfirmLog(context, host, template);
                    }
                } catch (RuntimeException e) {
                    StringWriter errors = new StringWriter();
                    PrintWriter pw = new PrintWriter(errors);
                    e.printStackTrace(pw);
                    pw.flush();
                    LogMessage logMsg = LogHelper.createTicketDisplayFailureLog(ticketEntry.getKey(), e.getClass().getSimpleName() + " in TicketStorageHelper.storeTickets(). Message: " + e.getMessage() + " StackTrace: " + errors.toString());
                    LogHelper.saveLogMessage(context, logMsg);
                    throw e;
                }
            }
        }
    }

    private static void saveTicketDownloadConfirmLog(Context context, String host, TicketTemplate template) {
        LogMessage logMsg = LogHelper.createTicketDownloadConfirmLog(host, template);
        LogHelper.saveLogMessage(context, logMsg);
    }

    /**
     * Delete the downloaded template content and sets the template property of {@link TicketMeta} to false.
     * The TicketMeta object will not be deleted from the database.
     *
     * @param context     the application context
     * @param ticketMetas the tickets whose templates shall be deleted, may be null
     */
    public static void deleteTemplates(Context context, List<TicketMeta> ticketMetas) {
        if (ticketMetas != null) {
            TicketPeer ticketPeer = new TicketPeer(context, DatabaseProvider.getInstance(context));
            // The returned count is not checked, so the flags below are cleared and saved even
            // when the peer rolled back its updates.
            ticketPeer.deleteTemplates(ticketMetas);
            for (TicketMeta ticket : ticketMetas) {
                LogCat.v(TAG, "Deleting TicketTemplate of TicketId " + ticket.getTicketId());
                ticket.setTemplate(false);
            }
            TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(context, DatabaseProvider.getInstance(context));
            ticketMetaPeer.save(ticketMetas);
        }
    }
}
