/*
 * Displays one profile row, looked up by the profile id in the intent together with the current
 * event id. onCreate inflates the layout into the base activity's middle area and calls
 * showProfile, which reads the row once, fills the texts and the picture, and wires each contact
 * row through setLink. Empty values hide their rows through setText, and an unknown id leaves only
 * a not-found message. The cursor is closed in the finally block on every path, and an exception
 * leaves the screen filled only as far as it got.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.AutoLinkClickListener;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

/**
 * Shows one profile of the current event from acnt_profiles: picture, name, designation, company
 * and the contact links. Each link row is handled by AutoLinkClickListener through its tags.
 */
public class ProfileDetailActivity extends BaseActivity {

    /**
     * Extra key written by the static getIntent and read back in onCreate.
     */
    private static final String ARG_PROFILE_ID = "arg_profile_id";

    /**
     * The row must match both the profile id and EventEdgeApplication.EVENT_ID, so a profile of
     * another event is reported as not found.
     */
    private static final String GET_PROFILE = "SELECT first_name, last_name, designation, company,"
            + " picture, email, phone, website, twitter_handle, linkedin_url FROM acnt_profiles"
            + " WHERE profile_id=? AND fk_event_id=?";

    /**
     * Link types understood by AutoLinkClickListener (R.string.tag_type).
     */
    private static final String TYPE_EMAIL = "2";
    private static final String TYPE_PHONE = "3";
    private static final String TYPE_WEBSITE = "4";
    private static final String TYPE_TWITTER = "17";
    // A plain link type: opened in the in-app web view.
    private static final String TYPE_LINKEDIN = "18";

    /**
     * Root of the inflated layout; showProfile and setLink find every view under it, so it must be
     * set before showProfile runs.
     */
    private View view;

    /**
     * Static overload beside Activity.getIntent(); the instance method with no arguments is still
     * what onCreate reads.
     */
    public static Intent getIntent(Context context, String profileId) {
        Intent intent = new Intent(context, ProfileDetailActivity.class);
        intent.putExtra(ARG_PROFILE_ID, profileId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackButton();
        setModuleName(getString(R.string.profile_detail_title));

        view = LayoutInflater.from(this).inflate(R.layout.profile_detail, getMiddleContent());

        showProfile(getIntent().getStringExtra(ARG_PROFILE_ID));
    }

    private void showProfile(String profileId) {
        RoundedImageView picture = (RoundedImageView) view.findViewById(R.id.profileDetailPicture);
        CustomTextView txtName = (CustomTextView) view.findViewById(R.id.profileDetailName);
        CustomTextView txtDesignation = (CustomTextView) view.findViewById(R.id.profileDetailDesignation);
        CustomTextView txtCompany = (CustomTextView) view.findViewById(R.id.profileDetailCompany);

        picture.setDefaultImageResId(R.drawable.profile_detail_default_picture);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // String.valueOf on a null profile id gives the text "null", which matches no row and
            // leads to the not-found branch.
            cursor = db.rawQuery(GET_PROFILE, new String[]{String.valueOf(profileId), EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                // Each part is trimmed and null becomes "", so a first name with no last name
                // gives "X " and trim drops the space; both missing gives "", which hides the name
                // view.
                String name = (getValue(cursor, "first_name") + " " + getValue(cursor, "last_name")).trim();
                setText(txtName, name);
                setText(txtDesignation, getValue(cursor, "designation"));
                setText(txtCompany, getValue(cursor, "company"));

                String pictureName = getValue(cursor, "picture");
                if (!TextUtils.isEmpty(pictureName)) {
                    // The column holds only a file name; the full URL is the base URL, then the
                    // path resource, then that name.
                    picture.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + pictureName,
                            EventEdgeApplication.mImageLoader);
                } else {
                    picture.setImageUrl(null, EventEdgeApplication.mImageLoader);
                }

                // The name is the title of a link opened in the web view.
                AutoLinkClickListener linkClickListener = new AutoLinkClickListener(this, getString(R.string.profile_detail_title), name);
                String twitter = getValue(cursor, "twitter_handle");
                // AutoLinkClickListener treats only a value starting with "@" as a handle.
                if (!TextUtils.isEmpty(twitter) && !twitter.startsWith("@")) {
                    // For example "event" becomes "@event", while "@event" is left as it is.
                    twitter = "@" + twitter;
                }
                setLink(R.id.profileDetailEmail, TYPE_EMAIL, getValue(cursor, "email"), linkClickListener);
                setLink(R.id.profileDetailPhone, TYPE_PHONE, getValue(cursor, "phone"), linkClickListener);
                setLink(R.id.profileDetailWebsite, TYPE_WEBSITE, getValue(cursor, "website"), linkClickListener);
                setLink(R.id.profileDetailTwitter, TYPE_TWITTER, twitter, linkClickListener);
                setLink(R.id.profileDetailLinkedIn, TYPE_LINKEDIN, getValue(cursor, "linkedin_url"), linkClickListener);
            } else {
                // Unknown profile: only the message is shown.
                picture.setImageUrl(null, EventEdgeApplication.mImageLoader);
                setText(txtName, getString(R.string.profile_detail_not_found));
                txtDesignation.setVisibility(View.GONE);
                txtCompany.setVisibility(View.GONE);
                view.findViewById(R.id.profileDetailContacts).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // A failed query is only logged; views filled before the failure keep their values and
            // the rest keep their layout defaults.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the not-found branch and after an exception, when
            // cursor may still be null if rawQuery threw.
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * A null column reads as "".
     */
    private static String getValue(Cursor cursor, String column) {
        // Every column name passed here must be in the SELECT list of GET_PROFILE.
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value == null ? "" : value.trim();
    }

    /**
     * Null and empty both hide the view with GONE, so it takes no space; any other text also makes
     * the view VISIBLE.
     */
    private static void setText(CustomTextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty value hides the row; otherwise the row shows the value and opens it on a click.
     */
    private void setLink(int viewId, String type, String url, AutoLinkClickListener listener) {
        CustomTextView txtLink = (CustomTextView) view.findViewById(viewId);
        setText(txtLink, url);
        if (!TextUtils.isEmpty(url)) {
            // The type and URL ride on the view as tags keyed by two string ids, which lets one
            // shared listener tell the five rows apart.
            txtLink.setTag(R.string.tag_type, type);
            txtLink.setTag(R.string.tag_url, url);
            txtLink.setOnClickListener(listener);
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }
}
