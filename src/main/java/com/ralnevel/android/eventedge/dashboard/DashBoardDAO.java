/*
 * Reads the current event's active dashboard modules from event_home_page into ModuleVO objects,
 * in sort order, for DashBoardActivity's grid.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Dashboard modules of the current event (table event_home_page).
 */
public abstract class DashBoardDAO {

    /**
     * Only the feature id and menu title are read; rows whose status isn't 'A' are left out.
     */
    private static final String GET_DASHBOARD_ICONS = "SELECT fk_feature_id, listing_menu_title"
            + " FROM event_home_page WHERE fk_event_id=? AND status='A' ORDER BY sort_order";

    /**
     * The active modules of the current event in their sort order.
     */
    public static ArrayList<ModuleVO> getDashboardIcons() {
        // On a failed query the list comes back empty or partly filled, never null, so the
        // dashboard shows its empty view or fewer modules.
        ArrayList<ModuleVO> modules = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_DASHBOARD_ICONS, new String[]{EventEdgeApplication.EVENT_ID});
            while (cursor.moveToNext()) {
                ModuleVO module = new ModuleVO();
                module.setFk_feature_id(cursor.getInt(0));
                module.setListing_menu_title(cursor.getString(1));
                modules.add(module);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return modules;
    }
}
