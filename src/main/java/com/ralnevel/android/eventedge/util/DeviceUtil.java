/*
 * Converts dp to pixels by scaling with the screen density over the default density.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen related helpers.
 */
public abstract class DeviceUtil {

    /**
     * Converts density independent pixels to pixels of this screen.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so 10 dp on a 480 dpi screen gives 30 px.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
