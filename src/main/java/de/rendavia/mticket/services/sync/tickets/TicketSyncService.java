/*
 * Syncs stored tickets with the server, grouped by host. The tickets named in the start intent
 * plus all anonymous tickets are clustered by host, and each host's group goes to a
 * TicketSyncRunnable on a fixed pool. handleIntent waits on a CountDownLatch that each runnable
 * counts down, then rethrows any failure a runnable stored in mSyncException. Only when none is
 * stored does it call SyncService.handleIntent, which saves the sync time under LAST_TICKET_SYNC.
 * The static start, getResultReceiver and onDestroy share one static intent.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketReference;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.SyncService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Syncs the tickets with the server, one {@link TicketSyncRunnable} per host.
 * Use {@link TicketSyncService#getResultReceiver()} to get the receiver of the service results.
 */
public class TicketSyncService extends SyncService {

    public static final String TAG = TicketSyncService.class.getSimpleName();

    /**
     * Intent of the current run, read by getResultReceiver and cleared in onDestroy.
     */
    private static Intent sIntent = null;
    private static long start_timestamp;
    private static final String TICKETS_TO_SYNC = "tickets_to_sync";

    /**
     * Counts one per host and is created fresh for every handleIntent call.
     */
    private CountDownLatch mSyncLatch;
    /**
     * The failure of a host's sync, set by its TicketSyncRunnable.
     */
    volatile Exception mSyncException;

    public static ServiceResultReceiver getResultReceiver() {
        if (sIntent != null && sIntent.getExtras() != null
            && sIntent.getExtras().containsKey(RESULT_RECEIVER)) {
            return (ServiceResultReceiver) sIntent.getExtras()
                    .get(RESULT_RECEIVER);
        }

        return null;
    }

    /**
     * @param ticketReferences should only be set if only a subset of tickets should be synced
     */
    public static boolean start(final Context c, final ResultReceiver receiver,
            final List<TicketIdentification> ticketReferences) {
        // While the service runs, the call is refused and returns false, so the second caller's
        // receiver and ticket list are dropped.
        if (!isRunning(c)) {
            LogCat.v(TAG, TAG + " starting now");

            //
            // set the start timestamp to measure the last call
            //
            start_timestamp = System.currentTimeMillis();

            // create the intent
            sIntent = new Intent(c, TicketSyncService.class);
            // attach the result receiver
            sIntent.putExtra(RESULT_RECEIVER, receiver);

            // Without tickets no extra is added, and handleIntent then syncs only the anonymous
            // tickets.
            if (ticketReferences != null && ticketReferences.size() > 0) {
                sIntent.putParcelableArrayListExtra(TICKETS_TO_SYNC,
                    ListUtils.getAsTicketReferenceList(ticketReferences));
            }
            c.startService(sIntent);
            return true;
        } else {
            LogCat.v(TAG, TAG + " already running");
            return false;
        }
    }

    public static boolean isRunning(final Context c) {
        return isRunning(c, TicketSyncService.class.getName());
    }

    /**
     * A fresh intent is built here, so stopping does not depend on sIntent still being set.
     */
    public static void stop(final Context c) {
        final Intent intent = new Intent(c, TicketSyncService.class);
        c.stopService(intent);
    }

    public TicketSyncService() {
        super(TAG, MobileShopPrefKey.LAST_TICKET_SYNC);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(final Intent intent) throws HttpResponseStatusException,
        UnsupportedEncodingException, InvalidSignatureException, IOException,
        AuthRequiredException {

        // Explicit tickets come first, and anonymous tickets are appended only when no equal
        // reference is already present, so a ticket in both lists is sent once.
        final List<TicketIdentification> ticketIdentifications = new ArrayList<>();
        if (intent.hasExtra(TICKETS_TO_SYNC)) {
            final List<TicketReference> ticketReferences = intent
                    .getParcelableArrayListExtra(TICKETS_TO_SYNC);
            ticketIdentifications.addAll(ticketReferences);
        }

        final TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(getApplicationContext(),
                mDatabaseProvider);
        List<TicketReference> identifications = ListUtils
                .getAsTicketReferenceList(ticketMetaPeer.getAnonymousTickets());
        for (TicketReference ident : identifications) {
            if (!ticketIdentifications.contains(ident)) {
                ticketIdentifications.add(ident);
            }
        }

        final Map<String, List<TicketIdentification>> ticketMap = ListUtils
                .clusterByHost(ticketIdentifications);
        // One count per host; for example, tickets on two hosts give a count of 2, and with no
        // tickets the count is 0, the wait returns at once and a sync date is still recorded.
        mSyncLatch = new CountDownLatch(ticketMap.size());
        // Reset before the runnables start so that a failure left from an earlier run cannot end
        // this one.
        mSyncException = null;

        final int threads = DeviceUtils.getMaxThreadPoolSize(this);
        final ExecutorService executor = Executors.newFixedThreadPool(threads);

        for (final Map.Entry<String, List<TicketIdentification>> ref : ticketMap.entrySet()) {
            executor.execute(new TicketSyncRunnable(this, mSyncLatch, ref.getKey(), ref.getValue()));
        }
        // let the pool threads end once the submitted tasks are done
        executor.shutdown();

        try {
            mSyncLatch.await();
            LogCat.v(TAG, TAG + " finished. Required time: "
                + (System.currentTimeMillis() - start_timestamp) + "ms");
        } catch (final InterruptedException e) {
            LogCat.v(TAG, "Ticket " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // A failed host ends the sync through onHandleIntent's error path, with no last sync date.
        final Exception failure = mSyncException;
        // If several hosts fail, only the exception stored last is rethrown, since each runnable
        // overwrites the same field.
        if (failure instanceof IOException) {
            throw (IOException) failure;
        } else if (failure instanceof HttpResponseStatusException) {
            throw (HttpResponseStatusException) failure;
        } else if (failure instanceof InvalidSignatureException) {
            throw (InvalidSignatureException) failure;
        } else if (failure instanceof AuthRequiredException) {
            throw (AuthRequiredException) failure;
        } else if (failure != null) {
            throw (RuntimeException) failure;
        }
        // records the last sync date (ServiceUtils.getLastTicketSyncDate)
        super.handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // After this, getResultReceiver returns null until the next start.
        sIntent = null;

        super.onDestroy();
    }

}
