/*
 * Stand-in for com.twitter.sdk.android.core.Callback (Twitter Kit, a sign-in service, not
 * served). Written for this project from its callers: the outcome of a call, success or failure.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
