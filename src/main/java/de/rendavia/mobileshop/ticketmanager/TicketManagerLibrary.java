package de.rendavia.mobileshop.ticketmanager;

import android.content.Context;

import de.rendavia.mobileshop.ticketmanager.ticket.TickeosTicketActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;

import java.util.List;

/**
 * This class provides an easy to use interface to the TicketManager.
 * You can interact with TickeOS using static methods, which mostly delegate to {@link TickeosLibrary}.
 */
public class TicketManagerLibrary {
    /**
     * Adds a listener that should receive any update events from the library regarding ticket sync.
     *
     * @param listener a valid listener
     * @return true, if listener was successfully added, false if listener is null
     */
    public static boolean addLibraryEventListener(TickeosLibraryTicketSyncEventListener listener) {
        // Null is rejected, and a duplicate listener returns false, as in TickeosLibrary.
        return TickeosLibrary.addLibraryEventListener(listener);
    }

    /**
     * Adds a listener that should receive any update events from the library regarding ticket details download.
     *
     * @param listener a valid listener
     * @return true, if listener was successfully added, false if listener is null
     */
    public static boolean addLibraryEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        return TickeosLibrary.addLibraryEventListener(listener);
    }

    /**
     * Removes a TickeosLibraryEventListener from the active listeners list.
     * @param listener a valid listener
     * @return true, if listener was successfully removed
     */
    public static boolean removeLibraryEventListener(TickeosLibraryTicketSyncEventListener listener) {
        // Returns false for null or for a listener that was never added.
        return TickeosLibrary.removeLibraryEventListener(listener);
    }

    /**
     * Removes a TickeosLibraryEventListener from the active listeners list.
     * @param listener a valid listener
     * @return true, if listener was successfully removed
     */
    public static boolean removeLibraryEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        return TickeosLibrary.removeLibraryEventListener(listener);
    }

    /**
     * Syncs the tickets of the user and downloads the ticket templates afterwards.
     * If the ticketIds param is set, the synced tickets are limited to this list.
     *
     * @param context any context
     * @param ticketIds specific tickets
     * @param silent if true, errors are handled silently.
     *
     * @return true if sync was started
     */
    public static boolean syncTickets(final Context context, final List<TicketIdentification> ticketIds, final boolean silent) {
        // Always requests ticket templates after a successful sync. That request passes a null
        // list, not ticketIds.
        return TickeosLibrary.syncTickets(context, ticketIds, silent, true);
    }

    /**
     * Download specified ticket templates.
     *
     * @param context any context
     * @param ticketIds specific tickets
     * @return true if download was started
     */
    public static boolean downloadTicketTemplates(final Context context, final List<TicketIdentification> ticketIds) {
        return TickeosLibrary.downloadTicketTemplates(context, ticketIds);
    }

    /**
     * Get all available tickets.
     *
     * @param context any context
     * @return list of tickets
     */
    public static List<TicketMeta> getTickets(final Context context) {
        // Unlike TickeosLibrary.getTickets, this returns TicketMeta rows from TicketMetaPeer and
        // does not filter by the active backend key.
        TickeosLibrary.init(context);

        final TicketMetaPeer ticketPeer = new TicketMetaPeer(context, DatabaseProvider.getInstance(context));
        return ticketPeer.getAllTickets();
    }

    /**
     * Show specified ticket in own activity.
     *
     * @param context any context
     * @param ticketIdentification ticket identification
     * @throws TickeosTicketActivity.TicketNotFoundException
     */
    public static void showTicket(final Context context, final TicketIdentification ticketIdentification) throws TickeosTicketActivity.TicketNotFoundException {
        // TickeosLibrary.showTicket runs init itself.
        TickeosLibrary.showTicket(context, ticketIdentification);
    }

    /**
     * Update credentials of the active backend.
     *
     * @param context any context
     * @param appName appname
     * @param apiKey api key
     *
     * @return true if backend credentials have been updated
     */
    public static boolean updateBackendCredentials(final Context context, final String appName, final String apiKey) {
        // init loads the active backend, which must exist before its key is read on the next line.
        // The credentials are changed only on the in-memory Backend object.
        TickeosLibrary.init(context);

        return TickeosLibrary.updateBackend(context, BackendManager.getActiveBackend().getKey(), appName, apiKey);
    }
}
