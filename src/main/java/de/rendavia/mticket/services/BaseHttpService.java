package de.rendavia.mticket.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * A base class for services that report their results to a {@link ResultReceiver}.
 */
public abstract class BaseHttpService extends IntentService {

    /**
     * Bundle keys shared with ServiceResultReceiver and ServiceResultConverter, which read results
     * back by these exact strings. Renaming one side alone makes that data vanish from the result.
     */
    public static final String EXCEPTION = "exception";
    public static final String HTTP_RESPONSE_STATUS = "http_response_status";
    public static final String SERVICE_NAME = "service_name";
    protected static final String RESULT_RECEIVER = "result_receiver";

    private static final String TAG = BaseHttpService.class.getSimpleName();

    protected DatabaseProvider mDatabaseProvider;
    private ResultReceiver mResultReceiver;

    public BaseHttpService(String name) {
        super(name);
    }

    /**
     * Check if a Service already running.
     *
     * @param context
     *         the context to work with
     * @param serviceClassName
     *         the class name of the provided service
     *
     * @return true if service is already running
     */
    protected static boolean isRunning(Context context, String serviceClassName) {

        // Integer.MAX_VALUE asks for every running service, so no size limit can hide a match.
        // Matching is an exact compare against the fully qualified class name.
        List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

        // An empty list yields false, the same as no match.
        if (serviceList.size() > 0) {
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The provider is fetched on every create. It is closed after each handled intent and
        // again in onDestroy.
        mDatabaseProvider = DatabaseProvider.getInstance(getApplicationContext());
    }

    /**
     * This method is invoked on the worker thread with a request
     * to process. Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently
     * from other application logic.
     *
     * @param intent
     *         The value passed to
     *         {@link android.content.Context#startService(Intent)}.
     *         This may be null if the service is being restarted after
     *         its process has gone away; see
     *         {@link android.app.Service#onStartCommand}
     *         for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays OK unless handleIntent throws an Exception.
        ServiceResult result = ServiceResult.OK;

        // Built before the work so SERVICE_NAME is present in both success and error results.
        Bundle resultData = getServiceResultBundle();
        try {
            handleIntent(intent);
        } catch (HttpResponseStatusException e) {
            result = ServiceResult.ERROR;
            HttpResponseStatus httpResponseStatus = e.getHttpResponseStatus();
            if (httpResponseStatus != null) {
                resultData.putParcelable(BaseHttpService.HTTP_RESPONSE_STATUS, httpResponseStatus);
            }
        } catch (Exception e) {
            result = ServiceResult.ERROR;
            // Other exceptions are wrapped in a BaseHttpResponse to derive a status. The exception
            // is then stored under EXCEPTION through the overridable hook below.
            BaseHttpResponse httpResponse = new BaseHttpResponse(this, e);
            HttpResponseStatus httpResponseStatus = httpResponse.getHttpResponseStatus();
            if (httpResponseStatus != null) {
                resultData.putParcelable(BaseHttpService.HTTP_RESPONSE_STATUS, httpResponseStatus);
            }

            doInCaseofException(e, resultData);

            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike. A Throwable that is not an Exception still closes
            // the provider, but it skips sendResult.
            mDatabaseProvider.close();
        }
        // The intent may be null on restart; then only a receiver already cached can get the
        // result.
        sendResult(intent, result, resultData);
    }

    /**
     * Override point for adding data on failure. A null exception adds nothing, and the same
     * bundle is returned.
     */
    protected Bundle doInCaseofException(Exception e, Bundle resultData) {
        if (e != null) {
            resultData.putSerializable(EXCEPTION, e);
        }
        return resultData;
    }

    /**
     * Implement this to do your work. The Intents are queued and
     * processed one at a time.
     *
     * @param intent
     *         The values passed for the intent.
     */
    protected abstract void handleIntent(Intent intent) throws Exception;

    /**
     * Stored under SERVICE_NAME in every result bundle.
     */
    protected abstract String getServiceName();

    /**
     * The receiver where results are forwarded from this service.
     *
     * @param intent
     *         the intent which must contain the {@link ResultReceiver}.
     *
     * @return resultReceiver
     */
    protected ResultReceiver getReceiver(final Intent intent) {
        // The intent's own receiver is taken and cached; an intent without one, or a null intent
        // on restart, gets the receiver cached last.
        if (intent != null) {
            final Bundle b = intent.getExtras();
            if (b != null && b.containsKey(RESULT_RECEIVER)) {
                mResultReceiver = (ResultReceiver) b.get(RESULT_RECEIVER);
            }
        }
        return mResultReceiver;
    }

    /**
     * @return the resultData Bundle for the ResultReceiver.
     */
    public Bundle getServiceResultBundle() {
        final Bundle resultData = new Bundle();
        resultData.putString(SERVICE_NAME, getServiceName());
        return resultData;
    }

    /**
     * Sends the {@code result} data to a register {@link ResultReceiver}.
     *
     * @param intent
     * @param result
     * @param resultData
     */
    protected void sendResult(final Intent intent, final ServiceResult result, final Bundle resultData) {
        // With no receiver the result is dropped.
        if (getReceiver(intent) != null) {
            getReceiver(intent).send(result.key, resultData);
        }
    }

    @Override
    public void onDestroy() {
        mDatabaseProvider.close();
        super.onDestroy();
    }

    public enum ServiceResult {
        /**
         * The key values are the resultCode that ServiceResultReceiver compares against, so both
         * sides must change together.
         */
        OK(1), PROGRESS(0), ERROR(-1);

        ServiceResult(final int key) {
            this.key = key;
        }

        public int key;
    }
}
