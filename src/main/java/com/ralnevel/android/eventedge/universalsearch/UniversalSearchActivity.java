/*
 * Runs a search across modules as the user types and lists the hits. search() either clears the
 * list or restarts a single loader whose cursor comes from UniversalSearchDAO.getSearchCursor. The
 * results come back to onLoadFinished, which swaps them into a hand-bound SimpleCursorAdapter.
 * Because the combined cursor's rows come from different queries, every column is looked up by
 * name for each row, and a missing column reads as null or 0. A tap opens CMSListActivity or
 * ProfileDetailActivity depending on the row's main_feature_id.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.cms.CMSDAO;
import com.ralnevel.android.eventedge.cms.CMSListActivity;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.ui.CustomSearchView;

/**
 * Searches the dashboard's modules (UniversalSearchDAO) for the typed text. Rows show their
 * module as a header where it changes; a CMS row opens its section and an attendee row the
 * profile, other rows only show.
 */
public class UniversalSearchActivity extends BaseActivity implements CustomSearchView.SearchViewListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * The id of the single search loader; restartLoader and destroyLoader both use it.
     */
    private static final int LOADER_ID = 53;
    /**
     * The bundle key under which search() passes the text to UniversalSearchDAO.
     */
    static final String ARG_SEARCH_TEXT = "searchText";

    private CustomSearchView searchView;
    private ListView listView;
    private TextView emptyView;
    private SearchAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(this).inflate(R.layout.usearch_main, getMiddleContent());
        setBackButton();
        setModuleName(getString(R.string.usearch_title));

        searchView = (CustomSearchView) view.findViewById(R.id.usearch_search);
        listView = (ListView) view.findViewById(R.id.usearch_list);
        emptyView = (TextView) view.findViewById(R.id.usearch_empty);

        searchView.setHint(getString(R.string.usearch_hint));
        // Sorting is switched off, which is why onSort is empty.
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);

        adapter = new SearchAdapter(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        // Before the first search the empty view shows nothing instead of a "no results" message.
        emptyView.setText("");
    }

    private void search(String text) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SEARCH_TEXT, text);
        // No loader for an empty search or when no module can be searched: the list is cleared.
        if (TextUtils.isEmpty(text.trim()) || UniversalSearchDAO.getSearchCursor(this, bundle) == null) {
            getSupportLoaderManager().destroyLoader(LOADER_ID);
            adapter.changeCursor(null);
            emptyView.setText(TextUtils.isEmpty(text.trim()) ? "" : getString(R.string.usearch_no_results));
            return;
        }
        // restartLoader drops the loader for the previous text, so only the latest query delivers
        // a cursor.
        getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return UniversalSearchDAO.getSearchCursor(this, bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor also closes the cursor it replaces.
        adapter.changeCursor(cursor);
        // The no-results text is set only now, so it appears only when the finished query returns
        // no rows.
        emptyView.setText(R.string.usearch_no_results);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor when the loader discards it.
        adapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null) {
            return;
        }
        // getInt returns 0 when the column is missing, so such rows match neither branch and do
        // nothing when tapped.
        int mainFeatureId = getInt(cursor, "main_feature_id");
        String rowId = getString(cursor, "_id");
        // Rows with main_feature_id 24 open CMSListActivity for the row's module and id.
        if (mainFeatureId == 24) {
            int featureId = getInt(cursor, "moduleid");
            // A section with children opens its list; a leaf opens its detail.
            boolean isLeaf = !CMSDAO.getCMSsubCategory(rowId, String.valueOf(featureId));
            Intent intent = CMSListActivity.getIntent(this, featureId, rowId, isLeaf);
            // The row's title is passed on for the next screen's header, along with the request to
            // show a back button.
            intent.putExtra("extra_title", getString(cursor, "title"));
            intent.putExtra("showBack", true);
            startActivity(intent);
        } else if (mainFeatureId == 26) {
            // Rows with main_feature_id 26 open the profile whose id is the row's _id.
            startActivity(ProfileDetailActivity.getIntent(this, rowId));
        }
    }

    /**
     * Column lookups per row: the queries of the combined cursor name their columns differently
     * (an agenda row has agenda_title instead of title).
     */
    static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column this row's query lacks; that case and SQL NULL
        // both give null.
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column or a NULL value both give 0.
        return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
    }

    static String getTitle(Cursor cursor) {
        String title = getString(cursor, "title");
        // Falls back to agenda_title, and returns null when neither column has a value.
        return title != null ? title : getString(cursor, "agenda_title");
    }

    /**
     * Binds each row by hand because the column positions differ between the modules' queries.
     */
    private static class SearchAdapter extends SimpleCursorAdapter {

        SearchAdapter(Context context) {
            // The from and to arrays are empty, so the base class binds nothing itself. The cursor
            // starts as null, and flag 0 registers no content observer.
            super(context, R.layout.usearch_list_item, null, new String[0], new int[0], 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView header = (TextView) view.findViewById(R.id.usearch_header);
            TextView title = (TextView) view.findViewById(R.id.usearch_title);
            TextView subtitle = (TextView) view.findViewById(R.id.usearch_subtitle);

            String headerText = getString(cursor, "header");
            boolean showHeader = true;
            int position = cursor.getPosition();
            // The header is shown only on the first row of each group. This is checked by peeking
            // at the previous row: headers A, A, B show at positions 0 and 2 and hide at 1.
            if (position > 0 && cursor.moveToPosition(position - 1)) {
                showHeader = !TextUtils.equals(headerText, getString(cursor, "header"));
                // The cursor must be moved back, because the title and subtitle below are read
                // from the current row.
                cursor.moveToPosition(position);
            }
            header.setText(headerText);
            // An empty header stays hidden even at the start of a group.
            header.setVisibility(showHeader && !TextUtils.isEmpty(headerText) ? View.VISIBLE : View.GONE);

            title.setText(getTitle(cursor));
            String subtitleText = getString(cursor, "subtitle");
            // placeholders some queries select instead of a subtitle
            if ("DUMMY".equals(subtitleText)) {
                subtitleText = null;
            }
            subtitle.setText(subtitleText);
            // A null subtitle, or one cleared from the placeholder, hides the line.
            subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSearch(CharSequence query, int sortingPosition) {
        // sortingPosition is ignored because sorting is disabled.
        search(query.toString());
    }

    @Override
    public void onSearchClear() {
        // Clearing the field runs an empty search, which destroys the loader and blanks the list.
        search("");
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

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
