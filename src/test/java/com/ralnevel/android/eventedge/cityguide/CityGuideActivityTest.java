/*
 * Tests the city guide screen against the place-search service that TestSupport.openEvent starts.
 * Each test opens event 101, clears YelpFusionApi's cached key and grants fine location. It then
 * sets a last known GPS location and event settings in the database before building the activity.
 * Helpers type a search, wait until either the list or a message shows with progress hidden, read
 * rows as text, and click rows to capture the intent started.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11 against the stand-in Yelp search, the device in Times Square. Faraway Coffee Roasters
 * lies 134 km away, beyond the search radius.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CityGuideActivityTest {

    @Before
    public void openEvent() throws Exception {
        TestSupport.openEvent("101"); // starts the stand-ins before YelpFusionApi loads and takes their address
        forgetKey();
        // Only the permission is granted here. A test that skips setLocation still has no last
        // known location, which is how the no-location message is reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** YelpFusionApi reads the key once per process: each test starts as a new process would. */
    @After
    public void forgetKey() throws Exception {
        // Clearing the static HEADER_TOKEN by reflection makes the next use read the key from
        // settings again. Without it, a key cached by one test would carry into the next.
        Field key = YelpFusionApi.class.getDeclaredField("HEADER_TOKEN");
        key.setAccessible(true);
        key.set(null, "");
    }

    private static void setLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7580);
        here.setLongitude(-73.9855);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only a last known location is set, on the GPS provider; no location updates are
        // delivered, so the screen must read this stored value.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private static void setSetting(String name, String value) throws Exception {
        // INSERT OR REPLACE lets a test change a setting it already wrote, as the no-key then
        // wrong-key steps do. The three positions hold the event id, the setting name and the
        // value.
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT OR REPLACE INTO event_settings VALUES ('101', ?, ?)", new String[]{name, value});
    }

    private static CityGuideActivity open() {
        return Robolectric.buildActivity(CityGuideActivity.class).setup().get();
    }

    private static void search(CityGuideActivity guide, String term) {
        CustomSearchView search = guide.findViewById(R.id.cityguide_search);
        search.setText(term);
        // Firing IME_ACTION_SEARCH on the search box takes the same path as pressing search on the
        // keyboard.
        search.getSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The rows once the list shows count of them: "name | categories | distance | star drawable". */
    private static List<String> rows(CityGuideActivity guide, int count) throws Exception {
        ListView list = guide.findViewById(R.id.cityguide_list);
        // All conditions must hold at once: list visible, exactly count rows, and progress gone. A
        // list still showing an earlier result, or progress still spinning, keeps the wait going.
        assertTrue(TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == count
                && guide.findViewById(R.id.cityguide_progress).getVisibility() == View.GONE));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // getView with a null convertView builds a fresh row, so the text can be read without
            // the list laying out its children.
            View row = list.getAdapter().getView(i, null, list);
            ImageView stars = row.findViewById(R.id.cityguide_rating);
            rows.add(((TextView) row.findViewById(R.id.cityguide_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.cityguide_categories)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.cityguide_distance)).getText() + " | "
                    + guide.getResources().getResourceEntryName(shadowOf(stars.getDrawable()).getCreatedFromResId()));
        }
        return rows;
    }

    /** Clicks the row: the screen it starts, or null; screens started before (coach marks) are skipped. */
    private static Intent click(CityGuideActivity guide, int row) {
        // Drains intents started earlier, so the one read after the click belongs to the click
        // itself.
        while (shadowOf(guide).getNextStartedActivity() != null) {
            Thread.yield();
        }
        shadowOf((ListView) guide.findViewById(R.id.cityguide_list)).performItemClick(row);
        // Returns null when the click starts nothing.
        return shadowOf(guide).getNextStartedActivity();
    }

    private static String message(CityGuideActivity guide) throws Exception {
        TextView message = guide.findViewById(R.id.cityguide_message);
        assertTrue(TestSupport.waitFor(() -> message.getVisibility() == View.VISIBLE
                && guide.findViewById(R.id.cityguide_progress).getVisibility() == View.GONE));
        // A message must replace the list, so the list is also required to be hidden.
        assertEquals(View.GONE, guide.findViewById(R.id.cityguide_list).getVisibility());
        return message.getText().toString();
    }

    @Test
    public void termSearchListsMatchingPlacesNearestFirstWithStarsAndDistance() throws Exception {
        setLocation();
        CityGuideActivity guide = open();
        // The expected rows are ordered by distance, and each carries the categories joined with
        // commas.
        search(guide, "an");
        assertEquals(List.of("Corner Bean Coffee | Coffee & Tea | 0.1 mi | stars_regular_4_half",
                "Midtown Slice | Pizza, Italian | 0.1 mi | stars_regular_4",
                "Lantern Noodle House | Noodles, Chinese | 0.3 mi | stars_regular_3_half"), rows(guide, 3));
        Intent dial = click(guide, 1);
        // The second row has a phone number, so clicking it starts a dial intent with a tel:
        // address.
        assertEquals(Intent.ACTION_DIAL + " tel:+12125550102", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void categorySearchListsOnlyThatCategory() throws Exception {
        setLocation();
        // With a category setting in place, the list fills as soon as the screen opens, without
        // any search being typed.
        setSetting("yelp_category", "bars,hotels");
        CityGuideActivity guide = open();
        assertEquals(List.of("The Harbor Bar | Bars, Cocktail Bars | 0.3 mi | stars_regular_3",
                "Park View Hotel | Hotels | 0.7 mi | stars_regular_2_half"), rows(guide, 2));
        // Row 0 has no phone, so the click starts no activity.
        assertNull("the bar has no phone to dial", click(guide, 0));
    }

    @Test
    public void placeBeyondTheRadiusIsLeftOut() throws Exception {
        setLocation();
        CityGuideActivity guide = open();
        search(guide, "coffee");
        // A matching place lies beyond the search radius, so only the one nearby match is listed.
        assertEquals(List.of("Corner Bean Coffee | Coffee & Tea | 0.1 mi | stars_regular_4_half"), rows(guide, 1));
    }

    @Test
    public void noLocationNoKeyOrWrongKeyShowTheirMessage() throws Exception {
        // No location has been set yet, so the no-location message appears without any search.
        CityGuideActivity guide = open();
        assertEquals(guide.getString(R.string.cityguide_no_location), message(guide));
        setLocation();
        // The same activity is reused for each step. A blank key gives the no-key message, and a
        // non-empty key that is rejected gives the request-failed message.
        setSetting("yelp_api_key", "");
        search(guide, "coffee");
        assertEquals(guide.getString(R.string.cityguide_no_key), message(guide));
        setSetting("yelp_api_key", "not-the-key");
        search(guide, "coffee");
        assertEquals(guide.getString(R.string.cityguide_request_failed), message(guide));
    }
}
