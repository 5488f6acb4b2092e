/*
 * Moves settings out of a legacy shared-preferences file into the current store once and then
 * deletes the legacy files. doPrefUpgrade checks whether the legacy XML file exists on disk. If it
 * does, it reads every legacy entry through getLegacyPreferences, matches each key against a
 * PrefLabel string, casts the value and writes it under the matching MobileShopPrefKey through
 * SharedPrefs. Because the file is removed after copying, later calls find no file and do nothing.
 * Legacy keys that match no branch are dropped without being copied.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;

import de.rendavia.android.libesp.MobileShopPrefKey;

import java.io.File;
import java.util.Map;

public class SharedPrefsUpgrade {
    /**
     * This legacy file is never read. It is only deleted after a migration, so none of its values
     * carry over.
     */
    protected static final String LEGACY_TICKEOS_PREFS_NAME = "TickeosPreferences";
    protected static final String LEGACY_PREFS_NAME = "mTicketPreferences";
    private static final String TAG = SharedPrefsUpgrade.class.getSimpleName();

    private SharedPrefsUpgrade() {
    }

    /**
     * Opens the store under the same name whose XML file doPrefUpgrade checks for, since Android
     * keeps a preferences store named X as X.xml in the app's shared_prefs directory.
     */
    private static SharedPreferences getLegacyPreferences(Context context) {
        return context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Starts the migration only when the legacy file exists on disk, so the legacy store is opened
     * only when there is something to copy.
     */
    public static void doPrefUpgrade(Context context) {
        // check by paths of shared prefs
        File preference = buildPrefFile(context, "/shared_prefs/", LEGACY_PREFS_NAME + ".xml");
        boolean prefUpgradeRequired = fileExists(preference);

        if (prefUpgradeRequired) {
            LogCat.e(TAG, "PrefUpgradeRequired " + preference.getPath() + " found");

            // retrieve old values
            Map<String, ?> keys = getLegacyPreferences(context).getAll();
            // Each key is tested against every label with separate ifs, not else-if. The label
            // strings are all distinct, so at most one branch runs per entry. Entries such as
            // logged_in, confirm_username, confirm_password and the collapsed_* groups have no
            // branch and are lost.
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                String label = entry.getKey();
                LogCat.v(TAG, "upgrade Label: " + label);
                // Save in new shared preferences
                if (label.equals(PrefLabel.ANONYMOUS_TYPE.key)) {
                    SharedPrefs.saveString(context, MobileShopPrefKey.ANONYMOUS_TYPE, (String) entry.getValue());
                }
                if (label.equals(PrefLabel.CUSTOMER_LANGUAGE.key)) {
                    SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, (String) entry.getValue());
                }
                if (label.equals(PrefLabel.CUSTOMER_LOGIN_TIMESTAMP.key)) {
                    SharedPrefs.saveLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, (Long) entry.getValue());
                }
                if (label.equals(PrefLabel.CUSTOMER_PASSWORD.key)) {
                    SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, (String) entry.getValue());
                }
                // Matching is by key string, so the legacy "confirm_stay_logged_in" value ends up
                // in CUSTOMER_CONFIRMED_PURCHASE here, while "confirm_logged_in" goes to
                // CHECKBOX_CONFIRM_PURCHASE in the next branch.
                if (label.equals(PrefLabel.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN.key)) {
                    SharedPrefs.saveBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, (Boolean) entry.getValue());
                }
                if (label.equals(PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN.key)) {
                    SharedPrefs.saveBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, (Boolean) entry.getValue());
                }
                if (label.equals(PrefLabel.CUSTOMER_STAY_LOGGED_IN.key)) {
                    SharedPrefs.saveBoolean(context, MobileShopPrefKey.CHECKBOX_LOGIN, (Boolean) entry.getValue());
                }
                if (label.equals(PrefLabel.CUSTOMER_USERNAME.key)) {
                    SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_USERNAME, (String) entry.getValue());
                }
                if (label.equals(PrefLabel.DEFAULT_PAYMENT_METHOD_SETTABLE.key)) {
                    SharedPrefs.saveBoolean(context, MobileShopPrefKey.DEFAULT_PAYMENT_METHOD_SETTABLE, (Boolean) entry.getValue());
                }
                if (label.equals(PrefLabel.KEEP_CURRENT_TICKETS_SEC.key)) {
                    SharedPrefs.saveInteger(context, MobileShopPrefKey.KEEP_CURRENT_TICKETS_SEC, (Integer) entry.getValue());
                }
                if (label.equals(PrefLabel.KEEP_INVALID_TICKETS_SEC.key)) {
                    SharedPrefs.saveInteger(context, MobileShopPrefKey.KEEP_INVALID_TICKETS_SEC, (Integer) entry.getValue());
                }
                if (label.equals(PrefLabel.LAST_ACTIVE_TAB.key)) {
                    SharedPrefs.saveString(context, MobileShopPrefKey.LAST_ACTIVE_TAB, (String) entry.getValue());
                }
                if (label.equals(PrefLabel.LAST_MANIFEST_SYNC.key)) {
                    SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, (Long) entry.getValue());
                }
                if (label.equals(PrefLabel.LAST_PRODUCT_SYNC.key)) {
                    SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_PRODUCT_SYNC, (Long) entry.getValue());
                }
                if (label.equals(PrefLabel.LAST_TICKET_SYNC.key)) {
                    SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, (Long) entry.getValue());
                }
                if (label.equals(PrefLabel.PURCHASE_IN_PROGRESS.key)) {
                    SharedPrefs.saveBoolean(context, MobileShopPrefKey.PURCHASE_IN_PROGRESS, (Boolean) entry.getValue());
                }
                if (label.equals(PrefLabel.SERVER_TIME_OFFSET.key)) {
                    SharedPrefs.saveLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, (Long) entry.getValue());
                }
                if (label.equals(PrefLabel.SHOW_VALIDITY_HINT.key)) {
                    SharedPrefs.saveBoolean(context, MobileShopPrefKey.SHOW_VALIDITY_HINT, (Boolean) entry.getValue());
                }
                if (label.equals(PrefLabel.TICKEOS_INSTANCE.key)) {
                    SharedPrefs.saveString(context, MobileShopPrefKey.TICKEOS_INSTANCE, (String) entry.getValue());
                }
            }
            // delete preference files
            deleteFileIfExists(preference);
            // The second legacy file is removed only on this path, that is, only when the first
            // legacy file existed.
            deleteFileIfExists(buildPrefFile(context, "/shared_prefs/", LEGACY_TICKEOS_PREFS_NAME + ".xml"));
        }
    }

    /**
     * Joins the parts by plain string concatenation, so path must begin and end with a separator.
     * For example, an app path of /data/x with "/shared_prefs/" and "mTicketPreferences.xml" gives
     * /data/x/shared_prefs/mTicketPreferences.xml.
     */
    private static File buildPrefFile(Context context, String path, String name) {
        return new File(DeviceUtils.getAppPath(context) + path + name);
    }

    private static boolean fileExists(File f) {
        return f != null && f.exists();
    }

    /**
     * Returns false both when the file is missing and when File.delete fails. doPrefUpgrade
     * ignores the result, so a failed delete lets the migration run again later.
     */
    private static boolean deleteFileIfExists(File f) {
        boolean deleted = false;
        if (f != null && f.exists()) {
            deleted = f.delete();
        }
        return deleted;
    }

    /**
     * Raw key names as they appear in the legacy preferences file. doPrefUpgrade uses them only
     * for string comparison with the legacy map keys.
     */
    public enum PrefLabel {
        CUSTOMER_LANGUAGE("language"),
        TICKEOS_INSTANCE("tickeos_instance"),
        CUSTOMER_LOGIN_TIMESTAMP("login_timestamp"),
        CUSTOMER_LOGGED_IN("logged_in"),
        CUSTOMER_STAY_LOGGED_IN("stay_logged_in"),
        CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN("confirm_logged_in"),
        CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN("confirm_stay_logged_in"),
        CUSTOMER_USERNAME("username"),
        CUSTOMER_PASSWORD("password"),
        CUSTOMER_PURCHASE_CONFIRM_USERNAME("confirm_username"),
        CUSTOMER_PURCHASE_CONFIRM_PASSWORD("confirm_password"),
        LAST_TICKET_SYNC("last_ticket_sync"),
        LAST_PRODUCT_SYNC("last_product_sync"),
        LAST_MANIFEST_SYNC("last_manifest_sync"),
        SERVER_TIME_OFFSET("server_time_offset"),
        LAST_ACTIVE_TAB("last_active_tab"),
        KEEP_INVALID_TICKETS_SEC("keep_invalid_tickets_in_seconds"),
        KEEP_CURRENT_TICKETS_SEC("keep_current_tickets_in_seconds"),
        COLLAPSED_SERVICE_GROUPS("collapsed_service_groups"),
        COLLAPSED_INFO_GROUPS("collapsed_info_groups"),
        COLLAPSED_PAYMENT_GROUPS("collapsed_payment_groups"),
        COLLAPSED_PRODUCT_GROUPS("collapsed_product_groups"),
        SHOW_VALIDITY_HINT("show_validity_hint"),
        PURCHASE_IN_PROGRESS("purchase_in_progress"),
        ANONYMOUS_TYPE("anonymous_type"),
        DEFAULT_PAYMENT_METHOD_SETTABLE("default_payment_method_settable");

        /**
         * Compared with entry keys from getAll. Changing a value here stops that legacy entry from
         * being migrated.
         */
        public String key;

        private PrefLabel(String key) {
            this.key = key;
        }
    }
}
