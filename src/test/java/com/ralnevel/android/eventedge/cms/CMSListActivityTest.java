/*
 * Drives the CMS screens of module 24 for event 101 under Robolectric with a paused looper. Every
 * activity is built with setup() and then settled, so queued work has run before the views are
 * read. Row clicks are turned into started intents through the activity shadow, and each intent is
 * fed back into a newly built activity to walk down the section tree. The tests cover the root and
 * child levels, forwarding to a single entry or end child, the four section types, and the
 * empty-level text.
 */
package com.ralnevel.android.eventedge.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

/** CMS pages of event 101 (feature 24, sections synced from the stand-in backend). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CMSListActivityTest {

    /**
     * Each test starts with event 101 opened through TestSupport.openEvent. The pending starts of
     * the returned activity are cleared, so the test's own getNextStartedActivity calls see only
     * starts it caused itself.
     */
    @Before
    public void openEvent() throws Exception {
        // drops what the launcher started (dashboard, coach marks)
        shadowOf(TestSupport.openEvent("101")).clearNextStartedActivities();
    }

    /**
     * setup() runs create, start and resume, but with the paused looper posted work does not run
     * on its own. TestSupport.settle() is called before returning so the list contents and any
     * forwarded start already exist when the test asserts.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * Reads the titles straight from the adapter items, not from rendered row views, so no layout
     * pass is needed. Every item must be a CMSVO, or the cast throws ClassCastException.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((CMSVO) list.getAdapter().getItem(i)).getAbout_title());
        }
        return titles;
    }

    /** Clicks a row and returns the activity it started. */
    private static Intent click(Activity activity, int position) {
        // getNextStartedActivity pops the most recent start from the shadow, or returns null when
        // the click started nothing.
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the module name shown in the shared header of the screen, which the tests use as the
     * screen title.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.base_txt_module_name)).getText().toString();
    }

    /**
     * True only when the header back button is VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean backShown(Activity activity) {
        return activity.findViewById(R.id.base_btn_back).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rootListsSectionsAndParentOpensNextLevelWithTitleAndBack() throws Exception {
        // The two-argument getIntent opens the top level of module 24, whose rows follow the order
        // the synced sections arrive in.
        CMSListActivity root = start(CMSListActivity.class, CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24));
        assertEquals("[About the Summit, Programme, Venue, Partners]", rows(root).toString());
        assertEquals("Info", title(root));
        assertFalse(backShown(root));

        // Row 1 is "Programme", a parent section, so the started intent targets another
        // CMSListActivity rather than a content screen.
        Intent next = click(root, 1);
        assertEquals(CMSListActivity.class.getName(), next.getComponent().getClassName());
        CMSListActivity programme = start(CMSListActivity.class, next);
        // the inactive "Old Schedule" is left out
        assertEquals("[Workshops, Registration, Press Kit]", rows(programme).toString());
        assertEquals("Programme", title(programme));
        assertTrue(backShown(programme));
        // The root must stay open while the child level is shown, so that back returns to it.
        assertFalse(root.isFinishing());

        // a recreation (a rotation) keeps one list
        ActivityController<CMSListActivity> rotated = Robolectric.buildActivity(CMSListActivity.class, next).setup().recreate();
        TestSupport.settle();
        assertEquals(1, rotated.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CMSListFragment).count());
        assertEquals("[Workshops, Registration, Press Kit]", rows(rotated.get()).toString());
    }

    @Test
    public void eachSectionTypeOpensItsScreen() throws Exception {
        CMSListActivity root = start(CMSListActivity.class, CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24));

        // 1: the section's HTML in the in-app web view
        WebViewActivityNew html = start(WebViewActivityNew.class, click(root, 0));
        assertEquals("About the Summit", title(html));
        // The in-app web view gets the section HTML through loadDataWithBaseURL, so the test
        // checks that call's data instead of a loaded URL.
        assertTrue(shadowOf((WebView) html.findViewById(R.id.webview_web)).getLastLoadDataWithBaseURL().data
                .contains("Two days of talks"));

        // 2: a map search for the address
        WebViewActivityNew map = start(WebViewActivityNew.class, click(root, 2));
        // The URL is parsed, and host plus path are compared separately from the q parameter. This
        // makes the check independent of parameter order, and getQueryParameter returns the
        // address already decoded.
        Uri mapUrl = Uri.parse(shadowOf((WebView) map.findViewById(R.id.webview_web)).getLastLoadedUrl());
        assertEquals("www.google.com/maps", mapUrl.getHost() + mapUrl.getPath());
        assertEquals("1 Example Plaza, New York, NY 10036", mapUrl.getQueryParameter("q"));

        // Opens the Programme level again from row 1 of the root, because its rows hold the
        // link-type sections.
        CMSListActivity programme = start(CMSListActivity.class, click(root, 1));
        // 3: the in-app link with the event, device and profile parameters
        Intent internal = click(programme, 1);
        assertEquals(WebViewActivityNew.class.getName(), internal.getComponent().getClassName());
        // The expected URL appends event_id, device_key and profile_id in that order. A null
        // PROFILE_ID is expected as an empty value, so the string ends in "profile_id=".
        assertEquals("http://example.org/register?event_id=101&device_key=" + EventEdgeApplication.DEVICE_KEY
                        + "&profile_id=" + (EventEdgeApplication.PROFILE_ID == null ? "" : EventEdgeApplication.PROFILE_ID),
                internal.getStringExtra("extra_url"));
        // Fails if the device key is missing, so the URL check above cannot pass with a blank
        // device_key.
        assertFalse(EventEdgeApplication.DEVICE_KEY == null || EventEdgeApplication.DEVICE_KEY.isEmpty());

        // 4: the external link in another app
        Intent external = click(programme, 2);
        // An external link is handed to another app as ACTION_VIEW, with the link as the intent
        // data rather than as an extra, and the list stays open.
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://example.org/press", external.getDataString());
        assertFalse(programme.isFinishing());
    }

    @Test
    public void endChildForwardsToItsEntryAndFinishes() throws Exception {
        // as the universal search opens a leaf: the Venue map, with a back button
        CMSListActivity venue = start(CMSListActivity.class,
                CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24, "2", true));
        Intent map = shadowOf(venue).getNextStartedActivity();
        assertEquals(WebViewActivityNew.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("showBack", false));
        assertTrue(venue.isFinishing());
    }

    @Test
    public void singleEntryLevelForwardsToSponsorsAndFinishes() throws Exception {
        CMSListActivity root = start(CMSListActivity.class, CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24));
        // Row 3 opens a level with only one entry. That level forwards to AboutSponsorsActivity at
        // once and finishes.
        CMSListActivity partners = start(CMSListActivity.class, click(root, 3));
        Intent sponsors = shadowOf(partners).getNextStartedActivity();
        assertEquals(AboutSponsorsActivity.class.getName(), sponsors.getComponent().getClassName());
        assertTrue(partners.isFinishing());

        // -1: the event's active sponsors in their order; one with a link opens it
        AboutSponsorsActivity list = start(AboutSponsorsActivity.class, sponsors);
        ListView rows = list.findViewById(R.id.sponsors_list);
        // populateItems makes the ListView build its child views, so getChildAt(0) returns a real
        // row.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Open Hands", ((TextView) rows.getChildAt(0).findViewById(R.id.sponsors_name)).getText().toString());
        // The first sponsor has no link, so clicking it starts nothing. The second opens its link
        // through the extra_url extra.
        shadowOf(rows).performItemClick(0);
        assertNull(shadowOf(list).getNextStartedActivity());
        shadowOf(rows).performItemClick(1);
        assertEquals("http://example.org/acme", shadowOf(list).getNextStartedActivity().getStringExtra("extra_url"));
    }

    @Test
    public void levelWithoutEntriesShowsModuleEmptyText() throws Exception {
        // a leaf's own level, and an end child that is inactive
        for (Intent intent : new Intent[]{CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24, "31"),
                CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24, "34", true)}) {
            CMSListActivity empty = start(CMSListActivity.class, intent);
            ListView list = empty.findViewById(android.R.id.list);
            assertEquals(0, list.getAdapter().getCount());
            TextView emptyView = (TextView) list.getEmptyView();
            assertEquals("No information yet", emptyView.getText().toString());
            assertEquals(View.VISIBLE, emptyView.getVisibility());
            assertFalse(empty.isFinishing());
            assertNull(shadowOf(empty).getNextStartedActivity());
        }
    }
}
