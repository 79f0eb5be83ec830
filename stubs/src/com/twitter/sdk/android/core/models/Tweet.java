/*
 * Stand-in for com.twitter.sdk.android.core.models.Tweet (Twitter Kit, a sign-in service, not
 * served). Written for this project: a tweet accepted by the local TwitterCore stand-in.
 */
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final String text;

    /**
     * Absolute path of the attached image file, or null for a text-only tweet.
     */
    public final String mediaPath;

    /**
     * Screen name of the session that posted it.
     */
    public final String userName;

    public Tweet(String text, String mediaPath, String userName) {
        this.text = text;
        this.mediaPath = mediaPath;
        this.userName = userName;
    }
}
