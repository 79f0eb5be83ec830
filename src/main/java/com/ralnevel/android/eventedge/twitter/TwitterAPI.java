/*
 * Thin static wrappers that send a tweet with optional media through TwitterCore's postTweet,
 * either as a reply or as a new tweet.
 */
package com.ralnevel.android.eventedge.twitter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;

/**
 * Posts tweets through Twitter Kit. The callback runs on the main thread.
 */
public abstract class TwitterAPI {

    /**
     * Posts text, with the image file when not null, as a reply to the tweet replyToId.
     */
    public static void uploadTweet(TwitterSession session, String text, File media, long replyToId, Callback<Tweet> callback) {
        // replyToId is passed straight through, so it must be the id of an existing tweet.
        TwitterCore.getInstance().postTweet(session, text, media, replyToId, callback);
    }

    /**
     * Posts text, with the image file when not null, as a new tweet.
     */
    public static void uploadTweet(TwitterSession session, String text, File media, Callback<Tweet> callback) {
        // Passing null as the reply id makes it a stand-alone tweet.
        TwitterCore.getInstance().postTweet(session, text, media, null, callback);
    }
}
