/*
 * Static typed accessors over the default SharedPreferences. Reads return the caller's default for
 * absent keys. Each write opens its own editor and saves with apply, so later reads in this
 * process see the value at once, while the disk write happens later. Because name() is the storage
 * key, renaming a MobileShopPrefKey constant leaves values stored under the old name unread.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.rendavia.android.libesp.MobileShopPrefKey;

/**
 * Reads and writes the MobileShopPrefKey values in the app's default SharedPreferences, each
 * stored under the key's name().
 */
public class SharedPrefs {

    private SharedPrefs() {
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A new editor per call means two saves are two separate apply operations, not one atomic
     * batch.
     */
    private static SharedPreferences.Editor edit(Context context) {
        return getPrefs(context).edit();
    }

    public static String readString(Context context, MobileShopPrefKey key, String defValue) {
        return getPrefs(context).getString(key.name(), defValue);
    }

    public static void saveString(Context context, MobileShopPrefKey key, String value) {
        edit(context).putString(key.name(), value).apply();
    }

    public static long readLong(Context context, MobileShopPrefKey key, long defValue) {
        return getPrefs(context).getLong(key.name(), defValue);
    }

    public static void saveLong(Context context, MobileShopPrefKey key, long value) {
        edit(context).putLong(key.name(), value).apply();
    }

    public static boolean readBoolean(Context context, MobileShopPrefKey key, boolean defValue) {
        return getPrefs(context).getBoolean(key.name(), defValue);
    }

    public static void saveBoolean(Context context, MobileShopPrefKey key, boolean value) {
        edit(context).putBoolean(key.name(), value).apply();
    }

    public static int readInteger(Context context, MobileShopPrefKey key, int defValue) {
        // SharedPreferences throws ClassCastException if the key holds another type, for example a
        // value stored with saveLong.
        return getPrefs(context).getInt(key.name(), defValue);
    }

    public static void saveInteger(Context context, MobileShopPrefKey key, int value) {
        edit(context).putInt(key.name(), value).apply();
    }

    public static void removeValue(Context context, MobileShopPrefKey key) {
        // After removal, every read of this key returns its caller's default.
        edit(context).remove(key.name()).apply();
    }
}
