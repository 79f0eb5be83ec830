package com.ralnevel.android.eventedge.universalsearch;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 12: the universal search over event 101 as synced from the stand-in backend. "water" is in
 * the CMS section Water Day, the speaker Dana Whitfield (Clean Water Trust), the attendee Sam
 * Okafor (Water Works) and the exhibitor Water Works Stand; Rita Novak is an attendee with
 * status R.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UniversalSearchTest {

    @Before
    public void openEvent() throws Exception {
        TestSupport.openEvent("101");
    }

    private static void sql(String statement) throws Exception {
        DatabaseUtil.getDatabaseInstance().execSQL(statement);
    }

    /** The rows of the search as the screen's loader reads them: "_id moduleid main header: title". */
    private static List<String> query(String text) {
        Bundle bundle = new Bundle();
        bundle.putString(UniversalSearchActivity.ARG_SEARCH_TEXT, text);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = UniversalSearchDAO.getSearchCursor(RuntimeEnvironment.getApplication(), bundle).loadInBackground()) {
            while (cursor.moveToNext()) {
                rows.add(UniversalSearchActivity.getString(cursor, "_id") + " " + UniversalSearchActivity.getString(cursor, "moduleid")
                        + " " + UniversalSearchActivity.getString(cursor, "main_feature_id") + " "
                        + UniversalSearchActivity.getString(cursor, "header") + ": " + UniversalSearchActivity.getTitle(cursor));
            }
        }
        return rows;
    }

    private static List<String> titles(String text) {
        List<String> titles = new ArrayList<>();
        for (String row : query(text)) {
            titles.add(row.substring(row.indexOf(": ") + 2));
        }
        return titles;
    }

    /** Types the text; the screen's rows once its search is done: "Header | title", a header where the module changes. */
    private static List<String> shown(UniversalSearchActivity screen, String text) throws Exception {
        ListView list = screen.findViewById(R.id.usearch_list);
        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        Cursor before = adapter.getCursor();
        ((CustomSearchView) screen.findViewById(R.id.usearch_search)).setText(text);
        assertTrue(TestSupport.waitFor(() -> adapter.getCursor() != before || before == null && text.trim().isEmpty()));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView header = row.findViewById(R.id.usearch_header);
            rows.add((header.getVisibility() == View.VISIBLE ? header.getText() : "") + " | "
                    + ((TextView) row.findViewById(R.id.usearch_title)).getText());
        }
        return rows;
    }

    @Test
    public void wordInFourModulesListsEachUnderItsModuleHeader() throws Exception {
        sql("INSERT INTO event_people (person_id, fk_event_id, fk_feature_id, first_name, last_name, company_name, status)"
                + " VALUES (9, '101', 4, 'Wendy', 'Waters', 'Blue Cities', 'A')");
        UniversalSearchActivity screen = Robolectric.buildActivity(UniversalSearchActivity.class).setup().get();
        assertEquals(List.of(
                "Info | Water Day",
                "Speakers | Wendy Waters",
                " | Dana Whitfield",
                "Attendees | Sam Okafor",
                "Exhibitors | Water Works Stand"), shown(screen, "water"));
    }

    @Test
    public void eachQueryBindsEventTermsAndModuleInOrder() throws Exception {
        // a row of another event and an inactive row never match
        sql("INSERT INTO event_people (person_id, fk_event_id, fk_feature_id, first_name, last_name, job_title, status)"
                + " VALUES (8, '102', 4, 'Other', 'Event', 'Researcher', 'A'), (7, '101', 4, 'Gone', 'Away', 'Researcher', 'I')");
        assertEquals(List.of("31 24 24 Info: Workshops", "2 8 8 Exhibitors: Water Works Stand"), query("Hall B"));
        assertEquals(List.of("3 4 4 Speakers: Aiko Tanaka"), query("research"));
        assertEquals(List.of("4 26 26 Attendees: Sam Okafor"), query("engineer"));
        assertEquals(List.of("4 4 4 Speakers: Ben Adeyemi", "1 8 8 Exhibitors: Solar Villages Booth"), query("solar"));
    }

    @Test
    public void privateModuleRowsShowOnlyWithAccess() throws Exception {
        sql("UPDATE event_home_page SET is_private = 1 WHERE fk_feature_id IN (4, 8)");
        assertEquals(List.of("Water Day", "Sam Okafor"), titles("water"));

        // rows that give no module access: a record's row, an inactive row, no connection
        sql("INSERT INTO app_user (record_id, status, feature_id, connection_id, fk_event_id) VALUES"
                + " (1, 'A', 4, 1, '101'), (-1, 'I', 4, 1, '101'), (-1, 'A', 4, NULL, '101')");
        assertEquals(List.of("Water Day", "Sam Okafor"), titles("water"));

        sql("INSERT INTO app_user (record_id, status, feature_id, connection_id, fk_event_id) VALUES (-1, 'A', 4, 1, '101')");
        assertEquals(List.of("Water Day", "Dana Whitfield", "Sam Okafor"), titles("water"));
        sql("INSERT INTO app_user (record_id, status, feature_id, connection_id, fk_event_id) VALUES (-1, 'A', 8, 1, '101')");
        assertEquals(List.of("Water Day", "Dana Whitfield", "Sam Okafor", "Water Works Stand"), titles("water"));
    }

    @Test
    public void attendeeWithStatusRShowsOnlyWhenProfilesShowBeforeLogin() throws Exception {
        assertEquals(List.of(), titles("Novak"));
        sql("UPDATE event_settings SET setting_value = '1' WHERE fk_event_id = '101' AND setting_name = 'show_profile_before_login'");
        assertEquals(List.of("Rita Novak"), titles("Novak"));
        sql("UPDATE acnt_profiles SET status = 'I' WHERE profile_id = 1");
        assertEquals(List.of(), titles("Novak"));
    }

    @Test
    public void oneLetterSearchesAndAnEmptySearchListsNothing() throws Exception {
        UniversalSearchActivity screen = Robolectric.buildActivity(UniversalSearchActivity.class).setup().get();
        TextView empty = screen.findViewById(R.id.usearch_empty);
        assertTrue(shown(screen, "w").size() >= 4);

        assertEquals(List.of(), shown(screen, "qqq"));
        assertEquals(screen.getString(R.string.usearch_no_results), empty.getText().toString());

        shown(screen, "w");
        screen.findViewById(R.id.btnCancelSearch).performClick();
        assertEquals(0, screen.<ListView>findViewById(R.id.usearch_list).getAdapter().getCount());
        assertEquals("", empty.getText().toString());
        assertEquals(List.of(), shown(screen, "  "));
        assertNull("no text, no loader", UniversalSearchDAO.getSearchCursor(screen, new Bundle()));
    }

    @Test
    public void extraModuleSearchesAsItsMainFeatureUnderItsOwnHeader() throws Exception {
        sql("INSERT INTO event_home_page (fk_event_id, fk_feature_id, main_feature_id, listing_menu_title, is_private, status, sort_order)"
                + " VALUES ('101', 104, 4, 'Keynotes', 0, 'A', 0), ('101', 105, 8, 'Booths', 0, 'A', 8)");
        sql("UPDATE event_home_page SET status = 'I' WHERE fk_event_id = '101' AND fk_feature_id = 8");
        sql("INSERT INTO event_people (person_id, fk_event_id, fk_feature_id, first_name, last_name, company_name, status)"
                + " VALUES (9, '101', 104, 'Wendy', 'Waters', 'Blue Cities', 'A')");
        assertEquals(List.of(4, 4, 8, 999), List.of(CommonsDAO.is(104), CommonsDAO.is(4), CommonsDAO.is(105), CommonsDAO.is(999)));
        assertTrue("8 only as an extra", CommonsDAO.hasFeatureOrExtra(8) && !CommonsDAO.hasFeature(8));
        assertFalse(CommonsDAO.hasFeatureOrExtra(1));

        // Booths lists exhibitors of its own feature id only, and the inactive module 8 none
        assertEquals(List.of("9 104 4 Keynotes: Wendy Waters", "35 24 24 Info: Water Day", "1 4 4 Speakers: Dana Whitfield",
                "4 26 26 Attendees: Sam Okafor"), query("water"));
    }
}
