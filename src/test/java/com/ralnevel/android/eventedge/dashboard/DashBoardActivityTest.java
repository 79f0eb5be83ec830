/*
 * Opens event 101 through TestSupport, then builds the dashboard by hand with the splash-screen
 * extra and keeps its controller. The first test clicks each module tile and compares the started
 * intent with the screen expected for that tile. The second covers search, switching event and
 * logout: the logout intent the list sends is handed back to the same dashboard through the
 * controller, which then restarts the list. Started intents are matched with the shared
 * startedPlain helper, which skips unrelated starts.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.cityguide.CityGuideActivity;
import com.ralnevel.android.eventedge.cms.CMSListActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.groupchat.UserGroupListActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static com.ralnevel.android.eventedge.events.EventListActivityTest.startedPlain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of an opened event: its modules, switch event, search and logout. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DashBoardActivityTest {

    /**
     * Kept so that newIntent can later deliver the logout intent to this same dashboard instance.
     */
    private ActivityController<DashBoardActivity> controller;
    private DashBoardActivity dashboard;

    @Before
    public void openEvent() throws Exception {
        // EVENT_ID is static, so it is cleared before the event is opened again to keep it from
        // carrying over between tests.
        EventEdgeApplication.EVENT_ID = null;
        EventListActivity list = TestSupport.openEvent("101");
        // The condition itself pops one start on each pass, so the empty body is enough to drain
        // every queued start.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // drops the launcher's starts (the coach marks)
        }
        // The ARG_FROM_SPASH_SCREEN extra builds the dashboard as if it were reached from the
        // launcher path.
        controller = Robolectric.buildActivity(DashBoardActivity.class,
                new Intent(list, DashBoardActivity.class).putExtra(DashBoardActivity.ARG_FROM_SPASH_SCREEN, true)).setup();
        dashboard = controller.get();
    }

    @Test
    public void showsTheEventsModulesAndOpensTheirScreens() throws Exception {
        assertEquals("Global Impact Forum 2030", ((TextView) dashboard.findViewById(R.id.dashboard_title)).getText().toString());
        // titles and screens are parallel arrays. A null screen means the tile must start no
        // activity, as with "Attendees".
        String[] titles = {"Info", "Speakers", "Social Stream", "Group Chat", "City Guide", "Attendees"};
        Class<?>[] screens = {CMSListActivity.class, SpeakerActivity.class, SocialStreamActivity.class,
                UserGroupListActivity.class, CityGuideActivity.class, null};
        GridView grid = dashboard.findViewById(R.id.dashboard_modules);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], grid.getAdapter().getItem(i).toString());
            // Clicks with a null view, using the position as both position and id, which is enough
            // for the dashboard's item listener.
            grid.performItemClick(null, i, i);
            Intent next = shadowOf(dashboard).getNextStartedActivity();
            // The tile title is the assertion message, so a failure names the module. A missing
            // start compares as null against the expected null screen.
            assertEquals(titles[i], screens[i] == null ? null : screens[i].getName(),
                    next == null ? null : next.getComponent().getClassName());
        }
        // Checked after the loop: the last click, on "Attendees", is the one that shows the
        // not-available toast.
        assertEquals(dashboard.getString(R.string.dashboard_module_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchEventSearchAndLogout() throws Exception {
        dashboard.findViewById(R.id.dashboard_btn_search).performClick();
        // startedPlain discards other queued starts until it finds a UniversalSearchActivity
        // start.
        startedPlain(dashboard, UniversalSearchActivity.class);
        dashboard.findViewById(R.id.dashboard_btn_switch_event).performClick();
        Intent switchTo = startedPlain(dashboard, EventListActivity.class);
        // Building the list from this intent with IS_FROM_DASHBOARD set is what makes the list
        // show its back button.
        assertTrue(switchTo.getBooleanExtra(EventListActivity.IS_FROM_DASHBOARD, false));
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class, switchTo).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.img_back).getVisibility());

        // a logout on the list clears the user's data and returns through the dashboard to the list
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(EventListActivity.LOGOUT_BROADCAST_ACTION));
        Intent logout = startedPlain(list, DashBoardActivity.class);
        assertTrue(list.isFinishing());
        // The stored device key of event 101 must be empty after logout.
        assertTrue(TextUtils.isEmpty(EventPreferenceUtil.getString("device_key", "101")));
        // newIntent delivers the logout intent to the existing dashboard, which must then start
        // the list and finish itself.
        controller.newIntent(logout);
        startedPlain(dashboard, EventListActivity.class);
        assertTrue(dashboard.isFinishing());
    }
}
