/*
 * Text counter refreshed by a Handler loop while the view is attached. Subclasses keep a raw
 * millisecond value (updateCounterValue, getRawCounterValue), turn it into text (getCounterValue,
 * e.g. via fillSchema over getCurrentSchema) and say when to stop (didCounterFinish). The schema
 * is chosen by comparing the value in whole seconds with the numeric schemata keys, sorted
 * ascending. fillSchema then replaces the day, hour, minute and second placeholders, taking the
 * larger units out first.
 */
package de.rendavia.mobileshop.ticketmanager.view.ticket;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCount;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class CountView extends TextView {
    private static final String TAG = CountView.class.getSimpleName();
    private static final long MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1);
    private static final long MILLIS_PER_HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long MILLIS_PER_MINUTE = TimeUnit.MINUTES.toMillis(1);
    /**
     * Null while detached; the tick checks it and then stops rescheduling.
     */
    private Handler mHandler;
    private Runnable mCounterUpdate;
    private boolean mBlinking = false;
    private boolean mBlinkState = false;

    private Map<String, String> mSchemata;
    /**
     * Starts empty, so getCurrentSchema falls back to the default when there are no schemata.
     */
    private List<Long> mOrderedSchemataKeys = new ArrayList<Long>();
    private String mDefaultSchemata;

    public CountView(Context ctx, TicketHeaderContentCount countContent) {
        super(ctx);
        mDefaultSchemata = countContent.getDefaultSchemata();
        mSchemata = countContent.getSchemata();
        orderSchemataKeys();

        mCounterUpdate = new Runnable() {
            @Override
            public void run() {
                // A finished counter or a detached view ends the loop; only onAttachedToWindow
                // starts it again.
                if (mHandler != null && !didCounterFinish()) {
                    long interval = 1000;
                    if (mBlinking) {
                        interval = 500;
                    }

                    // When blinking, ticks every 500 ms alternate between hidden and shown, and
                    // only shown ticks update, so the value still changes once a second.
                    if (mBlinking && !mBlinkState) {
                        mBlinkState = true;
                        setVisibility(View.INVISIBLE);
                    } else {
                        mBlinkState = false;
                        setVisibility(View.VISIBLE);
                        updateCounterValue();
                        setText(getCounterValue());
                    }
                    mHandler.postDelayed(this, interval);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        // The text is set at once, since the first tick comes only 1000 ms later.
        updateCounterValue();
        setText(getCounterValue());
        mHandler = new Handler();
        mHandler.postDelayed(mCounterUpdate, 1000);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A tick that is already posted is removed, so a quick reattach starts no second loop.
        mHandler.removeCallbacks(mCounterUpdate);
        mHandler = null;

        System.gc();
        super.onDetachedFromWindow();
    }

    private void orderSchemataKeys() {
        // Keys that are not numbers are logged and skipped; getCurrentSchema looks keys up with
        // String.valueOf of the parsed number.
        if (mSchemata != null) {
            mOrderedSchemataKeys = new ArrayList<Long>(mSchemata.size());
            for (String key : mSchemata.keySet()) {
                try {
                    mOrderedSchemataKeys.add(Long.valueOf(key));
                } catch (NumberFormatException e) {
                    LogCat.e(TAG, e.getClass().getSimpleName()
                            + " in orderSchemataKeys: " + e.getMessage());
                }
            }

            Collections.sort(mOrderedSchemataKeys);
        }
    }

    protected String getCurrentSchema() {
        String s = mDefaultSchemata;
        // Integer division to whole seconds: 59999 ms gives 59.
        long rawValue = getRawCounterValue() / 1000;
        for (long key : mOrderedSchemataKeys) {
            // The first key above the seconds wins: with keys 60 and 3600, 59 s picks 60, 120 s
            // picks 3600, and 4000 s keeps the default.
            if (rawValue < key) {
                s = mSchemata.get(String.valueOf(key));
                break;
            }
        }

        return s;
    }

    protected abstract String getCounterValue();

    protected abstract long getRawCounterValue();

    protected abstract boolean didCounterFinish();

    protected abstract void updateCounterValue();

    /**
     * Enables or disables blinking of the counter text.
     *
     * @param start whether the counter should blink
     */

    public void setBlinking(boolean start) {
        // Read on each tick, so a change takes effect from the next one.
        mBlinking = start;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected String fillSchema(final String schema, final Long counterValue) {
        String result = schema;
        long workValue = counterValue;

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(workValue);

        // Days come out first so the later units show only the rest: 90061000 ms with "%d%d
        // %HH%:%mm%:%ss%" gives "1d 01:01:01". Without a day placeholder, "%H%:%mm%" gives
        // "25:01".
        if (result.contains("%d%") || result.contains("%dd%")) {
            long days = TimeUnit.MILLISECONDS.toDays(workValue);
            workValue = workValue - (MILLIS_PER_DAY * days);

            // Only one form is replaced per unit; if both appear, the unpadded one is.
            if (result.contains("%d%")) {
                result = result.replace("%d%", String.valueOf(days));
            } else {
                result = result.replace("%dd%", addLeadingZero(days));
            }
        }

        if (result.contains("%H%") || result.contains("%HH%")) {
            long hours = TimeUnit.MILLISECONDS.toHours(workValue);
            workValue = workValue - (MILLIS_PER_HOUR * hours);

            if (result.contains("%H%")) {
                result = result.replace("%H%", String.valueOf(hours));
            } else {
                result = result.replace("%HH%", addLeadingZero(hours));
            }
        }

        if (result.contains("%m%") || result.contains("%mm%")) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(workValue);
            workValue = workValue - (MILLIS_PER_MINUTE * minutes);

            if (result.contains("%m%")) {
                result = result.replace("%m%", String.valueOf(minutes));
            } else {
                result = result.replace("%mm%", addLeadingZero(minutes));
            }
        }

        if (result.contains("%s%") || result.contains("%ss%")) {
            // Seconds are the last unit, so leftover milliseconds are dropped: 1999 ms gives 1.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(workValue);

            if (result.contains("%s%")) {
                result = result.replace("%s%", String.valueOf(seconds));
            } else {
                result = result.replace("%ss%", addLeadingZero(seconds));
            }
        }

        return result;
    }

    /**
     * Pads 0 to 9 to two digits; larger values, such as 125 hours, stay as they are.
     */
    private static String addLeadingZero(long value) {
        if (value <= 9) {
            return "0" + String.valueOf(value);
        }

        return String.valueOf(value);
    }
}
