/*
 * Converts between epoch-millisecond timestamps, Calendar objects and formatted strings, and
 * renders byte arrays as lowercase hex text. convertTimestampToString wraps the time in a Calendar
 * and passes it repeatedly to String.format through convertCalendarToString.
 */
package de.rendavia.mticket.common;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ConvertUtils {

    private static final byte[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'a', 'b', 'c', 'd', 'e', 'f'};


    private ConvertUtils() {
    }

    public static Calendar convertTimestampToCalendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    public static String convertCalendarToString(Locale l, String format, Calendar... c) {
        // The cast spreads the array so each Calendar becomes a separate format argument.
        return String.format(l, format, (Object[]) c);
    }

    public static String convertTimestampToString(long time, String format, int paramCount, Locale l) {
        Calendar c = convertTimestampToCalendar(time);
        // Supplies one argument per conversion in format, all the same Calendar. For "%tY-%tm-%td"
        // paramCount must be 3, while 0 passes an empty array.
        Calendar[] cArr = new Calendar[paramCount];

        for (int i = 0; i < paramCount; i++) {
            cArr[i] = c;
        }
        return convertCalendarToString(l, format, cArr);
    }

    public static long convertStringToTimestamp(String format, String date) {
        // If a ParseException occurs, 0 (the epoch) is returned.
        long time = 0;
        try {
            time = new SimpleDateFormat(format, Locale.ENGLISH)
                    .parse(date)
                    .getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    public static String convertByteArrayToHexString(byte[] raw) {
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for (byte b : raw) {
            // Masking avoids a negative index. Byte -1 becomes 255 and yields "ff".
            int v = b & 0xFF;
            hex[index++] = hexDigits[v >>> 4];
            hex[index++] = hexDigits[v & 0xF];
        }
        String s = null;
        try {
            s = new String(hex, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogCat.stackTrace(ConvertUtils.class.getSimpleName(), e.getMessage(), e);
        }

        return s;
    }
}
