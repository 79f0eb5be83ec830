/*
 * Covers the share toggles of the post screen: Twitter, LinkedIn, Facebook and the settings
 * button. Setup saves the account email for event 101, opens the event and clears both sessions,
 * so each test starts signed out. openPost builds the activity from the intent the stream would
 * send. It then drains the requests the activity started at launch, so later reads of
 * getNextStartedActivityForResult see only the ones a test triggers. The first test follows
 * sign-in, the per-event memory of the choice and a disconnect. The second posts with both toggles
 * on and checks what TwitterCore and APIHelper recorded.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.messageboard.SocialSettingActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sharing part of the post screen: the Twitter and LinkedIn share buttons and what a post sends them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SocialStreamSharingTest {

    @Before
    public void setUp() throws Exception {
        // Posting needs a profile: the event is opened with the email of Alex Morgan's account.
        EventPreferenceUtil.savePreference("user_email", "alex@example.org", "101");
        TestSupport.openEvent("101");
        // Clearing both sessions makes every test start signed out, whatever an earlier test left
        // behind.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        LISessionManager.getInstance(null).clearSession();
    }

    /** Opens the post screen the way the social stream asks for a new post. */
    private SocialStreamPostActivity openPost(String imagePath) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialStreamPostActivity.class)
                .putExtra("extra_action", SocialStreamAdapter.Action.New)
                .putExtra("extra_feature_id", 39);
        if (imagePath != null) {
            // When a path is given, the screen opens with that image already attached.
            intent.putExtra("arg_bitmap_path", imagePath);
        }
        SocialStreamPostActivity post = Robolectric.buildActivity(SocialStreamPostActivity.class, intent).setup().get();
        TestSupport.settle();
        // The empty loop drains every start request queued while the screen launched.
        while (shadowOf(post).getNextStartedActivityForResult() != null) {
        }
        return post;
    }

    private static boolean on(Activity a, int id) {
        // A share toggle is on when its view is selected.
        return a.findViewById(id).isSelected();
    }

    @Test
    public void shareButtonTurnsOnOnlyWhenLoggedInAndTheChoiceIsKeptPerEvent() throws Exception {
        SocialStreamPostActivity post = openPost(null);
        for (int id : new int[]{R.id.btnTwitterShare, R.id.btnLinkedIn, R.id.btnFacebookShare, R.id.btnSocialSetting}) {
            assertEquals(View.VISIBLE, post.findViewById(id).getVisibility());
        }
        // Logged out, Twitter stays off and its sign-in starts; the sign-in result turns it on.
        post.findViewById(R.id.btnTwitterShare).performClick();
        assertFalse(on(post, R.id.btnTwitterShare));
        Intent auth = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(TwitterAuthActivity.class.getName(), auth.getComponent().getClassName());
        TwitterAuthActivity signIn = Robolectric.buildActivity(TwitterAuthActivity.class, auth).setup().get();
        ((TextView) signIn.findViewById(R.id.twitterAuthUserName)).setText("ana");
        signIn.findViewById(R.id.twitterAuthSignIn).performClick();
        // The screen only turns Twitter on when RESULT_OK comes back from the sign-in request; the
        // result carries no data.
        shadowOf(post).receiveResult(auth, Activity.RESULT_OK, null);
        assertTrue(on(post, R.id.btnTwitterShare));
        // LinkedIn signs in through its SDK and turns on.
        post.findViewById(R.id.btnLinkedIn).performClick();
        // settle lets the LinkedIn sign-in finish before the toggle is read.
        TestSupport.settle();
        assertTrue(on(post, R.id.btnLinkedIn));

        // The next post screen of this event starts with both on; another event keeps its own.
        SocialStreamPostActivity again = openPost(null);
        assertTrue(on(again, R.id.btnTwitterShare));
        assertTrue(on(again, R.id.btnLinkedIn));
        assertFalse(on(again, R.id.btnFacebookShare));
        // The choice is stored per event, so event 102's Twitter flag is still false.
        assertFalse(EventPreferenceUtil.getBoolean(SocialStreamPostActivity.SHARE_VIA_TWITTER, "102", false));

        // Disconnecting Twitter in the settings opened from here turns Twitter off.
        again.findViewById(R.id.btnSocialSetting).performClick();
        Intent settingsIntent = shadowOf(again).getNextStartedActivityForResult().intent;
        SocialSettingActivity settings = Robolectric.buildActivity(SocialSettingActivity.class, settingsIntent).setup().get();
        TestSupport.settle();
        settings.findViewById(R.id.lytTwitter).performClick();
        TestSupport.settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // The settings screen's own result code is passed back, and the post screen rereads the
        // Twitter state from it.
        shadowOf(again).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        assertFalse(on(again, R.id.btnTwitterShare));
        assertTrue(on(again, R.id.btnLinkedIn));
    }

    @Test
    public void postWithTwitterAndLinkedInOnReachesBothWithTextAndImage() throws Exception {
        // Signing in beforehand lets the Twitter tap turn the toggle on directly, without the
        // sign-in screen.
        TwitterCore.getInstance().logIn("ana");
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        // A copy of the feed image in the cache directory is the attachment that both services
        // must receive.
        Files.copy(Paths.get("stubs/data/images/feed_media_1.png"), image.toPath());
        SocialStreamPostActivity post = openPost(image.getAbsolutePath());
        post.findViewById(R.id.btnTwitterShare).performClick();
        post.findViewById(R.id.btnLinkedIn).performClick();
        TestSupport.settle();
        assertTrue(on(post, R.id.btnTwitterShare) && on(post, R.id.btnLinkedIn));

        // Counts are taken before posting, so the items at these indexes are the ones this post
        // added.
        int tweets = TwitterCore.getInstance().getPostedTweets().size();
        int shares = APIHelper.getPostedBodies().size();
        ((TextView) post.findViewById(R.id.et_msg)).setText("Great talk #GIF");
        post.findViewById(R.id.btnSocialShareDone).performClick();
        // The wait ends only when the screen has finished and both services have recorded a new
        // post.
        assertTrue("posted to both", TestSupport.waitFor(() -> post.isFinishing()
                && TwitterCore.getInstance().getPostedTweets().size() > tweets
                && APIHelper.getPostedBodies().size() > shares));

        Tweet tweet = TwitterCore.getInstance().getPostedTweets().get(tweets);
        assertEquals("Great talk #GIF", tweet.text);
        assertEquals(image.getAbsolutePath(), tweet.mediaPath);
        assertEquals("ana", tweet.userName);

        // LinkedIn gets the text and the address of the image uploaded to the backend.
        JSONObject share = new JSONObject(APIHelper.getPostedBodies().get(shares));
        assertEquals("Great talk #GIF", share.getString("comment"));
        String imageUrl = share.getJSONObject("content").getString("submitted-image-url");
        assertTrue(imageUrl, imageUrl.startsWith(UrlUtil.EE_BASE_URL + "uploads/feeds/"));
        // A real request to the shared address: a 200 response shows the image exists on the
        // backend.
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        assertEquals("image uploaded to the backend", 200, connection.getResponseCode());
        connection.disconnect();
    }
}
