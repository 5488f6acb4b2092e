package de.rendavia.mticket.services.sync.tickets;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticketlist.SyncRequestBody;
import de.rendavia.mticket.model.ticketlist.SyncResponse;
import de.rendavia.mticket.model.ticketlist.TicketRequestBody;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.response.SyncRequest;
import de.rendavia.mticket.response.TicketListRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Syncs the tickets of one host: deletes the tickets that are no longer known
 * on the server and downloads the metadata of the new ones.
 */
public class TicketSyncRunnable implements Runnable {

    private static final String TAG = TicketSyncRunnable.class.getSimpleName();

    private TicketSyncService mService;
    /**
     * This latch is shared with the service and counted down exactly once per run(), in the
     * finally block.
     */
    private CountDownLatch mLatch;
    private List<TicketIdentification> mTicketIdentification;
    private String mHost;

    public TicketSyncRunnable(final TicketSyncService service, final CountDownLatch latch,
            final String host, final List<TicketIdentification> ticketIdentification) {
        this.mService = service;
        this.mLatch = latch;
        this.mHost = host;
        this.mTicketIdentification = ticketIdentification;
    }

    @Override
    public void run() {
        try {
            LogCat.v(TAG, "Syncing TicketTemplate for TicketIdentifier " + mTicketIdentification);

            final SyncRequestBody requestBody = new SyncRequestBody(mTicketIdentification);

            final SyncRequest syncRequest = SyncRequest.create(mService, mHost,
                    requestBody);

            final SyncResponse response = (SyncResponse) syncRequest.execute();

            // With no response, nothing is deleted or downloaded for this host.
            if (response != null) {
                handleSyncResponse(response.getTickets());
            }
        } catch (final Exception e) {
            LogCat.e(TAG, "Downloading TicketTemplate FAILED for TicketReference "
                + mTicketIdentification + ". ExceptionMsg: " + e.getMessage());

            LogCat.stackTrace(TAG, "Exception in TicketTemplateTask.run()", e);
            // handed on to the service, which ends the sync with it once every host is done
            mService.mSyncException = e;
        } finally {
            mLatch.countDown();
        }
    }

    private void handleSyncResponse(final List<String> ticketsFromSync)
            throws HttpResponseStatusException, UnsupportedEncodingException,
            InvalidSignatureException, IOException, AuthRequiredException {

        LogCat.v(TAG, "handleSyncResponse: " + ticketsFromSync);

        final TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(mService,
                DatabaseProvider.getInstance(mService));

        // Only tickets of this host and of the active backend are compared, so tickets of other
        // hosts are never deleted here.
        final List<TicketMeta> ticketsInDB = ticketMetaPeer.getAllTickets(mHost,
                BackendManager.getActiveBackend().getKey());

        // Any local ticket whose id is missing from the server list is deleted. An empty server
        // list therefore deletes all of this host's tickets.
        deleteTickets(ticketsFromSync, ticketsInDB);

        downloadMetadata(ticketsFromSync, ticketsInDB);
    }

    /**
     * deletes all tickets which are not synced
     *
     * @param ticketsFromService list with all ticket ids
     * @param ticketsInDB tickets in app database
     */
    private int deleteTickets(final List<String> ticketsFromService,
            final List<TicketMeta> ticketsInDB) {

        LogCat.v(TAG, "deleteTickets");

        int expiredTickets = 0;

        // create new list to save all tickets which should be deleted.
        final List<String> ticketsToDelete = new ArrayList<>();

        // compare the tickets from web service with the ones in database.
        for (final TicketMeta meta : ticketsInDB) {

            // ticket is deleted on server and must be delete at the client!
            if (!ticketsFromService.contains(meta.getTicketId())) {
                // contains() is a linear scan, so this comparison takes time proportional to the
                // product of both list sizes.
                ticketsToDelete.add(meta.getTicketId());
            }
        }

        // Skips the database call when nothing needs to be deleted.
        if (ticketsToDelete.size() > 0) {
            // delete the tickets
            final TicketPeer peer = new TicketPeer(mService,
                    DatabaseProvider.getInstance(mService));
            expiredTickets = peer.deleteTickets(mHost, ticketsToDelete,
                    BackendManager.getActiveBackend().getKey());
        }

        return expiredTickets;
    }

    private void downloadMetadata(final List<String> ticketsFromService,
            final List<TicketMeta> ticketsInDB) throws HttpResponseStatusException,
            UnsupportedEncodingException, InvalidSignatureException, IOException,
            AuthRequiredException {
        LogCat.v(TAG, "downloadMetadata");

        // Copied so that the removals below do not change the server's list. Example: the server
        // returns [A, B, C], the database holds A, and C is in mTicketIdentification. B is then
        // requested by id and C by its full identification.
        final List<String> ticketsToDownload = new ArrayList<>(ticketsFromService);
        //setup AnonymityTicket tickets which should be downloaded
        final List<TicketIdentification> anonyTicktesToDownload = new ArrayList<>();

        for (final TicketMeta meta : ticketsInDB) {
            if (ticketsToDownload.contains(meta.getTicketId())) {
                // remove(Object) drops only the first match, so a duplicated server id would still
                // be requested.
                ticketsToDownload.remove(meta.getTicketId());
            }
        }
        // Tickets passed in for this host are requested with their full identification instead of
        // the id alone.
        for (final TicketIdentification referenceAT : mTicketIdentification) {
            if (ticketsToDownload.contains(referenceAT.getTicketId())) {
                ticketsToDownload.remove(referenceAT.getTicketId());
                anonyTicktesToDownload.add(referenceAT);
            }
        }

        boolean executeRequest = false;
        final TicketRequestBody body = new TicketRequestBody();
        //Set sync detail mode off
        body.setLoadDetails(mService, false);

        if (ticketsToDownload.size() > 0) {
            body.addTicketIds(ticketsToDownload);
            executeRequest = true;
        }
        //if list of Anonymity ticket to download > 0 we set it to the request body
        if (anonyTicktesToDownload.size() > 0) {
            body.addTicketIdentifications(anonyTicktesToDownload);
            executeRequest = true;
        }

        // No request is sent when every server ticket is already stored.
        if (executeRequest) {
            final TicketListRequest tlReq = TicketListRequest.create(mService, mHost,
                    body);
            tlReq.execute();
        }
    }

}
