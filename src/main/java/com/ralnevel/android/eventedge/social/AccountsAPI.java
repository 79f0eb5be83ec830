/*
 * Builds JSON-RPC requests for the event backend and turns every outcome into a JSONObject that
 * callers test by its code. Each public call starts from getEERequestJSONObject, which fills the
 * shared keys from the per-event preferences, then adds its own keys and sends through
 * getResponseFromWebservice or, for getEvents, straight through call. codeResponse makes the
 * {"code": ...} answers for offline and failed calls. Account-wide data and the generated device
 * id are stored under the event id "-1".
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Static JSON-RPC client of the event backend. Every call starts from the base request of
 * getEERequestJSONObject and returns the server's result object, whose "code" is 200 on success.
 * Only getEvents throws; the other calls answer {"code": -1} when offline or unreachable.
 */
public class AccountsAPI {

    /**
     * Code returned when there is no network or the server cannot be reached.
     */
    private static final int CODE_NO_NETWORK = -1;

    /**
     * Base request for the current event.
     */
    public static JSONObject getEERequestJSONObject() {
        return getEERequestJSONObject(EventEdgeApplication.EVENT_ID);
    }

    /**
     * Base request for one event: the event, the device key and app device id issued by
     * registerDevice, the profile, the language and the access token stored for that event.
     * Missing values go out as empty strings.
     *
     * @param eventId event id
     * @return request object to put the method's own keys on
     */
    public static JSONObject getEERequestJSONObject(String eventId) {
        JSONObject request = new JSONObject();
        try {
            // Starts as "", so a missing event id and a missing preference both fall back to
            // lang_id "1" below.
            String langId = "";
            if (!TextUtils.isEmpty(eventId)) {
                // Preferences are read only for a non-empty event id; getEventPreference applies
                // the same rule to the other keys.
                langId = EventPreferenceUtil.getString("language_id", eventId);
            }
            // put returns the same object, so the keys chain; if one put fails, the chain stops
            // and the keys already set stay.
            request.put("event_id", valueOf(eventId))
                    .put("device_key", valueOf(getEventPreference("device_key", eventId)))
                    .put("app_device_id", valueOf(getEventPreference("app_device_id", eventId)))
                    .put("profile_id", valueOf(getEventPreference("profileid", eventId)))
                    .put("lang_id", TextUtils.isEmpty(langId) ? "1" : langId)
                    .put("access_token", valueOf(getEventPreference("access_token", eventId)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even when a put failed, with whatever keys were set by then.
        return request;
    }

    /**
     * Calls one JSON-RPC method at UrlUtil.EE_BASE_URL. Throws nothing: offline or unreachable
     * gives {"code": -1}, and a JSON-RPC error gives its code and message.
     *
     * @param method  webservice method name
     * @param request request object (from getEERequestJSONObject plus the method's keys)
     * @return result object of the server
     */
    public static JSONObject getResponseFromWebservice(String method, JSONObject request) {
        // Checked first, so no HTTP client is built when offline; the answer is the same as for an
        // unreachable server.
        if (!NetworkUtil.isOnline(EventEdgeApplication.getAppContext())) {
            return codeResponse(CODE_NO_NETWORK, null);
        }
        try {
            JSONObject result = call(method, request);
            if (result != null) {
                return result;
            }
        } catch (JSONRPCException e) {
            e.printStackTrace();
            // Without a code of its own the exception is a transport failure.
            int code = e.getCode();
            // A server error carrying code 500 becomes {"code": 500, "message": its message},
            // while code 0 becomes {"code": -1} with no message.
            return codeResponse(code == 0 ? CODE_NO_NETWORK : code, code == 0 ? null : e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the server gave no result object, or when something other than a
        // JSONRPCException was thrown.
        return codeResponse(CODE_NO_NETWORK, null);
    }

    /**
     * Fetches the event list in one language. Offline gives {"code": -1}; a failed call throws.
     *
     * @param langId language id
     * @return result with event_master, login_text, pin_text, app_logo, access_event_ids and
     * event_error_messages
     * @throws JSONRPCException when the call fails
     */
    public static JSONObject getEvents(String langId) throws JSONRPCException {
        if (!NetworkUtil.isOnline(EventEdgeApplication.getAppContext())) {
            return codeResponse(CODE_NO_NETWORK, null);
        }
        JSONObject request = getEERequestJSONObject();
        try {
            // Overrides the lang_id from preferences; a null langId is sent as "", not replaced by
            // the default "1".
            request.put("lang_id", valueOf(langId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike getResponseFromWebservice, a JSONRPCException from call is not caught here and
        // reaches the caller.
        JSONObject result = call("getEvents", request);
        return result != null ? result : codeResponse(CODE_NO_NETWORK, null);
    }

    /**
     * Registers this device for an event with the user's email.
     *
     * @return result with device_key, app_device_id, profile_status and profile
     */
    public static JSONObject registerDevice(Context context, String eventId, String email) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            // device_id comes from getDeviceId, so it is the same for every event registered on
            // this device.
            request.put("event_id", valueOf(eventId))
                    .put("email", valueOf(email))
                    .put("device_id", getDeviceId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("registerDevice", request);
    }

    /**
     * The account calls name the account that a Pre login app signed in app-wide, under "-1".
     *
     * @return result with acnt_emails [{id, emails}] of the user's account
     */
    public static JSONObject getEmails() {
        // Uses the device key, token and profile stored under "-1", not those of the current
        // event.
        return getResponseFromWebservice("getEmails", getEERequestJSONObject("-1"));
    }

    /**
     * Removes one account email.
     *
     * @param emailId id of the email (from getEmails)
     */
    public static JSONObject deleteEmail(String emailId) {
        JSONObject request = getEERequestJSONObject("-1");
        try {
            request.put("email_id", valueOf(emailId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("deleteEmail", request);
    }

    /**
     * Uploads an image to be shared on LinkedIn.
     *
     * @return public url of the stored image, or null when the upload failed
     */
    public static String imageUploadForLinkedIn(Context context, String base64Image, String profileId, String deviceKey) {
        // Starts from the current event's base request, then replaces profile_id and device_key
        // with the given values; the image is sent as Base64 text under img.
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("img", valueOf(base64Image))
                    .put("profile_id", valueOf(profileId))
                    .put("device_key", valueOf(deviceKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject response = getResponseFromWebservice("imageUploadForLinkedIn", request);
        String name = response.optString("name");
        // Both a non-200 code and a missing name count as failure, so the offline answer {"code":
        // -1} also gives null.
        if (response.optInt("code") != 200 || TextUtils.isEmpty(name)) {
            return null;
        }
        // A name such as "abc.jpg" gives the base URL, then the media path resource, then
        // "abc.jpg".
        return UrlUtil.EE_BASE_URL + context.getString(R.string.social_stream_media_path) + name;
    }

    private static JSONObject call(String method, JSONObject request) throws JSONRPCException {
        // A new client on every call, posting to the jsonrpc endpoint under the base URL.
        JSONRPCHttpClient client = new JSONRPCHttpClient(UrlUtil.EE_BASE_URL + "jsonrpc");
        return client.callJSONObject(method, request);
    }

    private static JSONObject codeResponse(int code, String message) {
        JSONObject response = new JSONObject();
        try {
            response.put("code", code);
            // message is left out when null or empty, so readers should use optString rather than
            // getString.
            if (!TextUtils.isEmpty(message)) {
                response.put("message", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    private static String getEventPreference(String key, String eventId) {
        // A null or empty event id gives null, which valueOf then sends as "".
        return TextUtils.isEmpty(eventId) ? null : EventPreferenceUtil.getString(key, eventId);
    }

    /**
     * The platform's ANDROID_ID; where there is none (emulators) one generated id is kept for
     * the app under "-1".
     */
    private static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            // The generated id is created once and then read back from the "-1" preferences, so
            // later calls send the same value.
            deviceId = EventPreferenceUtil.getString("device_id", "-1");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                EventPreferenceUtil.savePreference("device_id", deviceId, "-1");
            }
        }
        return deviceId;
    }

    private static String valueOf(String value) {
        // Keeps every value a string; JSONObject.put with a null value would remove the key
        // instead.
        return value == null ? "" : value;
    }
}
