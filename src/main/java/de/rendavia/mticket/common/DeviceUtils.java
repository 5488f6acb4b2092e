package de.rendavia.mticket.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * This class supports you with information about the Android device your app is running on.
 */
public class DeviceUtils {

    /**
     * The available memory (in megabytes) for every running app. This is only a lower bound, most
     * devices have more memory.
     */
    private static int memoryClass = -1;

    /**
     * The number of CPUs available on the running device.
     */
    private static int cpuCount = -1;

    /**
     * As with the fields above, -1 means not yet computed, and each getter caches its first result
     * for the life of the process.
     */
    private static int maxThreadPoolSize = -1;

    private DeviceUtils() {
    }

    /**
     * Get available memory (in megabytes) for running app. This is only a lower bound, most
     * devices have more memory.
     *
     * @param context {@link Context}
     * @return Available memory in MB.
     */
    @SuppressLint("NewApi")
    public static int getMemoryClass(Context context) {
        // Computed once; later calls return the cached value even when passed another context.
        if (memoryClass < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                memoryClass = manager.getMemoryClass();
            }
            else {
                // Fixed 16 MB for platforms before ECLAIR.
                memoryClass = 16;
            }
        }

        return memoryClass;
    }

    /**
     * Get number of CPUs available on the running device.
     *
     * @return Number of CPUs of the device.
     */
    public static int getCPUCount() {
        if (cpuCount < 0) {
            cpuCount = Runtime.getRuntime().availableProcessors();
        }

        return cpuCount;
    }

    /**
     * Calculates the max thread pool size according to the available memory and cpus.
     *
     * @param context {@link Context}
     * @return Max Thread Pool size.
     */
    public static int getMaxThreadPoolSize(Context context) {
        if (maxThreadPoolSize < 0) {
            // Devices with 32 MB or less get a single thread, others one more than the CPU count,
            // so 4 CPUs give 5. The result is cached after the first call.
            if (DeviceUtils.getMemoryClass(context) <= 32) {
                maxThreadPoolSize = 1;
            }
            else {
                maxThreadPoolSize = DeviceUtils.getCPUCount() + 1;
            }
        }

        return maxThreadPoolSize;
    }

    /** @return Returns the path it needs, to get to the app directory. */
    public static String getAppPath(Context context) {
        // Parent of the files directory, which is the root of the app's data directory.
        return context.getApplicationContext().getFilesDir().getParentFile().getPath();
    }

    /** @return Returns a {@link Boolean} if Internet connection exists. */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network = conMan.getActiveNetworkInfo(); //to track most recent network info
        // A connection that is still connecting counts as connected.
        if (network != null && network.isAvailable() && network.isConnectedOrConnecting()) {
            return true;
        }
        else {
            // Falls back to scanning every network when the active one is absent or unavailable.
            for (NetworkInfo netInfo : conMan.getAllNetworkInfo()) {
                if (netInfo.isAvailable() && netInfo.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return the manufacturer of the device.
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * @param withIternalName indicates, if the internal device name should be included
     * @return the model of the user's device
     */
    public static String getModel(boolean withIternalName) {
        String result = Build.MODEL;

        if (withIternalName) {
            // Gives "MODEL (DEVICE)".
            result += " (" + Build.DEVICE + ")";
        }

        return result;
    }

    /**
     * @return the build version of the user's device firmware
     */
    public static String getBuildNumber() {
        return Build.DISPLAY;
    }

    /**
     * @param withSdkInt indicates, if the SDK int should be included
     * @return the android version of the user's OS
     */
    public static String getAndroidVersion(boolean withSdkInt) {
        String result = "Android " + Build.VERSION.RELEASE;

        if (withSdkInt) {
            // Gives, for example, "Android 11 (SDK: 30)".
            result += " (SDK: " + Build.VERSION.SDK_INT + ")";
        }

        return result;
    }
}
