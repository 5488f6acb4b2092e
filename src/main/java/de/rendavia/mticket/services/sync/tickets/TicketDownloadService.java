/*
 * Downloads full ticket templates, either for the tickets named in the start intent or for every
 * stored ticket still lacking one, after first removing expired templates. The static start, stop
 * and getResultReceiver share one static intent, so only one run is tracked at a time, and
 * onDestroy clears it. handleIntent builds the work list, and downloadTicketTemplates hands each
 * ticket to a TicketTemplateTask on a fixed pool. It then blocks on a CountDownLatch that every
 * task counts down in its finally block, while each task reports PROGRESS and then OK or ERROR
 * through the receiver held in the intent.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.NfcHelper;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketReference;
import de.rendavia.mticket.model.ticketlist.TicketRequestBody;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.peer.ticket.TicketStorageHelper;
import de.rendavia.mticket.response.TicketListRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.log.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the TicketTemplates of already downloaded Tickets (TicketMeta).
 * Use {@link TicketDownloadService#getResultReceiver()} to get the receiver
 * of the service results.
 */
public class TicketDownloadService extends BaseHttpService {

    public static final String TAG = TicketDownloadService.class.getSimpleName();

    /**
     * Holds the intent of the running service; it is null before the first start and after the
     * service is destroyed.
     */
    private static Intent sIntent = null;
    /**
     * Sized to the number of tickets in one run; every TicketTemplateTask counts it down once,
     * whether it succeeds or fails.
     */
    private CountDownLatch mLatch;
    /**
     * Static so that the elapsed time logged at the end of handleIntent is measured from the
     * latest start call.
     */
    private static long sTimestampStart;
    private static final String TICKETS_TO_DOWNLOAD = "ticket_to_download";

    public static final String TICKET_IDENTIFICATION = "ticket_identification";

    /**
     * @param tickets that should be downloaded. If null or empty, the templates of all tickets
     *                without a template are downloaded.
     */
    public static boolean start(final Context c, final ResultReceiver receiver,
            final List<TicketIdentification> tickets) {

        // A second call while the service runs returns false and leaves sIntent unchanged, so the
        // earlier receiver keeps getting the results.
        if (!isRunning(c)) {
            LogCat.v(TAG, TAG + " starting now");

            //
            // set the start timestamp to measure the last call
            //
            sTimestampStart = System.currentTimeMillis();

            // create the intent
            sIntent = new Intent(c, TicketDownloadService.class);
            // attach the result receiver
            sIntent.putExtra(RESULT_RECEIVER, receiver);

            // An empty list is treated like null: no extra is added, and handleIntent then picks
            // the stored tickets lacking a template.
            if (tickets != null && tickets.size() > 0) {
                sIntent.putParcelableArrayListExtra(TICKETS_TO_DOWNLOAD,
                    ListUtils.getAsTicketReferenceList(tickets));
            }

            c.startService(sIntent);

            return true;
        } else {
            LogCat.v(TAG, TAG + " already running");
            return false;
        }
    }

    /**
     * retrieves the ticketTemplates of all tickets without a template
     */
    public static boolean start(final Context c, final ResultReceiver receiver) {
        return start(c, receiver, null);
    }

    public static boolean isRunning(final Context c) {
        return isRunning(c, TAG);
    }

    /**
     * Works only for a run launched through start; once onDestroy has cleared sIntent, nothing
     * happens.
     */
    public static void stop(final Context c) {
        if (sIntent != null) {
            c.stopService(sIntent);
        }
    }

    public static ServiceResultReceiver getResultReceiver() {
        if (sIntent != null && sIntent.getExtras() != null
            && sIntent.getExtras().containsKey(RESULT_RECEIVER)) {
            // Callers of start must pass a ServiceResultReceiver for this cast to succeed.
            return (ServiceResultReceiver) sIntent.getExtras()
                    .get(RESULT_RECEIVER);
        }

        return null;
    }

    private TicketMetaPeer mMetaPeer;

    public TicketDownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the application context, which a service only has once it is created, so it is
        // built here and not in the constructor.
        mMetaPeer = new TicketMetaPeer(getApplicationContext(), mDatabaseProvider);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(final Intent intent) throws Exception {
        LogCat.v(TAG, "handleIntent");

        // The ticket list is read once and used both to find expired templates and, when no
        // explicit list was given, to pick the tickets to download.
        final List<TicketMeta> ticketMetaList = mMetaPeer.getAllTickets();

        final List<TicketMeta> templatesToDelete = getExpiredTicketTemplates(ticketMetaList);

        final List<TicketIdentification> ticketReferenceList;

        // Delete all expired templates
        deleteTicketTemplates(templatesToDelete);

        // Aztec content of the same expired tickets is removed only when the active backend
        // supports NFC ticket control and the device is NFC capable.
        if (BackendManager.getActiveBackend().hasFeatureTicketControlNfc()
            && NfcHelper.isNfcCapable(this)) {
            deleteAztecContent(templatesToDelete);
        }

        // Tickets passed to start skip the template checks below, so they are downloaded even if
        // they already have a template.
        if (intent.hasExtra(TICKETS_TO_DOWNLOAD)) {
            final List<TicketReference> extraTicketRefList = intent
                    .getParcelableArrayListExtra(TICKETS_TO_DOWNLOAD);

            ticketReferenceList = new ArrayList<>(extraTicketRefList.size());
            ticketReferenceList.addAll(extraTicketRefList);
        } else {
            ticketReferenceList = getTicketsToDownload(ticketMetaList);
        }

        // Start the ticket template download here
        downloadTicketTemplates(ticketReferenceList, intent);

        LogCat.v(TAG, TAG + " finished. Required time: "
            + (System.currentTimeMillis() - sTimestampStart) + "ms");
    }

    /**
     * Picks tickets whose template exists and is expired; tickets without a template are never
     * included, and null input gives an empty list.
     */
    private List<TicketMeta> getExpiredTicketTemplates(final List<TicketMeta> tickets) {
        final List<TicketMeta> noTemplateList = new ArrayList<>();

        if (tickets == null) {
            return noTemplateList;
        }

        for (final TicketMeta meta : tickets) {
            if (meta.hasTemplate() && meta.isTemplateExpired(this)) {
                noTemplateList.add(meta);
            }
        }

        return noTemplateList;
    }

    private void deleteTicketTemplates(final List<TicketMeta> ticketMetaList) {

        TicketStorageHelper.deleteTemplates(this, ticketMetaList);
    }

    private void deleteAztecContent(final List<TicketMeta> ticketMetaList) {
        if (ticketMetaList == null) {
            return;
        }

        final TicketPeer ticketPeer = new TicketPeer(getApplicationContext(), mDatabaseProvider);

        for (final TicketMeta meta : ticketMetaList) {
            LogCat.v(TAG, "Deleting TicketTemplate of TicketId " + meta.getTicketId());

            ticketPeer.deleteAztecContent(meta.getHost(), meta.getTicketId(),
                    meta.getBackendKey());
        }
    }

    /**
     * A ticket is picked only if it has no template and isTemplateExpired is false; null input
     * gives an empty list.
     */
    private List<TicketIdentification> getTicketsToDownload(final List<TicketMeta> tickets) {
        final List<TicketIdentification> noTemplateList = new ArrayList<>();

        if (tickets == null) {
            return noTemplateList;
        }

        for (final TicketMeta meta : tickets) {
            if (!meta.hasTemplate() && !meta.isTemplateExpired(this)) {
                noTemplateList.add(meta);
            }
        }

        return noTemplateList;
    }

    private void downloadTicketTemplates(final List<TicketIdentification> refList,
            final Intent intent) {
        // One count per ticket; with an empty list the latch starts at zero, await returns at once
        // and LogService is not started.
        mLatch = new CountDownLatch(refList.size());

        // The pool size comes from the device; for example, with 4 threads and 10 tickets at most
        // 4 downloads run at a time and the rest wait in the pool's queue.
        final int threads = DeviceUtils.getMaxThreadPoolSize(this);
        final ExecutorService executor = Executors.newFixedThreadPool(threads);

        for (final TicketIdentification ref : refList) {
            executor.execute(new TicketTemplateTask(ref, intent));
        }
        // let the pool threads end once the submitted tasks are done
        executor.shutdown();
        try {
            // Blocks the thread running handleIntent until every task has counted down, so the
            // timing log in handleIntent covers all downloads.
            mLatch.await();
            LogCat.v(TAG, "downloadTicketTemplates finished.");

            if (refList.size() > 0) {
                LogService.start(getApplicationContext());
            }
        } catch (final InterruptedException e) {
            // On interrupt the wait is abandoned and only logged; tasks still running keep
            // reporting through the receiver.
            LogCat.v(TAG, "downloadTicketTemplates() " + e.getClass().getSimpleName() + ": "
                + e.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        // Clearing the static intent makes getResultReceiver return null and stop do nothing once
        // the service has ended.
        sIntent = null;

        super.onDestroy();
    }

    /**
     * Downloads one ticket's template and fills its own result bundle, so the receiver can tell
     * tickets apart by TICKET_IDENTIFICATION.
     */
    private class TicketTemplateTask implements Runnable {
        private TicketIdentification mTicketIdentification;
        private Intent mIntent;

        public TicketTemplateTask(final TicketIdentification ticketIdent, final Intent intent) {
            this.mTicketIdentification = ticketIdent;
            this.mIntent = intent;
        }

        @Override
        public void run() {
            final Bundle bundle = getServiceResultBundle();

            if (mTicketIdentification != null) {
                bundle.putParcelable(TICKET_IDENTIFICATION,
                    new TicketReference(mTicketIdentification));
            }

            try {
                LogCat.v(TAG, "Downloading TicketTemplate for TicketIdentifier "
                    + mTicketIdentification);
                // create a request body to get a single TicketTemplate
                final TicketRequestBody requestBody = new TicketRequestBody();

                requestBody.addTicket(mTicketIdentification);
                // Detail loading is switched on here, unlike the metadata download in
                // TicketSyncRunnable, which passes false.
                requestBody.setLoadDetails(getApplicationContext(), true);

                final TicketListRequest request = TicketListRequest
                        .create(getApplicationContext(), mTicketIdentification.getHost(),
                                requestBody);

                // PROGRESS is sent before the request runs, so a ticket's results are PROGRESS
                // followed by one of OK or ERROR.
                sendResult(mIntent, ServiceResult.PROGRESS, bundle);

                request.execute();

                sendResult(mIntent, ServiceResult.OK, bundle);
            } catch (final Exception e) {
                LogCat.e(TAG, "Downloading TicketTemplate FAILED for TicketReference "
                    + mTicketIdentification + ". ExceptionMsg: " + e.getMessage());

                LogCat.stackTrace(TAG, "Exception in TicketTemplateTask.run()", e);
                // The exception travels in the bundle so the receiver sees why this one ticket
                // failed, while the other tasks go on.
                bundle.putSerializable(EXCEPTION, e);
                sendResult(mIntent, ServiceResult.ERROR, bundle);
            } finally {
                // Counted down in finally so that a failing ticket cannot leave
                // downloadTicketTemplates waiting forever.
                mLatch.countDown();
            }
        }
    }

}
