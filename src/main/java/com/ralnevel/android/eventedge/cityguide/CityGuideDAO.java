/*
 * Reads per-event city guide settings from event_settings: both public getters pass a setting name
 * to getSetting, which looks it up for the event in EventEdgeApplication.EVENT_ID.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * City guide settings of the current event (table event_settings).
 */
public class CityGuideDAO {

    private static final String GET_SETTING = "SELECT setting_value FROM event_settings WHERE fk_event_id=? AND setting_name=?";

    /**
     * The Yelp Fusion API key, or "" when the event has none.
     */
    public static String getYelpApiKey() {
        return getSetting("yelp_api_key");
    }

    /**
     * The Yelp category alias(es) searched when no term is typed, or "".
     */
    public static String getYelpCategory() {
        return getSetting("yelp_category");
    }

    /**
     * Only the first matching row is used; no row, a NULL value or a failed query all give "", so
     * callers never receive null.
     */
    private static String getSetting(String name) {
        String value = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_SETTING, new String[]{EventEdgeApplication.EVENT_ID, name});
            // If the event has two rows with the same setting name, whichever one SQLite returns
            // first wins.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return value;
    }
}
