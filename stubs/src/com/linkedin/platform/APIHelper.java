/*
 * Stand-in for com.linkedin.platform.APIHelper (LinkedIn mobile SDK, a sign-in service, not
 * served). Written for this project from its callers: a POST is accepted locally, without
 * network, when a valid session exists and the body is a JSON object. The accepted bodies are
 * kept for tests (getPostedBodies). The outcome reaches the listener on the main thread.
 */
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

    private static final APIHelper INSTANCE = new APIHelper();

    private static final List<String> postedBodies = new ArrayList<String>();

    private APIHelper() {
    }

    public static APIHelper getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Accepts body for url. Success answers {"updateKey": "UPDATE-<n>"} where n counts the
     * accepted posts; without a valid session, or with a body that is not a
     * JSON object, onApiError is called instead.
     */
    public void postRequest(Context context, String url, String body, final ApiListener apiListener) {
        // The url is never used and nothing is sent in this stub; the LinkedIn SDK posts the body
        // to url with the session's access token and passes the server's own reply to the
        // listener.
        final ApiResponse response;
        final LIApiError error;
        if (!LISessionManager.getInstance(context).getSession().isValid()) {
            response = null;
            error = new LIApiError("No valid LinkedIn session");
        } else {
            ApiResponse accepted = null;
            LIApiError failure = null;
            try {
                new JSONObject(body);
                int n;
                synchronized (postedBodies) {
                    postedBodies.add(body);
                    n = postedBodies.size();
                }
                JSONObject data = new JSONObject();
                data.put("updateKey", "UPDATE-" + n);
                accepted = new ApiResponse(data);
            } catch (JSONException e) {
                failure = new LIApiError("Body is not a JSON object: " + e.getMessage());
            }
            response = accepted;
            error = failure;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    apiListener.onApiSuccess(response);
                } else {
                    apiListener.onApiError(error);
                }
            }
        });
    }

    /**
     * The bodies accepted so far, oldest first.
     */
    public static List<String> getPostedBodies() {
        synchronized (postedBodies) {
            return new ArrayList<String>(postedBodies);
        }
    }
}
