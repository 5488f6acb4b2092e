/*
 * Builds a ticket header from five layout areas (background, left, top, bottom, right), each
 * holding one view made from the header content of the active compilation that a
 * TicketHeaderCompilationMerger picks from the ticket meta and template. configure stores meta and
 * template, builds the merger and calls inflateAreaViews. createView then dispatches on the
 * content's runtime type to one factory method per kind. Meta and template stay in fields because
 * the factories read them later, for the countdown target, the count-up view, image lookup by key
 * and failure logs. The two constructors without meta and template leave the areas empty until
 * configure is called, and inflateAreaViews needs configure to have run first.
 */
package de.rendavia.mobileshop.ticketmanager.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mobileshop.ticketmanager.helper.EosViewUtils;
import de.rendavia.mobileshop.ticketmanager.view.clock.TickeosTicketClock;
import de.rendavia.mobileshop.ticketmanager.view.ticket.AnimationView;
import de.rendavia.mobileshop.ticketmanager.view.ticket.CircularAnimationView;
import de.rendavia.mobileshop.ticketmanager.view.ticket.CountDownView;
import de.rendavia.mobileshop.ticketmanager.view.ticket.CountUpView;
import de.rendavia.mobileshop.ticketmanager.view.ticket.LinearAnimationView;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountDown;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountUp;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageAnimated;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

public class TicketHeaderView extends RelativeLayout {
    private static final String TAG = TicketHeaderView.class.getSimpleName();
    /**
     * Holds the result of inflating with attachToRoot true, which returns the root, so this is
     * this view itself; area lookups search the inflated layout below it.
     */
    private RelativeLayout mHeaderView;

    private TicketMeta mMeta;
    private TicketTemplate mTemplate;
    /**
     * Created in configure and read by inflateAreaViews; it stays null until configure runs.
     */
    private TicketHeaderCompilationMerger mCompilationMerger;


    public TicketHeaderView(Context context) {
        super(context);
        setup();
    }

    public TicketHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public TicketHeaderView(Context context, TicketMeta meta, TicketTemplate template) {
        super(context);
        setup();
        this.configure(meta, template);
    }

    private void setup() {
        LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = (RelativeLayout) li.inflate(R.layout.tickeos_ticket_header, this, true);
    }

    public void configure(TicketMeta meta, TicketTemplate template) {
        mMeta = meta;
        mTemplate = template;

        // A new merger is made on every configure call, so calling configure again with another
        // meta or template rebuilds the active compilation from them.
        mCompilationMerger = new TicketHeaderCompilationMerger(getContext(), mMeta, mTemplate);

        inflateAreaViews();
    }

    
    /**
     * Can be called again to rebuild the header: each area is emptied before its new child is
     * added, so repeated calls replace views instead of stacking them. It needs configure first,
     * since it reads mCompilationMerger.
     */
    public void inflateAreaViews() {
        TicketHeaderCompilation compi = mCompilationMerger.getActiveComilation();

        // Der Hintergrund
        addChildToHeaderArea(R.id.tickeos_ticket_header_background, createView(compi.getBackground()));

        // Die linke Seite
        addChildToHeaderArea(R.id.tickeos_ticket_header_left, createView(compi.getLeft()));

        // Die Top Seite
        addChildToHeaderArea(R.id.tickeos_ticket_header_top, createView(compi.getTop()));

        // Die Bottom Seite
        addChildToHeaderArea(R.id.tickeos_ticket_header_buttom, createView(compi.getBottom()));

        // Die rechte Seite
        addChildToHeaderArea(R.id.tickeos_ticket_header_right, createView(compi.getRight()));
    }


    /**
     * Puts child into the container with id area_id so that it fills it. A null child, as
     * createView returns for unknown or failing content, leaves the area empty and is logged at
     * info level; a missing area is logged as an error and nothing changes.
     */
    private void addChildToHeaderArea(int area_id, View child) {
        ViewGroup area = (ViewGroup) mHeaderView.findViewById(area_id);

        if (area != null) {
            // wir entfernen alles
            area.removeAllViews();

            if (child != null) {
                // wir fuegen des Child mit den Ausmassen der area hinzu
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                child.setLayoutParams(params);
                area.addView(child);
            } else {
                String name = getResources().getResourceName(area_id);
                LogCat.i(TAG, "addChildToHeaderArea: child of area " + name + " is null");
            }
        } else {
            LogCat.e(TAG, "addChildToHeaderArea: area with id " + area_id + " not found!");
        }
    }


    /**
     * Returns null for null content, for a type no branch matches, and when a factory throws.
     * CountDown and CountUp are checked before Text because both are passed to styleTextView as
     * text contents, so a Text check placed first would catch them and lose the counter views. For
     * the same reason the animated image check sits inside the image branch.
     */
    public View createView(TicketHeaderContent content) {

        View result = null;

        try {
            if (content instanceof TicketHeaderContentCountDown) {
                result = createCountDownView((TicketHeaderContentCountDown) content);

            } else if (content instanceof TicketHeaderContentCountUp) {
                result = createCountUpView((TicketHeaderContentCountUp) content);

            } else if (content instanceof TicketHeaderContentText) {
                result = createTextView((TicketHeaderContentText) content);

            } else if (content instanceof TicketHeaderContentColor) {
                result = createColorView((TicketHeaderContentColor) content);

            } else if (content instanceof TicketHeaderContentGradient) {
                result = createGradientView((TicketHeaderContentGradient) content);

            } else if (content instanceof TicketHeaderContentAnalogClock) {
                result = createAnalogClockView((TicketHeaderContentAnalogClock) content);

            } else if (content instanceof TicketHeaderContentImage) {
                // es kann animated oder static sein...
                if (content instanceof TicketHeaderContentImageAnimated) {
                    result = createAnimatedImageView((TicketHeaderContentImageAnimated) content);
                } else {
                    result = createImageView((TicketHeaderContentImage) content);
                }
            }


        } catch (Exception e) {
            // Es koennte z.B. ein NullPointer gewesen sein o.ä., deshalb versuchen wir eine verstaendliche Fehlermeldung zu
            // produzieren, damit besser nachvollzogen werden kann, was passiert sein muss:

            String msg = "Creation of view \"" + content.getType() + "\" for Ticket " + mMeta.getTicketId() + " failed. ";
            msg += e.getClass().getSimpleName() + ": " + e.getMessage();
            LogCat.e(TAG, "createView: " + msg);

            // wir speichern es zusaetzlich als LogMessage
            LogMessage logMsg = LogHelper.createTicketDisplayFailureLog(mMeta.getTicketId(), msg);
            // Stored in addition to the logcat entry and keyed by the ticket id; the method then
            // returns null for this content.
            LogHelper.saveLogMessage(getContext(), logMsg);
        }

        return result;
    }

    private TextView createTextView(TicketHeaderContentText content) {
        TextView tv = new TextView(getContext());

        tv.setText(content.getText());

        styleTextView(tv, content);

        return tv;
    }

    /**
     * Also styles the counter views, which are TextViews. The three typeface checks run in order
     * and each overrides the last: both flags end as BOLD_ITALIC, one flag gives BOLD or ITALIC,
     * and neither keeps the default. Alignment is compared case-insensitively: center gives
     * CENTER_HORIZONTAL, right gives RIGHT, and any other value gives LEFT.
     */
    private void styleTextView(TextView tv, TicketHeaderContentText content) {
        tv.setTextColor(GraphicUtils.parseColor(content.getColor()));

        // Without a unit argument, TextView reads the size as scaled pixels (sp).
        tv.setTextSize(content.getSize());
        if (content.isBold()) {
            tv.setTypeface(null, Typeface.BOLD);
        }

        if (content.isItalic()) {
            tv.setTypeface(null, Typeface.ITALIC);
        }

        if (content.isBold() && content.isItalic()) {
            tv.setTypeface(null, Typeface.BOLD_ITALIC);
        }

        if (content.getAlignment().equalsIgnoreCase("center")) {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            if (content.getAlignment().equalsIgnoreCase("right")) {
                tv.setGravity(Gravity.RIGHT);
            } else {
                tv.setGravity(Gravity.LEFT);
            }
        }
        // Text is kept to one line and cut at its end with an ellipsis when it does not fit the
        // area.
        tv.setSingleLine(true);
        tv.setLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }


    private View createCountDownView(TicketHeaderContentCountDown content) {
        // The countdown target is the meta's next period begin, computed with the warn time
        // configured in the template header.
        long counter_timestamp = mMeta.getNextPeriodBegin(getContext(), mTemplate.getContent().getHeader().getWarnTime(), true);
        CountDownView view = new CountDownView(getContext(), content, counter_timestamp);
        styleTextView(view, content);
        return view;
    }

    private View createCountUpView(TicketHeaderContentCountUp content) {
        CountUpView view = new CountUpView(getContext(), content, mTemplate, mMeta);
        styleTextView(view, content);
        // Runs only after styleTextView, so the view works on its final text style.
        view.onAfterStyle();

        return view;
    }

    private View createColorView(TicketHeaderContentColor content) {
        View result = new View(getContext());
        result.setBackgroundColor(GraphicUtils.parseColor(content.getColor()));
        return result;
    }

    /**
     * Direction "horizontal" in any case gives a left-to-right gradient; anything else, such as
     * "vertical", gives top-to-bottom. Only 1 to 3 colors are accepted: with 0 or 4 colors the
     * error is logged and a plain view without background is returned. With 2 colors, the array
     * holds both parsed values in list order.
     */
    private View createGradientView(TicketHeaderContentGradient content) {
        View result = new View(getContext());

        // die orientation bestimmen:
        Orientation orientation;
        if (content.getDirection().equalsIgnoreCase("horizontal")) {
            orientation = Orientation.LEFT_RIGHT;
        } else {
            orientation = Orientation.TOP_BOTTOM;
        }

        // die farben werden in ein array abgelegt:
        int size = content.getColors().size();
        if (size < 1 || size > 3) {
            LogCat.e(TAG, "Error in createGradientView: " + size + " colors found.");
        } else {
            // die einzelenen Colors
            int[] colors = new int[size];

            // anland der colors das drawable produzieren
            for (int i = 0; i < content.getColors().size(); i++) {
                colors[i] = GraphicUtils.parseColor(content.getColors().get(i));
            }

            GradientDrawable background = new GradientDrawable(orientation, colors);
            // setBackgroundDrawable is the older name of setBackground and is deprecated from API
            // 16.
            result.setBackgroundDrawable(background);
        }

        return result;

    }

    private TickeosTicketClock createAnalogClockView(TicketHeaderContentAnalogClock content) {
        return new TickeosTicketClock(getContext(), GraphicUtils.parseColor(content.getColor()));
    }

    /**
     * The drawable comes from getDrawable, so an unknown key shows the fallback image; CENTER_CROP
     * scales it to cover the whole area and crops the overflow.
     */
    public ImageView createImageView(TicketHeaderContentImage content) {
        // aus dem key muss jetzt das Drawable erzeugt werden
        ImageView result = new ImageView(getContext());

        result.setImageDrawable(getDrawable(content.getKey()));
        result.setScaleType(ScaleType.CENTER_CROP);
        return result;
    }

    /**
     * Linear animation params give a LinearAnimationView. Any other params go to the circular
     * branch, whose cast throws for a type that is not circular; that exception reaches the catch
     * in createView, which logs it and returns null.
     */
    public AnimationView createAnimatedImageView(TicketHeaderContentImageAnimated content) {
        // aus dem key muss jetzt das Drawable erzeugt werden
        Drawable draw = getDrawable(content.getKey());

        // es kann dann Circular oder Linear sein:
        AnimationView result;

        if (content.getAnimation() instanceof TicketHeaderAnimationParamsLinear) {
            result = new LinearAnimationView(getContext());
            ((LinearAnimationView) result).setAnimationAndDrawable((TicketHeaderAnimationParamsLinear) content.getAnimation(), draw);
        } else {
            // es muss Circular sein
            result = new CircularAnimationView(getContext());
            ((CircularAnimationView) result).setAnimationAndDrawable((TicketHeaderAnimationParamsCircular) content.getAnimation(), draw);
        }
        return result;
    }


    /**
     * Looks up key in the template's image map, whose values are base64 strings that are decoded
     * into a drawable. A key missing from the map is logged to logcat and as a stored failure log
     * for the ticket, and the bundled fallback_pixel drawable is returned instead.
     */
    private Drawable getDrawable(String key) {
        Drawable result;

        if (mTemplate.getContent().getImages().containsKey(key)) {
            String base64 = mTemplate.getContent().getImages().get(key);
            result = EosViewUtils.convertBase64ToDrawable(getContext(), base64);

        } else {
            String msg = "The image \"" + key
                    + "\" could not be found. Probably the TicketTemplate is configured wrong. Using \"fallback_pixel\" image.";

            LogCat.e(TAG, "getDrawable(String): " + msg);

            // wir speichern es zusaetzlich als LogMessage
            LogMessage logMsg = LogHelper.createTicketDisplayFailureLog(mMeta.getTicketId(), msg);
            LogHelper.saveLogMessage(getContext(), logMsg);

            result = getResources().getDrawable(R.drawable.fallback_pixel);
        }

        return result;
    }
}
