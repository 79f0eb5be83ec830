/*
 * Wraps one private SharedPreferences file of the application context. Writes go through a single
 * static editor shared by every caller and reach storage only when save commits them. Reads always
 * go to the preferences, so getInt after putValue without save still returns the old value or the
 * default.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevel.android.eventedge.EventEdgeApplication;

/**
 * App-wide key/values. putValue stages a value in one shared editor and save() writes all staged
 * values; the getters read what was saved.
 */
public final class SharedPreferenceUtil {

    private static final String PREFS_NAME = "eventedge_prefs";

    /**
     * Shared by all callers: one caller's save also commits what the others staged.
     */
    private static SharedPreferences.Editor editor;
    private static Context editorContext;

    private SharedPreferenceUtil() {
    }

    private static SharedPreferences getPreferences() {
        return EventEdgeApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized SharedPreferences.Editor getEditor() {
        // A new application context gets a new editor; values staged on the old one are dropped.
        if (editor == null || editorContext != EventEdgeApplication.getAppContext()) {
            editorContext = EventEdgeApplication.getAppContext();
            editor = getPreferences().edit();
        }
        return editor;
    }

    public static void putValue(String key, String value) {
        getEditor().putString(key, value);
    }

    public static void putValue(String key, int value) {
        getEditor().putInt(key, value);
    }

    public static void putValue(String key, boolean value) {
        getEditor().putBoolean(key, value);
    }

    public static void save() {
        // commit writes synchronously on the calling thread.
        getEditor().commit();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }
}
