/*
 * Stand-in for com.twitter.sdk.android.core.TwitterSession (Twitter Kit, a sign-in service, not
 * served). Written for this project: a signed-in user as created by TwitterCore.logIn, with the
 * user's name.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    /**
     * This stub keeps only the name, unlike the SDK's session, which also holds an auth token and
     * a user id.
     */
    private final String userName;

    public TwitterSession(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
