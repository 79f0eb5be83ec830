package com.ralnevel.android.eventedge.events;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 2: the launcher fetches the stand-in backend's events and shows them in its tabs. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventListLaunchTest {

    /** Event names shown in the rows of the list of the tab of that time. */
    private static List<String> shown(EventListActivity activity, EventListFragment.EventTime time) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventListFragment && f.getArguments().getSerializable(EventListFragment.ARG_EVENT_TIME) == time) {
                ListView list = ((EventListFragment) f).getListView();
                List<String> names = new ArrayList<>();
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txtEventName);
                    names.add(name.getText().toString());
                }
                return names;
            }
        }
        return Collections.emptyList();
    }

    @Test
    public void launcherShowsUpcomingAndPastEvents() throws Exception {
        StandIns.start();
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        List<String> upcoming = Arrays.asList("Global Impact Forum 2030", "Partners Forum 2030");
        assertTrue(TestSupport.waitFor(() -> upcoming.equals(shown(activity, EventListFragment.EventTime.Upcoming))));
        assertEquals(Collections.singletonList("Global Impact Forum 2019"), shown(activity, EventListFragment.EventTime.Past));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(activity.getString(R.string.events_tab_upcoming), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.events_tab_past), pager.getAdapter().getPageTitle(1));
    }
}
