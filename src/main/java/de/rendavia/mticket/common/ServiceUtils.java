package de.rendavia.mticket.common;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.ticket.TicketPeer;

import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers over SharedPrefs for the server clock offset, sync markers and the data reset
 * after a language or host change.
 */
public class ServiceUtils {
    private static final String TAG = ServiceUtils.class.getSimpleName();
    /**
     * Process-wide cache of SERVER_TIME_OFFSET, where null means not read yet. It is read from
     * prefs only once, so the offset must be written through saveServerTimeOffset, or readers keep
     * the old value until the process restarts.
     */
    private static Long cachedServerTimeOffset = null;

    private ServiceUtils() {
    }

    public static Calendar getCurrentCalendar(Context context) {
        Calendar cal = Calendar.getInstance();
        // Only the instant is corrected by the server offset. Time zone and locale stay the device
        // defaults.
        cal.setTimeInMillis(getCurrentTimestamp(context));
        return cal;
    }

    /**
     * Get the current timestamp, corrected by the stored server time offset.
     *
     * @param context The current context
     * @return the current system timestamp plus the server time offset.
     */
    public static long getCurrentTimestamp(Context context) {
        long offset = getServerTimeOffset(context);
        // Example: device clock 1000000 ms and offset -250 gives 999750. The offset is negative
        // when the device clock runs ahead of the server.
        return System.currentTimeMillis() + offset;
    }

    public static long getServerTimeOffset(Context context) {
        if (cachedServerTimeOffset == null) {
            // When nothing was ever saved the offset is 0, so timestamps equal the device clock.
            cachedServerTimeOffset = SharedPrefs.readLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, 0L);
        }
        return cachedServerTimeOffset;
    }

    public static void saveServerTimeOffset(Context context, long offset) {
        // The cache and the stored value are updated together so later reads see the new offset
        // without re-reading prefs.
        cachedServerTimeOffset = offset;
        SharedPrefs.saveLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, offset);
    }

    public static boolean hasUnacknowledgedPurchaseAttempt(Context context) {
        return SharedPrefs.readBoolean(context, MobileShopPrefKey.PURCHASE_IN_PROGRESS, false);
    }

    public static boolean isFirstManifestSync(Context context) {
        // The default of -1 marks a sync that never happened. Any negative stored value also
        // counts as a first sync.
        return getLastManifestSyncDate(context) < 0;
    }

    public static long getLastManifestSyncDate(Context context) {
        return SharedPrefs.readLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1);
    }

    public static String getAnonymousType(Context context) {
        return SharedPrefs.readString(context, MobileShopPrefKey.ANONYMOUS_TYPE, "none");
    }

    public static boolean isDefaultPaymentMethodSettable(Context context) {
        return SharedPrefs.readBoolean(context, MobileShopPrefKey.DEFAULT_PAYMENT_METHOD_SETTABLE, true);
    }

    public static boolean isFirstTicketSync(Context context) {
        // Same -1 rule as the manifest marker. clearDataIfNecessary removes this key to force a
        // first sync again.
        return getLastTicketSyncDate(context) < 0;
    }

    public static long getLastTicketSyncDate(Context context) {
        return SharedPrefs.readLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, -1);
    }

    /**
     * Check if the language set at the device has changed since last start.
     * In case it's changed, save the new value.
     *
     * @param context Current context.
     * @return <code>true</code> if the language has changed, <code>false</code> otherwise.
     */
    private static boolean saveLanguageIfChanged(Context context) {
        // retrieve new language
        String currentLang = Locale.getDefault().getDisplayLanguage();

        boolean changed = false;
        final String oldLang = SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "");
        // New language detected => save, so we can retrieve it next time
        if (!oldLang.equals(currentLang)) {
            SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, currentLang);
            changed = true;
        }

        return changed;
    }

    /**
     * Check if the host has changed since last start. In case it's changed, save the new value.
     *
     * @param context Current context
     * @return <code>true</code> if the host has changed since last time, <code>false</code> otherwise.
     */
    private static boolean saveHostIfChanged(Context context) {
        String currentHost = BackendManager.getActiveBackend().getHost();

        boolean hostChanged = false;
        final String oldHost = SharedPrefs.readString(context, MobileShopPrefKey.TICKEOS_INSTANCE, "");
        // New host detected => save, so we can retrieve it next time
        if (!oldHost.equals(currentHost)) {
            SharedPrefs.saveString(context, MobileShopPrefKey.TICKEOS_INSTANCE, currentHost);
            hostChanged = true;
        }

        return hostChanged;
    }

    /**
     * Check if the api version has changed since last start.
     *
     * @param context Current context.
     * @return <code>true</code> if the api version has changed, <code>false</code> otherwise.
     */
    private static boolean isApiVersionChanged(Context context) {
        // retrieve old api version
        String oldApiVersion = SharedPrefs.readString(context, MobileShopPrefKey.TICKEOS_VERSION, null);

        // Check if the api version has changed
        boolean versionChanged = oldApiVersion == null;
        if (!versionChanged) {
            versionChanged = !oldApiVersion.equals(BackendManager.getActiveBackend().getAPIVersion());
        }

        return versionChanged;
    }

    /**
     * Compares device language, backend host and API version with their stored values and saves a
     * new language or host. On a language or host change it deletes all tickets, and on a host
     * change it also logs out.
     */
    public static void clearDataIfNecessary(Context context) {

        // retrieve new language
        String currentLang = Locale.getDefault().getDisplayLanguage();
        boolean langChanged = false;
        // With the empty default, a first run with no stored language counts as a change.
        final String oldLang = SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "");
        // New language detected => save, so we can retrieve it next time
        if (!oldLang.equals(currentLang)) {
            SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, currentLang);
            langChanged = true;
        }

        // retrieve host
        String currentHost = BackendManager.getActiveBackend().getHost();
        boolean hostChanged = false;
        // With the empty default, a first run with no stored host counts as a change, which also
        // logs out.
        final String oldHost = SharedPrefs.readString(context, MobileShopPrefKey.TICKEOS_INSTANCE, "");
        // New host detected => save, so we can retrieve it next time
        if (!oldHost.equals(currentHost)) {
            SharedPrefs.saveString(context, MobileShopPrefKey.TICKEOS_INSTANCE, currentHost);
            hostChanged = true;
        }

        // retrieve old api version
        String oldApiVersion = SharedPrefs.readString(context, MobileShopPrefKey.TICKEOS_VERSION, null);
        // A missing stored API version counts as changed.
        boolean versionChanged = oldApiVersion == null;
        if (!versionChanged) {
            versionChanged = !oldApiVersion.equals(BackendManager.getActiveBackend().getAPIVersion());
        }

        // Clear old data
        if (langChanged || hostChanged) {
            DatabaseProvider dbProvider = DatabaseProvider.getInstance(context);
            TicketPeer ticketPeer = new TicketPeer(context, dbProvider);
            // Tickets and the ticket sync marker are dropped together, so the next ticket sync is
            // a first sync and fetches everything again.
            ticketPeer.deleteAll();
            SharedPrefs.removeValue(context, MobileShopPrefKey.LAST_TICKET_SYNC);

            // Only a host change ends the session. A language change keeps the user logged in.
            if (hostChanged) {
                // If the customer changes the host, we have to logout the user as well
                SessionManager.logout(context);
            }
        }

        if (versionChanged) {
            BackendManager.getActiveBackend().getAPIVersion().equals("3.2");
        }
    }
}
