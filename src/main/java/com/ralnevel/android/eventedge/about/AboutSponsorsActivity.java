/*
 * Lists the open event's active sponsors. onCreate inflates the list under the base top bar, fills
 * a SponsorAdapter once from getSponsors and handles taps in onItemClick. getSponsors reads
 * event_sponsors for EventEdgeApplication.EVENT_ID on the calling thread, here the main thread,
 * and any failure yields a shorter or empty list. The list is not reloaded while the screen stays
 * open.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * The current event's sponsors (table event_sponsors): logo, name and link. A row with a link
 * opens it in the web view. The "showBack" extra shows a back button instead of home.
 */
public class AboutSponsorsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Only rows with status 'A' are returned, ordered by sort_order and then by name ignoring
     * case, so equal sort_order values come out alphabetically, for example "acme" before "Beta".
     * The columns are read by index 0 to 2 below, so their order must stay.
     */
    private static final String GET_SPONSORS = "SELECT sponsor_name, sponsor_logo, sponsor_url FROM event_sponsors "
            + "WHERE fk_event_id=? AND status='A' ORDER BY sort_order, sponsor_name COLLATE NOCASE";

    private SponsorAdapter adapter;

    /**
     * Plain holder for one row; logo and url may be null or empty.
     */
    static class Sponsor {
        String name;
        String logo;
        String url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated and attached straight into the middle area, so the returned view is that
        // container and the lookups below search inside it.
        View view = LayoutInflater.from(this).inflate(R.layout.sponsors_list, getMiddleContent());

        Bundle extras = getIntent().getExtras();
        // Only the presence of the key matters, not its value.
        if (extras != null && extras.containsKey("showBack")) {
            setBackButton();
        } else {
            setHomeButton();
        }
        setModuleName(getString(R.string.sponsors_title));

        ListView listView = (ListView) view.findViewById(R.id.sponsors_list);
        // The empty view appears whenever the adapter has no rows, including after a failed query.
        listView.setEmptyView(view.findViewById(R.id.sponsors_empty));
        adapter = new SponsorAdapter(this, getSponsors());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    static ArrayList<Sponsor> getSponsors() {
        ArrayList<Sponsor> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // The open event id is the single bound argument.
            cursor = db.rawQuery(GET_SPONSORS, new String[]{EventEdgeApplication.EVENT_ID});
            while (cursor.moveToNext()) {
                Sponsor sponsor = new Sponsor();
                sponsor.name = cursor.getString(0);
                sponsor.logo = cursor.getString(1);
                sponsor.url = cursor.getString(2);
                list.add(sponsor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is handed to DatabaseUtil.closeResource on every path, whether the loop
            // finished or threw.
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Sponsor sponsor = adapter.getItem(position);
        // Tapping a row without a link does nothing.
        if (!TextUtils.isEmpty(sponsor.url)) {
            startActivity(WebViewActivityNew.getIntent(this, sponsor.url, sponsor.name, true));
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

    /**
     * Holds the list given at construction; the position doubles as the row id.
     */
    private class SponsorAdapter extends BaseAdapter {
        private final ArrayList<Sponsor> list;
        private final LayoutInflater inflater;

        SponsorAdapter(Context context, ArrayList<Sponsor> list) {
            this.list = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Sponsor getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so every field below is set each time to overwrite the previous
            // sponsor's values.
            if (view == null) {
                view = inflater.inflate(R.layout.sponsors_list_item, parent, false);
            }
            Sponsor sponsor = getItem(position);
            NetworkImageView logo = (NetworkImageView) view.findViewById(R.id.sponsors_logo);
            TextView name = (TextView) view.findViewById(R.id.sponsors_name);
            TextView link = (TextView) view.findViewById(R.id.sponsors_link);

            // The default logo shows while loading and when no URL is set.
            logo.setDefaultImageResId(R.drawable.sponsors_default_logo);
            if (TextUtils.isEmpty(sponsor.logo)) {
                // A null URL clears any image left by a recycled row and shows the default.
                logo.setImageUrl(null, EventEdgeApplication.mImageLoader);
            } else {
                // The full logo URL is the base URL, then the iconimageurl path, then the stored
                // file name.
                logo.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.iconimageurl) + sponsor.logo,
                        EventEdgeApplication.mImageLoader);
            }
            name.setText(sponsor.name);
            // A null url gives empty text, and the link line is hidden whenever there is no link.
            link.setText(sponsor.url == null ? "" : sponsor.url);
            link.setVisibility(TextUtils.isEmpty(sponsor.url) ? View.GONE : View.VISIBLE);
            return view;
        }
    }
}
