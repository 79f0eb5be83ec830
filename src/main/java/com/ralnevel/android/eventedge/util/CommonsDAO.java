/*
 * Shared SQLite reads and writes for several screens. The module lookups (getModuleValue, count)
 * bind EventEdgeApplication.EVENT_ID, so they answer only for whichever event is current at the
 * time of the call. Every method catches and prints its own exceptions, so a database failure
 * shows up as null, 0, false or the given default and is never thrown. deleteUserData does the
 * per-event removal. logoutFromEventList first collects the event ids and resets access, then
 * calls deleteUserData for each id and finally clears the in-memory ids.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shared queries: the current event's modules (event_home_page), error texts, last-modified
 * markers and the removal of a user's data.
 */
public class CommonsDAO {

    /**
     * String.format puts the column name in place of %s before the query runs. The event and
     * feature ids stay bound ? parameters, and only the first matching row is read.
     */
    private static final String GET_MODULE_COLUMN = "SELECT %s FROM event_home_page"
            + " WHERE fk_event_id=? AND fk_feature_id=?";
    /**
     * Only rows with status 'A' count. GET_MODULE_COLUMN has no status filter, so a module can
     * still return values while hasFeature is false.
     */
    private static final String HAS_FEATURE = "SELECT COUNT(*) FROM event_home_page"
            + " WHERE fk_event_id=? AND fk_feature_id=? AND status='A'";
    /**
     * The same feature id is bound twice, so the query matches a module whose own fk_feature_id or
     * whose main_feature_id equals it.
     */
    private static final String HAS_FEATURE_OR_EXTRA = "SELECT COUNT(*) FROM event_home_page"
            + " WHERE fk_event_id=? AND (fk_feature_id=? OR main_feature_id=?) AND status='A'";
    /**
     * OR REPLACE overwrites a row that conflicts on the table's unique key instead of failing, so
     * a repeated sync does not abort on an existing code.
     */
    private static final String INSERT_ERROR_CODE = "INSERT OR REPLACE INTO error_codes (code, message) VALUES (?,?)";
    private static final String UPDATE_LAST_MODIFIED = "INSERT OR REPLACE INTO last_modified"
            + " (table_name, fk_event_id, modified) VALUES (?,?,?)";
    private static final String DELETE_USER_PREFERENCES = "DELETE FROM event_preferences"
            + " WHERE fk_event_id=? AND pref_name IN ('device_key','app_device_id','profileid',"
            + "'profile_status','log_id','logged_in')";
    private static final String DELETE_LOGIN_PREFERENCES = "DELETE FROM event_preferences"
            + " WHERE fk_event_id=? AND pref_name IN ('user_email','access_token')";
    private static final String DELETE_CONNECTIONS = "DELETE FROM acnt_my_connections WHERE fk_event_id=?";
    private static final String DELETE_FAVORITES = "DELETE FROM speaker_favorites WHERE fk_event_id=?";
    private static final String GET_EVENTS_WITH_PREFERENCES = "SELECT DISTINCT fk_event_id FROM event_preferences";
    /**
     * There is no WHERE clause, so has_access is cleared for every event at once.
     */
    private static final String RESET_HAS_ACCESS = "UPDATE event_master SET has_access = 0";

    /**
     * Column of the current event's row for the module; null when there is no such module.
     */
    private static String getModuleValue(String column, int featureId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(String.format(GET_MODULE_COLUMN, column),
                    new String[]{String.valueOf(EventEdgeApplication.EVENT_ID), String.valueOf(featureId)});
            // When moveToFirst finds no row there is no module, and the method falls through to
            // null.
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs on both the return path and the error path. Null is passed because no
            // statement is open.
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    /**
     * Runs a single-value COUNT query and returns it. A failure or an empty result gives 0, which
     * the callers read as absent.
     */
    private static int count(String sql, String... args) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return 0;
    }

    /**
     * Whether sharing is switched on for the module.
     */
    public static boolean isHasSharing(int featureId) {
        // Only the exact text "1" turns sharing on. For example, "true", "" and null (no module)
        // all give false.
        return "1".equals(getModuleValue("has_sharing", featureId));
    }

    /**
     * The module's own text for an empty list, else defaultText.
     */
    public static String getModuleEmptyText(int featureId, String defaultText) {
        String text = getModuleValue("empty_text", featureId);
        // A missing module (null) and a stored empty text both fall back to defaultText.
        return TextUtils.isEmpty(text) ? defaultText : text;
    }

    /**
     * The module's title on the dashboard, or "" when the event has no such module.
     */
    public static String getModuleNameByFeature(int featureId) {
        String name = getModuleValue("listing_menu_title", featureId);
        // Unlike getModuleEmptyText, a stored "" is returned as it is; only null becomes "".
        return name == null ? "" : name;
    }

    /**
     * The main feature a module stands for: an extra module (its own feature id) maps to the
     * screen of its main_feature_id. A main module maps to itself.
     */
    public static int getMainFeatureId(int featureId) {
        // Examples: main_feature_id "7" gives 7. "0", "", a non-number or no module gives
        // featureId itself.
        String main = getModuleValue("main_feature_id", featureId);
        if (!TextUtils.isEmpty(main)) {
            try {
                int mainFeatureId = Integer.parseInt(main.trim());
                // Zero and negative ids are read as having no main feature.
                if (mainFeatureId > 0) {
                    return mainFeatureId;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return featureId;
    }

    /**
     * Whether the current event has an active module with this feature id.
     */
    public static boolean hasFeature(int featureId) {
        return count(HAS_FEATURE, String.valueOf(EventEdgeApplication.EVENT_ID), String.valueOf(featureId)) > 0;
    }

    /**
     * hasFeature, or an active extra module mapped to this feature.
     */
    public static boolean hasFeatureOrExtra(int featureId) {
        String feature = String.valueOf(featureId);
        return count(HAS_FEATURE_OR_EXTRA, String.valueOf(EventEdgeApplication.EVENT_ID), feature, feature) > 0;
    }

    /**
     * Whether a reported feed disappears from the reporter's stream (setting feed_auto_hide_on_report).
     */
    public static boolean isFeedAutoHideOnReport() {
        return EventSettings.getBoolean("feed_auto_hide_on_report", EventEdgeApplication.EVENT_ID);
    }

    /**
     * Stores the server's error texts, each {code, message}; ErrorsDAO shows them.
     */
    public static void insertErrorCode(JSONArray errors) {
        SQLiteStatement statement = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            statement = db.compileStatement(INSERT_ERROR_CODE);
            // One compiled statement is reused for every entry, and both parameters are rebound
            // before each execute. A null array throws inside the try and is only printed.
            for (int i = 0; i < errors.length(); i++) {
                JSONObject error = errors.optJSONObject(i);
                // Entries that are not objects, or that have no "code", are skipped instead of
                // stopping the loop.
                if (error == null || !error.has("code")) {
                    continue;
                }
                // optInt stores 0 for a non-numeric code, and optString stores "" for a missing
                // message.
                statement.bindLong(1, error.optInt("code"));
                statement.bindString(2, error.optString("message"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * Records now as the time the table's rows of the event were last replaced.
     */
    public static void updateLastModified(String table, String eventId) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // The time is stored as local-time text in the database format, e.g. "2018-09-23
            // 14:05:00". A failed write is only printed.
            db.execSQL(UPDATE_LAST_MODIFIED, new Object[]{table, eventId, DateUtil.getDBDate(new Date())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes what ties the event to the current user: registration (device_key, app_device_id),
     * profile (profileid, profile_status, logged_in), the sync marker (log_id), the user's
     * connections and favourites and, for events with a login, the login (user_email,
     * access_token). The next opening of the event registers and syncs again.
     */
    public static void deleteUserData(Context context, String eventId, Constants.EventLoginType loginType) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String[] args = new String[]{eventId};
            // The statements run one after another with no transaction. An exception skips the
            // remaining deletes, but the in-memory ids below are still cleared.
            db.execSQL(DELETE_USER_PREFERENCES, args);
            // For NoLogin events, user_email and access_token are left in place.
            if (loginType != Constants.EventLoginType.NoLogin) {
                db.execSQL(DELETE_LOGIN_PREFERENCES, args);
            }
            db.execSQL(DELETE_CONNECTIONS, args);
            db.execSQL(DELETE_FAVORITES, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The static ids are cleared only when the event is the one open now. Calling equals on
        // eventId keeps a null id from throwing.
        if (eventId != null && eventId.equals(EventEdgeApplication.EVENT_ID)) {
            EventEdgeApplication.DEVICE_KEY = null;
            EventEdgeApplication.APP_DEVICE_ID = null;
            EventEdgeApplication.PROFILE_ID = null;
        }
    }

    /**
     * Signs the app's account out (the My account tab of Pre login apps): every event loses its
     * user data, the account's login kept under "-1" goes, and private events are hidden again
     * until the next sign-in grants access.
     */
    public static void logoutFromEventList(Activity activity) {
        ArrayList<String> eventIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // This yields every event id with at least one preference row, including "-1" when
            // account-level values exist. That is how the account's login under "-1" is removed by
            // the loop below.
            cursor = db.rawQuery(GET_EVENTS_WITH_PREFERENCES, null);
            while (cursor.moveToNext()) {
                eventIds.add(cursor.getString(0));
            }
            // This runs only after the ids were read. If the query fails, the reset is skipped and
            // the list can be empty.
            db.execSQL(RESET_HAS_ACCESS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the deletes run, so deleteUserData works on a free
            // connection state.
            DatabaseUtil.closeResource(null, cursor);
        }
        for (String eventId : eventIds) {
            // LoginRequired is passed for every event so that the login rows are removed whatever
            // the event's real login type is.
            deleteUserData(activity, eventId, Constants.EventLoginType.LoginRequired);
        }
        // These are cleared unconditionally, unlike deleteUserData, which clears them only for the
        // current event.
        EventEdgeApplication.DEVICE_KEY = null;
        EventEdgeApplication.APP_DEVICE_ID = null;
        EventEdgeApplication.PROFILE_ID = null;
    }
}
