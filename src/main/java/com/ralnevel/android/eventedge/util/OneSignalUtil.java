/*
 * Links this device's OneSignal push identity to the event server and keeps its push tags. The
 * push id comes from SharedPreferenceUtil under "userIdPush" and is sent in registerAPIDtoEE. Tags
 * are set per event with setProfileTag, and deleteAllPreviousTagsIfAny clears them all, so it has
 * to run before a new profile tag is sent or that tag may be deleted too.
 */
package com.ralnevel.android.eventedge.util;

import android.text.TextUtils;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Push registration with the event server and the push tags of this device.
 */
public abstract class OneSignalUtil {

    /**
     * Sends the stored push user id ("userIdPush") to the server for the event, on a background
     * thread. Nothing is sent while no push id is known.
     */
    public static void registerAPIDtoEE(final String eventId) {
        // The push id is read on the calling thread, and the new thread is used only for the
        // request.
        final String pushId = SharedPreferenceUtil.getString("userIdPush", "");
        if (TextUtils.isEmpty(pushId)) {
            return;
        }
        // The server's reply is not read. Failures are only printed, so a missed registration is
        // not retried here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = AccountsAPI.getEERequestJSONObject(eventId);
                    request.put("push_id", pushId);
                    AccountsAPI.getResponseFromWebservice("registerPushId", request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "registerPushId").start();
    }

    /**
     * Removes every tag this device has (e.g. the profile tags of earlier events). Before the
     * push library is initialised the request waits in its queue.
     */
    public static void deleteAllPreviousTagsIfAny() {
        try {
            // The tags arrive later in a callback, so the delete happens after this method has
            // returned.
            OneSignal.getTags(new OneSignal.GetTagsHandler() {
                @Override
                public void tagsAvailable(JSONObject tags) {
                    if (tags == null || tags.length() == 0) {
                        return;
                    }
                    // The keys are copied into a list because deleteTags takes a collection of
                    // names, not the JSON object.
                    ArrayList<String> keys = new ArrayList<>();
                    Iterator<String> iterator = tags.keys();
                    while (iterator.hasNext()) {
                        keys.add(iterator.next());
                    }
                    OneSignal.deleteTags(keys);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags the device with the profile of the event ("profile_&lt;eventId&gt;"), so pushes can
     * target one attendee.
     */
    public static void setProfileTag(String eventId, String profileId) {
        try {
            // One tag per event id, so events tag the same device side by side. Sending again for
            // the same event replaces the previous profile id.
            OneSignal.sendTag("profile_" + eventId, profileId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
