/*
 * Wraps a ViewPager of ticket pages together with a circle page indicator. configure sets the
 * pager background from the template's base64 background image. It builds a TicketPagerAdapter on
 * first use and registers it as a beacon inspection listener when the backend has that feature and
 * the device runs API 21 or later. The indicator is attached and tinted to the header background
 * color only when there is more than one page. Detaching from the window unhooks the adapter and
 * the listener, so the next configure starts fresh.
 */
package de.rendavia.mobileshop.ticketmanager.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import de.rendavia.mobileshop.ticketmanager.view.pageindicator.TickeosCirclePageIndicator;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.BeaconTicketInspection;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.io.ByteArrayInputStream;

public class TicketPager extends RelativeLayout {
    private ViewPager mPager;
    private TickeosCirclePageIndicator mPageIndicator;
    private TicketPagerAdapter mPagerAdapter;
    /**
     * Non-null only when the backend has beacon ticket inspection and the API level is at least
     * 21; every use checks it for null.
     */
    private BeaconTicketInspection mBeaconTicketInspection;
    /**
     * Built lazily by getPagerIndicatorFillColor from the first meta and template it receives,
     * then reused.
     */
    private TicketHeaderCompilationMerger mCompilationMerger;

    public TicketPager(Context context) {
        super(context);
        setup();
    }

    public TicketPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }


    private void setup() {
        LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.tickeos_ticket_pager, this, true);
        mPager = (ViewPager) findViewById(R.id.tickeos_ticket_view_pager);
        mPageIndicator = (TickeosCirclePageIndicator) findViewById(R.id.tickeos_ticket_page_indicator);

        if (BackendManager.getActiveBackend().hasFeatureBeaconTicketInspection() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBeaconTicketInspection = BeaconTicketInspection.getInstance();
        }
    }


    /**
     * The first call after the view is attached builds the adapter from this meta and template.
     * Later calls keep that adapter and only notify it of changes.
     */
    public void configure(Activity activity, TicketMeta meta, TicketTemplate template) {

        // here we set the default Background drawable
        mPager.setBackgroundDrawable(getBackgroundDrawable(template));

        // we configure the pager and the adapter
        if (mPagerAdapter == null) {
            mPagerAdapter = new TicketPagerAdapter(activity, meta, template);
            mPager.setAdapter(mPagerAdapter);

            // Add a listener!
            if (mBeaconTicketInspection != null) {
                mBeaconTicketInspection.addTicketInspectionListener(activity, mPagerAdapter);
            }

        } else {
            // The existing adapter is kept; the meta and template of this call are not passed to
            // it.
            mPagerAdapter.notifyDataSetChanged();
        }

        // wir pruefen, ob der Pager mehr als eine Seite anzeigt
        if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1) {
            mPageIndicator.setViewPager(mPager);
            mPageIndicator.setFillColor(getPagerIndicatorFillColor(meta, template));
        } else {
            mPageIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to fallback_pixel when the template has no background image, or when the base64
     * text cannot be decoded, since Base64.decode then throws IllegalArgumentException, which the
     * catch swallows.
     */
    public Drawable getBackgroundDrawable(TicketTemplate template) {
        Drawable background;

        // wir beginnen mit einem fallback pixel
        background = getResources().getDrawable(R.drawable.fallback_pixel);

        if (template.getContent().getBackgroundImage() != null) {
            try {
                // The decoded bytes are read by BitmapFactory straight from memory.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(template.getContent().getBackgroundImage(), Base64.DEFAULT));
                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                // data that is no image decodes to null and keeps the fallback
                if (bmp != null) {
                    background = new BitmapDrawable(getResources(), bmp);
                }

                inputStream.close();

            } catch (Exception e) {
                // Do nothing.
            }
        }

        return background;
    }


    /**
     * Defaults to black. A color background gives its color and a gradient background its first
     * color, so a red-then-blue gradient yields red; other background types keep black. The merger
     * is cached, so later calls use the compilation from the first meta and template even if
     * others are passed.
     */
    public int getPagerIndicatorFillColor(TicketMeta meta, TicketTemplate template) {
        int color = Color.BLACK;

        if (mCompilationMerger == null) {
            mCompilationMerger = new TicketHeaderCompilationMerger(getContext(), meta, template);
        }

        if (mCompilationMerger.getActiveComilation().getBackground() instanceof TicketHeaderContentColor) {
            TicketHeaderContentColor con_color = (TicketHeaderContentColor) mCompilationMerger.getActiveComilation().getBackground();
            color = GraphicUtils.parseColor(con_color.getColor());
        }

        if (mCompilationMerger.getActiveComilation().getBackground() instanceof TicketHeaderContentGradient) {
            TicketHeaderContentGradient con_gradient = (TicketHeaderContentGradient) mCompilationMerger.getActiveComilation().getBackground();
            // we take the first color of the background gradient
            color = GraphicUtils.parseColor(con_gradient.getColors().get(0));
        }

        return color;

    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPager != null) {
            mPager.setAdapter(null);
        }

        // Removes the same adapter instance that configure registered, before the reference is
        // dropped below.
        if (mBeaconTicketInspection != null) {
            mBeaconTicketInspection.removeTicketInspectionListener(mPagerAdapter);
        }
        // the next configure sets a new adapter and listener
        mPagerAdapter = null;

        super.onDetachedFromWindow();
    }

}
