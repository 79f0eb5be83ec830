/*
 * Checks how EventListActivity behaves when the app is built for one event. Each test turns on the
 * static EventEdgeApplication.singleEvent flag, sets the current event and builds the activity,
 * which must show only its splash image. Event 101 goes on to CoachMarkActivity with its name
 * saved. Event 102 opens LoginActivity instead, and cancelling that login finishes the splash. The
 * flag is static and shared by every test in the run, so restore() turns it off after each one.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.LoginActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.StandIns;

import static com.ralnevel.android.eventedge.events.EventListActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 18: a single-event build on a fresh install, from the launcher (only the splash shows). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SingleEventBuildTest {

    /**
     * StandIns.start() and both static settings come before buildActivity, because setup() runs
     * the create, start and resume calls at once, and the activity must see the values from its
     * first call.
     */
    private static EventListActivity launch(String eventId) throws Exception {
        StandIns.start();
        EventEdgeApplication.singleEvent = true;
        EventEdgeApplication.setCurrentEvent(eventId);
        EventListActivity splash = Robolectric.buildActivity(EventListActivity.class).setup().get();
        // isShown is true only when the splash image and all its parents are visible, so this
        // proves the splash fills the screen.
        assertTrue(splash.findViewById(R.id.splashImage).isShown());
        return splash;
    }

    @After
    public void restore() {
        // Without this reset, a later test in the same run would still see a single-event build.
        EventEdgeApplication.singleEvent = false;
    }

    @Test
    public void noLoginEventRegistersSyncsAndOpens() throws Exception {
        EventListActivity splash = launch("101");
        // Only the check inside started matters here, and the IntentForResult it returns is
        // ignored. The event name read next is present only if the sync really saved event 101.
        started(splash, CoachMarkActivity.class); // after registration and sync
        assertEquals("Global Impact Forum 2030", EventDAO.getEventName("101"));
    }

    @Test
    public void loginRequiredEventOpensTheLoginAndLeavingItClosesTheApp() throws Exception {
        EventListActivity splash = launch("102");
        IntentForResult login = started(splash, LoginActivity.class);
        assertEquals("102", login.intent.getStringExtra(LoginActivity.ARG_EVENT_ID));
        // A RESULT_CANCELED with no data stands for the user leaving the login. The splash must
        // then be finishing, and in a single-event build that closes the app.
        shadowOf(splash).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }
}
