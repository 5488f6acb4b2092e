/*
 * Runs one BaseHttpRequest on a background thread and hands the typed result, together with its
 * raw response, to a listener on the main thread. doInBackground wraps the result and response in
 * an HttpTaskResult. It returns null on failure or cancellation, so onPostExecute then makes no
 * callback. An AuthRequiredException instead calls onAuthRequired directly from the background
 * thread. mRunning is set when background work starts and cleared in onPostExecute or onCancelled.
 */
package de.rendavia.ticketkauf.service;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;

public class HttpRequestTask<T> extends AsyncTask<BaseHttpRequest<T>, Void, HttpTaskResult<T>> {

    public static final String TAG = HttpRequestTask.class.getSimpleName();

    private Context mContext;
    private HttpRequestTask.OnRequestResultListener<T> mListener;
    private BaseHttpRequest<T> mHttpRequest;
    /**
     * Saves the running state, since {@link #isCancelled()} returns {@code true} before {@link #onCancelled()} was
     * called.
     */
    private boolean mRunning = false;

    public HttpRequestTask(Context context, HttpRequestTask.OnRequestResultListener<T> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onCancelled() {
        mRunning = false;
        super.onCancelled();
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    protected HttpTaskResult<T> doInBackground(BaseHttpRequest<T>... requests) {
        mRunning = true;
        HttpTaskResult<T> taskResult = null;

        // Only the first request is used; calling execute with none throws
        // ArrayIndexOutOfBoundsException outside the try.
        mHttpRequest = requests[0];
        try {
            T result = mHttpRequest.execute();

            // A cancel that arrives while execute runs discards the result and also cancels the
            // request.
            if(isCancelled() == false) {
                BaseHttpResponse response = mHttpRequest.getResponse();
                taskResult = new HttpTaskResult<T>(result, response);
            } else {
                LogCat.v(TAG, "doInBackground isCanceled");
                mHttpRequest.cancel();
            }

        } catch (AuthRequiredException e) {
            // This exception is thrown if the user needs to be re-authenticated.
            if(isCancelled() == false && mListener != null) {
                // Runs on the background thread, unlike onRequestResult, so the listener must move
                // any UI work to the main thread itself.
                mListener.onAuthRequired();
            }

            return null;
        } catch (Exception e) {
            new BaseHttpResponse(mContext, e);
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }

        return taskResult;
    }

    @Override
    protected void onPostExecute(HttpTaskResult<T> result) {
        if(isCancelled() == false) {
            // Failed requests yield null and are dropped without any callback.
            if(result != null && mListener != null) {
                mListener.onRequestResult(result);
            }
        }

        mRunning = false;
    }

    public interface OnRequestResultListener<T> {
        public void onRequestResult(HttpTaskResult<T> result);
        public void onAuthRequired();
    }
}
