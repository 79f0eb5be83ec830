/*
 * Stateless colour and drawing helpers for views and the window: lenient colour parsing, status
 * bar colouring and a pressed-state background.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colour and drawing helpers.
 */
public abstract class GraphicsUtil {

    /** Used when a colour string can't be parsed. */
    private static final int DEFAULT_COLOR = Color.DKGRAY;
    /** Translucent black laid over a view while it is pressed. */
    private static final int PRESSED_COLOR = 0x33000000;

    /**
     * Parses "#rrggbb" or "#aarrggbb", with or without the "#". Bad input gives a dark grey.
     */
    public static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return DEFAULT_COLOR;
        }
        String value = color.trim();
        if (!value.startsWith("#")) {
            // "ff0000" becomes "#ff0000". A colour name such as "red" becomes "#red", which fails
            // and gives the default.
            value = "#" + value;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return DEFAULT_COLOR;
        }
    }

    /**
     * Colours the status bar; does nothing before API 21.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // A translucent status bar would be drawn over the content, and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Gives the view a background that is transparent, and darkened while pressed.
     */
    public static void setDefaultSelector(View view) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(PRESSED_COLOR));
        // The empty state set matches any state. It is added last because a StateListDrawable uses
        // the first matching entry.
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        view.setBackground(selector);
    }
}
