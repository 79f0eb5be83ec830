/*
 * Drives the speakers screen of event 101 under a paused looper. Each test opens the activity on
 * feature 4, then checks the pager tabs, the search box, the sort popup and the favourite star.
 * Helpers read a list's speaker names in adapter order, type into the search view and pick a sort
 * from its popup. They settle the looper after each action so adapters are refreshed before the
 * assert. found() must re-read the view fields after setup and after every recreation, because a
 * recreated activity has new views.
 */
package com.ralnevel.android.eventedge.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.ui.CustomSearchView;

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

/** Speakers module 4 of event 101, people synced from the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SpeakerActivityTest {

    /**
     * Kept so a test can recreate the activity; after that, activity, pager and search have to be
     * fetched again by found().
     */
    private ActivityController<SpeakerActivity> controller;
    private SpeakerActivity activity;
    private ViewPager pager;
    private CustomSearchView search;

    @Before
    public void openSpeakers() throws Exception {
        // The event is opened first so the activity starts on that event's data.
        TestSupport.openEvent("101");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeakerActivity.class).putExtra("extra_feature_id", 4);
        controller = Robolectric.buildActivity(SpeakerActivity.class, intent).setup();
        found();
    }

    private void found() throws Exception {
        activity = controller.get();
        // Settling lets the tab fragments finish loading before their views are looked up.
        TestSupport.settle();
        pager = activity.findViewById(R.id.pager);
        search = activity.findViewById(R.id.customSearchView);
    }

    private ListView tab(int position) {
        // Takes the fragment the adapter gives for this position through instantiateItem and reads
        // its speaker list. The fragment must already have a view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(R.id.speaker_listview);
    }

    /** The list on screen: the search results while searching, else the current tab. */
    private ListView shown() {
        // Search results sit in a fragment found by SpeakerListFragment.TAG. That fragment counts
        // only while it is added; otherwise the pager's current tab is the list shown.
        Fragment results = activity.getSupportFragmentManager().findFragmentByTag(SpeakerListFragment.TAG);
        return results != null && results.isAdded() ? results.getView().findViewById(R.id.speaker_listview) : tab(pager.getCurrentItem());
    }

    private static String names(ListView list) {
        List<String> names = new ArrayList<>();
        // Names are kept in adapter order, so the resulting string also checks the sort.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SpeakerDAO.SpeakerVO) list.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    private void type(String text) throws Exception {
        // Setting the text starts the search view's query, and settling lets it run.
        search.setText(text);
        TestSupport.settle();
    }

    private void sortBy(int choice) throws Exception {
        // The popup is taken as the application's latest one. choice is passed straight as a row
        // position, so each SORT_BY constant is taken to equal its row.
        search.getSortingButton().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        shadowOf((ListView) popup.getContentView()).performItemClick(choice);
        TestSupport.settle();
    }

    @Test
    public void tabsListTheirPeople() {
        // The pager opens on page 1, the full list, not on the first tab.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("FEATURED", pager.getAdapter().getPageTitle(0));
        assertEquals("ALL SPEAKERS", pager.getAdapter().getPageTitle(1));
        assertEquals("FAVORITES", pager.getAdapter().getPageTitle(2));
        // active people of the module, by last name; Chris Former is inactive
        assertEquals("[Aiko Tanaka, Dana Whitfield]", names(tab(0)));
        // The default order of the All tab is by last name, the same as the Featured tab.
        assertEquals("[Ben Adeyemi, Luis Ortega, Aiko Tanaka, Dana Whitfield]", names(tab(1)));
        // Nobody is a favourite until a star is tapped.
        assertEquals("[]", names(tab(2)));
    }

    @Test
    public void searchFiltersByNameJobOrCompanyAndUnknownShowsEmptyText() throws Exception {
        type("open");
        // While any search text is set, the pager layout is hidden and the results fragment shows
        // instead.
        assertEquals(View.GONE, activity.findViewById(R.id.viewpagerlayout).getVisibility());
        // Each query hits a different field: name, job title or company. The two-word query still
        // narrows the list to one person.
        assertEquals("[Luis Ortega]", names(shown()));
        type("researcher");
        assertEquals("[Aiko Tanaka]", names(shown()));
        type("dana w");
        assertEquals("[Dana Whitfield]", names(shown()));

        // An unmatched query leaves the adapter empty and makes the list's empty view visible with
        // its text.
        type("nobody here");
        ListView list = shown();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("No speakers yet", ((TextView) list.getEmptyView()).getText().toString());

        // Clearing the text brings the pager back with the full list in its earlier order.
        type("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpagerlayout).getVisibility());
        assertEquals("[Ben Adeyemi, Luis Ortega, Aiko Tanaka, Dana Whitfield]", names(shown()));
    }

    @Test
    public void sortsReorderTheList() throws Exception {
        sortBy(SpeakerActivity.SORT_BY_FNAME);
        assertEquals("[Aiko Tanaka, Ben Adeyemi, Dana Whitfield, Luis Ortega]", names(shown()));
        // after a recreation (a rotation) the sort reaches the restored tab on screen
        controller.recreate();
        found();
        // people without a speaking order come last
        sortBy(SpeakerActivity.SORT_BY_SPEACKING);
        // The speaking-order sort; people with no order go after those who have one.
        assertEquals("[Luis Ortega, Dana Whitfield, Aiko Tanaka, Ben Adeyemi]", names(shown()));
        // a sort while searching re-runs the search
        type("a");
        sortBy(SpeakerActivity.SORT_BY_LNAME);
        assertEquals("[Ben Adeyemi, Luis Ortega, Aiko Tanaka, Dana Whitfield]", names(shown()));
    }

    @Test
    public void starredSpeakerAppearsUnderFavourites() throws Exception {
        ListView all = tab(1);
        // populateItems lays out the ListView's rows so that getChildAt can reach them. It runs
        // again after the click so the rows are rebound.
        shadowOf(all).populateItems();
        View star = all.getChildAt(2).findViewById(R.id.speaker_star);
        assertEquals("Add to favorites", star.getContentDescription());
        // The star's content description flips to reflect the new favourite state.
        star.performClick();
        TestSupport.settle();
        shadowOf(all).populateItems();
        assertEquals("Remove from favorites", all.getChildAt(2).findViewById(R.id.speaker_star).getContentDescription());

        // Switching to Favorites and settling lets that tab reload before its names are read.
        pager.setCurrentItem(2);
        TestSupport.settle();
        assertEquals("[Aiko Tanaka]", names(tab(2)));
    }
}
