package com.ralnevel.android.eventedge.socialstream;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.photostream.PhotoStreamImageFragment;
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
import java.util.HashSet;
import java.util.Set;

import static com.ralnevel.android.eventedge.socialstream.StreamSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The stream screen against the stand-in backend, signed in as Alex Morgan (profile 2). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SocialStreamActivityTest {

    private SocialStreamActivity stream;

    @Before
    public void setUp() throws Exception {
        openEventAsAlex();
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    private static Set<Integer> ids(JSONArray feeds) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < feeds.length(); i++) ids.add(feeds.optJSONObject(i).optInt("id"));
        return ids;
    }

    private static void pull(SocialStreamFragment fragment, SwipyRefreshLayoutDirection direction) throws Exception {
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipe_container)))
                .onRefresh(direction);
    }

    @Test
    public void threeTabsListTheirFeeds() throws Exception {
        stream = startStream();
        JSONArray fav = feeds(tab(stream, SocialTab.Favorite)), all = feeds(tab(stream, SocialTab.All)),
                anc = feeds(tab(stream, SocialTab.Announcement));
        // All: the event's top-level posts, newest first; no replies (3), no group posts (6)
        assertTrue(ids(all).containsAll(java.util.Arrays.asList(1, 2, 4, 5)));
        assertFalse(ids(all).contains(3) || ids(all).contains(6));
        assertTrue(indexOf(tab(stream, SocialTab.All), 5) < indexOf(tab(stream, SocialTab.All), 1));
        assertEquals(all.length(), adapter(tab(stream, SocialTab.All)).getItemCount()); // one page: no loader row
        assertTrue(ids(fav).contains(2));
        for (int i = 0; i < fav.length(); i++) assertEquals(1, fav.optJSONObject(i).optInt("fav"));
        assertEquals(java.util.Collections.singleton(1), ids(anc));
    }

    @Test
    public void pagingLoadsOlderPostsAtTheBottomUntilTheEnd() throws Exception {
        for (int i = 0; i < 21; i++) post("Paging post " + i);
        stream = startStream();
        SocialStreamFragment all = tab(stream, SocialTab.All);
        assertEquals(20, feeds(all).length());
        assertEquals("a full page shows the loader row", 21, adapter(all).getItemCount());
        assertFalse(ids(feeds(all)).contains(1));

        list(all).scrollToPosition(20);
        assertTrue(TestSupport.waitFor(() -> ids(feeds(all)).contains(1)));
        JSONArray feeds = feeds(all);
        assertTrue(ids(feeds).containsAll(created) && ids(feeds).containsAll(java.util.Arrays.asList(2, 4, 5)));
        assertEquals("no duplicates", feeds.length(), ids(feeds).size());
        for (int i = 1; i < feeds.length(); i++) {
            assertTrue(feeds.optJSONObject(i - 1).optLong("ts") >= feeds.optJSONObject(i).optLong("ts"));
        }
        assertEquals("a short page ends paging", feeds.length(), adapter(all).getItemCount());

        // pulling up at the end asks again and reports that there is no more
        pull(all, SwipyRefreshLayoutDirection.BOTTOM);
        list(all).scrollToPosition(feeds.length());
        assertTrue(TestSupport.waitFor(() -> "No more posts.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(feeds.length(), adapter(all).getItemCount());
    }

    @Test
    public void pullDownAndTimedRefreshBringNewPosts() throws Exception {
        stream = startStream();
        SocialStreamFragment all = tab(stream, SocialTab.All);
        View banner = all.getView().findViewById(R.id.txtNewStories);
        int pulled = post("Fresh from the hall").optInt("id");
        pull(all, SwipyRefreshLayoutDirection.TOP);
        assertTrue(TestSupport.waitFor(() -> indexOf(all, pulled) == 0));
        assertEquals(View.GONE, banner.getVisibility());

        int timed = post("Fresh from the stage").optInt("id");
        // the timer first fires 10 s after the screen opens
        assertTrue(TestSupport.waitFor(() -> indexOf(all, timed) == 0) || TestSupport.waitFor(() -> indexOf(all, timed) == 0));
        assertEquals(1, indexOf(all, pulled));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(-1, indexOf(tab(stream, SocialTab.Announcement), timed));
    }

    @Test
    public void favouriteChangesOnServerAndAcrossTabs() throws Exception {
        int id = post("Coffee corner is open").optInt("id");
        stream = startStream();
        SocialStreamFragment all = tab(stream, SocialTab.All), fav = tab(stream, SocialTab.Favorite);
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
        try {
            stream = startStream();
            SocialStreamFragment all = tab(stream, SocialTab.All), fav = tab(stream, SocialTab.Favorite);
            assertTrue(indexOf(fav, 2) >= 0);
            row(all, 2).findViewById(R.id.iv_report).performClick();
            TestSupport.settle();
            confirm();
            // feed_auto_hide_on_report is 1 for the event: gone from every tab
            assertTrue(TestSupport.waitFor(() -> indexOf(all, 2) < 0 && indexOf(fav, 2) < 0));
            assertEquals(1, onServer(2).optJSONObject(0).optInt("rptd"));

            DatabaseUtil.getDatabaseInstance().execSQL(
                    "UPDATE event_settings SET setting_value='0' WHERE setting_name='feed_auto_hide_on_report'");
            row(all, 5).findViewById(R.id.iv_report).performClick();
            TestSupport.settle();
            confirm();
            assertTrue(TestSupport.waitFor(() -> onServer(5).optJSONObject(0).optInt("rptd") == 1));
            TestSupport.settle();
            assertEquals(1, listed(all, 5).optInt("rptd"));
        } finally {
            SocialStreamAPI.markFavoriteOrReport(0, 2, "rpt");
            SocialStreamAPI.markFavoriteOrReport(0, 5, "rpt");
        }
    }

    @Test
    public void deleteFromTheContextMenuRemovesOwnPost() throws Exception {
        int id = post("Typo, please ignore").optInt("id");
        stream = startStream();
        SocialStreamFragment all = tab(stream, SocialTab.All);
        assertFalse("no menu on another's post", row(all, 2).performLongClick());
        contextMenu(row(all, id), 1);
        confirm();
        assertTrue(TestSupport.waitFor(() -> indexOf(all, id) < 0));
        assertEquals(2005, SocialStreamAPI.getFeedDetail(String.valueOf(id), "0", null, null).optInt("code"));
    }

    @Test
    public void hashtagInAPostStartsASearch() throws Exception {
        stream = startStream();
        TextView text = row(tab(stream, SocialTab.All), 4).findViewById(R.id.txtDetail);
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(text);
        assertTrue(TestSupport.waitFor(() -> stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG) != null));
        SocialStreamFragment search = (SocialStreamFragment) stream.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
        assertTrue(TestSupport.waitFor(() -> feeds(search).length() > 0));
        assertEquals("#SGS", ((TextView) stream.findViewById(R.id.et_search)).getText().toString());
        assertTrue(ids(feeds(search)).containsAll(java.util.Arrays.asList(1, 4)));
        for (int i = 0; i < feeds(search).length(); i++) {
            assertTrue(feeds(search).optJSONObject(i).optString("feed").toLowerCase().contains("#sgs"));
        }
    }

    @Test
    public void tappingMediaOpensTheImageViewer() throws Exception {
        stream = startStream();
        row(tab(stream, SocialTab.All), 2).findViewById(R.id.imgPhoto).performClick();
        Intent intent = shadowOf(stream).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewActivity viewer = start(ImageViewActivity.class, intent);
        View page = viewer.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(viewer.getSupportFragmentManager().getFragments().get(0) instanceof PhotoStreamImageFragment);
        assertEquals("Our volunteers at the registration desk",
                ((TextView) page.findViewById(R.id.photoStreamDescription)).getText().toString());
        assertEquals(UrlUtil.EE_BASE_URL + "uploads/feeds/feed_media_1.png", intent.getStringExtra("arg_image_name"));
        android.widget.ImageView photo = page.findViewById(R.id.photoStreamImage);
        assertTrue(TestSupport.waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.photo_stream_placeholder));
    }

    @Test
    public void tappingAnAuthorOpensTheProfileDetail() throws Exception {
        stream = startStream();
        SocialStreamFragment all = tab(stream, SocialTab.All);
        row(all, 1).findViewById(R.id.txtTitle).performClick();
        assertNull("the admin has no profile", shadowOf(stream).getNextStartedActivity());
        row(all, 2).findViewById(R.id.txtTitle).performClick();
        Intent intent = shadowOf(stream).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), intent.getComponent().getClassName());
        ProfileDetailActivity profile = start(ProfileDetailActivity.class, intent);
        assertEquals("Maya Chen", ((TextView) profile.findViewById(R.id.profileDetailName)).getText().toString());
        assertEquals("Volunteer Lead", ((TextView) profile.findViewById(R.id.profileDetailDesignation)).getText().toString());
        assertEquals("maya@example.org", ((TextView) profile.findViewById(R.id.profileDetailEmail)).getText().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.profileDetailPhone).getVisibility());
    }

    @Test
    public void detailShowsThePostAndItsReplies() throws Exception {
        stream = startStream();
        row(tab(stream, SocialTab.All), 2).performClick();
        TestSupport.settle();
        Intent intent = shadowOf(stream).getNextStartedActivity();
        assertEquals(SocialStreamDetailActivity.class.getName(), intent.getComponent().getClassName());
        SocialStreamDetailActivity detail = start(SocialStreamDetailActivity.class, intent);
        SocialStreamFragment fragment = (SocialStreamFragment) detail.getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
        assertTrue(TestSupport.waitFor(() -> feeds(fragment).length() == 2));
        assertEquals(2, feeds(fragment).optJSONObject(0).optInt("id"));
        assertEquals(3, feeds(fragment).optJSONObject(1).optInt("id"));
        assertEquals("1 Replies", ((TextView) row(fragment, 2).findViewById(R.id.txtReplies)).getText().toString());
        assertEquals("Re: Maya Chen Great team, thank you!",
                ((TextView) row(fragment, 3).findViewById(R.id.txtDetail)).getText().toString().trim());
    }
}
