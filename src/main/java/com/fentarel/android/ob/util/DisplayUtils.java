package com.fentarel.android.ob.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density and size helpers. init records the metrics of the flight screen's display; the
 * other calls read the given context's metrics, so they also work before init.
 */
public class DisplayUtils {
    private static DisplayMetrics displayMetrics;

    public static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    private static DisplayMetrics metrics(Context context) {
        return context != null ? context.getResources().getDisplayMetrics() : displayMetrics;
    }

    public static float getDensity(Context context) {
        return metrics(context).density;
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 1.5 gives 3 px.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * getDensity(context) + 0.5F);
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
