/*
 * Static lookups of app identity: a fixed mobile shop version, the app name from a string
 * resource, and the host app's label and version name. The host values are read through the
 * PackageManager for the application context's own package, and each falls back to an empty string
 * when the package lookup fails.
 */
package de.rendavia.mobileshop.ticketmanager.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.tickeos.mobileshop.ticketmanager.moovel.R;

public class Helper {

    public static String getMobileShopVersionName() {
        return "3.4";
    }

    public static String getMobileShopAppName(Context c) {
        return c.getResources().getString(R.string.tickeos_app_name);
    }

    public static String getHostAppName(Context c) {
        String result = "";
        PackageManager packageManager = c.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // NameNotFoundException is swallowed, leaving applicationInfo null, so the method
            // returns an empty string.
            applicationInfo = packageManager.getApplicationInfo(c.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (applicationInfo != null) {
            result = (String) packageManager.getApplicationLabel(applicationInfo);
        }

        return result;
    }

    public static String getHostAppVersionName(Context c) {
        String result = "";

        try {
            // On NameNotFoundException the result stays an empty string.
            PackageInfo pInfo = c.getApplicationContext().getPackageManager().getPackageInfo(c.getApplicationContext().getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }
}
