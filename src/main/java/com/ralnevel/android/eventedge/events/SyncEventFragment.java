/*
 * Runs an event sync inside a non-cancelable dialog: show adds the fragment once,
 * onActivityCreated starts SyncTask, and on code 200 the task writes the result through
 * saveEventData on the background thread. onPostExecute then either moves to the dashboard or
 * swaps the progress bar for a message with retry and cancel buttons; retry starts a fresh task
 * for the same eventId. saveEventData and its helpers are static and use only their arguments and
 * the shared database.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Dialog that fetches an event's content from the server (syncEvent), writes it to the database
 * and then continues to the dashboard through EventListActivity.goToDashboard. A failure offers
 * retry.
 */
public class SyncEventFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "SyncEventFragment";
    private static final String ARG_EVENT_ID = "arg_event_id";

    private String eventId;
    private View progressBar;
    private TextView txtMessage;
    private View errorButtons;
    private SyncTask syncTask;

    /**
     * Shows the sync dialog for an event unless one is already shown.
     */
    public static void show(FragmentActivity activity, String eventId) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // A sync already in progress keeps its dialog; a second request, for any event, is
        // ignored.
        if (fm.findFragmentByTag(TAG) != null) {
            return;
        }
        SyncEventFragment fragment = new SyncEventFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        // Back and outside taps don't close it, so the only exits are success and the cancel
        // button.
        fragment.setCancelable(false);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state.
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventId = getArguments().getString(ARG_EVENT_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_sync_dialog, container, false);
        progressBar = view.findViewById(R.id.sync_progress);
        txtMessage = (TextView) view.findViewById(R.id.sync_message);
        errorButtons = view.findViewById(R.id.sync_error_buttons);
        view.findViewById(R.id.sync_btn_retry).setOnClickListener(this);
        view.findViewById(R.id.sync_btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the fragment's activity is created, so a recreated dialog starts a new
        // sync; onDestroy cancels the old task.
        startSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (syncTask != null) {
            syncTask.cancel(true);
        }
    }

    private void startSync() {
        // Resets the view from any earlier error state before the new task starts.
        progressBar.setVisibility(View.VISIBLE);
        errorButtons.setVisibility(View.GONE);
        txtMessage.setText(R.string.sync_event_message);
        syncTask = new SyncTask();
        syncTask.execute(eventId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_btn_retry:
                startSync();
                break;
            case R.id.sync_btn_cancel:
                FragmentActivity activity = getActivity();
                dismissAllowingStateLoss();
                // A single-event app has no list to stay on.
                if (activity != null && EventEdgeApplication.singleEvent) {
                    activity.finish();
                }
                break;
        }
    }

    /**
     * Writes a syncEvent result: per table, the event's rows are replaced by the received ones
     * (only the columns the table has); then log_id and the app-wide server_config and
     * version_check are stored. Returns false when the database could not be written.
     */
    public static boolean saveEventData(String eventId, JSONObject response) {
        // Without "tables" the database is left untouched, but log_id and the settings below are
        // still saved and true is returned.
        JSONObject tables = response.optJSONObject("tables");
        if (tables != null) {
            try {
                SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                // All tables are written in one transaction: any exception skips
                // setTransactionSuccessful, so endTransaction rolls everything back and false is
                // returned before any preference is written.
                db.beginTransaction();
                try {
                    Iterator<String> names = tables.keys();
                    while (names.hasNext()) {
                        String table = names.next();
                        Set<String> columns = getColumns(db, table);
                        // Unknown tables, and tables that don't belong to an event, are skipped.
                        if (!columns.contains("fk_event_id")) {
                            continue;
                        }
                        // Only the synced event's rows are removed, so other events' data in the
                        // same table stays.
                        db.delete(table, "fk_event_id=?", new String[]{eventId});
                        JSONArray rows = tables.optJSONArray(table);
                        // A table value that isn't an array only clears the event's rows.
                        for (int i = 0; rows != null && i < rows.length(); i++) {
                            JSONObject row = rows.optJSONObject(i);
                            if (row != null) {
                                // CONFLICT_REPLACE lets a row whose unique key is already taken
                                // overwrite the existing one, e.g. a duplicate in the payload
                                // leaves the last copy.
                                db.insertWithOnConflict(table, null, toContentValues(row, columns, eventId),
                                        SQLiteDatabase.CONFLICT_REPLACE);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // log_id is stored per event; optString gives "" when the response has none.
        EventPreferenceUtil.savePreference("log_id", response.optString("log_id"), eventId);

        JSONObject serverConfig = response.optJSONObject("server_config");
        if (serverConfig != null) {
            // Unlike log_id, these two values are shared by all events and are overwritten by the
            // latest sync.
            SharedPreferenceUtil.putValue("server-config-data", serverConfig.toString());
        }
        JSONObject versionCheck = response.optJSONObject("version_check");
        if (versionCheck != null) {
            SharedPreferenceUtil.putValue("version_check", versionCheck.toString());
        }
        SharedPreferenceUtil.save();
        return true;
    }

    /**
     * Column names of a table; empty for a name that isn't a plain identifier or isn't a table.
     */
    private static Set<String> getColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        if (!table.matches("[A-Za-z0-9_]+")) {
            return columns;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return columns;
    }

    /**
     * Copies only the keys that are columns, converting JSON types to SQLite ones: whole numbers
     * to long, other numbers to double, booleans to 1 or 0, null to SQL NULL, and everything else,
     * nested objects included, to its string form. Example:
     * {"id":7,"rating":4.5,"live":true,"extra":1} without an extra column gives id=7, rating=4.5,
     * live=1.
     */
    private static ContentValues toContentValues(JSONObject row, Set<String> columns, String eventId) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!columns.contains(key)) {
                continue;
            }
            Object value = row.opt(key);
            if (value == null || value == JSONObject.NULL) {
                values.putNull(key);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                values.put(key, ((Boolean) value) ? 1 : 0);
            } else {
                values.put(key, value.toString());
            }
        }
        // Set last, so every row is tied to the synced event even if the server sent another
        // fk_event_id or none.
        values.put("fk_event_id", eventId);
        return values;
    }

    private class SyncTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Set in doInBackground and read in onPostExecute; it stays false unless the response was
         * 200 and the write succeeded.
         */
        private boolean saved;

        @Override
        protected JSONObject doInBackground(String... params) {
            String id = params[0];
            JSONObject request = AccountsAPI.getEERequestJSONObject(id);
            try {
                // If the put fails, the request goes out without event_id.
                request.put("event_id", id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject response = AccountsAPI.getResponseFromWebservice("syncEvent", request);
            // A task cancelled during the request skips the write, so a dismissed dialog doesn't
            // still change the database.
            if (!isCancelled() && response.optInt("code") == 200) {
                saved = saveEventData(id, response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            FragmentActivity activity = getActivity();
            // A cancelled task or a detached fragment must not touch views or start screens.
            if (isCancelled() || activity == null) {
                return;
            }
            if (saved) {
                // The dialog is dismissed before EventListActivity.goToDashboard takes over.
                dismissAllowingStateLoss();
                EventListActivity.goToDashboard(activity);
            } else {
                String message;
                int code = response.optInt("code");
                // Code -1 is no connection; 200 here means the write failed; any other code shows
                // the server message or, when that is empty, the ErrorsDAO text for it.
                if (code == -1) {
                    message = getString(R.string.signup_no_network);
                } else if (code == 200) {
                    message = getString(R.string.sync_event_failed);
                } else {
                    message = response.optString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = ErrorsDAO.getErrorMessage(activity, response);
                    }
                }
                progressBar.setVisibility(View.GONE);
                txtMessage.setText(message);
                errorButtons.setVisibility(View.VISIBLE);
            }
        }
    }
}
