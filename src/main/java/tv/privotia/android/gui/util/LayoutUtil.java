/*
 * Converts density-independent units to pixels and derives widths and image scale-down factors
 * from the default display's metrics. Each method that takes a Context reads fresh metrics through
 * getDisplayMetrics, so results follow rotation. Several use the shorter side so they give the
 * same value in both orientations.
 */
package tv.privotia.android.gui.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class LayoutUtil {

    public static int dp2pix(Context context, int dp) {
        return dp2pix(getDisplayMetrics(context), dp);
    }

    public static double calcScaleFactor(Context context, int width, int height) {
        DisplayMetrics metrics = getDisplayMetrics(context);

        // Equals widthPixels / (width * height); for example, a 1080-pixel-wide screen with width
        // 360 and height 640 gives 1080 / 230400, about 0.0047. A zero width or height gives
        // positive infinity.
        return 1. / (((double) width * height) / (double) metrics.widthPixels);
    }

    public static int calcWidth(Context context, int fraction, int sidePadding) {
        DisplayMetrics metrics = getDisplayMetrics(context);

        // Rounds screen width divided by fraction to the nearest pixel, then subtracts the padding
        // converted from dp; for example, 1080 px, fraction 3 and 8 dp at density 3 give 360 - 24
        // = 336.
        return ((int) ((metrics.widthPixels / (float) fraction) + 0.5f)) - dp2pix(metrics, sidePadding);
    }

    public static int calcWidth(Context context, float scaleFactor) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);

        return (int) (width * scaleFactor + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        return metrics;
    }

    public static int dp2pix(DisplayMetrics metrics, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative values.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static int getImageScaleDownFactor(Context context) {
        final DisplayMetrics metrics = getDisplayMetrics(context);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final int value = height < width ? height : width;
        // A shorter side above 720 gives 1, 481 to 720 gives 2, and 480 or less gives 3.
        if (value > 720){
            return 1;
        }
        if (value > 480){
            return 2;
        }
        return 3;
    }

    public static boolean isDisplayWidthGreaterThen720(Context context){
        final DisplayMetrics metrics = getDisplayMetrics(context);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final int value = height < width ? height : width;
        return value >= 720;
    }
}
