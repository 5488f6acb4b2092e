/*
 * Uploads stored log messages when the device is online, in two phases that share one thread pool.
 * First, unsent messages are grouped by host and each group goes to a LogRunnable sending ten per
 * request; the service blocks until every group's runnable has counted down the first latch. Then
 * retryable messages are grouped and sent one per request, the pool is shut down, and the service
 * waits on the second latch. Last, the table deletes the messages it treats as failed. Because the
 * retryable query runs only after the first wait, it sees the table as phase one left it.
 */
package de.rendavia.mticket.services.log;

import android.content.Context;
import android.content.Intent;

import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.response.LogMessageTable;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogService extends BaseHttpService {

    private static final int MAX_ERRORCOUNT = 3;
    private static final String TAG = LogService.class.getSimpleName();

    /**
     * Holds the intent from the most recent call to start.
     */
    private static Intent sIntent = null;

    private CountDownLatch mNewLatch;
    private CountDownLatch mErrorLatch;
    private LogMessageTable mPeer;

    private static final int LOGS_PER_REQUEST_DEFAULT = 10;
    private static final int LOGS_PER_REQUEST_ERROR = 1;

    public LogService() {
        this(LogService.class.getName());
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name
     *         Used to name the worker thread, important only for debugging.
     */
    public LogService(String name) {
        super(name);
    }

    /**
     * Returns true only when a new start was issued, false when a LogService already shows up
     * among the running services.
     */
    public static boolean start(Context context) {
        if (!isRunning(context)) {
            LogCat.v(TAG, TAG + " starting now");
            sIntent = new Intent(context, LogService.class);
            context.startService(sIntent);
            return true;
        }
        LogCat.v(TAG, TAG + " already running");
        return false;
    }

    public static boolean isRunning(Context context) {
        return isRunning(context, LogService.class.getName());
    }

    @Override
    protected void handleIntent(Intent intent) throws HttpResponseStatusException, UnsupportedEncodingException, InvalidSignatureException, IOException, AuthRequiredException {
        LogCat.v(TAG, "handleIntent()");
        if (DeviceUtils.isConnectedToInternet(this)) {

            mPeer = new LogMessageTable(this, DatabaseProvider.getInstance(this));
            // The pool size comes from DeviceUtils; hosts beyond that size wait in the pool's
            // queue.
            ExecutorService executor = Executors.newFixedThreadPool(DeviceUtils.getMaxThreadPoolSize(this));

            // sending new messages
            Map<String, List<LogMessage>> map = ListUtils.clusterByHost(mPeer.getUnsentMessages());
            // One count per host, matching one countDown per LogRunnable; with no unsent messages
            // the count is zero and await returns at once.
            mNewLatch = new CountDownLatch(map.size());

            for (Map.Entry<String, List<LogMessage>> entry : map.entrySet()) {
                executor.execute(new LogRunnable(this, mNewLatch, entry.getKey(),
                        entry.getValue(), LOGS_PER_REQUEST_DEFAULT));
            }

            try {

                // An interruption is only logged; the method goes on to the retry phase even if
                // some uploads are still running.
                mNewLatch.await(); // wait until all new messages sent

                LogCat.v(TAG, "Sending default logs finished.");

            } catch (InterruptedException e) {
                LogCat.v(TAG, "Sending default logs " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }

            // sending error messages
            map = ListUtils.clusterByHost(mPeer.getRetryableMessages());
            // Retries use batches of one, so a single bad message only fails its own request.
            mErrorLatch = new CountDownLatch(map.size());

            for (Map.Entry<String, List<LogMessage>> entry : map.entrySet()) {
                executor.execute(new LogRunnable(this, mErrorLatch, entry.getKey(),
                        entry.getValue(), LOGS_PER_REQUEST_ERROR));
            }
            // let the pool threads end once the submitted tasks are done
            executor.shutdown();

            try {
                // Waits for the retry runnables; shutdown above lets already submitted tasks
                // finish.
                mErrorLatch.await(); // wait until all error messages sent
                LogCat.v(TAG, "Sending error logs finished.");
            } catch (InterruptedException e) {
                LogCat.v(TAG, "Sending error logs " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }

            // removing failed messages
            mPeer.deleteFailedMessages();
        }
    }

    @Override
    protected String getServiceName() {
        // TAG is the simple class name, which BaseHttpService puts into the result bundle as
        // SERVICE_NAME and a sync listener receives on success.
        return TAG;
    }
}
