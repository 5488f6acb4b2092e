/*
 * Counts the milliseconds left until a fixed end time and formats them through the inherited
 * schemata; the tick loop stops once the end is reached.
 */
package de.rendavia.mobileshop.ticketmanager.view.ticket;

import android.content.Context;

import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;

public class CountDownView extends CountView {
    /**
     * Milliseconds left until mTimestampEnd, -1 until the first update, 0 once the end has passed.
     * An end 90 s ahead gives 90000.
     */
    private long mCounterValue = -1;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis.
     */
    private long mTimestampEnd;

    public CountDownView(Context ctx,
                         TicketHeaderContentCountDown countDownContent,
                         long timestampEnd) {
        super(ctx, countDownContent);
        mTimestampEnd = timestampEnd;
    }

    @Override
    protected String getCounterValue() {
        return fillSchema(getCurrentSchema(), mCounterValue);
    }

    @Override
    protected long getRawCounterValue() {
        return mCounterValue;
    }

    @Override
    protected void updateCounterValue() {
        // The clamp matters when the view is attached after the end: the value becomes 0 instead
        // of negative.
        mCounterValue = Math.max(0, mTimestampEnd - System.currentTimeMillis());
    }

    @Override
    protected boolean didCounterFinish() {
        // Checked before each tick updates, so once this holds the text keeps its last value.
        return (mTimestampEnd <= System.currentTimeMillis());
    }
}
