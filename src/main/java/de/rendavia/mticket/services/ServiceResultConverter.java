package de.rendavia.mticket.services;

import android.os.Bundle;

import de.rendavia.mticket.request.HttpResponseStatus;

public class ServiceResultConverter {

    /**
     * Converts a resultData Bundle to Http Response Status
     * @param resultData
     * @return HttpResponseStatus with -1 status code if data is not HttpResponseStatus data
     */
    public static HttpResponseStatus convertToHttpResponseStatus(Bundle resultData){
        // Never returns null. A missing or null status becomes a new status with code -1. The
        // stored exception is attached only if the status has none yet. resultData must not be
        // null.
        HttpResponseStatus status = null;

        if (resultData.containsKey(BaseHttpService.HTTP_RESPONSE_STATUS)) {
            status = resultData.getParcelable(BaseHttpService.HTTP_RESPONSE_STATUS);
        }
        if (status == null) {
            status = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
        }

        if (resultData.containsKey(BaseHttpService.EXCEPTION) && !status
                .hasException()) {
            Exception e =(Exception)  resultData.getSerializable(BaseHttpService.EXCEPTION);
            status.setException(e);
        }

        return status;
    }
}
