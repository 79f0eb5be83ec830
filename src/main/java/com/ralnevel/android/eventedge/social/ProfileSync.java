/*
 * Writes a profile from a server answer into acnt_profiles for one event and remembers the id it
 * last wrote. saveProfile relies on calling insertBasic first. insertBasic settles the id and
 * updates the profileId field, and only then is that id stored as the event's "profileid"
 * preference.
 */
package com.ralnevel.android.eventedge.social;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;

/**
 * Stores a profile received from the server (registration, profile save) for one event.
 */
public class ProfileSync {

    /**
     * OR REPLACE overwrites a conflicting row instead of failing, so every column, picture and
     * status included, takes the new profile's values, with missing keys stored as "".
     */
    private static final String INSERT_PROFILE = "INSERT OR REPLACE INTO acnt_profiles ("
            + "profile_id, fk_event_id, first_name, last_name, designation, company, picture,"
            + " status, searchable) VALUES (?,?,?,?,?,?,?,?,?)";

    private final String eventId;
    private String profileId;

    public ProfileSync(String eventId, String profileId) {
        this.eventId = eventId;
        this.profileId = profileId;
    }

    /**
     * Saves a response holding "profile" and "profile_status": the profile into acnt_profiles and
     * its id into the event's "profileid" preference. With saveStatus the response's
     * profile_status is stored too (the registration's caller stores it itself).
     */
    public void saveProfile(JSONObject response, boolean saveStatus) {
        if (response == null) {
            return;
        }
        JSONObject profile = response.optJSONObject("profile");
        if (profile != null) {
            insertBasic(profile);
            // A profile with no id anywhere is neither inserted nor recorded.
            if (!TextUtils.isEmpty(profileId)) {
                EventPreferenceUtil.savePreference("profileid", profileId, eventId);
            }
        }
        // Checked apart from the profile, so profile_status is saved even when the answer has no
        // profile.
        if (saveStatus && response.has("profile_status")) {
            EventPreferenceUtil.savePreference("profile_status", response.optString("profile_status"), eventId);
        }
    }

    /**
     * Inserts or replaces the profile's basic fields. Nothing happens for null or a profile
     * without an id.
     */
    public void insertBasic(JSONObject profile) {
        if (profile == null) {
            return;
        }
        // The answer's id wins over the constructor's; for example, an object built with null and
        // given profile_id "42" stores row "42" and remembers it.
        String id = profile.optString("profile_id");
        if (TextUtils.isEmpty(id)) {
            id = profileId;
        }
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Set before the insert, so a failed insert still leaves saveProfile writing the
        // preference.
        profileId = id;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            db.execSQL(INSERT_PROFILE, new Object[]{
                    id,
                    eventId,
                    profile.optString("first_name"),
                    profile.optString("last_name"),
                    profile.optString("designation"),
                    profile.optString("company"),
                    profile.optString("picture"),
                    profile.optString("status"),
                    profile.optString("searchable")});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
