/*
 * Sends error messages and exception stack traces to Android's Log through printChunked, which
 * splits long text into pieces of at most 4000 characters.
 */
package de.rendavia.mticket.common;

import android.util.Log;

public class LogCat {

    public static final boolean DEBUG = false;
    private static final boolean LOG_ENABLED = true;

    private LogCat() {
    }

    /**
     * Writes the message in chunks of at most 4000 characters, splitting at line breaks where possible.
     */
    private static void printChunked(int priority, String tag, String message) {
        while (message != null) {
            if (message.length() <= 4000) {
                Log.println(priority, tag, message);
                message = null;
            }
            else {
                int end = 4000;
                String sub = message.substring(0, end);

                // Cuts at the last line break in the window and skips that break. With a break at
                // index 3500, the first 3500 characters print and the next chunk starts at 3501.
                // Without a line break, the text is cut hard at 4000.
                int lastLf = sub.lastIndexOf('\n');
                if (lastLf >= 0) {
                    sub = sub.substring(0, lastLf);
                    end = lastLf + 1;
                }

                Log.println(priority, tag, sub);
                message = message.substring(end);
            }
        }
    }

    public static void v(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void w(String tag, String message) {
    }

    public static void e(String tag, String message) {
        if (LOG_ENABLED) {
            printChunked(Log.ERROR, tag, message);
        }
    }

    public static void stackTrace(String tag, String message, Exception e) {
        if (LOG_ENABLED) {
            // Logged at WARN priority, with the stack trace on the lines after the message.
            printChunked(Log.WARN, tag, message + ":\n" + Log.getStackTraceString(e));
        }
    }
}
