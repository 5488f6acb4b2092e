package de.rendavia.mobileshop.ticketmanager;

import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Informed about the download of single tickets started through TickeosLibrary.
 */
public interface TickeosLibraryTicketDownloadEventListener {
    void onTicketDownloadStarted(TicketIdentification ticketIdent);

    void onTicketDownloadFinished(TicketIdentification ticketIdent);

    void onTicketDownloadFailed(TicketIdentification ticketIdent, HttpResponseStatus status);
}
