/*
 * Stand-in for com.twitter.sdk.android.core.models.Tweet (Twitter Kit, a sign-in service, not
 * served). Written for this project: a tweet accepted by the local TwitterCore stand-in.
 */
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final long id;

    public final String text;

    /**
     * Absolute path of the attached image file, or null for a text-only tweet.
     */
    public final String mediaPath;

    /**
     * Id of the tweet this one replies to, or null.
     */
    public final Long inReplyToStatusId;

    /**
     * Screen name of the session that posted it.
     */
    public final String userName;

    public Tweet(long id, String text, String mediaPath, Long inReplyToStatusId, String userName) {
        this.id = id;
        this.text = text;
        this.mediaPath = mediaPath;
        this.inReplyToStatusId = inReplyToStatusId;
        this.userName = userName;
    }
}
