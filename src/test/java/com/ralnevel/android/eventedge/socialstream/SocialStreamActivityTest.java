/*
 * Drives the stream screen under Robolectric with a paused looper, signed in as profile 2.
 * StreamSteps opens the event before each test and cleans up after it. open() starts the activity
 * and keeps the All tab's fragment. Most checks read that fragment's feed JSON, adapter and rows,
 * then confirm the server side through onServer. Tests act through real clicks, swipes and context
 * menus. Those that change seeded feeds 2 and 5 restore them in finally blocks, so the seeded
 * favourite and report flags hold for every test.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment.SocialTab;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.ralnevel.android.eventedge.socialstream.StreamSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The stream screen (feature 39) against the stand-in backend, as Alex Morgan (profile 2). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SocialStreamActivityTest {
    /**
     * These are set by open(), not by setUp, so a test can post first and find its posts already
     * in the screen's first load.
     */
    private SocialStreamActivity stream;
    private SocialStreamFragment all;

    @Before
    public void setUp() throws Exception {
        openEventAsAlex();
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    private void open() throws Exception {
        stream = startStream();
        all = tab(stream, SocialTab.All);
    }

    /**
     * As a set, order and repeats are dropped. The duplicate check relies on this by comparing the
     * set's size with the array length.
     */
    private static Set<Integer> ids(JSONArray feeds) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < feeds.length(); i++) ids.add(feeds.optJSONObject(i).optInt("id"));
        return ids;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The swipe of the list's refresh layout: TOP pulls down, BOTTOM pulls up. */
    private static void pull(SocialStreamFragment fragment, SwipyRefreshLayoutDirection direction) throws Exception {
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipe_container))).onRefresh(direction);
    }

    @Test
    public void threeTabsListTheirFeeds() throws Exception {
        open();
        // Each seeded post id is looked up as a row of the All tab before the order check.
        for (int id : new int[]{5, 4, 2, 1}) row(all, id);
        // newest first, posts only: no reply (3), no group post (6)
        assertTrue(indexOf(all, 5) < indexOf(all, 4) && indexOf(all, 4) < indexOf(all, 2) && indexOf(all, 2) < indexOf(all, 1));
        assertFalse(ids(feeds(all)).contains(3) || ids(feeds(all)).contains(6));
        JSONArray fav = feeds(tab(stream, SocialTab.Favorite));
        assertTrue(ids(fav).contains(2));
        // Every row the Favorite tab lists must carry fav 1, not just feed 2.
        for (int i = 0; i < fav.length(); i++) assertEquals(1, fav.optJSONObject(i).optInt("fav"));
        // The Announcement tab holds only feed 1.
        assertEquals(new HashSet<>(Arrays.asList(1)), ids(feeds(tab(stream, SocialTab.Announcement))));
    }

    @Test
    public void pagingLoadsOlderPostsAtTheBottomUntilTheEnd() throws Exception {
        // 21 posts against the 20-row page asserted below, so at least one more page must exist.
        for (int i = 0; i < 21; i++) post("Paging post " + i);
        open();
        assertEquals(20, feeds(all).length());
        // 20 feed rows plus one loader row gives 21 items.
        assertEquals("a full page shows the loader row", 21, adapter(all).getItemCount());
        List<Integer> inserted = new ArrayList<>();
        // The observer records where rows are inserted. This proves the next page is appended at
        // position 20, in place of the loader, and not reloaded as a whole list.
        adapter(all).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        nextPage(all);
        assertEquals("the next page goes in where the loader was", Arrays.asList(20), inserted);
        JSONObject older = feeds(all).optJSONObject(20);
        assertEquals(older.optString("feed"), text(row(all, older.optInt("id")), R.id.txtDetail));
        while (nextPage(all)) ;
        JSONArray feeds = feeds(all);
        // created holds the ids posted during this test. They and seeded posts 1, 2, 4 and 5 must
        // all be reached.
        assertTrue(ids(feeds).containsAll(created) && ids(feeds).containsAll(Arrays.asList(1, 2, 4, 5)));
        assertEquals("no duplicates", feeds.length(), ids(feeds).size());
        for (int i = 1; i < feeds.length(); i++) {
            // The check allows equal timestamps, so it uses >= rather than a strict comparison.
            assertTrue(feeds.optJSONObject(i - 1).optLong("ts") >= feeds.optJSONObject(i).optLong("ts"));
        }
        // pulling up at the end asks once more and says there is no more
        ShadowToast.reset();
        // The pull and the scroll to the last position make one more request. Afterwards the item
        // count equals the feed count, so no loader row is left.
        pull(all, SwipyRefreshLayoutDirection.BOTTOM);
        list(all).scrollToPosition(feeds.length());
        assertTrue(TestSupport.waitFor(() -> "No more posts.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(feeds.length(), adapter(all).getItemCount());
    }

    @Test
    public void pullDownAndTimedRefreshBringNewPosts() throws Exception {
        open();
        View banner = all.getView().findViewById(R.id.txtNewStories);
        int pulled = post("Fresh from the hall").optInt("id");
        pull(all, SwipyRefreshLayoutDirection.TOP);
        // The refreshed list arrives after the pull call returns, so the test waits for the new
        // post to reach row 0.
        assertTrue(TestSupport.waitFor(() -> indexOf(all, pulled) == 0));
        assertEquals(View.GONE, banner.getVisibility());

        int timed = post("Fresh from the stage").optInt("id");
        // the timer first fires 10 s after the screen opens
        assertTrue(TestSupport.waitFor(() -> indexOf(all, timed) == 0) || TestSupport.waitFor(() -> indexOf(all, timed) == 0));
        assertEquals(1, indexOf(all, pulled));
        assertEquals("the new-posts banner", View.VISIBLE, banner.getVisibility());
        // The timed post is not an announcement, so it stays out of the Announcement tab.
        assertEquals(-1, indexOf(tab(stream, SocialTab.Announcement), timed));
    }

    @Test
    public void favouriteChangesOnTheServerAndAcrossTabs() throws Exception {
        int id = post("Coffee corner is open").optInt("id");
        open();
        SocialStreamFragment fav = tab(stream, SocialTab.Favorite);
        // One tap on the star must update three places: the server, the All row's JSON and the
        // Favorite tab. A second tap undoes all three.
        row(all, id).findViewById(R.id.iv_favourite).performClick();
        assertTrue(TestSupport.waitFor(() -> indexOf(fav, id) >= 0));
        assertEquals(1, onServer(id).optJSONObject(0).optInt("fav"));
        assertEquals(1, listed(all, id).optInt("fav"));

        row(all, id).findViewById(R.id.iv_favourite).performClick();
        assertTrue(TestSupport.waitFor(() -> indexOf(fav, id) < 0));
        assertEquals(0, onServer(id).optJSONObject(0).optInt("fav"));
        assertEquals(0, listed(all, id).optInt("fav"));
    }

    @Test
    public void reportHidesThePostWhenTheEventSaysSoElseMarksIt() throws Exception {
        // The finally block clears the report flag on feeds 2 and 5, so later tests find them
        // unreported.
        try {
            open();
            SocialStreamFragment fav = tab(stream, SocialTab.Favorite);
            assertTrue(indexOf(fav, 2) >= 0);
            row(all, 2).findViewById(R.id.iv_report).performClick();
            confirm();
            // feed_auto_hide_on_report is on for the event: gone from every tab
            assertTrue(TestSupport.waitFor(() -> indexOf(all, 2) < 0 && indexOf(fav, 2) < 0));
            assertEquals(1, onServer(2).optJSONObject(0).optInt("rptd"));

            // Turning the setting off in the local database changes the next report's outcome: the
            // row stays and is marked rptd instead of removed.
            DatabaseUtil.getDatabaseInstance().execSQL(
                    "UPDATE event_settings SET setting_value='0' WHERE setting_name='feed_auto_hide_on_report'");
            row(all, 5).findViewById(R.id.iv_report).performClick();
            confirm();
            // The wait also needs fav_progress to be false, so the in-progress state has cleared
            // before the server is read.
            assertTrue(TestSupport.waitFor(() -> listed(all, 5).optInt("rptd") == 1 && !listed(all, 5).optBoolean("fav_progress")));
            assertEquals(1, onServer(5).optJSONObject(0).optInt("rptd"));
        } finally {
            SocialStreamAPI.markFavoriteOrReport(0, 2, "rpt");
            SocialStreamAPI.markFavoriteOrReport(0, 5, "rpt");
        }
    }

    @Test
    public void deleteFromTheContextMenuRemovesOwnPost() throws Exception {
        int id = post("Typo, please ignore").optInt("id");
        open();
        // performLongClick returns false on another user's post, because no menu handles it there.
        assertFalse("no menu on another's post", row(all, 2).performLongClick());
        // Menu item 1 is delete; the post tests use item 0 to edit.
        contextMenu(row(all, id), 1);
        confirm();
        assertTrue(TestSupport.waitFor(() -> indexOf(all, id) < 0));
        // Once the post is gone, the detail call answers 2005 instead of 200.
        assertEquals(2005, SocialStreamAPI.getFeedDetail(String.valueOf(id), "0", null, null).optInt("code"));
    }

    @Test
    public void hashtagInAPostStartsASearch() throws Exception {
        open();
        // Feed 4's text holds exactly one hashtag link. Its click opens a search fragment, tagged
        // TAG, whose search box reads "#GIF" and whose results hold feeds 1 and 4 but not 5.
        TextView text = row(all, 4).findViewById(R.id.txtDetail);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        assertTrue(TestSupport.waitFor(() -> stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG) != null));
        SocialStreamFragment search = (SocialStreamFragment) stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
        assertTrue(TestSupport.waitFor(() -> feeds(search).length() > 0));
        assertEquals("#GIF", text(stream.getWindow().getDecorView(), R.id.et_search));
        assertTrue(ids(feeds(search)).containsAll(Arrays.asList(1, 4)) && !ids(feeds(search)).contains(5));
    }

    @Test
    public void tappingMediaOpensTheImageViewer() throws Exception {
        open();
        row(all, 2).findViewById(R.id.imgPhoto).performClick();
        Intent intent = shadowOf(stream).getNextStartedActivity();
        // The photo's address is the backend base URL plus the uploads/feeds path of feed 2's
        // media.
        assertEquals(UrlUtil.EE_BASE_URL + "uploads/feeds/feed_media_1.png", intent.getStringExtra("arg_image_name"));
        View page = start(ImageViewActivity.class, intent).getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Our volunteers at the registration desk", text(page, R.id.photoStreamDescription));
        ImageView photo = page.findViewById(R.id.photoStreamImage);
        // The viewer first shows the placeholder drawable. The test passes once the loaded photo
        // replaces it.
        assertTrue("the photo loads", TestSupport.waitFor(
                () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.photo_stream_placeholder));
    }

    @Test
    public void tappingAnAuthorOpensTheProfileDetail() throws Exception {
        open();
        row(all, 1).findViewById(R.id.txtTitle).performClick();
        // Feed 1's author has no profile, so tapping the name starts nothing.
        assertNull("the admin has no profile", shadowOf(stream).getNextStartedActivity());
        row(all, 2).findViewById(R.id.txtTitle).performClick();
        Intent intent = shadowOf(stream).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), intent.getComponent().getClassName());
        View profile = start(ProfileDetailActivity.class, intent).getWindow().getDecorView();
        assertEquals("Maya Chen", text(profile, R.id.profileDetailName));
        assertEquals("maya@example.org", text(profile, R.id.profileDetailEmail));
    }

    @Test
    public void detailShowsThePostAndItsReplies() throws Exception {
        open();
        row(all, 2).performClick();
        // settle lets the row click start the detail activity before that intent is read.
        TestSupport.settle();
        SocialStreamDetailActivity detail = start(SocialStreamDetailActivity.class, shadowOf(stream).getNextStartedActivity());
        SocialStreamFragment thread = (SocialStreamFragment) detail.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
        assertTrue(TestSupport.waitFor(() -> feeds(thread).length() == 2));
        // The thread shows parent feed 2 at row 0 and its reply, feed 3, at row 1.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(indexOf(thread, 2), indexOf(thread, 3)));
        assertEquals("1 Replies", text(row(thread, 2), R.id.txtReplies));

        // a favourite, then a reply: the stream gets back both
        try {
            // The favourite tap alone sets a result intent. The reply result then adds
            // replied_bundle and a one-entry intents list, which is what the stream gets back. The
            // finally block restores feed 2's seeded favourite.
            row(thread, 2).findViewById(R.id.iv_favourite).performClick();
            assertTrue(TestSupport.waitFor(() -> shadowOf(detail).getResultIntent() != null));
            row(thread, 2).findViewById(R.id.replyCount).performClick();
            TestSupport.settle();
            shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("extra_action", SocialStreamAdapter.Action.Reply));
            Intent result = shadowOf(detail).getResultIntent();
            assertNotNull(result.getBundleExtra("replied_bundle"));
            assertEquals(1, ((ArrayList<?>) result.getSerializableExtra("intents")).size());
        } finally {
            SocialStreamAPI.markFavoriteOrReport(1, 2, "fav");
        }
    }
}
