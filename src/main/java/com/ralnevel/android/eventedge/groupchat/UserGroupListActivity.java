/*
 * Loads the user's chat groups from the server once, in onCreate, and lists their titles; tapping
 * a row opens UserTopicDetailActivity for that group. LoadGroupsTask makes the call, and
 * parseGroups turns the answer into Group objects or null on failure. onPostExecute then refills
 * the shared groups list behind the adapter and picks either the load-failed or the no-groups text
 * for the empty view. The "visibility" extra sent to the chat screen is true only when the current
 * profile owns the group.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's chat groups (server method getUserGroups). A row opens the group's chat; the
 * group's owner may add members there.
 */
public class UserGroupListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * The adapter wraps this very list, so it is refilled in place and never replaced.
     */
    private final ArrayList<Group> groups = new ArrayList<>();
    private ArrayAdapter<Group> adapter;

    /**
     * toString supplies the row title that ArrayAdapter writes into group_title.
     */
    static class Group {
        String id;
        String title;
        String ownerProfileId;

        @Override
        public String toString() {
            return title;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(this).inflate(R.layout.group_list, getMiddleContent());
        setHomeButton();
        setModuleNameByFeature(46);

        listView = (ListView) view.findViewById(R.id.group_list);
        emptyView = (TextView) view.findViewById(R.id.group_empty);
        progressBar = (ProgressBar) view.findViewById(R.id.group_progress);

        adapter = new ArrayAdapter<>(this, R.layout.group_list_item, R.id.group_title, groups);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        new LoadGroupsTask().execute();
    }

    /**
     * Reads the groups of a getUserGroups answer; null when the answer is not a success.
     */
    static ArrayList<Group> parseGroups(JSONObject response) {
        // Null and an empty list mean different things: null is a missing answer or a code other
        // than 200, while an empty list is a success with no groups. onPostExecute picks its
        // message from this difference.
        if (response == null || response.optInt("code") != 200) {
            return null;
        }
        ArrayList<Group> list = new ArrayList<>();
        JSONArray array = response.optJSONArray("groups");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped. Missing keys become "" through
                // optString, so ownerProfileId is never null when it comes from here.
                if (item != null) {
                    Group group = new Group();
                    group.id = item.optString("id");
                    group.title = item.optString("title");
                    group.ownerProfileId = item.optString("owner_profile_id");
                    list.add(group);
                }
            }
        }
        return list;
    }

    private class LoadGroupsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return AccountsAPI.getResponseFromWebservice("getUserGroups", AccountsAPI.getEERequestJSONObject());
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // Leaves the views untouched once the activity is closing.
            if (isFinishing()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            ArrayList<Group> list = parseGroups(response);
            groups.clear();
            // On failure the list is cleared anyway, so the empty view with the load-failed text
            // is what shows.
            if (list == null) {
                ErrorsDAO.showSnackbarError(UserGroupListActivity.this, getMiddleContent(), response);
                emptyView.setText(R.string.group_load_failed);
            } else {
                groups.addAll(list);
                emptyView.setText(R.string.group_no_groups);
            }
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps through the adapter to the groups list.
        Group group = adapter.getItem(position);
        Intent intent = new Intent(this, UserTopicDetailActivity.class);
        intent.putExtra("group_type", "G");
        intent.putExtra("row_id", group.id);
        intent.putExtra("row_title", group.title);
        // For example, owner "7" with PROFILE_ID "7" gives true; a null PROFILE_ID gives false
        // because equals(null) is false.
        intent.putExtra("visibility", group.ownerProfileId != null && group.ownerProfileId.equals(EventEdgeApplication.PROFILE_ID));
        startActivity(intent);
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
