/*
 * Counts the milliseconds since the ticket's current period began. When the content enables warn
 * time, it shows a fixed value, the warn time, blinking. It never finishes, so its tick loop runs
 * for as long as it is attached.
 */
package de.rendavia.mobileshop.ticketmanager.view.ticket;

import android.content.Context;
import android.view.Gravity;

import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;

public class CountUpView extends CountView {
    private long mTimestampStart;
    private long mCounterValue = -1;
    private long mUseTime = -1;

    public CountUpView(Context ctx,
                       TicketHeaderContentCountUp countUpContent,
                       TicketTemplate template,
                       TicketMeta meta) {
        super(ctx, countUpContent);

        if (countUpContent.isUseWarnTime()) {
            // Times 1000 gives milliseconds: a warn time of 300 gives 300000, which a %m% schema
            // shows as 5.
            mUseTime = template.getContent().getHeader().getWarnTime() * 1000;
            setBlinking(true);
        }

        mTimestampStart = meta.getCurrentPeriodBegin(getContext(), template
                .getContent().getHeader().getWarnTime(), true);
    }

    /**
     * Centers the text only in warn-time mode, where mUseTime is above -1.
     */
    public void onAfterStyle() {
        if (mUseTime > -1) {
            setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        }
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
        if (mUseTime > -1) {
            // Constant, so in this mode only the blinking changes between ticks.
            mCounterValue = mUseTime;
        } else {
            mCounterValue = System.currentTimeMillis() - mTimestampStart;
        }
    }

    @Override
    protected boolean didCounterFinish() {
        // This is a count up view, there is no finish time.
        return false;
    }
}
