/*
 * Static helpers for views and theme resources. Theme lookups go through getActiveThemeId: it
 * takes the theme name from the active backend and resolves it as a style in the package that owns
 * R.raw.info_options. If that fails it falls back to "ThemeDefault", and throws if neither style
 * exists. getThemeColor, getThemeDrawable and getThemeString each read one attribute from that
 * style through getTypedArray. The keyboard helpers post synthetic taps and cursor moves to the
 * calling thread's Looper instead of running them at once.
 */
package de.rendavia.mobileshop.ticketmanager.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.io.ByteArrayInputStream;

public class EosViewUtils {

    private static final String TAG = EosViewUtils.class.getSimpleName();
    private static final String DEFAULT_THEME = "ThemeDefault";

    public static void setKeyboardFocus(final View v) {

        // The Handler is bound to the calling thread's Looper, and with delay 0 the tap runs after
        // the messages already queued there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A DOWN and an UP with the same timestamp at (0,0) simulate a tap at the view's
                // top-left corner.
                MotionEvent evDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                MotionEvent evUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                v.dispatchTouchEvent(evDown);
                v.dispatchTouchEvent(evUp);
                // Both events come from MotionEvent.obtain's pool and are returned to it once
                // dispatched.
                evDown.recycle();
                evUp.recycle();
            }
        }, 0);
    }

    public static void setKeyboardFocusAndCursorToEnd(final EditText text) {
        setKeyboardFocus(text);
        // Both runnables go to the same thread's Looper with delay 0, so this one runs after the
        // tap and the cursor ends up at the text's end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                text.setSelection(text.getText().length());
            }
        }, 0);
    }

    /**
     *
     * @param color_id The id of the color inside the <style/>
     * @return Returns 0 if no value could be found
     */
    public static int getThemeColor(final Context context, final int color_id) {
        // The result stays 0 when reading the attribute fails.
        int color = 0;
        final TypedArray typedArray = getTypedArray(context, color_id);
        try {
            color = typedArray.getColor(0, 0);
        } catch (Exception e) {
            String attr_name = context.getResources().getResourceName(color_id);
            Log.e(TAG, "getThemeColor() error at attr_name: " + attr_name + " (id: " + color_id + ")");
        }
        // Recycled after the read in both the success and the catch path.
        typedArray.recycle();

        return color;
    }

    /**
     *
     * @param drawable_id The id of the drawable inside the <style/>
     * @return Returns null if no value could be found
     */
    public static Drawable getThemeDrawable(final Context context, final int drawable_id) {
        Drawable draw = null;
        TypedArray typedArray = getTypedArray(context, drawable_id);
        try {
            draw = typedArray.getDrawable(0);
        } catch (Exception e) {
            String attr_name = context.getResources().getResourceName(drawable_id);
            Log.e(TAG, "getThemeDrawable() error at attr_name: " + attr_name + " (id: " + drawable_id + ")");
        }
        typedArray.recycle();

        return draw;
    }

    /**
     *
     * @param string_id The id of the string inside the <style/>
     * @return Returns null if no value could be found, an empty string on error
     */
    public static String getThemeString(final Context context, final int string_id) {
        String string = "";
        TypedArray typedArray = getTypedArray(context, string_id);
        try {
            string = typedArray.getString(0);
        } catch (Exception e) {
            String attr_name = context.getResources().getResourceName(string_id);
            Log.e(TAG, "getThemeString() error at attr_name: " + attr_name + " (id: " + string_id + ")");
        }
        typedArray.recycle();

        return string;
    }

    private static TypedArray getTypedArray(final Context context, final int attr_id) {
        // Resolves attr_id against the active backend's theme style rather than the context's own
        // theme; the single-element array is why callers read index 0.
        return context.getTheme().obtainStyledAttributes(getActiveThemeId(context), new int[]{ attr_id });
    }


    public static int getResourceIdByDrawableName(final Context context, final String name) {
        // Searches the package that owns R.raw.info_options; getIdentifier returns 0 when no
        // drawable has that name.
        String packagename = context.getResources().getResourcePackageName(R.raw.info_options);
        return context.getResources().getIdentifier(name, "drawable", packagename);
    }

    public static Drawable getDrawableByName(final Context context, final String name) {
        Drawable drawable = null;
        final int resid = getResourceIdByDrawableName(context, name);
        // A 0 id means the name was not found: the error is logged and null is returned.
        if (resid == 0) {
            LogCat.e(TAG, "getDrawableByName(): No drawable found with the name \"" + name + "\"");
        } else {
            drawable = context.getResources().getDrawable(resid);
        }

        return drawable;
    }

    public static Drawable convertBase64ToDrawable(final Context context, String image) {
        BitmapDrawable result;
        try {
            // Decoding errors such as invalid Base64 land in the catch, which returns the
            // fallback_pixel drawable instead.
            ByteArrayInputStream stream = new ByteArrayInputStream(Base64.decode(image, Base64.DEFAULT));
            result = new BitmapDrawable(context.getResources(), stream);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);
            result = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fallback_pixel);
        }
        return result;
    }

    public static int getActiveThemeId(final Context context) {
        // The theme name comes from the active backend, so the resolved style can change when the
        // backend changes.
        final String themeName = BackendManager.getActiveBackend().getTheme();
        int themeId = getThemeResId(context, themeName);

        // A 0 id means no style has that name; the code then tries DEFAULT_THEME and throws if
        // that is missing too.
        if (themeId == 0) {
            themeId = getThemeResId(context, DEFAULT_THEME);
            if (themeId == 0) {
                throw new RuntimeException("No machting Theme found. Even a default Theme is not available.");
            }
        }
        return themeId;
    }

    protected static int getThemeResId(final Context context, final String themeName) {
        String packagename = context.getResources().getResourcePackageName(R.raw.info_options);
        return context.getResources().getIdentifier(themeName, "style", packagename);
    }


}
