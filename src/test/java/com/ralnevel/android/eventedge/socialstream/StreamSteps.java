package com.ralnevel.android.eventedge.socialstream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment.SocialTab;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Shared steps of the social stream tests: the event opened as Alex Morgan (profile 2). */
final class StreamSteps {

    private static final List<ActivityController<?>> started = new ArrayList<>();
    static final List<Integer> created = new ArrayList<>();

    private StreamSteps() {
    }

    static void openEventAsAlex() throws Exception {
        EventPreferenceUtil.savePreference("user_email", "alex@example.org", "101");
        TestSupport.openEvent("101");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        TestSupport.settle();
        return controller.get();
    }

    /** Starts the stream (feature 39) and waits for the All tab's first page. */
    static SocialStreamActivity startStream() throws Exception {
        SocialStreamActivity activity = start(SocialStreamActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialStreamActivity.class).putExtra("extra_feature_id", 39));
        assertTrue(TestSupport.waitFor(() -> feeds(tab(activity, SocialTab.All)).length() > 0));
        return activity;
    }

    /** Ends the activities started and deletes the posts made by the test. */
    static void cleanUp() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        started.clear();
        for (int id : created) SocialStreamAPI.deleteFeed(id);
        created.clear();
    }

    static SocialStreamFragment tab(SocialStreamActivity activity, SocialTab tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return (SocialStreamFragment) ((SocialStreamActivity.FragmentPagerAdapter) pager.getAdapter()).getItem(tab.ordinal());
    }

    static RecyclerView list(SocialStreamFragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    static SocialStreamAdapter adapter(SocialStreamFragment fragment) {
        return (SocialStreamAdapter) list(fragment).getAdapter();
    }

    static JSONArray feeds(SocialStreamFragment fragment) {
        return adapter(fragment).getFeeds();
    }

    static int indexOf(SocialStreamFragment fragment, int id) {
        JSONArray feeds = feeds(fragment);
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.optJSONObject(i).optInt("id") == id) return i;
        }
        return -1;
    }

    static JSONObject listed(SocialStreamFragment fragment, int id) {
        return feeds(fragment).optJSONObject(indexOf(fragment, id));
    }

    /** The row of the feed with this id, scrolled into view. */
    static View row(SocialStreamFragment fragment, int id) throws Exception {
        RecyclerView list = list(fragment);
        int pos = indexOf(fragment, id);
        assertTrue("feed " + id + " listed", pos >= 0);
        list.scrollToPosition(pos);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Long-presses the row and picks an item of its context menu (0 Edit, 1 Delete). */
    static void contextMenu(View row, int item) throws Exception {
        assertTrue(row.performLongClick());
        TestSupport.settle();
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        TestSupport.settle();
    }

    /** Confirms the latest (support library) alert dialog. */
    static void confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    /** Adds a post through the app's API as the current user; returns the stored post. */
    static JSONObject post(String text) {
        JSONObject result = SocialStreamAPI.manageFeed(SocialStreamAdapter.Action.New, text, 0, 0, null, null, null);
        assertEquals(result.toString(), 200, result.optInt("code"));
        created.add(result.optInt("id"));
        return result.optJSONObject("feed");
    }

    /** The server's answer for a post's detail: the post, then its replies. */
    static JSONArray onServer(int id) {
        return SocialStreamAPI.getFeedDetail(String.valueOf(id), "0", null, null).optJSONArray("feeds");
    }
}
