package de.rendavia.mobileshop.ticketmanager.helper;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns strftime-style "%t" tokens into SimpleDateFormat patterns. Text outside the tokens is
 * passed to SimpleDateFormat unchanged.
 */
public class DateFormatter {

    private static final String TAG = DateFormatter.class.getSimpleName();
    private static final String FALLBACK_PATTERN = "dd.MM.yyyy HH:mm:ss";
    /**
     * No replacement value contains '%', so one substitution can never form another key. HashMap
     * iteration order therefore does not matter.
     */
    private final static Map<String, String> replacements;

    static {
        Map<String, String> map_replace = new HashMap<>();
        //Day
        map_replace.put("%tA", "EEEE"); //A full textual representation of a week day
        map_replace.put("%ta", "EEE"); //A abreviated textual representation of a week day
        //Month
        map_replace.put("%tB", "MMMM"); //A full textual representation of a month
        map_replace.put("%tb", "MMM"); //A abreviated textual representation of a month
        map_replace.put("%th", "MMM"); //A abreviated textual representation of a month
        //Year
        map_replace.put("%tC", ""); // century, not supported
        map_replace.put("%td", "dd"); // Two digit representation of the day of month 01 to 31 -> dd
        map_replace.put("%te", "d"); // One digit representation of the day of month 1 to 31 -> d
        map_replace.put("%tD", "MM/dd/yy"); // Same as %m/%d/%y (American)
        map_replace.put("%tF", "yyyy-MM-dd"); // Same as %Y-%m-%d (ISO date format)
        map_replace.put("%tj", "DDD"); // Day of year 001 to 366 -> DDD
        map_replace.put("%tm", "MM"); // Two digit representation of the month 01 -> 12 -> MM
        map_replace.put("%tw", "ww"); // two digit representation of the week of the year -> ww ?
        map_replace.put("%tY", "yyyy"); // four digit representation for the year -> yyyy
        map_replace.put("%ty", "yy"); // two digit representation of the year
        //Time
        map_replace.put("%tH", "HH");  //The hour as a decimal number using a 24-hour clock (00 to 23)
        map_replace.put("%tI", "hh");  //The hour in 12 hour format (1 to 12) -> hh
        map_replace.put("%tk", "H");  //The hour in decimal, using a 24-hour clock (0 to 23) -> H
        map_replace.put("%tl", "h");  //The hour in decimal, using a 12-hour clock (1 to 12) -> h
        map_replace.put("%tM", "mm");  //The minute as a decimal number (00 to 59) -> mm
        map_replace.put("%tS", "ss"); //The second as a decimal number (00 to 59) -> ss
        map_replace.put("%tL", "SSS");  //Milliseconds (000-999) -> SSS ?
        map_replace.put("%tN", "");  //Nanoseconds, not supported
        map_replace.put("%tp", "a");  //Either 'am' or 'pm'
        map_replace.put("%Tp", "a");  //Either 'AM' or 'PM'
        map_replace.put("%tz", "Z");  //The time zone as an hour offset from GMT?
        map_replace.put("%tZ", "z");  //A textual representation of the time zone
        map_replace.put("%tR", "HH:mm");  //Same as %H:%M -> HH:mm
        map_replace.put("%tT", "HH:mm:ss");  //Same as %H:%M:%S ->HH:mm:ss
        map_replace.put("%tr", "hh:mm:ss a");  //Same as %I:%M:%S %p -> hh:mm:ss a

        replacements = Collections.unmodifiableMap(map_replace);
    }

    public static String getReadableDateTime(final Context context, Date date, String pattern, final Locale locale) {
        return getReadableDateTime(context, date, pattern, locale, getFallback(locale));
    }

    public static String getReadableDateTime(final Context context, Date date, String pattern, final Locale locale, final SimpleDateFormat fallback) {
        // The "immediately" text is display wording, not a pattern, so it is returned as is. A
        // null pattern is formatted with the fallback.
        if (pattern == null || !pattern.equals(context.getString(R.string.validity_immediatelty))) {
            try {
                final SimpleDateFormat dateFormat = getSimpleDateFormat(pattern, locale, fallback);
                pattern = dateFormat.format(date);
            } catch (Exception e) {
                LogCat.e(TAG, e.getMessage());
                // The format error path uses a fresh default fallback, not the one passed in.
                pattern = getFallback(locale).format(date);
            }
        }
        return pattern;
    }

    /**
     * Example: "%td.%tm.%tY %tH:%tM" becomes "dd.MM.yyyy HH:mm". Any failure, including a null
     * pattern or an unknown pattern letter, returns the given fallback instead of throwing.
     */
    public static SimpleDateFormat getSimpleDateFormat(String pattern, final Locale locale, final SimpleDateFormat fallback) {
        SimpleDateFormat result;
        LogCat.v(TAG, "getSimpleDateFormat() input format: " + pattern + " locale: " + locale.toString());
        try {
            String output = new String(pattern);
            for (final String key : replacements.keySet()) {
                if (pattern.contains(key)) {
                    // The keys hold no regex metacharacters and the values hold no '$' or '\', so
                    // replaceAll acts as a literal replace here.
                    output = output.replaceAll(key, replacements.get(key));
                }
            }

            LogCat.v(TAG, "getSimpleDateFormat() output format: " + output);
            result = new SimpleDateFormat(output, locale);

        } catch (Exception e) {
            LogCat.e(TAG, "error: " + e.getMessage());
            result = fallback;
        }

        return result;
    }

    /**
     * Builds a new instance on every call, so callers never share a SimpleDateFormat.
     */
    protected static SimpleDateFormat getFallback(final Locale locale) {
        return new SimpleDateFormat(FALLBACK_PATTERN, locale);
    }
}
