/*
 * A page indicator tied to a ViewPager through setViewPager: it becomes the pager's page-change
 * listener, reads the page count from the pager's adapter on every measure and draw, and redraws
 * when another page is selected. Circles have a radius of 4 dp and a stroke of a quarter of that,
 * and each centre lies three radii from the next.
 */
package de.rendavia.mobileshop.ticketmanager.view.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of a ViewPager in a row; the current page's circle is filled, the
 * others are outlined.
 */
public class TickeosCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public TickeosCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels; for example, density 2 gives a radius of 8 px and a stroke width of 2
        // px.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mRadius / 4);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * Shows the pages of this pager and follows its page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        // Unregister from the old pager so its page changes no longer move this indicator.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // viewPager must not be null, since it is used straight away.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // The page count may differ from the previous pager's, so the width is measured again.
        requestLayout();
        invalidate();
    }

    /**
     * Colour of the circles.
     */
    public void setFillColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    private int getPageCount() {
        // With no pager or adapter yet, no circles are measured or drawn.
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // circles of diameter 2r, r apart
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + Math.max(0, getPageCount() * 3 - 1) * mRadius + mPaint.getStrokeWidth());
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + mPaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        float rowWidth = (count * 3 - 1) * mRadius;
        // The row is centred in the padded area, and x is the first circle's centre; with no pages
        // the loop draws nothing.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // The paint is shared across circles, so the style is reset for each one.
            mPaint.setStyle(i == mCurrentPage ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(x + i * 3 * mRadius, y, mRadius, mPaint);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only selection changes are drawn; scroll progress is ignored.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
