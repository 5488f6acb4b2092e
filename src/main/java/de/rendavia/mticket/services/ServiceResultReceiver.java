/*
 * Receives the result codes that a BaseHttpService sends and passes them on to the listener given
 * at construction. Each listener constructor sets only its own field, so a receiver built that way
 * serves either sync or download callbacks, and one built with only a handler ignores every
 * result. Sync listeners hear OK and ERROR; download listeners also hear PROGRESS, together with
 * the ticket identification read from the result bundle. On ERROR, the bundle is turned into an
 * HttpResponseStatus before the listener is called.
 */
package de.rendavia.mticket.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;

/**
 * The ServiceResultReceiver, which initially must be added to any {@link BaseHttpService}.
 * Listeners can be registered by constructor, either for a sync service or for a download service.
 *
 */
public class ServiceResultReceiver extends ResultReceiver {

    public static final String TAG = ServiceResultReceiver.class.getSimpleName();

    private SyncServiceListener mSyncServiceListener;
    private DownloadServiceListener mDownloadServiceListener;

    public interface SyncServiceListener {
        void onServiceFinished(final String serviceName);
        void onServiceFailed(final HttpResponseStatus responseStatus);
    }

    public interface DownloadServiceListener {
        void onDownloadStarted(final TicketIdentification ticketId);
        void onDownloadFinished(final TicketIdentification ticketId);
        void onDownloadFailed(final TicketIdentification ticketId, HttpResponseStatus responseStatus);
    }

    /**
     * Create a new ResultReceiver to receive results.  Your
     * &quot;onReceiveResult&quot; method will be called on the thread of
     * the given handler.
     *
     * @param handler
     */
    public ServiceResultReceiver(final Handler handler) {
        // With this constructor alone both listener fields stay null, so onReceiveResult has
        // nothing to call.
        super(handler);
    }

    /**
     * Constructs a SyncServiceResultReceiver with a given Listener for
     * {@link #onReceiveResult(int, android.os.Bundle)}
     *
     * @param handler
     * @param syncServiceListener
     */
    public ServiceResultReceiver(final Handler handler, final SyncServiceListener syncServiceListener) {
        this(handler);
        mSyncServiceListener = syncServiceListener;
    }

    /**
     * Constructs a DownloadServiceResultReceiver with a given Listener for
     * {@link #onReceiveResult(int, android.os.Bundle)}
     *
     * @param handler
     * @param downloadServiceListener
     */
    public ServiceResultReceiver(final Handler handler, final DownloadServiceListener downloadServiceListener) {
        this(handler);
        mDownloadServiceListener = downloadServiceListener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        if (mSyncServiceListener != null) {
            // OK has key 1 and ERROR has key -1; PROGRESS (0) gets no sync callback.
            if (resultCode == BaseHttpService.ServiceResult.OK.key) {
                // This fallback is used when the bundle is null or has no SERVICE_NAME entry,
                // which BaseHttpService normally adds through getServiceResultBundle.
                String serviceName = "unknown";
                if (resultData != null) {
                    if (resultData.containsKey(BaseHttpService.SERVICE_NAME)) {
                        serviceName = resultData.getString(BaseHttpService.SERVICE_NAME);
                    }
                }
                mSyncServiceListener.onServiceFinished(serviceName);
            } else if (resultCode == BaseHttpService.ServiceResult.ERROR.key) {
                mSyncServiceListener.onServiceFailed(convertResultDataToHttpResponseStatus(resultData));
            }
        }
        if (mDownloadServiceListener != null) {
            // A download listener gets started for PROGRESS (0), finished for OK (1) and failed
            // for ERROR (-1), in that order of checks.
            if (resultCode == BaseHttpService.ServiceResult.PROGRESS.key) {
                mDownloadServiceListener.onDownloadStarted(getTicketIdFormResultData(resultData));
            } else if (resultCode == BaseHttpService.ServiceResult.OK.key) {
                mDownloadServiceListener.onDownloadFinished(getTicketIdFormResultData(resultData));
            } else if (resultCode == BaseHttpService.ServiceResult.ERROR.key) {
                mDownloadServiceListener.onDownloadFailed(getTicketIdFormResultData(resultData),
                        convertResultDataToHttpResponseStatus(resultData));
            }
        }
    }

    /**
     * Applies the same rules as ServiceResultConverter: the parcelled status from the bundle if
     * there is one, otherwise a new UNKNOWN_ERROR status. Example: a bundle holding only an
     * EXCEPTION entry yields an UNKNOWN_ERROR status that carries that exception.
     */
    private HttpResponseStatus convertResultDataToHttpResponseStatus(Bundle resultData){
        HttpResponseStatus status = null;
        if(resultData.containsKey(BaseHttpService.HTTP_RESPONSE_STATUS)) {
            status = resultData.getParcelable(BaseHttpService.HTTP_RESPONSE_STATUS);
        }
        if(status == null) {
            status = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
        }

        // An exception already set on the parcelled status is kept; the serialized one from the
        // bundle is attached only when the status has none.
        if(resultData.containsKey(BaseHttpService.EXCEPTION) && !status.hasException()){
            Exception e = (Exception)resultData.getSerializable(BaseHttpService.EXCEPTION);
            status.setException(e);
        }

        return status;
    }

    private TicketIdentification getTicketIdFormResultData(final Bundle resultData) {
        // Bundle.getParcelable returns null for a missing key, so a bundle without
        // TICKET_IDENTIFICATION hands the listener a null ticket id.
        return resultData.getParcelable(TicketDownloadService.TICKET_IDENTIFICATION);
    }
}
