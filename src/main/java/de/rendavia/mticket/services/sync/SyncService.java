/*
 * Keeps the time of the last successful sync under a preference key chosen by each subclass.
 * handleIntent stores the current time, and isFirstSync and getLastSyncDate read it back.
 * Subclasses fill mSyncRequest and mDownloadRequest so that, on failure, doInCaseofException can
 * put the server's response status into the result bundle before the base class handles the rest.
 */
package de.rendavia.mticket.services.sync;

import android.content.Intent;
import android.os.Bundle;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.SharedPrefs;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public abstract class SyncService extends BaseHttpService {

    /**
     * Set by subclasses and read in doInCaseofException to report the HTTP status of a failed
     * call.
     */
    protected BaseHttpRequest<?> mSyncRequest;
    protected BaseHttpRequest<?> mDownloadRequest;

    private MobileShopPrefKey mPrefKey = null;

    public SyncService(final String name, MobileShopPrefKey prefkey) {
        super(name);

        mPrefKey = prefkey;
    }

    @Override
    protected void handleIntent(final Intent intent) throws HttpResponseStatusException,
        UnsupportedEncodingException, InvalidSignatureException, IOException,
        AuthRequiredException {
        // TicketSyncService calls this only after every host synced without a stored error, so
        // only a finished run moves the last sync date forward.
        final Calendar currentTime = ServiceUtils.getCurrentCalendar(getApplicationContext());

        // set the time
        updateLastSyncDateOnSharedPrefs(currentTime);

    }

    protected boolean isFirstSync() {
        // The -1 fallback passed to readLong marks a key that was never written, while a saved
        // current time in millis is not negative.
        return getLastSyncDate() < 0;
    }

    protected long getLastSyncDate() {
        return SharedPrefs.readLong(getApplicationContext(), mPrefKey, -1);
    }

    protected void updateLastSyncDateOnSharedPrefs(final Calendar cal) {
        SharedPrefs.saveLong(getApplicationContext(), mPrefKey, cal.getTimeInMillis());
    }

    /**
     * Adds the {@link HttpResponseStatus} of the sync or download request to the result bundle.
     */
    @Override
    protected Bundle doInCaseofException(final Exception e, final Bundle resultData) {
        HttpResponseStatus httpResponseStatus = null;

        if (mSyncRequest != null && mSyncRequest.getResponse() != null) {
            httpResponseStatus = mSyncRequest.getResponse().getHttpResponseStatus();
        }

        // When both requests have a response, the download status wins because it is read second
        // and overwrites the sync status.
        if (mDownloadRequest != null && mDownloadRequest.getResponse() != null) {
            httpResponseStatus = mDownloadRequest.getResponse().getHttpResponseStatus();
        }

        // If neither request got a response, no status key is put into the bundle.
        if (httpResponseStatus != null) {
            resultData.putParcelable(HTTP_RESPONSE_STATUS, httpResponseStatus);
        }

        return super.doInCaseofException(e, resultData);
    }
}
