package de.rendavia.mobileshop.ticketmanager;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Informed about the end of a ticket sync started through TickeosLibrary.
 */
public interface TickeosLibraryTicketSyncEventListener {
    void onTicketSyncFinished();

    void onTicketSyncFailed(HttpResponseStatus status);
}
