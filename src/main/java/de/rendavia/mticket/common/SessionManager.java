package de.rendavia.mticket.common;

import android.content.Context;
import android.text.TextUtils;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.exception.NoPasswordException;
import de.rendavia.android.libesp.exception.NoUsernameException;

/**
 * The customer's session: username and password stored in SharedPrefs.
 */
public class SessionManager {

    /**
     * How requests authenticate. NONE means no credentials; such requests need another way in
     * (e.g. the anonymous header for anonymous tickets).
     */
    public enum AuthType {
        USER_PASSWORD,
        ANONYMOUS,
        SSO,
        NONE
    }

    private SessionManager() {
    }

    /**
     * USER_PASSWORD while username and password are stored, NONE otherwise.
     */
    public static AuthType getAuthType(Context context) {
        return isUserLoggedIn(context) ? AuthType.USER_PASSWORD : AuthType.NONE;
    }

    public static String getUsername(Context context) throws NoUsernameException {
        String username = SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_USERNAME, null);
        if (TextUtils.isEmpty(username)) {
            throw new NoUsernameException();
        }
        return username;
    }

    public static String getPassword(Context context) throws NoPasswordException {
        String password = SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, null);
        if (TextUtils.isEmpty(password)) {
            throw new NoPasswordException();
        }
        return password;
    }

    public static boolean isUserLoggedIn(Context context) {
        return !TextUtils.isEmpty(SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_USERNAME, null))
                && !TextUtils.isEmpty(SharedPrefs.readString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, null));
    }

    /**
     * Removes the stored credentials.
     */
    public static void logout(Context context) {
        SharedPrefs.removeValue(context, MobileShopPrefKey.CUSTOMER_USERNAME);
        SharedPrefs.removeValue(context, MobileShopPrefKey.CUSTOMER_PASSWORD);
    }
}
