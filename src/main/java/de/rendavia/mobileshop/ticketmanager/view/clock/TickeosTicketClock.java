/*
 * Clock widget that takes a current calendar from ServiceUtils once, hands it to setTime, and can
 * draw an oval background in a given color. The attribute constructors take the time at once; the
 * context-only constructor leaves it to configure.
 */
package de.rendavia.mobileshop.ticketmanager.view.clock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;

import de.rendavia.mticket.common.ServiceUtils;

import java.util.Calendar;

/**
 * The TickeosTicketClock widget
 */
public class TickeosTicketClock extends BaseClock {
	
	private Calendar mInitialTime = null;
	private Drawable mBackground = null;
	
	/**
	 * No time is set here; configure takes it later.
	 */
	public TickeosTicketClock(Context ctx) {
		super(ctx);
	}
	
	public TickeosTicketClock(Context ctx, int color) {
		super(ctx);
		configure(color);
	}
	
	public TickeosTicketClock(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setInitialTime();
	}
	
	public TickeosTicketClock(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		setInitialTime();
	}
	
	/**
	 * The null check means the time is taken only once, so configure after a constructor keeps the
	 * first time.
	 */
	private void setInitialTime() {
		if(mInitialTime == null) {
			mInitialTime = ServiceUtils.getCurrentCalendar(getContext());
			setTime(mInitialTime);
		}
	}
	
	public void configure(int color) {
		setInitialTime();
		mBackground = getCircleShape(color);
		setBackgroundDrawable(mBackground);
	}
	
	private Drawable getCircleShape(int color) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		return circle;
	}
}
