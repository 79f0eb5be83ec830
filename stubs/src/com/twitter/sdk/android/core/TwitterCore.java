/*
 * Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit, a sign-in service, not
 * served). Written for this project: sign-in completes locally (logIn creates and stores a
 * session) and postTweet accepts a tweet locally, without network, keeping it in a list that
 * tests can read, and reports the outcome to the callback on the main thread.
 */
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    private final List<Tweet> postedTweets = new ArrayList<Tweet>();

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        // This instance exists from class load; the SDK's getInstance fails unless Twitter has
        // been initialized first.
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /**
     * Signs userName in: creates a session for the user and makes it the active one.
     */
    public TwitterSession logIn(String userName) {
        TwitterSession session = new TwitterSession(userName);
        sessionManager.setActiveSession(session);
        return session;
    }

    /**
     * Accepts a tweet from session. It fails without a session or when media is given but
     * cannot be read. May be called from any thread; cb runs on the main thread.
     */
    public void postTweet(TwitterSession session, String text, File media, Long inReplyToId, final Callback<Tweet> cb) {
        final TwitterException error;
        final Tweet tweet;
        if (session == null) {
            error = new TwitterException("No active Twitter session");
            tweet = null;
        } else if (media != null && !(media.isFile() && media.canRead())) {
            error = new TwitterException("Cannot read media file " + media.getPath());
            tweet = null;
        } else {
            error = null;
            tweet = new Tweet(text, media != null ? media.getAbsolutePath() : null, session.getUserName());
            synchronized (postedTweets) {
                postedTweets.add(tweet);
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (tweet != null) {
                    cb.success(new Result<Tweet>());
                } else {
                    cb.failure(error);
                }
            }
        });
    }

    /**
     * The tweets accepted so far, oldest first.
     */
    public List<Tweet> getPostedTweets() {
        synchronized (postedTweets) {
            return new ArrayList<Tweet>(postedTweets);
        }
    }
}
