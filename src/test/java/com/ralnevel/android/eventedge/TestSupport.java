/*
 * Static helpers for tests in paused looper mode, where posted work runs only when the main looper
 * is idled by hand. waitFor and settle interleave idling with real sleeps, so background threads
 * can finish and post their results back. openEvent builds on both to take an event from launch to
 * its synced state.
 */
package com.ralnevel.android.eventedge;

import android.os.Looper;

import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubserver.StandIns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: runs the main looper while background work finishes, and opens an
 * event the way the launcher does (registration and sync against the stand-in backend).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, for at most about ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the roughly ten-second limit. The condition is
        // checked right after each idle, so a true result returns without a further sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the main looper for a while, letting background tasks post their results. */
    public static void settle() throws InterruptedException {
        // A fixed 20 rounds, about one second, with no condition that ends it early.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Starts the launcher, opens the event through its own path and waits until the event's
     * content is synced; the event is then the current one. Returns the launcher activity.
     */
    public static EventListActivity openEvent(String eventId) throws Exception {
        // StandIns starts before the launcher is built, so the launcher's first requests find the
        // services running.
        StandIns.start();
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class).setup().get();
        settle();
        list.openEvent(eventId);
        // A log_id that is present, non-empty and not "0" marks the event as synced. If that does
        // not happen within waitFor's limit, the assertion fails with the event id in the message.
        assertTrue("event " + eventId + " synced", waitFor(() -> {
            String logId = EventPreferenceUtil.getString("log_id", eventId);
            return logId != null && !logId.isEmpty() && !"0".equals(logId);
        }));
        // One more settle lets work queued after the sync finish before the caller inspects any
        // screen.
        settle();
        return list;
    }
}
