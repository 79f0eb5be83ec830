/*
 * Collects an email address, checks its format locally and sends it through AddEmailTask, which
 * runs the addEmail call off the main thread behind a progress dialog. The dialog field and the
 * task are shared with the activity so onDestroy can cancel the task and dismiss the dialog.
 * Success finishes with RESULT_OK; any other response keeps the screen open with a message in
 * txtError.
 */
package com.ralnevel.android.eventedge.events;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import org.json.JSONObject;

/**
 * Adds an email address to the user's account (addEmail). Returns RESULT_OK once the server has
 * added it.
 */
public class AddEmailActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editEmail;
    private TextView txtError;
    private ProgressDialog dialog;
    private AddEmailTask addEmailTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_email_main);

        editEmail = (EditText) findViewById(R.id.add_email_email);
        txtError = (TextView) findViewById(R.id.add_email_error);
        findViewById(R.id.add_email_btn_add).setOnClickListener(this);
        findViewById(R.id.add_email_btn_cancel).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task and dismissing the dialog keep a late result from touching this
        // activity and avoid leaving a window behind it.
        if (addEmailTask != null) {
            addEmailTask.cancel(true);
        }
        stopProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_email_btn_add:
                String email = editEmail.getText().toString().trim();
                // An empty or malformed address stops here with an error on the field, and nothing
                // is sent.
                if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    editEmail.setError(getString(R.string.add_email_err_invalid));
                    editEmail.requestFocus();
                    return;
                }
                // A previous server error is hidden before the new request starts.
                txtError.setVisibility(View.GONE);
                addEmailTask = new AddEmailTask();
                addEmailTask.execute(email);
                break;
            case R.id.add_email_btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    private void stopProgressDialog() {
        // dismiss can throw once the dialog's window is detached, so errors are only printed.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class AddEmailTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Indeterminate and not cancelable, so the user waits for the response.
                dialog = ProgressDialog.show(AddEmailActivity.this, "", getString(R.string.please_wait), true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // the account signed in app-wide (Pre login)
            JSONObject request = AccountsAPI.getEERequestJSONObject("-1");
            try {
                // If the put fails, the request is still sent without the email.
                request.put("email", params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AccountsAPI.getResponseFromWebservice("addEmail", request);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // The dialog is dismissed before the cancel check so it never outlives the task.
            stopProgressDialog();
            if (isCancelled() || isFinishing()) {
                return;
            }
            int code = response.optInt("code");
            if (code == 200) {
                setResult(RESULT_OK);
                finish();
            } else {
                String message;
                // Code -1 means no connection; otherwise the server's message is shown, and only
                // an empty one falls back to ErrorsDAO, e.g. {"code":409,"message":""} gives the
                // stored text for 409 or the default error text.
                if (code == -1) {
                    message = getString(R.string.signup_no_network);
                } else {
                    message = response.optString("message");
                    if (TextUtils.isEmpty(message)) {
                        message = ErrorsDAO.getErrorMessage(AddEmailActivity.this, response);
                    }
                }
                txtError.setText(message);
                txtError.setVisibility(View.VISIBLE);
            }
        }
    }
}
