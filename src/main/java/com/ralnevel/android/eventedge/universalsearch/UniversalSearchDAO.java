/*
 * Builds the SQL statements and bound arguments behind the app's universal search and hands them
 * to a cursor loader. getSearchCursor walks the dashboard icons from DashBoardDAO and maps each
 * one to a main feature id through CommonsDAO. For each recognised id it appends one query
 * template and one argument array to two parallel lists. The templates share join fragments for
 * the event home page, private-module membership and small/large auxiliary field data, so the
 * arguments bind event ids first, then search patterns and module ids, in the order the
 * placeholders appear in the text. The loader receives both lists only when at least one template
 * was chosen and the search text is long enough; otherwise the method returns null.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.os.Bundle;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class UniversalSearchDAO {
    /**
     * Joins the app_user row whose record_id is -1 for the current module, so a non-null
     * connection_id later lets rows of a private module through; it binds no parameters.
     */
    private static final String JOIN_PRIVATE_MODULE = "LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status = 'A' AND feature_id = moduleid ";
    /**
     * Restricts rows to modules placed on the event's active home page; its one placeholder takes
     * the event id, and the join supplies hp.sort_order and hp.is_private to the outer query.
     */
    private static final String JOIN_EVENT_HOME_PAGE = "JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' AND hp.fk_event_id=? ";
    /**
     * Left-joins the module's active small auxiliary fields for the event and their values per
     * record, so esad.value can be searched; one event-id placeholder. Records without auxiliary
     * data still appear, with esad.value null.
     */
    private static final String JOIN_SMALL_AUX = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id = moduleid AND esa.fk_event_id=? AND esa.status = 'A' "
            + "LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";
    /**
     * Same pattern as the small fields, applied to large auxiliary fields so that elad.value is
     * searched; also one event-id placeholder.
     */
    private static final String JOIN_LARGE_AUX = " LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id = moduleid AND ela.fk_event_id=? AND ela.status = 'A' "
            + "LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ";

    /**
     * Speaker search with ten placeholders: four event ids (home page, small aux, large aux,
     * WHERE), five search patterns, then the module feature id. A row passes the privacy check
     * when app_user has a connection or the home page entry is not private.
     */
    public static final String SPEAKERS = "SELECT DISTINCT person_id AS _id, "
            + "listing_menu_title AS header, event_people.fk_feature_id AS moduleid, first_name ||' '|| last_name AS title, job_title AS subtitle, company_name AS description, "
            + "person_image AS image, 'DUMMY' AS is_connected, 4 AS main_feature_id FROM event_people "
            + "LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status = 'A' AND feature_id = moduleid "
            + JOIN_EVENT_HOME_PAGE
            + JOIN_SMALL_AUX
            + JOIN_LARGE_AUX
            + "WHERE event_people.fk_event_id = ? AND event_people.status = 'A'  "
            + "AND (title LIKE ? OR esad.value LIKE ? OR elad.value LIKE ? OR job_title LIKE ? OR company_name LIKE ?)  "
            + "AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) AND moduleid = ? "
            + "ORDER BY hp.sort_order, last_name COLLATE NOCASE";

    /**
     * Unlike the private-module join, this matches app_user on the agenda's own id with feature 1,
     * so privacy is judged per agenda item.
     */
    public static final String JOIN_AGENDA_APP_USER = " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ";
    /**
     * Agenda search with eight placeholders: four event ids, then four search patterns, and no
     * module-id filter. The location name is blanked when its location row is inactive, and
     * results sort by start time.
     */
    public static String AGENDA = "SELECT DISTINCT agenda_id AS _id, listing_menu_title AS header,"
            + " 1 AS moduleId, agenda_title, 'DUMMY' AS subtitle, "
            + "CASE WHEN event_locations.status<>'I' THEN location_name else '' END AS description, "
            + "null AS image, null AS is_connected , start_time, end_time,  1 AS main_feature_id FROM event_agendas "
            + "LEFT JOIN event_agenda_locations ON agenda_id=fk_agenda_id "
            + "LEFT JOIN event_locations ON fk_location_id=location_id  "
            + JOIN_EVENT_HOME_PAGE
            + JOIN_SMALL_AUX
            + JOIN_LARGE_AUX
            + JOIN_AGENDA_APP_USER
            + " WHERE  event_agendas.fk_event_id = ? AND (agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) "
            + "AND event_agendas.status='A' AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0)  "
            + "ORDER BY start_time, agenda_title COLLATE NOCASE";
    /**
     * Video search with five placeholders: two event ids (home page join and WHERE), two patterns
     * for title and category name, then the module feature id. Category joins can multiply rows
     * per video, and DISTINCT folds the identical ones.
     */
    private static final String VIDEO = "SELECT DISTINCT video_id as _id, listing_menu_title AS header,"
            + " event_video_masters.fk_feature_id AS moduleid, video_title  AS title, '' AS subtitle, 'DUMMY'  AS description, "
            + "video_screen AS image, event_video_masters.created, 6 AS main_feature_id FROM event_video_masters "
            + " LEFT JOIN event_other_category_connection ON row_id = video_id AND event_other_category_connection.status != 'I' "
            + "LEFT JOIN event_other_categories ON other_category_id = fk_other_category_id "
            + JOIN_PRIVATE_MODULE
            + JOIN_EVENT_HOME_PAGE
            + "WHERE event_video_masters.fk_event_id = ? AND (video_title LIKE ? OR event_other_categories.category_name LIKE ?) AND event_video_masters.status = 'A' AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) "
            + "AND moduleid = ? " + "ORDER BY hp.sort_order, title COLLATE NOCASE";

    /**
     * Document search with the same five-slot layout as video; the private join adds no
     * placeholder, so the join order does not change the binding. Only materials flagged
     * show_in_section = 'Y' are returned.
     */
    private static final String DOCUMENT = "SELECT DISTINCT material_id as _id, listing_menu_title AS header,"
            + " event_materials.fk_feature_id AS moduleid, title, '' AS subtitle, null AS description, "
            + " null AS image, event_materials.modified AS created_date, 11 AS main_feature_id FROM event_materials "
            + " LEFT JOIN event_other_category_connection ON row_id = material_id AND event_other_category_connection.status != 'I' "
            + "LEFT JOIN event_other_categories ON other_category_id = fk_other_category_id "
            + JOIN_EVENT_HOME_PAGE
            + JOIN_PRIVATE_MODULE
            + "WHERE event_materials.fk_event_id = ? AND (title LIKE ? OR event_other_categories.category_name LIKE ?) AND event_materials.status='A' AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) AND show_in_section = 'Y' "
            + "AND moduleid = ? " + "  ORDER BY hp.sort_order, title COLLATE NOCASE";

    /**
     * Exhibitor search with twenty placeholders: five event ids (subquery home page, small aux,
     * large aux, home page, WHERE), fourteen patterns, then the module feature id. The correlated
     * subquery builds location_map as 'map title - pin title' from the first pin by title on an
     * active map shown on the home page. That text is searched too. GROUP BY _id keeps one row per
     * exhibitor despite the category and aux joins.
     */
    private static final String EXHIBITOR = "SELECT DISTINCT exhibitor_id AS _id, "
            + "listing_menu_title AS header,event_exhibitors.fk_feature_id AS moduleid, exhibitor_name AS title, "
            + "NULL AS subtitle, NULL AS description , exhibitor_logo AS image, exhibitor_location,"
            + "(SELECT em.title ||' - '||emp.title FROM event_map_pins emp  "
            + "LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id  "
            + "JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A'  "
            + "JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? "
            + " WHERE emp.row_id = event_exhibitors.exhibitor_id AND emp.status = 'A' AND emp.fk_feature_id="
            + "8 ORDER BY emp.title LIMIT 1)  AS location_map , 8 AS main_feature_id "
            + " FROM  event_exhibitors LEFT JOIN event_other_category_connection ON row_id = exhibitor_id AND event_other_category_connection.status != 'I' "
            + "LEFT JOIN event_other_categories ON other_category_id = fk_other_category_id"
            + JOIN_SMALL_AUX
            + JOIN_LARGE_AUX
            + JOIN_PRIVATE_MODULE
            + JOIN_EVENT_HOME_PAGE
            + " WHERE event_exhibitors.fk_event_id = ? AND event_exhibitors.status = 'A' "
            + "AND (event_other_categories.category_name LIKE ? OR exhibitor_name LIKE ? OR exhibitor_text LIKE ? OR description LIKE ? OR exhibitor_location LIKE ? OR esad.value LIKE ? OR elad.value LIKE ? OR location_map LIKE ? OR exhibitor_website LIKE ? OR exhibitor_phone LIKE ? OR exhibitor_email LIKE ? OR facebook_url LIKE ? OR twitter_tag LIKE ? OR linkedin_url LIKE ? ) "
            + " AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) AND moduleid = ? "
            + "GROUP BY _id ORDER BY hp.sort_order, exhibitor_name COLLATE NOCASE";

    /**
     * CMS section search with five placeholders: two event ids, two patterns for title and
     * description, then the module feature id. Results are ordered by the section's own sort_order
     * rather than the home page's.
     */
    private static final String CMS = "SELECT DISTINCT section_id as _id, "
            + "listing_menu_title AS header, cms_sections.fk_feature_id AS moduleid, "
            + "section_title AS title, '' AS subtitle, null AS description, "
            + "icon_image AS image, cms_sections.modified AS created_date, "
            + "24 AS main_feature_id FROM cms_sections "
            + JOIN_EVENT_HOME_PAGE
            + "LEFT JOIN event_about_icons ON about_icon_id = fk_section_icon_id "
            + "WHERE cms_sections.fk_event_id=? AND (title LIKE ? OR description LIKE ?) "
            + "AND cms_sections.status='A' AND moduleid = ? "
            + "ORDER BY cms_sections.sort_order, title COLLATE NOCASE";

    /**
     * About-info search with four placeholders: two event ids, then two patterns. The module id is
     * fixed at 18, and there is no module-id filter.
     */
    private static final String ABOUT_INFO = "SELECT DISTINCT about_section_id as _id, "
            + "listing_menu_title AS header, 18 AS moduleid, "
            + "about_title AS title, '' AS subtitle, null AS description, "
            + "icon_image AS image, event_about_sections.modified AS created_date,"
            + " 18 AS main_feature_id FROM event_about_sections "
            + JOIN_EVENT_HOME_PAGE
            + "LEFT JOIN event_about_icons ON about_icon_id = fk_about_icon_id "
            + "WHERE event_about_sections.fk_event_id=? AND (title LIKE ? OR description LIKE ?) "
            + "AND event_about_sections.status='A' ORDER BY event_about_sections.sort_order, "
            + "title COLLATE NOCASE";
    /**
     * Attendee search. The leading placeholder supplies the moduleid column and is bound to "26".
     * Then come event ids for the home page join and WHERE, six patterns, and the module feature
     * id. The :_status token is replaced as text before use, because a single bound parameter
     * cannot expand into an IN list.
     */
    private static final String ATTENDEES = "SELECT DISTINCT profile_id AS _id , listing_menu_title AS header, ? AS moduleid, first_name ||' '||last_name AS title, "
            + " designation AS subtitle, company AS description, picture AS image, 'DUMMY' AS is_connected, 26 AS main_feature_id FROM acnt_profiles ap "
            + JOIN_EVENT_HOME_PAGE
            + " LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id  "
            + "WHERE ap.fk_event_id= ? "
            + "AND ap.status NOT IN (:_status) "
            + "AND searchable = 'Y'  AND (title LIKE ? OR nick_name LIKE ? OR company LIKE ? OR designation LIKE ? OR salutation LIKE ? OR website LIKE ?) AND moduleid = ? ORDER BY last_name COLLATE NOCASE";

    /**
     * Returns the loader for the universal search over all dashboard modules.
     */
    static SQLiteCursorLoader getSearchCursor(Context context, Bundle bundle) {
        // Assigned only as the last step of the try, so callers get null for a missing bundle, no
        // icons, no chosen query, short text or any exception.
        SQLiteCursorLoader cursorLoader = null;
        String query;
        // Matches everything, but at two characters it fails the length check at the end, so a
        // bundle without searchText yields no loader.
        String searchText = "%%";
        // Parallel to queryList: entry i holds the arguments for query i in placeholder order, so
        // the two lists are always appended together.
        ArrayList<String[]> arglist = new ArrayList<String[]>();
        ArrayList<String> queryList = new ArrayList<String>();
        String eveId = EventEdgeApplication.EVENT_ID;
        try {
            if (bundle != null) {
                if (bundle.containsKey("searchText"))
                    searchText = "%" + bundle.getString("searchText") + "%";
                ArrayList<ModuleVO> iconList = DashBoardDAO.getDashboardIcons();
                if (iconList != null && iconList.size() != 0) {
                    // Each matching icon adds its own entry, so two icons of the same main feature
                    // add two queries. For agenda and about info, which have no module filter,
                    // those entries are identical.
                    for (int index = 0, count = iconList.size(); index < count; index++) {
                        ModuleVO module = iconList.get(index);
                        //Agenda
                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 1 && CommonsDAO.hasFeatureOrExtra(1)) {
                            queryList.add(AGENDA);
                            arglist.add(new String[]{eveId, eveId, eveId, eveId, searchText, searchText, searchText,
                                    searchText});
                        }


                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 4) {
                            queryList.add(SPEAKERS);
                            // The last slot is this icon's feature id, so each speaker module on
                            // the dashboard is searched separately.
                            arglist.add(new String[]{eveId, eveId, eveId,
                                    eveId,
                                    searchText, searchText, searchText,
                                    searchText, searchText,
                                    String.valueOf(module.getFk_feature_id())});
                        }


                        // Attendees
                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 26) {
                            String status;
                            // When profiles may be shown before login, 'R' rows are kept;
                            // otherwise they are excluded along with 'D' and 'I'.
                            if (EventSettings.getBoolean("show_profile_before_login", eveId)) {
                                status = "'D', 'I'";
                            } else {
                                status = "'D', 'I', 'R'";
                            }
                            // The replacement text holds no '$' or '\', so replaceAll inserts it
                            // literally. The result varies per call, so the constant itself stays
                            // untouched.
                            query = ATTENDEES.replaceAll(":_status", status);
                            queryList.add(query);
                            // The first slot fills "? AS moduleid", which comes before the home
                            // page join in the text.
                            arglist.add(new String[]{String.valueOf(26), eveId,
                                    eveId, searchText, searchText, searchText, searchText,
                                    searchText, searchText, String.valueOf(module.getFk_feature_id())});
                        }

                        // Exhibitors
                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 8) {
                            queryList.add(EXHIBITOR);
                            // Matches EXHIBITOR's twenty placeholders: five event ids, fourteen
                            // patterns, one feature id.
                            arglist.add(new String[]{eveId, eveId, eveId, eveId, eveId,
                                    searchText, searchText, searchText, searchText,
                                    searchText, searchText, searchText, searchText,
                                    searchText, searchText, searchText, searchText,
                                    searchText, searchText,
                                    String.valueOf(module.getFk_feature_id())});
                        }
                        // Video
                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 6) {
                            queryList.add(VIDEO);
                            // Five values for VIDEO: home page event id, WHERE event id, title
                            // pattern, category pattern, feature id.
                            arglist.add(new String[]{eveId, eveId, searchText, searchText, String.valueOf(module.getFk_feature_id())});
                        }

                        // Document
                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 11) {
                            queryList.add(DOCUMENT);
                            // Same five-slot layout as video, bound to DOCUMENT's placeholders in
                            // text order.
                            arglist.add(new String[]{eveId, eveId, searchText, searchText, String.valueOf(module.getFk_feature_id())});
                        }

                        //CMS
                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 24) {
                            queryList.add(CMS);
                            // Five values for CMS: two event ids, the title and description
                            // patterns, and the feature id.
                            arglist.add(new String[]{eveId, eveId,
                                    searchText, searchText, String.valueOf(module.getFk_feature_id())});
                        }

                        //About Info
                        if (CommonsDAO.getMainFeatureId(module.getFk_feature_id()) == 18) {
                            queryList.add(ABOUT_INFO);
                            // No feature id is passed, matching the four placeholders of
                            // ABOUT_INFO.
                            arglist.add(new String[]{eveId, eveId,
                                    searchText, searchText});
                        }
                    }

                    // Requires more than the two wildcards, meaning at least one character of
                    // search text, and at least one chosen query.
                    if (searchText.length() > 2 && queryList.size() > 0)
                        cursorLoader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryList,
                                arglist);
                }
            }
        } catch (Exception e) {
            // Any failure while building, including from the DAO calls, is only printed. The
            // assignment above is the try's last step, so the method then returns null.
            e.printStackTrace();
        }
        return cursorLoader;
    }
}
