/*
 * Runs the loader in its list form over event_preferences. Two queries, each with its own argument
 * array, must yield one cursor: the first query's rows, then the second's. The cursor comes to a
 * registered listener once loading finishes, and reset must close it.
 */
package com.ralnevel.android.sqlitecursorloader;

import android.database.Cursor;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The list form: each query runs with its own arguments and one cursor goes over the rows of all,
 * in query order.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SQLiteCursorLoaderTest {

    @Test
    public void queriesWithOwnArgsGiveOneCursorOverAllRows() throws Exception {
        EventPreferenceUtil.savePreference("a", "A-a", "1");
        EventPreferenceUtil.savePreference("b", "A-b", "1");
        EventPreferenceUtil.savePreference("a", "B-a", "2");
        EventPreferenceUtil.savePreference("c", "B-c", "2");

        String sql = "SELECT pref_value FROM event_preferences WHERE fk_event_id=?";
        // The two lists pair up by index: the first query takes {"1", "b"} and the second takes
        // {"2"}.
        ArrayList<String> queries = new ArrayList<>(Arrays.asList(sql + " AND pref_name=?", sql + " ORDER BY pref_name"));
        ArrayList<String[]> args = new ArrayList<>(Arrays.asList(new String[]{"1", "b"}, new String[]{"2"}));
        SQLiteCursorLoader loader = new SQLiteCursorLoader(RuntimeEnvironment.getApplication(),
                DatabaseUtil.getmOpenHelper(), queries, args);
        Cursor[] delivered = new Cursor[1];
        // Listener id 0. The one-element array holds the cursor because a lambda cannot assign a
        // local variable.
        loader.registerListener(0, (l, cursor) -> delivered[0] = cursor);
        loader.startLoading();
        assertTrue(TestSupport.waitFor(() -> delivered[0] != null));

        List<String> values = new ArrayList<>();
        for (delivered[0].moveToFirst(); !delivered[0].isAfterLast(); delivered[0].moveToNext()) {
            values.add(delivered[0].getString(0));
        }
        // "A-b" is event 1's value named b; then come event 2's two values sorted by pref_name, a
        // before c.
        assertEquals(Arrays.asList("A-b", "B-a", "B-c"), values);

        loader.reset();
        assertTrue("reset closes the cursor", delivered[0].isClosed());
    }
}
