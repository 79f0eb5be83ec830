/*
 * Tests the screen where an attendee connects Twitter, LinkedIn and Facebook for an event. setUp
 * opens event 101 and clears the Twitter and LinkedIn sessions, which are process-wide singletons,
 * so tests stay independent. open() builds the screen, settles it and drains the activities it
 * starts by itself. Each connect is simulated by feeding the screen the result its sign-in would
 * return. Each disconnect goes through a confirmation dialog that confirm() answers, and label()
 * reads a row's status text, "Connect" or "Connected".
 */
package com.ralnevel.android.eventedge.messageboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.linkedin.platform.LISessionManager;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SocialSettingActivityTest {

    /**
     * Set by open(). Every helper reads it, so each test must call open() first.
     */
    private SocialSettingActivity screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.openEvent("101");
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        LISessionManager.getInstance(null).clearSession();
    }

    private SocialSettingActivity open() throws Exception {
        screen = Robolectric.buildActivity(SocialSettingActivity.class).setup().get();
        TestSupport.settle();
        // Leaves out what the screen starts on its own (the coach marks).
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
        }
        return screen;
    }

    private String label(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int rowId) throws Exception {
        screen.findViewById(rowId).performClick();
        TestSupport.settle();
    }

    /** Answers the confirmation dialog that the last click opened. */
    private void confirm(boolean ok) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Fails if the last click showed no dialog, rather than answering one left over from an
        // earlier step.
        assertNotNull("confirmation asked", dialog);
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
    }

    @Test
    public void showsOnlyTheNetworksTheEventEnables() throws Exception {
        // The event setting is changed in the database before open(), since the screen decides
        // which rows to show when it is built.
        DatabaseUtil.getDatabaseInstance().execSQL("UPDATE event_settings SET setting_value='0'"
                + " WHERE fk_event_id='101' AND setting_name='ss_linkedin'");
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytTwitter).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lytLinkedIn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytFacebook).getVisibility());
        assertEquals("Connect", label(R.id.lbltwitterConnected));
        assertEquals("Connect", label(R.id.lblFacebookConnected));
    }

    @Test
    public void twitterAndLinkedInConnectAndDisconnectAfterConfirmation() throws Exception {
        open();
        // Twitter: the row opens the sign-in screen, whose result turns the row to Connected.
        click(R.id.lytTwitter);
        Intent auth = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(TwitterAuthActivity.class.getName(), auth.getComponent().getClassName());
        // The sign-in screen is built from the very intent the row started, so it gets whatever
        // extras the screen passed.
        TwitterAuthActivity signIn = Robolectric.buildActivity(TwitterAuthActivity.class, auth).setup().get();
        ((TextView) signIn.findViewById(R.id.twitterAuthUserName)).setText("@ana");
        signIn.findViewById(R.id.twitterAuthSignIn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The sign-in's own result is only checked. The settings screen gets its result here,
        // separately, as the system would deliver it.
        shadowOf(screen).receiveResult(auth, Activity.RESULT_OK, null);
        // The name typed as "@ana" is stored as "ana", without the @.
        assertEquals("ana", TwitterAuthActivity.getTwitterSession().getUserName());
        assertEquals("Connected", label(R.id.lbltwitterConnected));

        // Cancelling the confirmation keeps the session; confirming ends it.
        click(R.id.lytTwitter);
        confirm(false);
        assertTrue(TwitterAuthActivity.isLoggedIn());
        assertEquals("Connected", label(R.id.lbltwitterConnected));
        click(R.id.lytTwitter);
        confirm(true);
        assertFalse(TwitterAuthActivity.isLoggedIn());
        assertEquals("Connect", label(R.id.lbltwitterConnected));
        // Disconnecting sets RESULT_OK on the settings screen, so whoever opened it can tell that
        // something changed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // LinkedIn: the SDK sign-in completes and the row shows Connected, for this event only.
        click(R.id.lytLinkedIn);
        assertTrue(LISessionManager.getInstance(screen).getSession().isValid());
        assertEquals("Connected", label(R.id.lblLinkedInConnected));
        // The LinkedIn login is kept per event: true for 101, where it was made, and false for
        // 102.
        assertTrue(CommonUtil.isLinkedInLogin("101"));
        assertFalse(CommonUtil.isLinkedInLogin("102"));
        click(R.id.lytLinkedIn);
        confirm(true);
        assertFalse(CommonUtil.isLinkedInLogin("101"));
        assertEquals("Connect", label(R.id.lblLinkedInConnected));
    }

    @Test
    public void facebookLoginResultShowsConnectedAndDisconnectLogsOut() throws Exception {
        open();
        // Clears any Facebook token so the first login starts from none.
        AccessToken.setCurrentAccessToken(null);
        // A login in which the user declined publishing does not connect.
        facebookLogin("public_profile");
        assertEquals("Connect", label(R.id.lblFacebookConnected));
        assertFalse(CommonUtil.isFacebookLoggedIn());

        facebookLogin("public_profile", "publish_actions");
        assertEquals("Connected", label(R.id.lblFacebookConnected));
        assertTrue(CommonUtil.isFacebookLoggedIn());

        click(R.id.lytFacebook);
        confirm(true);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(CommonUtil.isFacebookLoggedIn());
        assertEquals("Connect", label(R.id.lblFacebookConnected));
    }

    /**
     * Taps the Facebook row, checks that the SDK login starts, and hands back the result the SDK
     * would send after a login granting the permissions.
     */
    private void facebookLogin(String... granted) throws Exception {
        click(R.id.lytFacebook);
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // The SDK's own request is read from the login intent so that a matching result can be
        // built for it.
        Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        List<String> permissions = Arrays.asList(granted);
        // The token string is "token-" plus the number of permissions, so the two logins give
        // "token-1" and "token-2".
        AccessToken token = new AccessToken("token-" + granted.length, FacebookSdk.getApplicationId(), "user-1",
                permissions, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so reflection reaches it. It is static and is invoked
        // with a null receiver.
        Class<?> resultClass = Class.forName("com.facebook.login.LoginClient$Result");
        Method create = resultClass.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        // The result is put under the key that the SDK's login reads back from the returned
        // intent.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, data);
        TestSupport.settle();
    }

    @Test
    public void connectWithoutNetworkSaysSo() throws Exception {
        open();
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all, so each tap must stop at the toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        String noInternet = screen.getString(R.string.err_msg_no_internet);
        for (int row : new int[]{R.id.lytTwitter, R.id.lytLinkedIn, R.id.lytFacebook}) {
            // The toasts are reset for each row, so each assertion sees only that row's toast.
            ShadowToast.reset();
            click(row);
            assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
        }
        // None of the three taps started a sign-in activity, and LinkedIn made no session.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(LISessionManager.getInstance(screen).getSession().isValid());
        assertEquals("Connect", label(R.id.lblLinkedInConnected));
    }
}
