/*
 * Checks how AccountsAPI.getResponseFromWebservice reports failures and how
 * ErrorsDAO.getErrorMessage words them. With no network, or with a base URL nothing listens on,
 * the response is only {"code":-1}. Server errors, including JSON-RPC error objects, keep the
 * server's numeric code and message. EventDAO.fetchAndSaveEvents returns a status code and also
 * saves the server's error list. Once that list is saved, ErrorsDAO uses it instead of the
 * response's own message.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** AccountsAPI's error paths against the stand-in backend, and how ErrorsDAO words them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountsAPITest {

    private Context context;

    @Before
    public void start() throws Exception {
        // StandIns.start() runs before every test, so each test makes its requests against the
        // same backend.
        StandIns.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void offlineOrUnreachableAnswersMinusOne() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept so it can be put back halfway through the test.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A DISCONNECTED Wi-Fi network, so the device looks offline even though a network object
        // exists.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        JSONObject offline = AccountsAPI.getResponseFromWebservice("getEmails", AccountsAPI.getEERequestJSONObject("101"));
        assertEquals("{\"code\":-1}", offline.toString());
        assertEquals(context.getString(R.string.err_msg_no_internet), ErrorsDAO.getErrorMessage(context, offline));
        // Offline, fetchAndSaveEvents returns -1 and saves nothing, so the event name is still
        // null.
        assertEquals(-1, EventDAO.fetchAndSaveEvents("1"));
        assertNull(EventDAO.getEventName("101"));

        // online, but no server listening: a transport failure is -1 too; getEvents throws (0)
        shadowOf(cm).setActiveNetworkInfo(connected);
        String baseUrl = UrlUtil.EE_BASE_URL;
        // Nothing listens on port 1 of the loopback address, so the connection is refused. The
        // static URL is restored in finally so later tests reach the backend again.
        UrlUtil.EE_BASE_URL = "http://127.0.0.1:1/";
        try {
            assertEquals("{\"code\":-1}", AccountsAPI.getResponseFromWebservice("getEmails",
                    AccountsAPI.getEERequestJSONObject("101")).toString());
            assertEquals(0, EventDAO.fetchAndSaveEvents("1"));
        } finally {
            UrlUtil.EE_BASE_URL = baseUrl;
        }
        // Even after the throwing path, no event was saved.
        assertNull(EventDAO.getEventName("101"));
    }

    @Test
    public void serverErrorsKeepCodeAndMessage() throws Exception {
        // the login screen's request with a wrong PIN; a method call with an unregistered device
        JSONObject wrongPin = AccountsAPI.getResponseFromWebservice("login",
                AccountsAPI.getEERequestJSONObject("102").put("email", "ana@example.org").put("pin", "0000"));
        // The PIN error keeps the server's code, 2001, and ErrorsDAO gives its text.
        assertEquals(2001, wrongPin.optInt("code"));
        assertEquals("The PIN is not correct.", ErrorsDAO.getErrorMessage(context, wrongPin));
        JSONObject unknownDevice = AccountsAPI.getResponseFromWebservice("syncEvent", AccountsAPI.getEERequestJSONObject("101"));
        assertEquals(2002, unknownDevice.optInt("code"));
        assertEquals("Unknown device", unknownDevice.optString("message"));
        // a JSON-RPC error object (unknown method) comes back as code and message too
        JSONObject rpcError = AccountsAPI.getResponseFromWebservice("noSuchMethod", AccountsAPI.getEERequestJSONObject("101"));
        // -32601 is the standard JSON-RPC code for a method that is not found.
        assertEquals(-32601, rpcError.optInt("code"));
        assertEquals("Method not found: noSuchMethod", ErrorsDAO.getErrorMessage(context, rpcError));

        // the response's own message until the server's list (saved by fetchAndSaveEvents) has the code
        JSONObject missing = AccountsAPI.getResponseFromWebservice("login",
                AccountsAPI.getEERequestJSONObject("102").put("pin", "1234"));
        assertEquals(2004, missing.optInt("code"));
        assertEquals("Missing or invalid field: email", ErrorsDAO.getErrorMessage(context, missing));
        // 200 means the fetch worked and saved the error list. After that, code 2004 reads
        // "Missing or invalid field" without ": email", while -32601 still uses the response's
        // text.
        assertEquals(200, EventDAO.fetchAndSaveEvents("1"));
        assertEquals("Missing or invalid field", ErrorsDAO.getErrorMessage(context, missing));
        assertEquals("Method not found: noSuchMethod", ErrorsDAO.getErrorMessage(context, rpcError));
    }
}
