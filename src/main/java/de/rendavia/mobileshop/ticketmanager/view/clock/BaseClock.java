package de.rendavia.mobileshop.ticketmanager.view.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;

/**
 * An analog clock face: hour marks and hour, minute and second hands, black on a light background
 * (such as the circle TickeosTicketClock paints) and white otherwise. It shows the time given to
 * setTime and runs on from it, ticking every second while attached to a window. Until setTime is
 * called it runs from the device time at construction.
 */
public class BaseClock extends View {
	
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Calendar mTime = Calendar.getInstance();
	/**
	 * SystemClock.elapsedRealtime() when mTime was set.
	 */
	private long mTimeSetAt = SystemClock.elapsedRealtime();
	
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			invalidate();
			postDelayed(this, 1000);
		}
	};
	
	public BaseClock(Context ctx) {
		super(ctx);
	}
	
	public BaseClock(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	public BaseClock(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
	
	public void setTime(Calendar time) {
		mTime = (Calendar) time.clone();
		mTimeSetAt = SystemClock.elapsedRealtime();
		invalidate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(mTick);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Calendar now = (Calendar) mTime.clone();
		now.setTimeInMillis(mTime.getTimeInMillis() + SystemClock.elapsedRealtime() - mTimeSetAt);
		
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		mPaint.setColor(getHandColor());
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		
		mPaint.setStrokeWidth(radius / 30);
		for (int hour = 0; hour < 12; hour++) {
			drawLine(canvas, cx, cy, hour * 30, radius * 0.8f, radius * 0.9f);
		}
		
		float seconds = now.get(Calendar.SECOND);
		float minutes = now.get(Calendar.MINUTE) + seconds / 60;
		float hours = now.get(Calendar.HOUR) + minutes / 60;
		mPaint.setStrokeWidth(radius / 12);
		drawLine(canvas, cx, cy, hours * 30, 0, radius * 0.5f);
		mPaint.setStrokeWidth(radius / 18);
		drawLine(canvas, cx, cy, minutes * 6, 0, radius * 0.75f);
		mPaint.setStrokeWidth(radius / 40);
		drawLine(canvas, cx, cy, seconds * 6, 0, radius * 0.85f);
	}
	
	private int getHandColor() {
		int face = Color.TRANSPARENT;
		Drawable background = getBackground();
		if (background instanceof ShapeDrawable) {
			face = ((ShapeDrawable) background).getPaint().getColor();
		} else if (background instanceof ColorDrawable) {
			face = ((ColorDrawable) background).getColor();
		}
		int luminance = (299 * Color.red(face) + 587 * Color.green(face) + 114 * Color.blue(face)) / 1000;
		return Color.alpha(face) > 127 && luminance > 127 ? Color.BLACK : Color.WHITE;
	}
	
	/**
	 * Draws along the ray from the centre at the given angle (clockwise from 12 o'clock), from
	 * distance start to distance end.
	 */
	private void drawLine(Canvas canvas, float cx, float cy, float degrees, float start, float end) {
		double angle = Math.toRadians(degrees);
		float dx = (float) Math.sin(angle);
		float dy = (float) -Math.cos(angle);
		canvas.drawLine(cx + dx * start, cy + dy * start, cx + dx * end, cy + dy * end, mPaint);
	}
}
