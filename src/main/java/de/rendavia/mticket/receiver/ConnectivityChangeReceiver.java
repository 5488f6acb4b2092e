/*
 * Starts LogService when a connectivity-change broadcast arrives while the device has internet
 * access. Other actions and offline states only lead to, at most, a verbose log line.
 */
package de.rendavia.mticket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.services.log.LogService;

/**
 * Receives broadcasts about changes in the network connectivity and starts the LogService
 * when the device is connected to the internet.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null && CONNECTIVITY_CHANGE_ACTION.equals(intent.getAction())) {
            // The broadcast alone does not mean a connection is up, so access is checked before
            // the service starts.
            if (DeviceUtils.isConnectedToInternet(context)) {
                LogCat.v(TAG, "Connected to internet");
                LogService.start(context);
            } else {
                LogCat.v(TAG, "No internet connection");
            }
        }
    }
}
