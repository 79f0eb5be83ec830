/*
 * Collects email and pin for the event in arg_event_id and posts them to the login service on a
 * background task. onCreate fills the screen from EventDAO: login text, pin text, logo and whether
 * skipping is allowed. The login button checks the email and starts LoginTask. Its onPreExecute
 * shows a blocking dialog, and its onPostExecute either stores the credentials and finishes or
 * shows the error. onDestroy cancels the task held in loginTask and dismisses the shared dialog.
 * Both ways out go through finishWith, so the result carries the event id.
 */
package com.ralnevel.android.eventedge.socialgoodsummit18;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.json.JSONObject;

/**
 * Login to one event with email and pin, or with event "-1" the app-wide sign-in of a Pre login
 * app. Shows the event's (or the app's) login text, pin text and logo. A
 * successful login stores user_email and access_token for the event and returns RESULT_OK with
 * arg_event_id; skipping an optional login returns RESULT_SKIP with arg_event_id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds a Constants.AppLoginType; only Pre changes anything, adding a copy of the email under
     * the app-wide group "-1".
     */
    public static final String ARG_LOGIN_TYPE = "arg_login_type";
    public static final String ARG_TRANSITION_FROM = "arg_transition_from";
    public static final String ARG_EVENT_ID = "arg_event_id";
    /**
     * Result code of a skipped optional login.
     */
    public static final int RESULT_SKIP = 10;

    private String eventId;
    private Constants.AppLoginType loginType;
    private EditText editEmail;
    private EditText editPin;
    private TextView txtError;
    private ProgressDialog dialog;
    private LoginTask loginTask;

    /**
     * Builds the launch intent; the login type goes in as a Serializable extra and is cast back in
     * onCreate.
     */
    public static Intent getIntent(Context context, Constants.AppLoginType loginType, Constants.TransitionFrom transitionFrom, String eventId) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(ARG_LOGIN_TYPE, loginType);
        intent.putExtra(ARG_TRANSITION_FROM, transitionFrom);
        intent.putExtra(ARG_EVENT_ID, eventId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_main);

        eventId = getIntent().getStringExtra(ARG_EVENT_ID);
        // A missing extra gives null, which simply never equals Pre.
        loginType = (Constants.AppLoginType) getIntent().getSerializableExtra(ARG_LOGIN_TYPE);

        ImageView imgLogo = (ImageView) findViewById(R.id.login_logo);
        TextView txtLoginText = (TextView) findViewById(R.id.login_text);
        TextView txtPinText = (TextView) findViewById(R.id.login_pin_text);
        editEmail = (EditText) findViewById(R.id.login_email);
        editPin = (EditText) findViewById(R.id.login_pin);
        txtError = (TextView) findViewById(R.id.login_error);
        View btnSkip = findViewById(R.id.login_btn_skip);
        findViewById(R.id.login_btn_login).setOnClickListener(this);
        btnSkip.setOnClickListener(this);

        // Empty texts keep the layout's defaults.
        String loginText = EventDAO.getEventLoginText(eventId);
        if (!TextUtils.isEmpty(loginText)) {
            txtLoginText.setText(loginText);
        }
        String pinText = EventDAO.getEventLoginPinText(eventId);
        if (!TextUtils.isEmpty(pinText)) {
            txtPinText.setText(pinText);
        }

        // Shown directly when there is no logo name or no image loader, and otherwise passed to
        // the loader as its default.
        Drawable defaultLogo = ContextCompat.getDrawable(this, R.drawable.login_logo_placeholder);
        // The app-wide sign-in of a Pre login app (event "-1") shows the app logo.
        String logo = "-1".equals(eventId) ? EventPreferenceUtil.getString("app_logo", eventId) : EventDAO.getEventLogo(eventId);
        // The URL is the base URL, then the events icon path, then the logo name.
        if (!TextUtils.isEmpty(logo) && EventEdgeApplication.mImageLoader != null) {
            EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.events_icon_path) + logo,
                    imgLogo, defaultLogo);
        } else {
            imgLogo.setImageDrawable(defaultLogo);
        }

        // Only an optional login can be skipped.
        btnSkip.setVisibility(EventDAO.getEventLoginType(eventId) == Constants.EventLoginType.LoginOptional
                ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginTask != null) {
            // Cancelling keeps onPostExecute from running on a destroyed activity.
            loginTask.cancel(true);
        }
        stopProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_login:
                // Only the email is required; the pin is sent trimmed and may be empty.
                String email = editEmail.getText().toString().trim();
                // An empty email is refused before any server call.
                if (TextUtils.isEmpty(email)) {
                    editEmail.setError(getString(R.string.login_err_email));
                    editEmail.requestFocus();
                    return;
                }
                // Clears an earlier error before the new attempt.
                txtError.setVisibility(View.GONE);
                loginTask = new LoginTask();
                // Argument order matters: doInBackground reads the email from params[0] and the
                // pin from params[1].
                loginTask.execute(email, editPin.getText().toString().trim());
                break;
            case R.id.login_btn_skip:
                // Skipping returns without contacting the server; onCreate only shows the button
                // when the event's login is optional.
                finishWith(RESULT_SKIP);
                break;
        }
    }

    /**
     * Shared by login success and skip, so both results carry the event id back to the caller.
     */
    private void finishWith(int resultCode) {
        Intent data = new Intent();
        data.putExtra(ARG_EVENT_ID, eventId);
        setResult(resultCode, data);
        finish();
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
     * Logs in through the server (login with email and pin).
     */
    private class LoginTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it, so
         * the email that logged in is the one saved.
         */
        private String email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Not cancelable, so it blocks the screen until onPostExecute or onDestroy
                // dismisses it.
                dialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            email = params[0];
            JSONObject request = AccountsAPI.getEERequestJSONObject(eventId);
            try {
                // For the app-wide sign-in the event_id sent is "-1".
                request.put("event_id", eventId)
                        .put("email", email)
                        .put("pin", params[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AccountsAPI.getResponseFromWebservice("login", request);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            stopProgressDialog();
            // Dismissed before the check so the dialog never stays after the request.
            if (isCancelled() || isFinishing()) {
                return;
            }
            int code = response.optInt("code");
            if (code == 200) {
                // Saved under the event's own group, which for the app-wide sign-in is already
                // "-1".
                EventPreferenceUtil.savePreference("user_email", email, eventId);
                EventPreferenceUtil.savePreference("access_token", response.optString("access_token"), eventId);
                // Pre login apps read the email from the app-wide group "-1".
                if (loginType == Constants.AppLoginType.Pre) {
                    EventPreferenceUtil.savePreference("user_email", email, "-1");
                }
                finishWith(RESULT_OK);
            } else {
                String message;
                // Code -1 shows the no-network string; otherwise the server's message is shown, or
                // ErrorsDAO's text for the response when that message is empty.
                if (code == -1) {
                    message = getString(R.string.signup_no_network);
                } else {
                    message = response.optString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = ErrorsDAO.getErrorMessage(LoginActivity.this, response);
                    }
                }
                txtError.setText(message);
                txtError.setVisibility(View.VISIBLE);
            }
        }
    }
}
