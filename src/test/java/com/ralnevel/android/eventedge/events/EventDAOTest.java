/*
 * Fetches the event list from the backend started by StandIns.start(), stores it with
 * EventDAO.fetchAndSaveEvents, and then checks the stored names and login types. It runs the same
 * database query the launcher's list tabs use. The listed helper builds the fragment's argument
 * Bundle and runs the query's loader synchronously, so the test reads the rows without a
 * LoaderManager.
 */
package com.ralnevel.android.eventedge.events;

import android.database.Cursor;
import android.os.Bundle;

import com.ralnevel.android.eventedge.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StandIns;

import static org.junit.Assert.assertEquals;

/** The launcher's event data: fetchAndSaveEvents against the stand-in backend, then the list query. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventDAOTest {

    /** "id:running_now" of the rows the list fragment of that tab gets, in its order. */
    private static List<String> listed(EventListFragment.EventTime time, String search) {
        // Uses the same argument keys the list fragment receives: the tab's EventTime, plus
        // EXTRA_SEARCH only when a search is given.
        Bundle args = new Bundle();
        args.putSerializable(EventListFragment.ARG_EVENT_TIME, time);
        if (search != null) {
            args.putString(EventListFragment.EXTRA_SEARCH, search);
        }
        List<String> rows = new ArrayList<>();
        // loadInBackground is called directly on the test thread, and try-with-resources closes
        // the cursor even when an assertion fails.
        try (Cursor c = EventDAO.getEvents(RuntimeEnvironment.getApplication(), args).loadInBackground()) {
            while (c.moveToNext()) {
                // Each row becomes "id:running_now"; for example, event 101 with running_now 2
                // gives "101:2".
                rows.add(c.getString(c.getColumnIndex("_id")) + ":" + c.getInt(c.getColumnIndex("running_now")));
            }
        }
        return rows;
    }

    @Test
    public void serverEventsAreStoredAndListedByTime() throws Exception {
        StandIns.start();
        // The fetch returns 200 once the events are stored; the checks below read them back by
        // event id.
        assertEquals(200, EventDAO.fetchAndSaveEvents("1"));
        assertEquals("Global Impact Forum 2030", EventDAO.getEventName("101"));
        assertEquals("Board Retreat 2030", EventDAO.getEventName("104"));
        assertEquals(Constants.EventLoginType.LoginRequired, EventDAO.getEventLoginType("102"));
        assertEquals(Constants.EventLoginType.NoLogin, EventDAO.getEventLoginType("101"));
        // upcoming by start date (tag "coming up"), past with tag past; 104 is not on the list
        assertEquals(Arrays.asList("101:2", "102:2"), listed(EventListFragment.EventTime.Upcoming, null));
        assertEquals(Collections.singletonList("103:0"), listed(EventListFragment.EventTime.Past, null));
        // a part of the hidden event's code (GIF-HIDDEN) does not find it
        assertEquals(Collections.singletonList("101:2"), listed(EventListFragment.EventTime.Upcoming, "GIF"));
    }
}
