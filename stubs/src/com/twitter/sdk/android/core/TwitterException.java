/*
 * Stand-in for com.twitter.sdk.android.core.TwitterException (Twitter Kit, a sign-in service,
 * not served). Written for this project from its callers: the failure of a call.
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
