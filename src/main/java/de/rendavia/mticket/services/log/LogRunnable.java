/*
 * Uploads one host's log messages in chunks and updates the local log table according to each
 * answer, then counts down a latch shared with the caller. Every chunk is its own upload request.
 * An OK answer deletes the messages the response lists, SYSTEM_MAINTENANCE leaves them as they
 * are, and any other status raises their error count and moves their retry date three hours ahead.
 * The listed exceptions are caught per chunk, so later chunks are still sent and the latch is
 * still counted down once after the loop.
 */
package de.rendavia.mticket.services.log;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.log.LogResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.response.LogMessageTable;
import de.rendavia.mticket.response.LogUploadRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LogRunnable implements Runnable {

    private static final String TAG = LogRunnable.class.getSimpleName();
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 milliseconds.
     */
    private static final int RETRY_DELAY = 3 * 60 * 60 * 1000; // 3 hrs

    private final CountDownLatch mLatch;
    private final BaseHttpService mService;
    private final String mHost;
    private final List<LogMessage> mLogs;
    private final int mLogsPerRequest;
    private final LogMessageTable mPeer;

    public LogRunnable(BaseHttpService service,
            CountDownLatch latch,
            String host,
            List<LogMessage> logs,
            int logsPerRequest) {
        this.mService = service;
        this.mLatch = latch;
        this.mHost = host;
        this.mLogs = logs;
        this.mLogsPerRequest = logsPerRequest;

        // Each runnable builds its own table object over the shared DatabaseProvider instance.
        this.mPeer = new LogMessageTable(service.getApplicationContext(), DatabaseProvider
                .getInstance(service.getApplicationContext()));
    }

    @Override
    public void run() {
        // Example: 25 messages with logsPerRequest 10 give three requests of 10, 10 and 5
        // messages.
        for (List<LogMessage> list : chopList(mLogs, mLogsPerRequest)) {
            try {
                LogResponse response = (LogResponse) LogUploadRequest.create(mService, mHost, list).execute();
                handleResponse(response);

            } catch (HttpResponseStatusException | InvalidSignatureException | IOException | AuthRequiredException
                    | RuntimeException e) {
                // ignored; the remaining chunks are still sent, and the latch is counted down
            }
        }

        mLatch.countDown();
    }

    protected List<List<LogMessage>> chopList(List<LogMessage> list, int desiredListSize) {

        LogCat.v(TAG, "chopList: " + list.size());
        List<List<LogMessage>> result = new ArrayList<>();
        // desiredListSize must be positive; with 0 the index never advances and a non-empty list
        // loops forever. An empty list yields no chunks.
        for (int i = 0; i < list.size(); i += desiredListSize) {
            // subList returns views backed by the given list, so that list must not be
            // structurally changed while the chunks are in use.
            result.add(list.subList(i, Math.min(i + desiredListSize, list.size())));
        }

        return result;
    }

    private void handleResponse(LogResponse response) {
        LogCat.v(TAG, "handleResponse");
        // With no status in the response, nothing in the table is changed.
        if (response.getStatus() != null) {
            LogCat.v(TAG, "handleResponse " + response.getStatus());
            switch (response.getStatus().getStatusCode()) {
                // Deletes the messages listed in the response, not necessarily the chunk that was
                // sent.
                case HttpResponseStatus.OK:
                    // SUCCESS
                    mPeer.delete(response.getLogMessages());
                    break;
                case HttpResponseStatus.SYSTEM_MAINTENANCE:
                    // NO-SUCCESS
                    break;
                default:
                    // ERROR
                    raiseErrorCount(response.getLogMessages());
                    break;
            }
        }
    }

    private void raiseErrorCount(List<LogMessage> logs) {
        LogCat.v(TAG, "raiseErrorCount");

        // Example: a failure at time T gives every message in the list a retry date of T +
        // 10,800,000 ms; all of them share the same value.
        long retrydate = System.currentTimeMillis();
        retrydate += RETRY_DELAY;

        for (LogMessage log : logs) {
            log.setErrorcount(log.getErrorcount() + 1);
            log.setRetrydate(retrydate);
        }

        mPeer.save(logs);

    }
}
