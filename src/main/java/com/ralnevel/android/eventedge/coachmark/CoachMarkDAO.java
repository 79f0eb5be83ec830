/*
 * Loads the current event's coach-mark image names from coach_marks in sort order;
 * CoachMarkActivity shows them one by one.
 */
package com.ralnevel.android.eventedge.coachmark;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Coach-mark images of the current event (table coach_marks).
 */
public abstract class CoachMarkDAO {

    /**
     * Inactive rows (status other than 'A') are left out.
     */
    private static final String GET_COACH_MARK_IMAGES = "SELECT image FROM coach_marks"
            + " WHERE fk_event_id=? AND status='A' ORDER BY sort_order";

    /**
     * Runs the full query and discards the names, so it costs the same as getCoachMarkImages.
     */
    public static boolean hasCoachMarkImages() {
        return !getCoachMarkImages().isEmpty();
    }

    /**
     * Image names of the current event's coach marks in their order.
     */
    public static ArrayList<String> getCoachMarkImages() {
        // A failed query still returns a list, empty or with the rows read so far, never null.
        ArrayList<String> images = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_COACH_MARK_IMAGES, new String[]{EventEdgeApplication.EVENT_ID});
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return images;
    }
}
