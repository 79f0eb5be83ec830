/*
 * Checks the social stream's webservice calls directly, without any screen. Before each test,
 * event 101 is opened and a profile is saved, because posting needs one. Each test then adds posts
 * with manageFeed and reads them back through getInitialFeeds, getNextFeeds and getNewFeeds. It
 * checks their order, that only top-level posts are listed, the paging cursors and the favourite
 * flag. The helpers assert a 200 code before unwrapping the feed array, then pull ids or raw
 * timestamps out of it.
 */
package com.ralnevel.android.eventedge.socialstream;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The social stream's feed calls after the launcher has registered and synced event 101. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SocialStreamAPITest {

    @Before
    public void openEventWithProfile() throws Exception {
        TestSupport.openEvent("101");
        // the profile screen's request: posting needs a profile
        JSONObject saved = AccountsAPI.getResponseFromWebservice("saveProfile", AccountsAPI.getEERequestJSONObject()
                .put("first_name", "Ana").put("last_name", "Lima").put("searchable", "Y"));
        // A failed save stops setup here, so no test runs without a profile.
        assertEquals(200, saved.optInt("code"));
    }

    private static JSONArray feeds(JSONObject response) {
        // The whole response is the failure message, so a non-200 answer shows what the server
        // sent back.
        assertEquals(response.toString(), 200, response.optInt("code"));
        return response.optJSONArray("feeds");
    }

    private static List<Integer> ids(JSONArray feeds) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < feeds.length(); i++) ids.add(feeds.optJSONObject(i).optInt("id"));
        return ids;
    }

    /**
     * Timestamps come back as strings. Callers parse them to long to compare them, or pass them
     * unchanged as the paging cursor.
     */
    private static String ts(JSONArray feeds, int i) {
        return feeds.optJSONObject(i).optString("ts");
    }

    @Test
    public void postedFeedComesFirstAndFavouriteFollowsTheUser() throws Exception {
        JSONObject added = SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "See you at the keynote", 0, "", null, null);
        assertEquals(200, added.optInt("code"));
        // This id is the new post's feed id, and the rest of the test follows it.
        int id = added.optInt("id");

        JSONArray list = feeds(SocialStreamAPI.getInitialFeeds(null, null, SocialStreamFragment.SocialTab.All, null, null));
        JSONObject top = list.optJSONObject(0);
        assertEquals(id, top.optInt("id"));
        assertEquals("See you at the keynote", top.optString("feed"));
        assertEquals("Ana Lima", top.optString("usr_nm"));
        assertEquals(0, top.optInt("fav"));
        for (int i = 0; i < list.length(); i++) {
            assertEquals("posts only", 0, list.optJSONObject(i).optInt("p_id"));
            // The comparison is strict, so two posts with the same timestamp would fail this
            // ordering check.
            assertTrue("newest first", i == 0 || Long.parseLong(ts(list, i)) < Long.parseLong(ts(list, i - 1)));
            // feed 2 is a favourite of profile 2, not of this user
            assertEquals(0, list.optJSONObject(i).optInt("fav"));
        }

        assertEquals(1, SocialStreamAPI.markFavoriteOrReport(1, id, "fav").optInt("fav"));
        JSONArray favs = feeds(SocialStreamAPI.getInitialFeeds("fav", null, SocialStreamFragment.SocialTab.All, null, null));
        assertEquals(Collections.singletonList(id), ids(favs));
        assertEquals(1, favs.optJSONObject(0).optInt("fav"));
        assertEquals(0, SocialStreamAPI.markFavoriteOrReport(0, id, "fav").optInt("fav"));
        assertEquals(0, feeds(SocialStreamAPI.getInitialFeeds("fav", null, SocialStreamFragment.SocialTab.All, null, null)).length());
    }

    @Test
    public void pagingOlderAndNewerByTimestamp() throws Exception {
        // 25 posts is more than one page. A first load must therefore return fewer than 25, and
        // more than 2 because getNewFeeds below uses index 2.
        int posts = 25;
        for (int i = 0; i < posts; i++) {
            assertEquals(200, SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "post " + i, 0, "", null, null).optInt("code"));
        }
        JSONArray first = feeds(SocialStreamAPI.getInitialFeeds(null, null, SocialStreamFragment.SocialTab.All, null, null));
        int n = first.length();
        assertTrue("one page, not all: " + n, n > 2 && n < posts);
        for (int i = 0; i < n; i++) {
            // Newest first: with 25 posts, row 0 is "post 24" and row i is "post 24-i".
            assertEquals("post " + (posts - 1 - i), first.optJSONObject(i).optString("feed"));
        }
        // the list's bottom load: the next older ones right below the last shown
        JSONArray older = feeds(SocialStreamAPI.getNextFeeds(null, null, ts(first, n - 1), SocialStreamFragment.SocialTab.All, null, null));
        assertEquals("post " + (posts - 1 - n), older.optJSONObject(0).optString("feed"));
        // The older page starts right after the first one and repeats none of its ids.
        for (int feedId : ids(older)) assertFalse(ids(first).contains(feedId));
        // the list's top load: newer than the top shown, none; newer than the third, the two above it
        assertEquals(0, feeds(SocialStreamAPI.getNewFeeds(null, null, ts(first, 0), SocialStreamFragment.SocialTab.All, null, null)).length());
        // With the cursor at row 2, only rows 0 and 1 are newer, and they come back in the same
        // newest-first order.
        assertEquals(ids(first).subList(0, 2),
                ids(feeds(SocialStreamAPI.getNewFeeds(null, null, ts(first, 2), SocialStreamFragment.SocialTab.All, null, null))));
    }
}
