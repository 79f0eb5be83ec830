/*
 * Static helpers with no shared state apart from the LinkedIn and Facebook login flags. The
 * LinkedIn flag is stored per event through EventPreferenceUtil, while the Facebook flag is stored
 * app-wide through SharedPreferenceUtil. URL helpers add a missing scheme or append the app's
 * event, device and profile ids as query parameters. The image helpers encode a file or a bitmap
 * to base64, or write a bitmap to disk as a JPEG; failures are printed and reported as null.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Small static helpers shared by the screens: urls, alerts, toasts, the social login flags and
 * image encoding.
 */
public abstract class CommonUtil {

    private static final String TAG = "CommonUtil";
    private static final String PREF_LINKEDIN_LOGIN = "linkedin_login";
    private static final String PREF_FACEBOOK_LOGIN = "facebook_login";
    private static final String[] SCHEMES_WITHOUT_SLASHES = {"mailto:", "tel:", "sms:", "geo:", "market:"};

    /**
     * Returns the url with "http://" in front when it has no scheme, e.g. "www.example.com"
     * becomes "http://www.example.com". Null or empty values are returned as they are.
     */
    public static String getSecureUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Whenever a value is not null or empty, the trimmed form is returned, including a value
        // that already contains "://".
        String trimmed = url.trim();
        if (trimmed.contains("://")) {
            return trimmed;
        }
        // Locale.US keeps the case mapping independent of the device language, so "MAILTO:" still
        // matches "mailto:".
        String lower = trimmed.toLowerCase(Locale.US);
        for (String scheme : SCHEMES_WITHOUT_SLASHES) {
            if (lower.startsWith(scheme)) {
                return trimmed;
            }
        }
        return "http://" + trimmed;
    }

    /**
     * "1", "true" and "y"/"yes" (any case) are true, everything else (also null) is false.
     */
    public static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // Surrounding spaces are ignored, so " Yes " is true while "2" and "no" are false.
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("y") || v.equalsIgnoreCase("yes");
    }

    /**
     * Appends the current event id, device key and profile id as query parameters, so a web page
     * of the event knows who opens it.
     */
    public static String appendEEParams(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(url);
        // A URL that already has a query gets "&": "page?a=1" becomes "page?a=1&event_id=…".
        builder.append(url.contains("?") ? "&" : "?");
        // Each value is URI-encoded, and a null id becomes an empty parameter rather than the text
        // "null".
        builder.append("event_id=").append(encode(EventEdgeApplication.EVENT_ID));
        builder.append("&device_key=").append(encode(EventEdgeApplication.DEVICE_KEY));
        builder.append("&profile_id=").append(encode(EventEdgeApplication.PROFILE_ID));
        return builder.toString();
    }

    private static String encode(String value) {
        // Uri.encode escapes reserved characters such as "&" and "=", so a value cannot break the
        // query string.
        return value == null ? "" : Uri.encode(value);
    }

    public static void showOKAlert(Context context, int msgRes) {
        showOKAlert(context, context.getString(msgRes));
    }

    /**
     * Shows the message in a dialog with a single OK button that closes it.
     */
    public static void showOKAlert(Context context, String msg) {
        // Any exception while building or showing the dialog is only printed, and no dialog
        // appears.
        try {
            new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isLinkedInLogin(String eventId) {
        // Stored per event, so signing in to LinkedIn for one event leaves the other events' flags
        // unchanged.
        return EventPreferenceUtil.getBoolean(PREF_LINKEDIN_LOGIN, eventId, false);
    }

    public static void saveIsLinkedInLogin(boolean isLogin, String eventId) {
        EventPreferenceUtil.savePreference(PREF_LINKEDIN_LOGIN, isLogin, eventId);
    }

    public static boolean isFacebookLoggedIn() {
        // Unlike the LinkedIn flag, this one is app-wide and not tied to an event.
        return SharedPreferenceUtil.getBoolean(PREF_FACEBOOK_LOGIN, false);
    }

    public static void saveIsFacebookLogin(boolean isLogin) {
        SharedPreferenceUtil.putValue(PREF_FACEBOOK_LOGIN, isLogin);
        SharedPreferenceUtil.save();
    }

    /**
     * Returns the bytes of the image file in base64 (no line breaks), or null when the file can't
     * be read.
     */
    public static String getBitmapInBase64(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        // Directories and missing paths return null without opening anything.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The file is read in 8 KB chunks, but the whole content is held in memory before
            // encoding.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // NO_WRAP gives one line with no newlines, so the result can be embedded directly in a
            // request body.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on both the success and the failure path; an error while
            // closing is only printed.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The bitmap as a JPEG (quality 80) in base64 without line breaks.
     */
    public static String getBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so any transparency in the bitmap is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns a new array holding every entry except the one at index.
     */
    public static JSONArray removeFromJSONArray(JSONArray array, int index) {
        // An index outside 0..length-1 removes nothing and copies every entry: [a, b, c] with
        // index 1 gives [a, c], and with index 5 gives [a, b, c].
        JSONArray result = new JSONArray();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the base64 SHA hash of each signature of the app (the key hash that social sign-in
     * consoles ask for). Failures are only printed.
     */
    @SuppressWarnings("deprecation")
    public static void getHashKey(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // When no signatures are reported, nothing is logged.
            if (info.signatures == null) {
                return;
            }
            for (Signature signature : info.signatures) {
                // A new digest is created for each signature, so every hash covers only that one
                // signature.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a JPEG into the app's external files folder (or its cache folder when
     * there is no external storage) and returns the file's absolute path, or null on failure.
     */
    public static String saveImageInSdCard(Bitmap bitmap, String fileName) {
        if (bitmap == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        Context context = EventEdgeApplication.getAppContext();
        File dir = context.getExternalFilesDir(null);
        // Falls back to the internal cache folder when external storage has no files folder or it
        // cannot be created.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            dir = context.getCacheDir();
        }
        // An existing file with the same name is overwritten.
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // The stream is flushed before the path is returned; the finally block then closes it.
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
