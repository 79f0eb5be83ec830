/*
 * Stand-in for com.linkedin.platform.LISession (LinkedIn mobile SDK, a sign-in service, not
 * served). Written for this project from its callers: the current sign-in; valid once
 * LISessionManager.init has signed in and until clearSession.
 */
package com.linkedin.platform;

public class LISession {

    private final String accessToken;

    LISession(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isValid() {
        // A set token is enough here; the SDK's session is also invalid once its access token has
        // expired.
        return accessToken != null;
    }
}
