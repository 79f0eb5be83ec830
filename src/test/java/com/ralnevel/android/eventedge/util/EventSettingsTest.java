package com.ralnevel.android.eventedge.util;

import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A setting is read for its own event; "1" and "true" are on, anything else or none is off. */
@RunWith(RobolectricTestRunner.class)
public class EventSettingsTest {

    @Test
    public void settingsAreReadPerEventAndOnlyOneOrTrueIsOn() throws Exception {
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        String[][] rows = {{"a", " 1 "}, {"b", "TRUE"}, {"c", "0"}, {"d", "yes"}, {"e", ""}, {"f", "2"}};
        for (String[] row : rows) {
            db.execSQL("INSERT INTO event_settings VALUES ('7', ?, ?)", row);
        }
        db.execSQL("INSERT INTO event_settings VALUES ('8', 'c', '1')");

        assertTrue(EventSettings.getBoolean("a", "7") && EventSettings.getBoolean("b", "7") && EventSettings.getBoolean("c", "8"));
        for (String off : new String[]{"c", "d", "e", "f", "missing"}) {
            assertFalse(off, EventSettings.getBoolean(off, "7"));
        }
        assertEquals("yes", EventSettings.getString("d", "7"));
        assertNull(EventSettings.getString("missing", "7"));
        assertNull(EventSettings.getString("a", null));
    }
}
