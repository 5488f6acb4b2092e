/*
 * Static NFC queries on the default adapter; each check looks the adapter up again and treats a
 * missing adapter as false, so callers need no null check.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * Access to the device's NFC adapter.
 */
public class NfcHelper {

    private NfcHelper() {
    }

    /**
     * Null if the device has no NFC.
     */
    public static NfcAdapter getNfcAdapter(Context context) {
        return NfcAdapter.getDefaultAdapter(context);
    }

    public static boolean isNfcCapable(Context context) {
        return getNfcAdapter(context) != null;
    }

    public static boolean isNfcEnabled(Context context) {
        NfcAdapter adapter = getNfcAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isAndroidBeamEnabled(Context context) {
        NfcAdapter adapter = getNfcAdapter(context);
        // Beam counts as enabled only when NFC is switched on and NDEF push is enabled.
        return adapter != null && adapter.isEnabled() && adapter.isNdefPushEnabled();
    }
}
