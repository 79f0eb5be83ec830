/*
 * Drives the post screen as the stream starts it. A tap on the share button, a reply count or a
 * context menu item makes the stream start it for a result. opened() captures that request and
 * starts the activity from its intent. submit() taps Done, waits for the screen to finish and
 * hands its result back to the stream, as the system would. Each test then checks the stream's top
 * row and the server copy through onServer. Ids of new posts go into the shared created list.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment.SocialTab;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.ralnevel.android.eventedge.socialstream.StreamSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** New posts, replies and edits started from the stream screen, as Alex Morgan. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SocialStreamPostActivityTest {
    private SocialStreamActivity stream;
    private SocialStreamFragment all;
    /**
     * The request is kept so that submit returns the result against the same intent the stream
     * started.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        openEventAsAlex();
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    private void openStream() throws Exception {
        stream = startStream();
        all = tab(stream, SocialTab.All);
    }

    /** The post screen the stream asked for (the share button gives a new post). */
    private SocialStreamPostActivity opened() throws Exception {
        // settle lets the click's activity start run before the request is read.
        TestSupport.settle();
        request = shadowOf(stream).getNextStartedActivityForResult();
        return start(SocialStreamPostActivity.class, request.intent);
    }

    private static EditText editor(Activity post) {
        return post.findViewById(R.id.et_msg);
    }

    /** A photo as ChoosePhotoFragment hands it over: a saved JPEG file and its preview. */
    private static void choosePhoto(SocialStreamPostActivity post) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // Writes a 16×12 black JPEG to a temp file. Its decoded bitmap and path are then passed to
        // onImageSelect.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        post.onImageSelect(BitmapFactory.decodeFile(file.getPath()), file.getPath());
    }

    /** Taps Done, waits for the post screen to close and gives its result to the stream. */
    private void submit(SocialStreamPostActivity post) throws Exception {
        post.findViewById(R.id.btnSocialShareDone).performClick();
        assertTrue(TestSupport.waitFor(post::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        // receiveResult delivers the post screen's result to the stream's result handling, which
        // updates the list.
        shadowOf(stream).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
    }

    private String top(String key) {
        return feeds(all).optJSONObject(0).optString(key);
    }

    private static String alert() {
        // Reads the message of the most recent alert dialog, which is how the post screen refuses
        // input.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void newPostWithAPhotoReachesTheServerAndAppears() throws Exception {
        openStream();
        stream.findViewById(R.id.base_btn_right_action1).performClick();
        SocialStreamPostActivity post = opened();
        editor(post).setText("Sunrise over the venue #GIF");
        choosePhoto(post);
        submit(post);
        assertTrue(TestSupport.waitFor(() -> "Sunrise over the venue #GIF".equals(top("feed"))));
        created.add(feeds(all).optJSONObject(0).optInt("id"));
        // usr_id "2" is the signed-in profile.
        assertEquals("2", top("usr_id"));
        assertTrue(top("media").endsWith(".jpg"));
        // The server stores the same media file name that the list shows.
        assertEquals(top("media"), onServer(created.get(0)).optJSONObject(0).optString("media"));
        // the text holds the event's bonus rule text (#GIF): a post with a photo earns 3 points
        assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You earned 3 bonus points!")));
    }

    @Test
    public void replyToAnAdminPostShowsTheAdminAndReachesTheServer() throws Exception {
        openStream();
        row(all, 1).findViewById(R.id.replyCount).performClick();
        // cnt is read before posting, so the count can be compared once the reply lands.
        int replies = listed(all, 1).optInt("cnt");
        SocialStreamPostActivity post = opened();
        View replied = post.findViewById(R.id.detailScrollView);
        assertEquals(View.VISIBLE, replied.getVisibility());
        assertEquals("Admin", ((TextView) replied.findViewById(R.id.txtTitle)).getText().toString());
        // An admin post shows the app's launcher drawable as its author picture.
        assertEquals(R.drawable.app_launcher_flat,
                shadowOf(((ImageView) replied.findViewById(R.id.iv_userPic)).getDrawable()).getCreatedFromResId());
        editor(post).setText("Thanks for having us");
        submit(post);
        assertTrue(TestSupport.waitFor(() -> listed(all, 1).optInt("cnt") == replies + 1));
        // In onServer(1), index 0 is the parent post and index 1 is the new reply.
        JSONObject reply = onServer(1).optJSONObject(1);
        created.add(reply.optInt("id"));
        assertEquals("Thanks for having us", reply.optString("feed"));
        assertEquals(1, reply.optInt("p_id"));
        // no #GIF in the text: no bonus points
        assertEquals("Your post was published.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editWithAndWithoutAPhotoReachesTheServerAndAppears() throws Exception {
        int id = post("First draft").optInt("id");
        post("A newer post");
        openStream();
        // Menu item 0 is edit; it opens the post screen filled with the post's text.
        contextMenu(row(all, id), 0);
        SocialStreamPostActivity post = opened();
        assertEquals("First draft", editor(post).getText().toString());
        editor(post).setText("Final words");
        choosePhoto(post);
        submit(post);
        // the edited post comes back at the top
        assertTrue(TestSupport.waitFor(() -> indexOf(all, id) == 0 && "Final words".equals(top("feed"))));
        assertTrue(top("media").endsWith(".jpg"));
        assertEquals(top("media"), onServer(id).optJSONObject(0).optString("media"));

        contextMenu(row(all, id), 0);
        post = opened();
        // imageCancel drops the photo, so both the list and the server end up with an empty media
        // value.
        post.findViewById(R.id.imageCancel).performClick();
        editor(post).setText("Final words, no photo");
        submit(post);
        assertTrue(TestSupport.waitFor(() -> indexOf(all, id) == 0 && "Final words, no photo".equals(top("feed"))));
        assertEquals("", top("media"));
        assertEquals("", onServer(id).optJSONObject(0).optString("media"));
    }

    @Test
    public void emptyAndOverLongPostsAreRefused() throws Exception {
        openStream();
        stream.findViewById(R.id.base_btn_right_action1).performClick();
        TestSupport.settle();
        request = shadowOf(stream).getNextStartedActivityForResult();
        SocialStreamPostActivity post = start(SocialStreamPostActivity.class,
                request.intent.putExtra("sharetype", Constants.Share.ComposeMessage));
        View done = post.findViewById(R.id.btnSocialShareDone);
        editor(post).setText("   ");
        done.performClick();
        assertEquals("Please write a message or choose a photo.", alert());
        // 280 'x' characters; with the extra 'y' there are 281, and the counter reads -1/280.
        String max = new String(new char[280]).replace('\0', 'x');
        editor(post).setText(max + "y");
        assertEquals("-1/280", ((TextView) post.findViewById(R.id.txt_charleft)).getText().toString());
        done.performClick();
        assertEquals("A post can have at most 280 characters.", alert());
        assertFalse(post.isFinishing());

        // The raw text is 282 characters. Trimmed, it is exactly 280, so it is accepted and the
        // message handed back has no spaces.
        editor(post).setText(" " + max + " ");
        done.performClick();
        assertTrue("280 characters are allowed", TestSupport.waitFor(post::isFinishing));
        assertEquals("a composed message is handed back", max, shadowOf(post).getResultIntent().getStringExtra("message"));
        // The composed message is also posted: it is the newest feed on the server.
        JSONObject newest = SocialStreamAPI.getInitialFeeds("", null, SocialTab.All, null, null).optJSONArray("feeds").optJSONObject(0);
        created.add(newest.optInt("id"));
        assertEquals(max, newest.optString("feed"));
    }
}
