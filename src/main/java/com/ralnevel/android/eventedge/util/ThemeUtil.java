/*
 * Keeps one theme colour in a static field and picks a control colour from it, switching to dark
 * grey when a weighted RGB brightness says white content would not stand out.
 */
package com.ralnevel.android.eventedge.util;

import android.graphics.Color;

/**
 * Holds the app's theme colour and tells whether it is too light for white content.
 */
public class ThemeUtil {

    /** The app's theme colour (R.color.app_color, set when the application starts). */
    public static int appColor = 0xFF1565C0;

    /** Colour used for controls when the theme colour is too light to stand out. */
    private static final int DARK_CONTROLLER_COLOR = Color.DKGRAY;

    private static ThemeUtil instance;

    private ThemeUtil() {
    }

    public static synchronized ThemeUtil getInstance() {
        if (instance == null) {
            instance = new ThemeUtil();
        }
        return instance;
    }

    /**
     * True when the perceived brightness of the colour is above 0.8 (white, yellow, light grey...).
     */
    public static boolean isColorTooLight(int color) {
        // These weights give a brightness from 0 to 1: pure yellow scores 0.886 and is too light,
        // while grey 0xCCCCCC scores exactly 0.8 and is not.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.8;
    }

    /**
     * Colour for indicators and tabs: the theme colour, or dark grey when it is too light.
     */
    public int getControllerColor() {
        return isColorTooLight(appColor) ? DARK_CONTROLLER_COLOR : appColor;
    }
}
