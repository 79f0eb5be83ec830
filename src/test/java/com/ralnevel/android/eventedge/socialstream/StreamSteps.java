/*
 * Shared helpers for the social stream tests. They open the event as the posting user, start
 * activities under Robolectric, and reach through the stream's pager tab, list and adapter to find
 * feeds by id. Every controller started and every post made is kept in a static list, so cleanUp
 * must run after each test to destroy the activities and delete the posts on the server. Row
 * lookups page down with nextPage until the feed is loaded. The menu and confirm helpers drive the
 * edit and delete dialogs, settling the looper around each click.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.app.Activity;
import android.app.AlertDialog;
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
import static org.robolectric.Shadows.shadowOf;

/** Steps of the stream tests: event 101 opened as Alex Morgan (profile 2), who can post. */
final class StreamSteps {
    /**
     * Controllers of every activity built by start(). Being static, the list spans tests until
     * cleanUp empties it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();
    static final List<Integer> created = new ArrayList<>();

    static void openEventAsAlex() throws Exception {
        // The user's email is saved for event 101 before the event is opened, so that opening it
        // already sees this user.
        EventPreferenceUtil.savePreference("user_email", "alex@example.org", "101");
        TestSupport.openEvent("101");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume to visible, so its views
        // exist on return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        // Settling runs the work posted during setup before the queue of started activities is
        // drained below.
        TestSupport.settle();
        while (shadowOf(controller.get()).getNextStartedActivity() != null) ; // coach marks
        return controller.get();
    }

    static SocialStreamActivity startStream() throws Exception {
        SocialStreamActivity activity = start(SocialStreamActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialStreamActivity.class).putExtra("extra_feature_id", 39));
        // Fails the test unless the All tab's adapter gets at least one feed, so callers never
        // start from an empty first page.
        assertTrue(TestSupport.waitFor(() -> feeds(tab(activity, SocialTab.All)).length() > 0));
        return activity;
    }

    static void cleanUp() {
        // Each controller is paused, stopped and destroyed in turn. A RuntimeException from one is
        // swallowed so that the others are still torn down.
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        started.clear();
        // Posts are deleted only after the activities are gone. Clearing both lists leaves the
        // next test with nothing from this one.
        for (int id : created) SocialStreamAPI.deleteFeed(id);
        created.clear();
    }

    static SocialStreamFragment tab(SocialStreamActivity activity, SocialTab tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The page is fetched by the tab's ordinal, so SocialTab's order has to match the pager's
        // page order.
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
        // Linear scan over the adapter's loaded feeds. feeds() is re-read on each pass, and the
        // scan returns -1 while the id is not loaded yet.
        for (int i = 0; i < feeds(fragment).length(); i++) {
            if (feeds(fragment).optJSONObject(i).optInt("id") == id) return i;
        }
        return -1;
    }

    static JSONObject listed(SocialStreamFragment fragment, int id) { // the feed as the list has it
        // For an id that is not listed, indexOf gives -1 and optJSONObject returns null instead of
        // throwing.
        return feeds(fragment).optJSONObject(indexOf(fragment, id));
    }

    /** Scrolls to the loader row, letting the list load its next page; false when there is none. */
    static boolean nextPage(SocialStreamFragment f) throws Exception {
        // n counts loaded feeds. An item count equal to n means no loader row follows them, so
        // there is no further page.
        int n = feeds(f).length();
        if (adapter(f).getItemCount() == n) return false;
        // Position n is one past the last feed, which brings the loader row into view.
        list(f).scrollToPosition(n);
        // With 20 feeds and 21 items, for example, this waits until more than 20 feeds are loaded
        // or the count drops to 20 items.
        assertTrue(TestSupport.waitFor(() -> feeds(f).length() > n || adapter(f).getItemCount() == n));
        return true;
    }

    /** The row of the feed, paging down to it and scrolling it into view. */
    static View row(SocialStreamFragment f, int id) throws Exception {
        while (indexOf(f, id) < 0 && nextPage(f)) ;
        // At this point the feed is loaded or every page has been tried; in the second case the
        // assert below fails.
        int pos = indexOf(f, id);
        assertTrue("feed " + id + " listed", pos >= 0);
        list(f).scrollToPosition(pos);
        // A view holder exists only once the row has been laid out after the scroll.
        TestSupport.waitFor(() -> list(f).findViewHolderForAdapterPosition(pos) != null);
        return list(f).findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Long-presses the row and picks from its context menu: 0 Edit, 1 Delete. */
    static void contextMenu(View row, int item) throws Exception {
        // performLongClick returns true only if a long-press handler took the click.
        assertTrue(row.performLongClick());
        TestSupport.settle();
        // The menu is a platform AlertDialog, read as the latest dialog shown.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        TestSupport.settle();
    }

    /** Says yes to the latest support-library alert. */
    static void confirm() throws Exception {
        // Settling first lets the alert be built and shown before it is read as the latest dialog.
        TestSupport.settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Settles again so the positive button's work finishes before the caller checks the
        // result.
        TestSupport.settle();
    }

    /** Posts through the app's API as Alex; returns the stored post. */
    static JSONObject post(String text) {
        JSONObject result = SocialStreamAPI.manageFeed(SocialStreamAdapter.Action.New, text, 0, 0, null, null, null);
        // The whole response is the failure message, so a code other than 200 shows what the
        // server sent.
        assertEquals(result.toString(), 200, result.optInt("code"));
        // The id is recorded before returning, so cleanUp deletes the post even if the test fails
        // later.
        created.add(result.optInt("id"));
        return result.optJSONObject("feed");
    }

    /** The server's detail of a post for Alex: the post, then its replies. */
    static JSONArray onServer(int id) {
        // The id is sent as text. The result is null when the response holds no feeds array.
        return SocialStreamAPI.getFeedDetail(String.valueOf(id), "0", null, null).optJSONArray("feeds");
    }
}
