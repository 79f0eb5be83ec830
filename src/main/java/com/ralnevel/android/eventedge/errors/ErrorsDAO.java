/*
 * Picks the text shown for a failed server response and presents it as an alert or a toast. Both
 * display methods call getErrorMessage(context, response), which handles the no-connection case
 * and the response's own message, then passes that message as the fallback to the code lookup in
 * error_codes.
 */
package com.ralnevel.android.eventedge.errors;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;

/**
 * Texts for server error codes. The server's own list (getEvents, kept in error_codes) wins over
 * the message of a single response, which wins over the app's default text.
 */
public class ErrorsDAO {

    /**
     * At most one message per code is used; the first row returned wins.
     */
    private static final String GET_ERROR_MESSAGE = "SELECT message FROM error_codes WHERE code=?";

    /**
     * The stored text for code, else defaultMsg.
     */
    public static String getErrorMessage(Context context, int code, String defaultMsg) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ERROR_MESSAGE, new String[]{String.valueOf(code)});
            // An empty or NULL stored message counts as missing, so e.g. code 500 with an empty
            // row still returns defaultMsg.
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return defaultMsg;
    }

    /**
     * The text for a response's "code": code -1 (no connection) is the no-internet text.
     */
    public static String getErrorMessage(Context context, JSONObject response) {
        // A null response is treated like code -1; a response without "code" looks up code 0.
        if (response == null || response.optInt("code") == -1) {
            return context.getString(R.string.err_msg_no_internet);
        }
        String message = response.optString("message");
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.default_error_message);
        }
        // Example: {"code":401,"message":"Denied"} gives the stored text for 401 if there is one,
        // else "Denied".
        return getErrorMessage(context, response.optInt("code"), message);
    }

    public static void showResponseError(Context context, JSONObject response, int titleRes) {
        showResponseError(context, response, context.getString(titleRes));
    }

    /**
     * An alert with the response's error text and an OK button.
     */
    public static void showResponseError(Context context, JSONObject response, String title) {
        if (context == null) {
            return;
        }
        // show can throw when the context's window is already gone, so the dialog is attempted and
        // failures are only printed.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(getErrorMessage(context, response))
                    .setPositiveButton(R.string.alert_btn_ok, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A toast with the response's error text; anchor is not used.
     */
    public static void showSnackbarError(Context context, View anchor, JSONObject response) {
        if (context == null) {
            return;
        }
        // Same text as the alert variant, shown for the long toast duration.
        Toast.makeText(context, getErrorMessage(context, response), Toast.LENGTH_LONG).show();
    }
}
