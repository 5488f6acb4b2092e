package de.rendavia.mticket.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Colour and bitmap helpers.
 */
public class GraphicUtils {

    private GraphicUtils() {
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB". Null or an empty string gives 0 (transparent).
     */
    public static int parseColor(String color) {
        if (color == null || color.length() == 0) {
            return 0;
        }
        return Color.parseColor(color);
    }

    /**
     * The inverse of parseColor: "#AARRGGBB".
     */
    public static String convertColorToString(int color) {
        return String.format("#%08X", color);
    }

    public static Bitmap convertDrawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a copy of the bitmap in which every pixel of colour from has colour to.
     */
    public static Bitmap replaceColor(Bitmap bitmap, int from, int to) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == from) {
                pixels[i] = to;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Divides a pixel value by the display density.
     */
    public static float convertPixToDip(int px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
