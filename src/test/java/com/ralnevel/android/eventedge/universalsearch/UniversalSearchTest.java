/*
 * Checks universal search over event 101. The DAO's loader turns the typed text into one cursor of
 * matches from the info, speaker, attendee and exhibitor modules. The activity lists those rows
 * with a header only on the first row of each module. Tests edit the synced tables with raw SQL
 * before querying, to show that: other events and inactive rows never match; private modules need
 * an access row; one attendee status depends on an event setting; extra modules search as their
 * main feature. query() reads the cursor directly, while shown() goes through the screen's
 * adapter.
 */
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

import static org.junit.Assert.*;

/**
 * Issue 12 on event 101 as synced: "water" is in the CMS section Water Day, the speaker Dana
 * Whitfield, the attendee Sam Okafor and the exhibitor Water Works Stand; Rita Novak has status R.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UniversalSearchTest {

    @Before
    public void openEvent() throws Exception {
        TestSupport.openEvent("101");
    }

    /**
     * Runs raw SQL on the app's database so a test can add or change rows before it searches.
     */
    private static void sql(String statement) throws Exception {
        DatabaseUtil.getDatabaseInstance().execSQL(statement);
    }

    /** The rows of the screen's loader: "_id moduleid main_feature_id header: title". */
    private static List<String> query(String text) {
        Bundle bundle = new Bundle();
        bundle.putString(UniversalSearchActivity.ARG_SEARCH_TEXT, text);
        List<String> rows = new ArrayList<>();
        // loadInBackground is called on the test thread, so the rows arrive without the loader
        // framework. try-with-resources closes the cursor.
        try (Cursor c = UniversalSearchDAO.getSearchCursor(RuntimeEnvironment.getApplication(), bundle).loadInBackground()) {
            while (c.moveToNext()) {
                // Each row becomes "id module main header: title", e.g. "3 4 4 Speakers: title"
                // for a speaker row in module 4.
                rows.add(c.getString(c.getColumnIndex("_id")) + " " + c.getString(c.getColumnIndex("moduleid")) + " "
                        + c.getString(c.getColumnIndex("main_feature_id")) + " " + c.getString(c.getColumnIndex("header"))
                        + ": " + UniversalSearchActivity.getTitle(c));
            }
        }
        return rows;
    }

    private static List<String> titles(String text) {
        List<String> titles = new ArrayList<>();
        // Drops everything up to and including the first ": ", which leaves only the title.
        query(text).forEach(row -> titles.add(row.substring(row.indexOf(": ") + 2)));
        return titles;
    }

    /** Types the text; once searched, the rows "Header | title", a header only where the module changes. */
    private static List<String> shown(UniversalSearchActivity screen, String text) throws Exception {
        ListView list = screen.findViewById(R.id.usearch_list);
        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        // The cursor held before typing; a different cursor on the adapter means the search has
        // run.
        Cursor before = adapter.getCursor();
        ((CustomSearchView) screen.findViewById(R.id.usearch_search)).setText(text);
        // Waits for a new cursor. The one exception is blank text with no cursor ever set, since a
        // blank search loads nothing.
        assertTrue(TestSupport.waitFor(() -> adapter.getCursor() != before || before == null && text.trim().isEmpty()));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With no convertView, getView builds and binds a fresh row for position i.
            View row = adapter.getView(i, null, list);
            TextView header = row.findViewById(R.id.usearch_header);
            // A hidden header gives an empty string, so a row that continues the previous module
            // reads " | title".
            rows.add((header.getVisibility() == View.VISIBLE ? header.getText() : "") + " | "
                    + ((TextView) row.findViewById(R.id.usearch_title)).getText());
        }
        return rows;
    }

    @Test
    public void wordInFourModulesListsEachUnderItsModuleHeader() throws Exception {
        // Adds a second active speaker to module 4 so the Speakers header appears once over two
        // rows.
        sql("INSERT INTO event_people (person_id, fk_event_id, fk_feature_id, first_name, last_name, status)"
                + " VALUES (9, '101', 4, 'Wendy', 'Waters', 'A')");
        UniversalSearchActivity screen = Robolectric.buildActivity(UniversalSearchActivity.class).setup().get();
        assertEquals(List.of("Info | Water Day", "Speakers | Wendy Waters", " | Dana Whitfield", "Attendees | Sam Okafor",
                "Exhibitors | Water Works Stand"), shown(screen, "water"));
    }

    @Test
    public void eachQueryBindsEventTermsAndModuleInOrder() throws Exception {
        // another event's row and an inactive row never match
        sql("INSERT INTO event_people (person_id, fk_event_id, fk_feature_id, first_name, last_name, job_title, status)"
                + " VALUES (8, '102', 4, 'Other', 'Event', 'Researcher', 'A'), (7, '101', 4, 'Gone', 'Away', 'Researcher', 'I')");
        // A two-word query matches text in both the info and exhibitor modules. The first field is
        // the row's _id, followed by the module id and the main feature id.
        assertEquals(List.of("31 24 24 Info: Workshops", "2 8 8 Exhibitors: Water Works Stand"), query("Hall B"));
        assertEquals(List.of("3 4 4 Speakers: Aiko Tanaka"), query("research"));
        assertEquals(List.of("4 26 26 Attendees: Sam Okafor"), query("engineer"));
        // One query can hit several modules, and each row keeps its own module's header.
        assertEquals(List.of("4 4 4 Speakers: Ben Adeyemi", "1 8 8 Exhibitors: Solar Villages Booth"), query("solar"));
    }

    @Test
    public void privateModuleRowsShowOnlyWithAccess() throws Exception {
        // Modules 4 and 8 become private, so their rows now need an access row in app_user.
        sql("UPDATE event_home_page SET is_private = 1 WHERE fk_feature_id IN (4, 8)");
        // no module access: a record's row, an inactive row, a row without connection
        String access = "INSERT INTO app_user (record_id, status, feature_id, connection_id, fk_event_id) VALUES ";
        // None of these three grants access: one has a record_id of its own, one has status I, and
        // one has no connection_id.
        sql(access + "(1, 'A', 4, 1, '101'), (-1, 'I', 4, 1, '101'), (-1, 'A', 4, NULL, '101')");
        assertEquals(List.of("Water Day", "Sam Okafor"), titles("water"));
        // An active row with record_id -1 and a connection for feature 4 opens the speakers;
        // exhibitors stay hidden.
        sql(access + "(-1, 'A', 4, 1, '101')");
        assertEquals(List.of("Water Day", "Dana Whitfield", "Sam Okafor"), titles("water"));
        // The same kind of row for feature 8 brings the exhibitor back as well.
        sql(access + "(-1, 'A', 8, 1, '101')");
        assertEquals(List.of("Water Day", "Dana Whitfield", "Sam Okafor", "Water Works Stand"), titles("water"));
    }

    @Test
    public void attendeeWithStatusRShowsOnlyWhenProfilesShowBeforeLogin() throws Exception {
        // By default an attendee with status R is left out.
        assertEquals(List.of(), titles("Novak"));
        // Once show_profile_before_login is 1, the attendee with status R matches.
        sql("UPDATE event_settings SET setting_value = '1' WHERE setting_name = 'show_profile_before_login'");
        assertEquals(List.of("Rita Novak"), titles("Novak"));
        // Making account profile 1 inactive hides that attendee again, so the attendee is tied to
        // that profile.
        sql("UPDATE acnt_profiles SET status = 'I' WHERE profile_id = 1");
        assertEquals(List.of(), titles("Novak"));
    }

    @Test
    public void oneLetterSearchesAndAnEmptySearchListsNothing() throws Exception {
        UniversalSearchActivity screen = Robolectric.buildActivity(UniversalSearchActivity.class).setup().get();
        TextView empty = screen.findViewById(R.id.usearch_empty);
        // A one-letter query still searches and gives at least four rows.
        assertTrue(shown(screen, "w").size() >= 4);
        // With no match the list is empty and the empty view shows the no-results string.
        assertEquals(List.of(), shown(screen, "qqq"));
        assertEquals(screen.getString(R.string.usearch_no_results), empty.getText().toString());

        shown(screen, "w");
        // The cancel button empties both the list and the empty view's text, so no no-results
        // message stays behind.
        screen.findViewById(R.id.btnCancelSearch).performClick();
        assertEquals(0, screen.<ListView>findViewById(R.id.usearch_list).getAdapter().getCount());
        assertEquals("", empty.getText().toString());
        // Whitespace only lists nothing.
        assertEquals(List.of(), shown(screen, "  "));
        assertNull("no text, no loader", UniversalSearchDAO.getSearchCursor(screen, new Bundle()));
    }

    @Test
    public void extraModuleSearchesAsItsMainFeatureUnderItsOwnHeader() throws Exception {
        // Adds module 104 titled Keynotes as an extra of main feature 4, and module 105 titled
        // Booths as an extra of 8.
        sql("INSERT INTO event_home_page (fk_event_id, fk_feature_id, main_feature_id, listing_menu_title, status, sort_order)"
                + " VALUES ('101', 104, 4, 'Keynotes', 'A', 0), ('101', 105, 8, 'Booths', 'A', 8)");
        // Module 8 itself goes inactive while its extra 105 stays active.
        sql("UPDATE event_home_page SET status = 'I' WHERE fk_feature_id = 8");
        sql("INSERT INTO event_people (person_id, fk_event_id, fk_feature_id, first_name, last_name, status)"
                + " VALUES (9, '101', 104, 'Wendy', 'Waters', 'A')");
        // getMainFeatureId maps an extra to its main feature and returns any other id unchanged,
        // unknown ones included.
        assertEquals(List.of(4, 4, 8, 999), List.of(CommonsDAO.getMainFeatureId(104), CommonsDAO.getMainFeatureId(4), CommonsDAO.getMainFeatureId(105), CommonsDAO.getMainFeatureId(999)));
        // hasFeatureOrExtra counts a feature reached only through an active extra, while
        // hasFeature needs the module itself.
        assertTrue("8 only as an extra", CommonsDAO.hasFeatureOrExtra(8) && !CommonsDAO.hasFeature(8) && !CommonsDAO.hasFeatureOrExtra(1));
        // Booths has no exhibitors of its own feature id; the inactive module 8 is not searched
        assertEquals(List.of("9 104 4 Keynotes: Wendy Waters", "35 24 24 Info: Water Day", "1 4 4 Speakers: Dana Whitfield",
                "4 26 26 Attendees: Sam Okafor"), query("water"));
    }
}
