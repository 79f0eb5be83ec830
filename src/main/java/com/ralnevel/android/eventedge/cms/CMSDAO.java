/*
 * Turns the current event's cms_sections rows into CMSVO objects for one feature's section tree.
 * getList reads one level (the root or the children of a section), getCMSVO fetches a single
 * section and getCMSsubCategory tells whether a section has active children. All three share the
 * column list COLUMNS and the mapping in toVO, whose indexes must follow that column order. Every
 * query is scoped to EventEdgeApplication.EVENT_ID, and a failure gives an empty list, null or
 * false instead of an exception.
 */
package com.ralnevel.android.eventedge.cms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Reads the current event's CMS sections (table cms_sections). Only active sections are
 * returned, in their sort order. The root level is section "0" (or null), which matches
 * sections whose fk_parent_id is 0 or NULL.
 */
public class CMSDAO {

    /**
     * toVO reads these five columns by position 0 to 4, so adding or reordering a column here
     * means changing toVO too.
     */
    private static final String COLUMNS = "SELECT section_id, section_title, section_type, description, image_url "
            + "FROM cms_sections ";

    /**
     * IFNULL lets both 0 and NULL parents count as the root; sort_order ties are broken by title,
     * ignoring case.
     */
    private static final String GET_ROOT_LIST = COLUMNS
            + "WHERE fk_event_id=? AND fk_feature_id=? AND IFNULL(fk_parent_id, 0)=0 AND status='A' "
            + "ORDER BY sort_order, section_title COLLATE NOCASE";

    private static final String GET_CHILD_LIST = COLUMNS
            + "WHERE fk_event_id=? AND fk_feature_id=? AND fk_parent_id=? AND status='A' "
            + "ORDER BY sort_order, section_title COLLATE NOCASE";

    /**
     * Inactive sections are not found, so a lookup of one yields null rather than its content.
     */
    private static final String GET_SECTION = COLUMNS
            + "WHERE fk_event_id=? AND fk_feature_id=? AND section_id=? AND status='A'";

    private static final String COUNT_CHILDREN = "SELECT COUNT(section_id) FROM cms_sections "
            + "WHERE fk_event_id=? AND fk_feature_id=? AND fk_parent_id=? AND status='A'";

    /**
     * Example: null, "" and "0" are the root; "12" is a child lookup with fk_parent_id=12.
     */
    private static boolean isRoot(String sectionId) {
        return TextUtils.isEmpty(sectionId) || "0".equals(sectionId);
    }

    /**
     * The sections under sectionId for a feature, or an empty list.
     */
    public static ArrayList<CMSVO> getList(Context context, int featureId, String sectionId) {
        // The list exists before the query runs, so a failure mid-loop returns the rows read so
        // far.
        ArrayList<CMSVO> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            if (isRoot(sectionId)) {
                cursor = db.rawQuery(GET_ROOT_LIST, new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(featureId)});
            } else {
                cursor = db.rawQuery(GET_CHILD_LIST, new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(featureId), sectionId});
            }
            while (cursor.moveToNext()) {
                list.add(toVO(context, cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * One section of a feature, or null when it is missing or inactive.
     */
    public static CMSVO getCMSVO(int featureId, String sectionId) {
        CMSVO vo = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_SECTION, new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(featureId), sectionId});
            if (cursor.moveToFirst()) {
                // Passes a null context to toVO, so icon_image stays 0 here even for local
                // entries.
                vo = toVO(null, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return vo;
    }

    /**
     * True when the section has at least one active child section.
     */
    public static boolean getCMSsubCategory(String sectionId, String featureId) {
        // Unlike the other methods, featureId arrives as a String and comes second; the finally
        // block still closes the cursor after the early return.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(COUNT_CHILDREN, new String[]{EventEdgeApplication.EVENT_ID, featureId, sectionId});
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Local entries (negative ids) name a bundled drawable in image_url; it is looked up when a
     * context is given.
     */
    private static CMSVO toVO(Context context, Cursor cursor) {
        CMSVO vo = new CMSVO();
        vo.setAbout_section_id(cursor.getInt(0));
        vo.setAbout_title(cursor.getString(1));
        // A NULL section_type is stored as type 0.
        vo.setAbout_type_id(cursor.isNull(2) ? 0 : cursor.getInt(2));
        // CMSListFragment parses the description as JSON, so a missing one becomes an empty object.
        vo.setDescription(TextUtils.isEmpty(cursor.getString(3)) ? "{}" : cursor.getString(3));
        // image_url is never null on the result: a NULL column becomes "".
        String imageUrl = cursor.isNull(4) ? "" : cursor.getString(4);
        vo.setImage_url(imageUrl);
        // getIdentifier returns 0 when no drawable has that name, leaving icon_image at 0.
        if (vo.getAbout_section_id() < 0 && context != null && !TextUtils.isEmpty(imageUrl)) {
            vo.setIcon_image(context.getResources().getIdentifier(imageUrl, "drawable", context.getPackageName()));
        }
        return vo;
    }
}
