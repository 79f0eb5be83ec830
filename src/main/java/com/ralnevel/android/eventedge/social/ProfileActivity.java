/*
 * Edits the user's profile for the current event in EventEdgeApplication.EVENT_ID. On a first
 * start with a profile id, onCreate shows the stored row from ProfileDAO and then starts
 * LoadProfileTask to refresh it from the getProfile service. Save checks both names and runs
 * SaveProfileTask. That task builds its request on the UI thread, posts it to saveProfile in the
 * background and, on code 200, stores the answer through ProfileSync and ProfileDAO before
 * finishing. Both tasks share the task field, and both drop their results once the activity is
 * finishing.
 */
package com.ralnevel.android.eventedge.social;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.ui.CheckboxPreference;

import org.json.JSONObject;

/**
 * The user's profile for the current event: name, job title, company and whether others can find
 * it. An existing profile is loaded when arg_profile_id is given. Save sends it to the server and
 * returns RESULT_OK with arg_event_id.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Absent or empty means nothing is loaded in onCreate, and the save falls back to the event's
     * stored "profileid" preference.
     */
    public static final String ARG_PROFILE_ID = "arg_profile_id";
    /**
     * Used only as the key of the result extra; the event id is never read from the launching
     * intent.
     */
    public static final String ARG_EVENT_ID = "arg_event_id";

    private String eventId;
    private String profileId;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editJobTitle;
    private EditText editCompany;
    private CheckboxPreference chkSearchable;
    private TextView txtError;
    private ProgressDialog dialog;
    /**
     * Holds the task started last; a save started while the load runs replaces it, so onDestroy
     * then cancels only the save.
     */
    private AsyncTask<?, ?, ?> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit_main);

        eventId = EventEdgeApplication.EVENT_ID;
        profileId = getIntent().getStringExtra(ARG_PROFILE_ID);

        editFirstName = (EditText) findViewById(R.id.profile_first_name);
        editLastName = (EditText) findViewById(R.id.profile_last_name);
        editJobTitle = (EditText) findViewById(R.id.profile_job_title);
        editCompany = (EditText) findViewById(R.id.profile_company);
        chkSearchable = (CheckboxPreference) findViewById(R.id.profile_searchable);
        txtError = (TextView) findViewById(R.id.profile_error);
        chkSearchable.setCheckBoxText(getString(R.string.profile_edit_lbl_searchable));
        chkSearchable.setCheck(true);
        findViewById(R.id.profile_btn_save).setOnClickListener(this);

        // Skipped after recreation so the form isn't reloaded over what the user typed, which the
        // EditTexts keep themselves.
        if (!TextUtils.isEmpty(profileId) && savedInstanceState == null) {
            // The stored copy shows at once; the server's copy replaces it when it arrives.
            showProfile(ProfileDAO.getProfile(profileId, eventId));
            task = new LoadProfileTask().execute(profileId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result
            // reaches the destroyed screen.
            task.cancel(true);
        }
        stopProgressDialog();
    }

    private void showProfile(JSONObject profile) {
        // Null leaves the form untouched, and missing keys become "" through optString. Only "N",
        // in any case, clears the checkbox, so "Y", "" or a missing key all show as searchable.
        if (profile == null) {
            return;
        }
        editFirstName.setText(profile.optString("first_name"));
        editLastName.setText(profile.optString("last_name"));
        editJobTitle.setText(profile.optString("designation"));
        editCompany.setText(profile.optString("company"));
        chkSearchable.setCheck(!"N".equalsIgnoreCase(profile.optString("searchable")));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.profile_btn_save) {
            // Both names are trimmed, so blanks count as empty; the first failing field gets the
            // error and focus, and nothing is sent.
            String firstName = editFirstName.getText().toString().trim();
            if (TextUtils.isEmpty(firstName)) {
                editFirstName.setError(getString(R.string.profile_edit_err_first_name));
                editFirstName.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(editLastName.getText().toString().trim())) {
                editLastName.setError(getString(R.string.profile_edit_err_last_name));
                editLastName.requestFocus();
                return;
            }
            txtError.setVisibility(View.GONE);
            task = new SaveProfileTask().execute();
        }
    }

    private void showProgressDialog() {
        try {
            // Indeterminate and not cancelable, so the dialog blocks the screen until
            // stopProgressDialog; a failure to show it is printed and the save still runs.
            dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopProgressDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code -1 shows the no-network string; any other failure shows the server's message, or
     * ErrorsDAO's message for the response when that is empty.
     */
    private void showError(JSONObject response) {
        String message;
        if (response.optInt("code") == -1) {
            message = getString(R.string.signup_no_network);
        } else {
            message = response.optString("message");
            if (TextUtils.isEmpty(message)) {
                message = ErrorsDAO.getErrorMessage(this, response);
            }
        }
        txtError.setText(message);
        txtError.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the profile (getProfile) and shows it.
     */
    private class LoadProfileTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject request = AccountsAPI.getEERequestJSONObject(eventId);
            try {
                request.put("profile_id", params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AccountsAPI.getResponseFromWebservice("getProfile", request);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            if (isCancelled() || isFinishing()) {
                return;
            }
            // On any other code the stored copy from onCreate stays and no error is shown.
            if (response.optInt("code") == 200) {
                JSONObject profile = response.optJSONObject("profile");
                // Stored before showing so the local row matches the screen; insertBasic falls
                // back to profileId when the answer lacks profile_id, and both calls ignore a null
                // profile.
                new ProfileSync(eventId, profileId).insertBasic(profile);
                showProfile(profile);
            }
        }
    }

    /**
     * Sends the profile to the server (saveProfile) and stores the answer.
     */
    private class SaveProfileTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built in onPreExecute because the EditTexts must be read on the UI thread;
            // doInBackground only sends it.
            request = AccountsAPI.getEERequestJSONObject(eventId);
            try {
                // The intent's id wins, then the event's stored "profileid"; with neither, the
                // request carries no profile_id.
                String id = profileId;
                if (TextUtils.isEmpty(id)) {
                    id = EventPreferenceUtil.getString("profileid", eventId);
                }
                if (!TextUtils.isEmpty(id)) {
                    request.put("profile_id", id);
                }
                // searchable is sent as "Y" or "N", the same values showProfile and ProfileDAO's
                // searchable query read.
                request.put("first_name", editFirstName.getText().toString().trim())
                        .put("last_name", editLastName.getText().toString().trim())
                        .put("designation", editJobTitle.getText().toString().trim())
                        .put("company", editCompany.getText().toString().trim())
                        .put("searchable", chkSearchable.isChecked() ? "Y" : "N");
            } catch (Exception e) {
                e.printStackTrace();
            }
            showProgressDialog();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return AccountsAPI.getResponseFromWebservice("saveProfile", request);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            stopProgressDialog();
            if (isCancelled() || isFinishing()) {
                return;
            }
            if (response.optInt("code") == 200) {
                JSONObject profile = response.optJSONObject("profile");
                // The server's profile_id wins, else the id that was sent; a new profile sent
                // without one takes the server's id, and with neither the id is empty.
                String id = profile != null ? profile.optString("profile_id") : null;
                if (TextUtils.isEmpty(id)) {
                    id = request.optString("profile_id");
                }
                // With saveStatus true, profile_status is stored too when present; "profileid" is
                // written only when the answer has a profile and an id is known.
                new ProfileSync(eventId, id).saveProfile(response, true);
                // Also sets EventEdgeApplication.PROFILE_ID when eventId is still the current
                // event; skipped for an empty id.
                if (!TextUtils.isEmpty(id)) {
                    ProfileDAO.saveLoggedInProfileIdForEvent(id, eventId);
                }
                Intent data = new Intent();
                data.putExtra(ARG_EVENT_ID, eventId);
                setResult(RESULT_OK, data);
                finish();
            } else {
                showError(response);
            }
        }
    }
}
