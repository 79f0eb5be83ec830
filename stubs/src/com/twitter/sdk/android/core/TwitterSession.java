/*
 * Stand-in for com.twitter.sdk.android.core.TwitterSession (Twitter Kit, a sign-in service, not
 * served). Written for this project: a signed-in user as created by TwitterCore.logIn, with the
 * user's name and id and the OAuth token and secret strings.
 */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long userId;
    private final String userName;
    private final String authToken;
    private final String authSecret;

    public TwitterSession(long userId, String userName, String authToken, String authSecret) {
        this.userId = userId;
        this.userName = userName;
        this.authToken = authToken;
        this.authSecret = authSecret;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthSecret() {
        return authSecret;
    }
}
