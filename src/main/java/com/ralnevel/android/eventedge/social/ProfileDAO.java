/*
 * Reads attendee profiles from acnt_profiles, always filtered by event, and records which profile
 * is logged in for an event. Each query opens a cursor on the database and closes it in finally.
 * Errors are printed and turned into the same empty result as a missing row ("", false or null).
 * getName and isProfileSearchable use the global current event, while getProfile takes the event
 * as an argument.
 */
package com.ralnevel.android.eventedge.social;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;

/**
 * Profiles of the event's attendees (table acnt_profiles) and the logged-in profile of an event.
 */
public abstract class ProfileDAO {

    private static final String GET_NAME = "SELECT first_name, last_name FROM acnt_profiles"
            + " WHERE profile_id=? AND fk_event_id=?";
    /**
     * A count above zero means the row is searchable 'Y' and its status is neither 'D' nor 'I'.
     */
    private static final String IS_PROFILE_SEARCHABLE = "SELECT COUNT(profile_id) FROM acnt_profiles"
            + " WHERE profile_id=? AND fk_event_id=? AND searchable='Y' AND status NOT IN ('D','I')";
    /**
     * The selected column names become the JSON keys in getProfile, the same keys
     * ProfileActivity.showProfile reads.
     */
    private static final String GET_PROFILE = "SELECT profile_id, first_name, last_name, designation,"
            + " company, picture, status, searchable FROM acnt_profiles WHERE profile_id=? AND fk_event_id=?";

    /**
     * "First Last" of a profile of the current event, or "" when it isn't stored.
     */
    public static String getName(String profileId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_NAME, new String[]{profileId, EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                // NULL parts read as "" and trim drops the spare space, so a row with only a last
                // name gives just that name.
                String first = cursor.isNull(0) ? "" : cursor.getString(0);
                String last = cursor.isNull(1) ? "" : cursor.getString(1);
                return (first + " " + last).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the cursor is handed over for closing.
            DatabaseUtil.closeResource(null, cursor);
        }
        return "";
    }

    /**
     * True when the profile of the current event is active and searchable ('Y').
     */
    public static boolean isProfileSearchable(String profileId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(IS_PROFILE_SEARCHABLE, new String[]{profileId, EventEdgeApplication.EVENT_ID});
            // Any count above zero counts, so duplicate rows still read as searchable.
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Stores the profile the user is logged in with for an event.
     */
    public static void saveLoggedInProfileIdForEvent(String profileId, String eventId) {
        EventPreferenceUtil.savePreference("profileid", profileId, eventId);
        // The preference is written for any event, but the in-memory PROFILE_ID changes only for
        // the current one.
        if (eventId != null && eventId.equals(EventEdgeApplication.EVENT_ID)) {
            EventEdgeApplication.PROFILE_ID = profileId;
        }
    }

    /**
     * A stored profile as JSON with the server's keys, or null when it isn't stored.
     */
    public static JSONObject getProfile(String profileId, String eventId) {
        // Null or empty ids return null without a query.
        if (TextUtils.isEmpty(profileId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_PROFILE, new String[]{profileId, eventId});
            if (cursor.moveToFirst()) {
                JSONObject profile = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column becomes a string and NULL becomes "", so a NULL searchable
                    // later shows as searchable in ProfileActivity.
                    profile.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                }
                return profile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }
}
