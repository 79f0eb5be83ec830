/*
 * Fixed values and enums shared across screens; the only changeable state is UploadImage's two
 * static sizes. The private constructor keeps the class from being instantiated.
 */
package com.ralnevel.android.eventedge.util;

/**
 * App-wide constants and the enums shared by several screens.
 */
public final class Constants {

    /**
     * The event_settings key of the text added to tweets.
     */
    public static final String TWITTER_POST_TERM = "twitter_post_term";

    public static final int FEATURE_CITY_GUIDE = 52;

    private Constants() {
    }

    /**
     * Speaker list tabs.
     */
    public enum ListTab {
        Featured, All, Favorited
    }

    /**
     * Pre: one account for the whole app, signed in before the event list. Post: login per
     * event, after the event is picked.
     */
    public enum AppLoginType {
        Pre, Post
    }

    /**
     * The ordinal is event_master.login_type as the server sends it, so the order is fixed.
     */
    public enum EventLoginType {
        /**
         * Read by ordinal: 0 is NoLogin, 1 is LoginRequired and 2 is LoginOptional. Inserting or
         * reordering constants would change how stored values are read.
         */
        NoLogin, LoginRequired, LoginOptional
    }

    /**
     * The screen a profile or login screen was opened from.
     */
    public enum TransitionFrom {
        EventList
    }

    public enum FeedAction {
        ADD, REPLY, EDIT, DELETE
    }

    /**
     * New replaces the list, Top adds newer rows above, Bottom adds older rows below.
     */
    public enum Load {
        /**
         * Callers pick the merge of fetched rows into a list by these three cases.
         */
        New, Top, Bottom
    }

    /**
     * How the post screen was opened (extra "sharetype").
     */
    public enum Share {
        ComposeMessage
    }

    /**
     * Size uploaded images are scaled to.
     */
    public static class UploadImage {
        /**
         * These are static and not final, so a change made anywhere applies to every later upload.
         */
        public static int mDstWidth = 640;
        public static int mDstHeight = 640;
    }

    public static class Api {
        /**
         * Values of the login_type key of getLoginSettings.
         */
        public static class SignUp {
            /**
             * These do not follow AppLoginType ordinals (Pre is ordinal 0 but APP_LOGIN_PRE is 1),
             * so mapping a server value must compare with these numbers, not with ordinal().
             */
            public static final int APP_LOGIN_PRE = 1;
            public static final int APP_LOGIN_POST = 2;
        }
    }
}
