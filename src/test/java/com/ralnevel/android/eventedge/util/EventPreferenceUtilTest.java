/*
 * Exercises the per-event preference store. The same name saved under different event ids keeps
 * separate values, and a later save replaces an earlier one. The typed getters parse the stored
 * text and fall back to their default when nothing is stored or the text does not parse.
 */
package com.ralnevel.android.eventedge.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Per-event preferences: ints and booleans are stored as text, read back as their type, and kept
 * apart per event.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventPreferenceUtilTest {

    @Test
    public void typedValuesStoredAsTextPerEvent() {
        EventPreferenceUtil.savePreference("count", 7, "101");
        EventPreferenceUtil.savePreference("count", 9, "102");
        EventPreferenceUtil.savePreference("flag", true, "101");
        EventPreferenceUtil.savePreference("flag", false, "102");
        // Replaces the first count of event 101; event 102 keeps 9.
        EventPreferenceUtil.savePreference("count", 8, "101");

        assertEquals("8", EventPreferenceUtil.getString("count", "101"));
        // Booleans are stored as "1" and "0", not as true and false.
        assertEquals("1", EventPreferenceUtil.getString("flag", "101"));
        assertEquals("0", EventPreferenceUtil.getString("flag", "102"));
        assertEquals(8, EventPreferenceUtil.getInt("count", "101"));
        assertEquals(9, EventPreferenceUtil.getInt("count", "102", -1));
        assertTrue(EventPreferenceUtil.getBoolean("flag", "101", false));
        assertFalse(EventPreferenceUtil.getBoolean("flag", "102", true));

        // nothing stored for the event: the defaults
        assertNull(EventPreferenceUtil.getString("count", "103"));
        // For a missing value, getString gives null but getPreference gives an empty string.
        assertEquals("", EventPreferenceUtil.getPreference("count", "103"));
        assertEquals(5, EventPreferenceUtil.getInt("count", "103", 5));
        assertTrue(EventPreferenceUtil.getBoolean("flag", "103", true));
        // A null event id finds nothing.
        assertNull(EventPreferenceUtil.getString("count", null));

        // text from the server: "true" is true, a non-number gives the default
        EventPreferenceUtil.savePreference("flag", "true", "103");
        EventPreferenceUtil.savePreference("count", "n/a", "103");
        // Besides "1", getBoolean reads the text "true" as true.
        assertTrue(EventPreferenceUtil.getBoolean("flag", "103", false));
        assertEquals(5, EventPreferenceUtil.getInt("count", "103", 5));
    }
}
