/*
 * Lazily created singleton that caches one Typeface per asset path. Both accessors are
 * synchronized, so concurrent first calls create one instance and one typeface per name.
 */
package com.ralnevel.android.eventedge.util;

import android.graphics.Typeface;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.util.HashMap;

/**
 * Loads typefaces from the assets once and keeps them.
 */
public class FontManager {

    private static FontManager instance;
    private final HashMap<String, Typeface> fonts = new HashMap<>();

    private FontManager() {
    }

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /**
     * Returns the typeface of the asset path, e.g. "fonts/DejaVuSans.ttf". A missing asset throws
     * a RuntimeException.
     */
    public synchronized Typeface getFont(String name) {
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            // When createFromAsset throws, nothing is put in the map, so the next call tries
            // again.
            typeface = Typeface.createFromAsset(EventEdgeApplication.getAppContext().getAssets(), name);
            fonts.put(name, typeface);
        }
        return typeface;
    }
}
