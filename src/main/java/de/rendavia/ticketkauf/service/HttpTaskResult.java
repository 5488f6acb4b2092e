/*
 * Pairs, in final fields, a request's parsed result with its raw BaseHttpResponse; HttpRequestTask
 * builds it after a request that succeeded and was not cancelled.
 */
package de.rendavia.ticketkauf.service;

import de.rendavia.mticket.request.BaseHttpResponse;

public class HttpTaskResult<T> {

    private final T mResultObj;
    private final BaseHttpResponse mRawResponse;

    public HttpTaskResult(T resultObj, BaseHttpResponse resp){
        mResultObj = resultObj;
        mRawResponse = resp;
    }

    public BaseHttpResponse getResponse(){
        return mRawResponse;
    }

    public T getResponseObject(){
        return mResultObj;
    }
}
