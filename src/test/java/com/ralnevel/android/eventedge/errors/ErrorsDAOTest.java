/*
 * Checks which text ErrorsDAO picks for an error. The first test goes through the launcher, whose
 * event fetch stores the server's error list, then shows a response error as a dialog. The second
 * seeds the stored list directly with CommonsDAO.insertErrorCode and queries getErrorMessage with
 * hand-built response objects, including a null one.
 */
package com.ralnevel.android.eventedge.errors;

import android.app.AlertDialog;
import android.content.Context;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Error texts: the server's list (error_codes) wins over the response's own message, which wins
 * over the app's default; no connection has its own text.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ErrorsDAOTest {

    @Test
    public void serverListFetchedByLauncherWinsOverResponseMessage() throws Exception {
        // The backend must be running before the launcher is built, because its setup starts the
        // fetch that brings the error list.
        StandIns.start();
        EventListActivity launcher = Robolectric.buildActivity(EventListActivity.class).setup().get();
        // the launcher's getEvents stores the server's error texts (stubs backend.json error_messages)
        assertTrue(TestSupport.waitFor(() -> ErrorsDAO.getErrorMessage(launcher, 2001, null) != null));

        // The response carries its own message "Error 2001", but the dialog must show the stored
        // server text instead.
        ErrorsDAO.showResponseError(launcher,
                new JSONObject().put("code", 2001).put("message", "Error 2001"), R.string.app_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The PIN is not correct.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void fallsBackToResponseMessageThenDefaultText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The three rows cover a normal code, a row without a code that must not be stored, and
        // code 11 whose stored text is empty.
        CommonsDAO.insertErrorCode(new JSONArray()
                .put(new JSONObject().put("code", 10).put("message", "Stored ten"))
                .put(new JSONObject().put("message", "no code, skipped"))
                .put(new JSONObject().put("code", 11).put("message", "")));
        assertEquals("Stored ten", ErrorsDAO.getErrorMessage(context, new JSONObject().put("code", 10).put("message", "own")));
        // an empty stored text does not count
        assertEquals("own", ErrorsDAO.getErrorMessage(context, new JSONObject().put("code", 11).put("message", "own")));
        // Code 12 has no stored row and the response has no message, so only the app's default
        // remains.
        assertEquals(context.getString(R.string.default_error_message),
                ErrorsDAO.getErrorMessage(context, new JSONObject().put("code", 12)));
        // Code -1 means no connection. It yields the no-internet text even when the response has
        // its own message, and a null response does too.
        assertEquals(context.getString(R.string.err_msg_no_internet),
                ErrorsDAO.getErrorMessage(context, new JSONObject().put("code", -1).put("message", "own")));
        assertEquals(context.getString(R.string.err_msg_no_internet), ErrorsDAO.getErrorMessage(context, null));
    }
}
