/*
 * Reads one setting text at a time from event_settings for a given event. getBoolean builds on
 * getString; every call runs a new query.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Read-only access to an event's server settings (table event_settings, filled by the sync).
 */
public class EventSettings {

    private static final String GET_SETTING = "SELECT setting_value FROM event_settings"
            + " WHERE fk_event_id=? AND setting_name=?";

    /**
     * @return the setting's text, or null when the event has no such setting
     */
    public static String getString(String key, String eventId) {
        // A null event id gives null without a query, which getBoolean reads as off.
        if (eventId == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_SETTING, new String[]{eventId, key});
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
     * "1" and "true" are on; anything else, or no setting, is off.
     */
    public static boolean getBoolean(String key, String eventId) {
        String value = getString(key, eventId);
        // The value is trimmed here, so " TRUE " is on and "yes" is off.
        return !TextUtils.isEmpty(value) && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }
}
