/*
 * Builds a multi-choice list of the event's attendees who are not yet in a group, then sends the
 * checked ones to the server in one request. onCreate reads the group id from the extras, wires
 * the list and the add button, and starts LoadMembersTask. That task fetches the current member
 * ids from the server; getAttendees then filters the local profile table against them and refills
 * the shared attendees list behind the adapter. Row taps keep the add button enabled only while
 * something is checked. onClick joins the checked profile ids and runs AddMembersTask, and a
 * success finishes the screen with RESULT_OK.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.CustomButton;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets a group's owner add attendees of the event (acnt_profiles) who are not in the group yet
 * (server getGroupMembers). The chosen ones are added with addGroupMembers; the screen then
 * finishes with RESULT_OK.
 */
public class AddUserGroupActivity extends BaseActivity implements View.OnClickListener {

    public static final String GROUPID = "extra_group_id";
    public static final String GROUP_NAME = "extra_group_name";

    /**
     * Two bind arguments, the event id and the user's own profile id, so the user never appears in
     * the list. Ordering by first name and then last name, both case-insensitive, fixes the row
     * order that list positions are mapped back through.
     */
    private static final String GET_ATTENDEES = "SELECT profile_id, first_name, last_name, designation, company "
            + "FROM acnt_profiles WHERE fk_event_id=? AND status NOT IN ('D', 'I') AND searchable = 'Y' AND profile_id <> ? "
            + "ORDER BY first_name COLLATE NOCASE, last_name COLLATE NOCASE";

    /**
     * Stays null when the intent has no extras, and is sent as it is in both server requests.
     */
    private String groupId;
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private CustomButton btnAdd;
    /**
     * The same list instance the adapter wraps, so it is only cleared and refilled in place, each
     * time followed by notifyDataSetChanged. Checked positions in the ListView index straight into
     * it.
     */
    private final ArrayList<Attendee> attendees = new ArrayList<>();
    private ArrayAdapter<Attendee> adapter;

    /**
     * toString supplies the row text that ArrayAdapter puts into group_member_name.
     */
    static class Attendee {
        String profileId;
        String name;

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(this).inflate(R.layout.group_add_members, getMiddleContent());
        setBackButton();

        Bundle extras = getIntent().getExtras();
        String groupName = null;
        if (extras != null) {
            groupId = extras.getString(GROUPID);
            groupName = extras.getString(GROUP_NAME);
        }
        // Falls back to the generic "add members" title when no group name was passed or it is
        // empty.
        setModuleName(TextUtils.isEmpty(groupName) ? getString(R.string.group_add_members) : groupName);

        listView = (ListView) view.findViewById(R.id.group_member_list);
        emptyView = (TextView) view.findViewById(R.id.group_member_empty);
        progressBar = (ProgressBar) view.findViewById(R.id.group_member_progress);
        btnAdd = (CustomButton) view.findViewById(R.id.group_member_add);

        adapter = new ArrayAdapter<>(this, R.layout.group_member_item, R.id.group_member_name, attendees);
        // In multiple choice mode the ListView keeps the checked positions itself and toggles a
        // row before calling the item click listener, so the listener below sees the new state.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                btnAdd.setEnabled(!getCheckedProfileIds().isEmpty());
            }
        });
        btnAdd.setOnClickListener(this);
        // Starts disabled because nothing is checked until the list is loaded and a row is tapped.
        btnAdd.setEnabled(false);

        new LoadMembersTask().execute();
    }

    /**
     * The event's attendees other than the user, leaving out the given profile ids.
     */
    static ArrayList<Attendee> getAttendees(HashSet<String> excludedIds) {
        ArrayList<Attendee> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // SQLite binding rejects a null argument, so a missing profile id is bound as "" in
            // the profile_id <> ? filter.
            String profileId = EventEdgeApplication.PROFILE_ID == null ? "" : EventEdgeApplication.PROFILE_ID;
            cursor = db.rawQuery(GET_ATTENDEES, new String[]{EventEdgeApplication.EVENT_ID, profileId});
            while (cursor.moveToNext()) {
                Attendee attendee = new Attendee();
                attendee.profileId = cursor.getString(0);
                // Server members are filtered out here rather than in SQL; an empty set keeps
                // every attendee the query returns.
                if (excludedIds.contains(attendee.profileId)) {
                    continue;
                }
                // Null name columns become "" before the trim. For example, first "Ana" with a
                // null last name and company "Acme" gives "Ana (Acme)"; with no company it is just
                // "Ana".
                String name = ((cursor.isNull(1) ? "" : cursor.getString(1)) + " " + (cursor.isNull(2) ? "" : cursor.getString(2))).trim();
                String company = cursor.isNull(4) ? "" : cursor.getString(4);
                attendee.name = TextUtils.isEmpty(company) ? name : name + " (" + company + ")";
                list.add(attendee);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * The checked array can hold positions that were toggled off with the value false, hence the
     * valueAt test, and the size test skips positions past the list's end. For example, {0:true,
     * 3:false, 5:true} gives the ids of attendees 0 and 5.
     */
    private ArrayList<String> getCheckedProfileIds() {
        ArrayList<String> ids = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i) && checked.keyAt(i) < attendees.size()) {
                    ids.add(attendees.get(checked.keyAt(i)).profileId);
                }
            }
        }
        return ids;
    }

    /**
     * Runs once from onCreate: the server call runs in the background and the list is refilled on
     * the UI thread.
     */
    private class LoadMembersTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject request = AccountsAPI.getEERequestJSONObject();
            try {
                request.put("group_id", groupId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AccountsAPI.getResponseFromWebservice("getGroupMembers", request);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // Skips all view updates once the activity is closing.
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            attendees.clear();
            // A failed call or any code other than 200 leaves the list empty and switches the
            // empty view to the load-failed text.
            if (response == null || response.optInt("code") != 200) {
                ErrorsDAO.showSnackbarError(AddUserGroupActivity.this, getMiddleContent(), response);
                emptyView.setText(R.string.group_load_failed);
            } else {
                HashSet<String> members = new HashSet<>();
                JSONArray array = response.optJSONArray("members");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Member entries are compared as strings, so a numeric id 12 in the JSON
                        // matches the profile id "12".
                        members.add(array.optString(i));
                    }
                }
                // getAttendees queries the local database here, on the UI thread.
                attendees.addAll(getAttendees(members));
                emptyView.setText(R.string.group_no_attendees);
            }
            // Old checked positions would point at different attendees after a reload, so they are
            // dropped.
            listView.clearChoices();
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(attendees.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets exactly one argument: all chosen profile ids joined with commas.
     */
    private class AddMembersTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the request runs so a second tap cannot send the same ids again.
            btnAdd.setEnabled(false);
            showProgressDialog(getString(R.string.group_adding_members));
        }

        @Override
        protected JSONObject doInBackground(String... profileIds) {
            JSONObject request = AccountsAPI.getEERequestJSONObject();
            try {
                request.put("group_id", groupId);
                // For example, "12,15" for two chosen attendees.
                request.put("profile_ids", profileIds[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AccountsAPI.getResponseFromWebservice("addGroupMembers", request);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            stopProgressDialog();
            if (response != null && response.optInt("code") == 200) {
                setResult(RESULT_OK);
                finish();
            } else {
                // On failure the button is enabled again so the user can retry with the same
                // choices.
                btnAdd.setEnabled(true);
                ErrorsDAO.showSnackbarError(AddUserGroupActivity.this, getMiddleContent(), response);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every other view id goes to BaseActivity's handler.
        if (view.getId() == R.id.group_member_add) {
            ArrayList<String> ids = getCheckedProfileIds();
            if (!ids.isEmpty()) {
                // For example, checked ids ["12", "15"] are sent as "12,15"; nothing is sent when
                // no row is checked.
                new AddMembersTask().execute(TextUtils.join(",", ids));
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }
}
