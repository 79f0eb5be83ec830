/*
 * Reads and writes the local SQLite tables event_master and event_preferences for the event list,
 * single-event lookups and login settings. fetchAndSaveEvents pulls the event catalogue from the
 * server, then refreshes rows through insertEvents and the has_access updates.
 * fetchAndSaveLoginSettings stores per-event texts as preferences, which the logo and login-text
 * getters check before falling back to the event_master columns. getEvents builds the list query
 * from bundle options and hands it to a cursor loader; the single-value getters return null when
 * no row matches or when a query throws.
 */
package com.ralnevel.android.eventedge.events;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EventDAO {

    /**
     * Counts only active rows (status 'A'), so an event that is stored but not active reads as
     * nonexistent.
     */
    static final String IS_EVENT_EXIST = "SELECT COUNT(event_id) FROM event_master"
            + " WHERE event_id=? AND status='A'";
    /**
     * INSERT OR REPLACE removes any row that collides on a unique key and inserts a new one.
     * Columns not listed here, such as has_access, therefore revert to their default on every
     * refresh. The 20 placeholders match the 20 bind indexes in insertEvents one for one.
     */
    private static final String INSERT_EVENT = "INSERT OR REPLACE into event_master ("
            + "event_id,"
            + "event_name,"
            + "start_date,"
            + "end_date,"
            + "location,"
            + "event_logo,"
            + "analytics_key,"
            + "modified,"
            + "status,"
            + "login_type,"
            + "icon, "
            + "snow_shoe, "
            + "searchable_for_profile,"
            + "is_public,"
            + "login_text,"
            + "pin_text,"
            + "supported_langs,"
            + "show_on_eventlist,"
            + "searchable,"
            + "event_code"
            + ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static final String GET_EVENT_FEATURE = "SELECT * FROM "
            + "event_master WHERE event_id"
            + " = ?";
    private static final String GET_EVENT_NAME = "SELECT "
            + "event_name FROM "
            + "event_master WHERE "
            + "event_id=?";
    private static final String GET_EVENT_LOGO = "SELECT event_logo"
            + " FROM event_master WHERE event_id=?";
    private static final String GET_EVENT_ICON = "SELECT icon"
            + " FROM event_master WHERE event_id=?";
    private static final String GET_SUPPORTED_LANGUAGE = "SELECT supported_langs"
            + " FROM event_master WHERE event_id=?";
    private static final String GET_ANALYTIC_KEY = "SELECT "
            + "analytics_key FROM "
            + "event_master WHERE event_id=?";
    private static final String GET_EVENT_LOGIN_TYPE = "SELECT login_type FROM "
            + "event_master WHERE event_id=?";
    /**
     * Not scoped by event: it returns the first event_preferences row whose pref_name matches the
     * bound name.
     */
    private static final String GET_EMAIL_ADDRESS = "SELECT pref_value FROM "
            + "event_preferences WHERE pref_name = ?"
            + " LIMIT 1";
    private static final String GET_EVENT_LOGIN_TEXT = "SELECT "
            + "login_text FROM "
            + "event_master WHERE event_id=?";
    private static final String GET_EVENT_LOGIN_PIN_TEXT = "SELECT "
            + "pin_text FROM "
            + "event_master WHERE event_id=?";
    /**
     * The first two placeholders both take today's date: running_now is 0 for an event that ended
     * before today, 1 when today falls between start and end, and 2 otherwise (not started yet).
     * Only active events are listed, and a non-public event appears only once has_access has been
     * set to 1 by the access updates below. Each later fragment adds its own placeholders after
     * these two, so argument order must follow append order.
     */
    private static final String GET_EVENT_LIST = "SELECT "
            + "event_id AS _id, "
            + "event_name, "
            + "icon, "
            + "location,"
            + "start_date,"
            + "end_date, "
            + "CASE WHEN date(end_date) < ? THEN 0 "
            + "WHEN ? BETWEEN date(start_date) AND date(end_date) THEN 1 "
            + "ELSE 2 END AS running_now, "
            + "login_type  "
            + "FROM event_master WHERE status = 'A' "
            + "AND (is_public = 1 OR (is_public = 0 AND has_access = 1)) ";
    private static final String WHERE_EVENT_PAST = " AND date(end_date) < ? ";
    private static final String WHERE_EVENT_UPCOMING = " AND date(end_date) >= ? ";
    /**
     * Marker tokens, replaced in getEvents with quoted search text before the fragment is
     * appended; they never reach SQLite as written.
     */
    private static final String EVENT_SEARCH = "#@EVENT_SEARCH@#";
    private static final String EVENT_CODE_SEARCH = "#@EVENT_CODE@#";
    /**
     * With no search text, only events flagged for the list are shown.
     */
    private static final String WHERE_WITHOUT_SEARCH_EVENT = " AND show_on_eventlist = 1 ";
    /**
     * A hidden event (show_on_eventlist = 0) is matched only by an exact, case-insensitive event
     * code. A hidden, non-searchable event is otherwise excluded. Any remaining row matches when
     * the text appears in its name, location or code. Example: searching "gs18" on a hidden row
     * with code GS18 returns it through the first branch, even if searchable is 0.
     */
    private static final String WHERE_WITH_SEARCH_EVENT = " AND CASE  "
            + "WHEN (show_on_eventlist = 0 AND (searchable = 0 OR searchable = 1) AND event_code = " + EVENT_CODE_SEARCH + " COLLATE NOCASE) THEN 1 "
            + "WHEN (show_on_eventlist = 0 AND searchable = 0) THEN 0 "
            + "WHEN (show_on_eventlist = 0 OR show_on_eventlist = 1) AND " + "(event_name LIKE " + EVENT_SEARCH + " OR location LIKE " + EVENT_SEARCH + " OR event_code LIKE " + EVENT_SEARCH + " COLLATE NOCASE) THEN 1 "
            + "ELSE 0 END";
    /**
     * The caller appends the parenthesised placeholder list for IN.
     */
    private static final String UPDATE_EVENT_HAS_ACCESS = "UPDATE event_master"
            + " SET has_access = 1"
            + " WHERE event_id IN ";
    private static final String RESET_EVENT_HAS_ACCESS = "UPDATE event_master"
            + " SET has_access = 0";
    private static final String SET_ALL_EVENTS_HAS_ACCESS = "UPDATE event_master"
            + " SET has_access = 1";

    /**
     * get events
     *
     * @param context application context
     * @param args    bundle containing the query param...
     * @return Cursor after search
     */
    static SQLiteCursorLoader getEvents(Context context, Bundle args) {
        // The bundle carries the past or upcoming choice, optional search text and a sort key;
        // sort stays 0 and search stays empty when their keys are absent.
        EventListFragment.EventTime eventTime = (EventListFragment.EventTime) args.getSerializable(EventListFragment.ARG_EVENT_TIME);
        String searchString = "";
        int sort = 0;
        ArrayList<String> whereArgs = new ArrayList<>();
        if (args != null) {
            if (args.containsKey(EventListFragment.EXTRA_SEARCH)) {
                searchString = args.getString(EventListFragment.EXTRA_SEARCH).trim();
            }
            if (args.containsKey(EventListFragment.EXTRA_SORT)) {
                sort = args.getInt(EventListFragment.EXTRA_SORT);
            }
        }
        StringBuilder query = new StringBuilder(GET_EVENT_LIST);
        String nowDate = null;
        // With an event selected, "today" comes from ScheduleDAO's event date rather than the
        // device clock. On ParseException the trace is printed and nowDate stays null.
        try {
            if (!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID)) {
                nowDate = ScheduleDateUtil.getSimpleDate(ScheduleDAO.getEventCurrentDate());
            } else {
                nowDate = ScheduleDateUtil.getSimpleDate(new Date());
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // These two fill the running_now CASE placeholders in GET_EVENT_LIST.
        whereArgs.add(nowDate);
        whereArgs.add(nowDate);
        // The search text cannot be passed as a bound argument because the same value is inlined
        // several times into a CASE. It is inlined as a literal instead: for O'Neil, the
        // exact-code test becomes 'O''Neil' and each LIKE becomes '%O''Neil%'.
        if (!TextUtils.isEmpty(searchString)) {
            // the search text goes into SQL string literals, so single quotes are doubled
            String quotedSearch = searchString.replace("'", "''");
            query.append(WHERE_WITH_SEARCH_EVENT.replace(EVENT_CODE_SEARCH, "'" + quotedSearch + "'").replace(EVENT_SEARCH, "'%" + quotedSearch + "%'"));
        } else {
            query.append(WHERE_WITHOUT_SEARCH_EVENT);
        }
        // Upcoming keeps events whose end date is today or later, so a running event counts as
        // upcoming. Any other value, including a missing one, selects past events. Either way one
        // more nowDate is added for the new placeholder.
        if (eventTime == EventListFragment.EventTime.Upcoming) {
            query.append(WHERE_EVENT_UPCOMING);
            whereArgs.add(nowDate);
        } else {
            query.append(WHERE_EVENT_PAST);
            whereArgs.add(nowDate);
        }

        // The ORDER BY text needs no leading space because every preceding fragment ends with one.
        // An unknown sort key leaves the order to SQLite.
        switch (sort) {
            case EventListActivity.BY_DATE:
                // Upcoming events list soonest first; past events list most recent first.
                if (eventTime == EventListFragment.EventTime.Upcoming) {
                    query.append("ORDER BY start_date");
                } else {
                    query.append("ORDER BY start_date DESC");
                }
                break;
            case EventListActivity.BY_TITLE:
                query.append("ORDER BY event_name");
                break;
            case EventListActivity.BY_PLACE:
                query.append("ORDER BY location");
                break;
            default:
                break;
        }
        // The loader runs the query itself; this method only assembles the SQL and its positional
        // arguments.
        String[] array = new String[whereArgs.size()];
        whereArgs.toArray(array);
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                query.toString(),
                array);
    }

    /**
     * isFeatureAvailable
     *
     * @param feature column name of event_master holding the feature flag
     * @return true if feature is available otherwise false.
     */
    public static boolean isFeatureAvailable(String feature) {
        Cursor cursor = null;
        try {
            // The feature argument names a column of the current event's row, read as an int flag
            // where 1 means on. No row, any other value or any exception yields false.
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(EventDAO.GET_EVENT_FEATURE, new String[]{EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(feature)) == 1) {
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
     * isEventExist
     *
     * @return true if event exist otherwise false
     */
    public static boolean isEventExist(String eventId
    ) {
        Cursor cursor = null;
        try {
            // The count comes back as a single row, so moveToFirst always lands on it unless the
            // query failed.
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(EventDAO.IS_EVENT_EXIST, new String[]{eventId});
            if (cursor.moveToFirst()
                    && cursor.getInt(0) > 0) {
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
     * insertEvents
     *
     * @param jsonArray events to insert or replace
     */
    public static void insertEvents(
            JSONArray jsonArray) {
        SQLiteStatement statement = null;
        try {
            // An empty or null array writes nothing and leaves the last-modified marker untouched.
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            if (jsonArray != null && jsonArray.length() > 0) {
                // The statement is compiled once and re-bound for each event. All 20 indexes are
                // bound every pass, so no value carries over from the previous row. optString
                // supplies an empty string for a missing key rather than failing.
                statement = db.compileStatement(EventDAO.INSERT_EVENT);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject event = jsonArray.optJSONObject(i);
                    statement.bindString(1, event.optString("event_id"));
                    statement.bindString(2, event.optString("event_name"));
                    statement.bindString(3, event.optString("start_date"));
                    statement.bindString(4, event.optString("end_date"));
                    statement.bindString(5, event.optString("location"));
                    statement.bindString(6, event.optString("event_logo"));
                    statement.bindString(7, event.optString("analytics_key"));
                    statement.bindString(8, event.optString("modified"));
                    statement.bindString(9, event.optString("status"));
                    statement.bindString(10, event.optString("login_type"));
                    statement.bindString(11, event.optString("icon"));
                    statement.bindString(12, event.optString("snow_shoe"));
                    statement.bindString(13, event.optString("searchable_for_profile"));
                    statement.bindString(14, event.optString("is_public"));
                    statement.bindString(15, event.optString("login_text"));
                    statement.bindString(16, event.optString("pin_text"));
                    // Square brackets are stripped from the language list, so a value of [1,2] is
                    // stored as 1,2.
                    String supportedLangs = event.optString("supported_langs").replaceAll("\\[", "").replaceAll("\\]", "");
                    statement.bindString(17, supportedLangs);
                    statement.bindString(18, event.optString("show_on_eventlist"));
                    statement.bindString(19, event.optString("searchable"));
                    statement.bindString(20, event.optString("event_code"));
                    statement.execute();
                }
                // This records the sync under the same "-1" key that fetchAndSaveEvents uses for
                // app-wide preferences.
                CommonsDAO.updateLastModified("event_master", "-1");
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * The given list replaces access rather than adding to it: every row is reset to 0 first, then
     * only the listed ids get 1. An empty string leaves every event without access. Ids are bound
     * as arguments, not concatenated. For example, "12, 15" splits to "12" and " 15", is trimmed,
     * and runs as IN (?,?) with 12 and 15.
     */
    private static void updateHasAccessOfEvents(String accessEventIds) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            db.execSQL(RESET_EVENT_HAS_ACCESS);
            if (!TextUtils.isEmpty(accessEventIds)) {
                String[] ids = accessEventIds.split(",");
                StringBuilder sql = new StringBuilder(UPDATE_EVENT_HAS_ACCESS);
                sql.append("(");
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        sql.append(",");
                    }
                    sql.append("?");
                    ids[i] = ids[i].trim();
                }
                sql.append(")");
                db.execSQL(sql.toString(), ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used in Post login mode, where every stored event is treated as accessible.
     */
    private static void updateHasAccessOfAllEvents() {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            db.execSQL(SET_ALL_EVENTS_HAS_ACCESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get event name
     *
     * @param context context of application
     * @param eventId eventId
     * @return eventName
     */
    public static String getEventName(Context context, String eventId) {
        // A null or empty stored name falls back to the application name resource, so callers
        // always get displayable text.
        String eventName = getEventName(eventId);
        if (TextUtils.isEmpty(eventName)) {
            eventName = context.getString(R.string.application_name);
        }
        return eventName;
    }

    /**
     * get event name
     *
     * @param eventId id of event
     * @return event name
     */
    public static String getEventName(String eventId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(EventDAO.GET_EVENT_NAME,
                    new String[]{eventId});
            if (cursor.moveToFirst()) {
                // Only the first matching row is read.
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
     * get event logo
     *
     * @param eventId id of event
     * @return eventLogo
     */
    public static String getEventLogo(String eventId) {
        // An empty id returns null without touching the database. A per-event "event_logo"
        // preference, saved by fetchAndSaveLoginSettings, takes priority over the event_master
        // column.
        if (!TextUtils.isEmpty(eventId)) {
            Cursor cursor = null;
            try {
                String eventLogo = EventPreferenceUtil.getString("event_logo", eventId);
                if (TextUtils.isEmpty(eventLogo)) {
                    SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                    cursor = db.rawQuery(EventDAO.GET_EVENT_LOGO,
                            new String[]{eventId});
                    if (cursor.moveToFirst()) {
                        eventLogo = cursor.getString(0);
                    }
                }
                // When the preference is empty and no row matches, the empty preference value is
                // returned rather than null.
                return eventLogo;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
        }
        return null;
    }

    /**
     * get event icon
     *
     * @param eventId id of event
     * @return eventIcon
     */
    public static String getEventIcon(String eventId) {
        if (!TextUtils.isEmpty(eventId)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                cursor = db.rawQuery(EventDAO.GET_EVENT_ICON,
                        new String[]{eventId});
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
        }
        return null;
    }

    /**
     * get event supported Language id
     *
     * @param eventId id of event
     * @return event supported Language id for an event
     */
    public static String getSupportedLanguage(String eventId) {
        if (!TextUtils.isEmpty(eventId)) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                cursor = db.rawQuery(EventDAO.GET_SUPPORTED_LANGUAGE,
                        new String[]{eventId});
                if (cursor.moveToFirst()) {
                    // Returns the comma-separated form written by insertEvents, with brackets
                    // already removed.
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
        }
        return null;
    }

    /**
     * get Analytics key
     *
     * @param eventId id of event
     * @return Analytics key
     */
    public static String getAnalyticsKey(String eventId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(EventDAO.GET_ANALYTIC_KEY,
                    new String[]{eventId});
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
     * getEventLoginType
     *
     * @param eventId id of event
     * @return login type of event
     */
    public static Constants.EventLoginType getEventLoginType(String eventId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(EventDAO.GET_EVENT_LOGIN_TYPE,
                    new String[]{eventId});
            if (cursor.moveToFirst()) {
                // The stored integer is used as an ordinal into EventLoginType, so 0 maps to the
                // first constant. Reordering the enum changes the meaning of stored rows. An
                // out-of-range value throws, is caught, and the method returns null.
                return Constants.EventLoginType.values()[cursor.getInt(0)];
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    /**
     * getEmailAddress
     *
     * @return email address for user
     */
    static String getEmailAddress() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Reads the user's email preference rather than anything tied to an event.
            cursor = db.rawQuery(EventDAO.GET_EMAIL_ADDRESS, new String[]{"user_email"});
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
     * get event login Text
     *
     * @param eventId event Id
     * @return eventLoginText
     */
    public static String getEventLoginText(String eventId) {
        Cursor cursor = null;
        try {
            // A per-event preference saved by fetchAndSaveLoginSettings wins; otherwise the
            // login_text column of the event's row is used. The app-wide text saved under "-1" is
            // not consulted here.
            String eventLoginText = EventPreferenceUtil.getString("login_text", eventId);
            if (TextUtils.isEmpty(eventLoginText)) {
                SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                cursor = db.rawQuery(EventDAO.GET_EVENT_LOGIN_TEXT, new String[]{eventId});
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
            return eventLoginText;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    /**
     * get event login pin
     *
     * @param eventId event Id
     * @return eventLoginPin
     */
    public static String getEventLoginPinText(String eventId) {
        Cursor cursor = null;
        try {
            // Same lookup order as getEventLoginText, using the "pin_text" preference and column.
            String eventLoginPinText = EventPreferenceUtil.getString("pin_text", eventId);
            if (TextUtils.isEmpty(eventLoginPinText)) {
                SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                cursor = db.rawQuery(EventDAO.GET_EVENT_LOGIN_PIN_TEXT, new String[]{eventId});
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
            return eventLoginPinText;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    /**
     * Returns the server's code field: 200 on success, or 0 when the call throws or the code is
     * absent. Events are inserted before any access update. Because INSERT OR REPLACE resets
     * has_access to its default, running the access updates first would be undone.
     */
    public static int fetchAndSaveEvents(String langId) {
        int ret = 0;
        try {
            JSONObject response = AccountsAPI.getEvents(langId);
            ret = response.optInt("code");
            // A non-200 response stores nothing, including error messages.
            if (ret == 200 && response.length() > 0) {
                JSONArray events = response.optJSONArray("event_master");
                if (events != null && events.length() > 0) {
                    EventDAO.insertEvents(events);
                }
                // In Post login mode every event is opened. Otherwise the app-wide login texts and
                // logo are saved under "-1", and access is rewritten from the id list. When that
                // key is missing, has_access keeps whatever the insert left.
                if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
                    EventDAO.updateHasAccessOfAllEvents();
                } else {
                    EventPreferenceUtil.savePreference("login_text", response.optString("login_text"), "-1");
                    EventPreferenceUtil.savePreference("pin_text", response.optString("pin_text"), "-1");
                    EventPreferenceUtil.savePreference("app_logo", response.optString("app_logo"), "-1");
                    if (response.has("access_event_ids")) {
                        EventDAO.updateHasAccessOfEvents(response.optString("access_event_ids"));
                    }
                }

                // The same variable is reused for the server's localised error-message table.
                events = response.optJSONArray("event_error_messages");
                if (events != null && events.length() > 0) {
                    CommonsDAO.insertErrorCode(events);
                }
            }
        } catch (JSONRPCException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses the app's login mode, event and language to request per-event login settings. On code
     * 200 it stores four preferences under the event id; the logo and login-text getters read
     * these before the database. Any failure is printed and leaves earlier preferences unchanged.
     */
    public static void fetchAndSaveLoginSettings(String eventId, String langId) {
        JSONObject request = AccountsAPI.getEERequestJSONObject(eventId);
        try {
            request.put("login_type", (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) ? Constants.Api.SignUp.APP_LOGIN_PRE : Constants.Api.SignUp.APP_LOGIN_POST)
                    .put("event_id", eventId)
                    .put("lang_id", langId);

            JSONObject response = AccountsAPI.getResponseFromWebservice("getLoginSettings", request);
            int errorCode = response.optInt("code");
            if (errorCode == 200 && response.length() > 0) {
                EventPreferenceUtil.savePreference("login_text", response.optString("login_text"), eventId);
                EventPreferenceUtil.savePreference("pin_text", response.optString("pin_text"), eventId);
                EventPreferenceUtil.savePreference("event_logo", response.optString("event_logo"), eventId);
                // event_color is saved here, though no getter in this class reads it.
                EventPreferenceUtil.savePreference("event_color", response.optString("event_color"), eventId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
