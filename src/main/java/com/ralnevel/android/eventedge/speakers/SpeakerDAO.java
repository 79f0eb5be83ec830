/*
 * Lists the people of one speakers feature of the current event and toggles the user's stars on
 * them. getSpeakers starts from a fixed query that left-joins event_people to speaker_favorites.
 * It then appends the tab filter, the search condition and an ORDER BY, adding bind values in the
 * same order as their placeholders, and turns each row into a SpeakerVO. toggleFavorite reads the
 * star first and then deletes or inserts it. Database errors are printed, leaving an empty or
 * partly filled list, or false.
 */
package com.ralnevel.android.eventedge.speakers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * The current event's people of a speakers module (table event_people) and the user's starred
 * ones (table speaker_favorites, per event).
 */
public class SpeakerDAO {

    /**
     * The LEFT JOIN keeps people without a star, and is_favorite is 1 only when a star for the
     * same event exists; the trailing space lets further clauses follow directly.
     */
    private static final String GET_SPEAKERS = "SELECT ep.person_id, ep.first_name, ep.last_name, ep.job_title, "
            + "ep.company_name, ep.person_image, sf.person_id IS NOT NULL AS is_favorite "
            + "FROM event_people ep "
            + "LEFT JOIN speaker_favorites sf ON sf.person_id = ep.person_id AND sf.fk_event_id = ep.fk_event_id "
            + "WHERE ep.fk_event_id=? AND ep.fk_feature_id=? AND ep.status='A' ";

    /**
     * All three statements bind the event first and the person second, so toggleFavorite passes
     * them one array.
     */
    private static final String IS_FAVORITE = "SELECT COUNT(person_id) FROM speaker_favorites WHERE fk_event_id=? AND person_id=?";
    private static final String ADD_FAVORITE = "INSERT OR REPLACE INTO speaker_favorites (fk_event_id, person_id) VALUES (?, ?)";
    private static final String DELETE_FAVORITE = "DELETE FROM speaker_favorites WHERE fk_event_id=? AND person_id=?";

    /**
     * Fields are package-private and filled only by getSpeakers.
     */
    public static class SpeakerVO {
        int personId;
        String firstName;
        String lastName;
        String jobTitle;
        String company;
        String image;
        boolean favorite;

        public int getPersonId() {
            return personId;
        }

        public String getName() {
            // Null parts become "" and trim drops the spare space, so a person with only a last
            // name shows just that name.
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public String getCompany() {
            return company;
        }

        public String getImage() {
            return image;
        }

        public boolean isFavorite() {
            return favorite;
        }
    }

    /**
     * The active people of a feature for one tab: Featured (is_featured = 1), Favorited (starred)
     * or All. A search text matches the name, job title or company; sortFlag is one of
     * SpeakerActivity's SORT_BY_* values.
     */
    public static ArrayList<SpeakerVO> getSpeakers(Constants.ListTab tab, int featureId, String searchText, int sortFlag) {
        ArrayList<SpeakerVO> list = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        args.add(EventEdgeApplication.EVENT_ID);
        args.add(String.valueOf(featureId));

        StringBuilder sql = new StringBuilder(GET_SPEAKERS);
        // Featured needs is_featured = 1, Favorited keeps rows where the join found a star, and
        // any other tab, null included, adds no filter.
        if (tab == Constants.ListTab.Featured) {
            sql.append("AND ep.is_featured = 1 ");
        } else if (tab == Constants.ListTab.Favorited) {
            sql.append("AND sf.person_id IS NOT NULL ");
        }
        if (!TextUtils.isEmpty(searchText)) {
            // The trimmed text is wrapped in %, so it matches anywhere. The name side joins first
            // and last with a space and IFNULL, so a full "first last" search matches and a NULL
            // part doesn't null the whole name. One pattern is bound three times, once per
            // placeholder.
            String like = "%" + searchText.trim() + "%";
            sql.append("AND (IFNULL(ep.first_name, '') || ' ' || IFNULL(ep.last_name, '') LIKE ? OR ep.job_title LIKE ? OR ep.company_name LIKE ?) ");
            args.add(like);
            args.add(like);
            args.add(like);
        }
        // An unknown sort flag falls back to last name, then first name, both case-insensitive.
        switch (sortFlag) {
            case SpeakerActivity.SORT_BY_FNAME:
                sql.append("ORDER BY ep.first_name COLLATE NOCASE, ep.last_name COLLATE NOCASE");
                break;
            case SpeakerActivity.SORT_BY_SPEACKING:
                // people without a speaking order come last
                sql.append("ORDER BY ep.speaking_order IS NULL, ep.speaking_order, ep.last_name COLLATE NOCASE");
                break;
            default:
                sql.append("ORDER BY ep.last_name COLLATE NOCASE, ep.first_name COLLATE NOCASE");
                break;
        }

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Bind order is event, feature, then the three search patterns when a search is given.
            cursor = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
            while (cursor.moveToNext()) {
                SpeakerVO vo = new SpeakerVO();
                vo.personId = cursor.getInt(0);
                vo.firstName = cursor.getString(1);
                vo.lastName = cursor.getString(2);
                vo.jobTitle = cursor.getString(3);
                vo.company = cursor.getString(4);
                vo.image = cursor.getString(5);
                // is_favorite comes from a SQL comparison, so it is 1 or 0.
                vo.favorite = cursor.getInt(6) == 1;
                list.add(vo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * Stars or unstars a person for the current event and returns the new state.
     */
    public static boolean toggleFavorite(int personId) {
        Cursor cursor = null;
        boolean favorite = false;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String[] args = new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(personId)};
            cursor = db.rawQuery(IS_FAVORITE, args);
            // Read and write are two separate steps; ADD_FAVORITE uses INSERT OR REPLACE, so
            // inserting an existing star doesn't fail.
            boolean wasFavorite = cursor.moveToFirst() && cursor.getInt(0) > 0;
            if (wasFavorite) {
                db.execSQL(DELETE_FAVORITE, args);
            } else {
                db.execSQL(ADD_FAVORITE, args);
            }
            favorite = !wasFavorite;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // On any error the result is false, whatever the stored state.
        return favorite;
    }
}
