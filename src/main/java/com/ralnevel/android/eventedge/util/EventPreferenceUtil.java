/*
 * Typed reads and writes over one text column of event_preferences. Every reader goes through
 * getString, and every saver goes through the String overload of savePreference, so the text
 * encoding is set in one place. Each call opens its own query, with no caching.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Per-event key/values in table event_preferences. Every value is stored as text: ints as
 * digits and booleans as "1"/"0". Event id "-1" holds the values that belong to no event.
 */
public final class EventPreferenceUtil {

    private static final String GET_PREFERENCE = "SELECT pref_value FROM event_preferences"
            + " WHERE fk_event_id=? AND pref_name=?";
    private static final String SAVE_PREFERENCE = "INSERT OR REPLACE INTO event_preferences"
            + " (fk_event_id, pref_name, pref_value) VALUES (?,?,?)";

    private EventPreferenceUtil() {
    }

    /**
     * @return the stored text, or null when there is none
     */
    public static String getString(String key, String eventId) {
        // A null event id returns before any query, so every reader then gives its default.
        if (eventId == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_PREFERENCE, new String[]{eventId, key});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    /**
     * Like getString, but "" instead of null when there is no value.
     */
    public static String getPreference(String key, String eventId) {
        String value = getString(key, eventId);
        return value == null ? "" : value;
    }

    public static int getInt(String key, String eventId) {
        return getInt(key, eventId, 0);
    }

    /**
     * @return the stored number, or def when there is none or it is not a number
     */
    public static int getInt(String key, String eventId, int def) {
        String value = getString(key, eventId);
        if (!TextUtils.isEmpty(value)) {
            try {
                // Trimming lets " 12 " read as 12. "12a" prints the error and gives def.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    /**
     * "1" and "true" read as true, any other stored text as false.
     */
    public static boolean getBoolean(String key, String eventId, boolean def) {
        String value = getString(key, eventId);
        // A stored empty text gives def, not false.
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        // Unlike EventSettings.getBoolean, the value is not trimmed, so " 1" reads as false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public static void savePreference(String key, String value, String eventId) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // A failed save is only printed, so callers cannot tell it did not happen.
            db.execSQL(SAVE_PREFERENCE, new Object[]{eventId, key, value});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void savePreference(String key, int value, String eventId) {
        savePreference(key, String.valueOf(value), eventId);
    }

    public static void savePreference(String key, boolean value, String eventId) {
        // true is stored as "1", which getBoolean reads back as true.
        savePreference(key, value ? "1" : "0", eventId);
    }
}
