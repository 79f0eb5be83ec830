/*
 * Collects a user name, strips a leading "@", and calls TwitterCore's logIn with it before
 * finishing with RESULT_OK. An empty name shows an error on the field and keeps the screen open.
 * The static helpers read and clear the session held by TwitterCore's session manager.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.ui.CustomButton;
import com.ralnevel.android.ui.CustomEditText;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs in to Twitter with a user name and returns RESULT_OK; going back leaves the result
 * cancelled. The static helpers read and clear the active Twitter session.
 */
public class TwitterAuthActivity extends BaseActivity {

    private CustomEditText editUserName;

    public static boolean isLoggedIn() {
        return getTwitterSession() != null;
    }

    public static void logoutTwitter(Context context) {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    /**
     * Null when nobody is signed in.
     */
    public static TwitterSession getTwitterSession() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackButton();
        setModuleName(getString(R.string.twitter_auth_title));

        // The layout is inflated into the base activity's middle content area.
        View view = LayoutInflater.from(this).inflate(R.layout.twitter_auth, getMiddleContent());
        editUserName = (CustomEditText) view.findViewById(R.id.twitterAuthUserName);
        CustomButton btnSignIn = (CustomButton) view.findViewById(R.id.twitterAuthSignIn);
        // The activity itself is the click listener; onClick routes the sign-in button to
        // signIn().
        btnSignIn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.twitterAuthSignIn) {
            signIn();
        }
    }

    private void signIn() {
        String userName = editUserName.getText().toString().trim();
        // "@name" and "name" sign in the same user.
        if (userName.startsWith("@")) {
            // The second trim handles input such as "@ name", which becomes "name".
            userName = userName.substring(1).trim();
        }
        // Blank input, or a lone "@", shows the error and leaves the screen open.
        if (TextUtils.isEmpty(userName)) {
            editUserName.setError(getString(R.string.twitter_auth_error_user_name));
            editUserName.requestFocus();
            return;
        }
        // The keyboard is hidden while the field's window token is still valid, before finish().
        hideKeyBoard(editUserName.getWindowToken());
        TwitterCore.getInstance().logIn(userName);
        // The caller receives RESULT_OK as soon as logIn returns.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The base activity's action buttons do nothing on this screen.
     */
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
