/*
 * Writes usage events to the Android log, tagged "Analytics" and prefixed with the open event's
 * analytics key; logEvent(name) forwards to logEvent(name, null), and the key is looked up through
 * EventDAO only when EventEdgeApplication.EVENT_ID is non-empty.
 */
package com.ralnevel.android.analytics.api;

import android.text.TextUtils;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;

import java.util.HashMap;

/**
 * Logs usage events under the current event's analytics key.
 */
public final class AnalyticsUtil {

    public static final String TAG = "Analytics";

    private AnalyticsUtil() {
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public static void logEvent(String eventName, HashMap<String, String> params) {
        String key = null;
        if (!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID)) {
            key = EventDAO.getAnalyticsKey(EventEdgeApplication.EVENT_ID);
        }
        // With no event or no key the prefix is just empty brackets; params come from
        // HashMap.toString, so a map {id=5} with event name "login" logs as "[key] login {id=5}".
        Log.i(TAG, "[" + (key == null ? "" : key) + "] " + eventName + (params == null ? "" : " " + params));
    }
}
