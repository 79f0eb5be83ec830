/*
 * Lists one tab of speakers and lets the user star them. The list, search text, sort and feature
 * are kept in fields, which are filled from the arguments in onCreate and from any bundle given to
 * load(). The adapter exists only between onCreateView and onDestroyView, and refresh() does
 * nothing outside that span. refresh() always re-queries SpeakerDAO with the current fields and
 * hands the result to the adapter. A star tap toggles the favourite in SpeakerDAO, reloads this
 * tab and broadcasts ACTION_REFRESH so the activity can reload its other tabs.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

/**
 * One speakers tab: the Featured, All or Favorited people of a module's feature. load() re-runs
 * the query with a bundle holding searchtext, sortFlag and extra_feature_id. The star on a row
 * toggles a favourite and tells SpeakerActivity to reload (ACTION_REFRESH).
 */
public class SpeakerListFragment extends Fragment {

    public static String TAG = SpeakerListFragment.class.getSimpleName();

    private static final String ARG_LIST_TAB = "extra_list_tab";
    private static final String ARG_FEATURE_ID = "extra_feature_id";
    /**
     * The search and sort keys are the ones in the bundle passed to load(), so readBundle can read
     * either that bundle or the fragment's arguments.
     */
    private static final String ARG_SEARCH_TEXT = "searchtext";
    private static final String ARG_SORT_FLAG = "sortFlag";

    /**
     * Kept in fields too: SpeakerActivity replaces the arguments of a search fragment with its
     * search bundle, which has no tab.
     */
    private Constants.ListTab listTab = Constants.ListTab.All;
    /**
     * Passed to SpeakerDAO.getSpeakers and used to look up the module's empty-list text.
     */
    private int featureId;
    private String searchText = "";
    private int sortFlag = SpeakerActivity.SORT_MODE;

    private ListView listView;
    private TextView emptyView;
    private SpeakerAdapter adapter;

    /**
     * The fields are set directly and also stored in the arguments. When the system recreates a
     * fragment it uses the no-argument constructor and restores only the arguments, which onCreate
     * then reads back.
     */
    public static SpeakerListFragment getInstance(Constants.ListTab tab, int featureId) {
        SpeakerListFragment fragment = new SpeakerListFragment();
        fragment.listTab = tab;
        fragment.featureId = featureId;

        Bundle args = new Bundle();
        args.putSerializable(ARG_LIST_TAB, tab);
        args.putInt(ARG_FEATURE_ID, featureId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readBundle(getArguments());
    }

    /**
     * Only keys that are present overwrite a field, so a partial bundle keeps the other values.
     * For example, a search bundle holding only searchtext and sortFlag leaves listTab as it was.
     */
    private void readBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (bundle.containsKey(ARG_LIST_TAB)) {
            listTab = (Constants.ListTab) bundle.getSerializable(ARG_LIST_TAB);
        }
        if (bundle.containsKey(ARG_FEATURE_ID)) {
            featureId = bundle.getInt(ARG_FEATURE_ID);
        }
        if (bundle.containsKey(ARG_SEARCH_TEXT)) {
            searchText = bundle.getString(ARG_SEARCH_TEXT);
        }
        if (bundle.containsKey(ARG_SORT_FLAG)) {
            sortFlag = bundle.getInt(ARG_SORT_FLAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.speaker_list_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.speaker_listview);
        emptyView = (TextView) view.findViewById(R.id.speaker_empty);
        // The ListView shows emptyView whenever the adapter's count is 0.
        listView.setEmptyView(emptyView);
        // A non-null adapter marks the view as live; load() and refresh() check it before touching
        // the list.
        adapter = new SpeakerAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The module's own empty text is looked up by featureId, with speaker_no_entries passed as
        // the fallback.
        emptyView.setText(CommonsDAO.getModuleEmptyText(featureId, getString(R.string.speaker_no_entries)));
        // The first load uses the values from the arguments or from any load() call made before
        // the view existed.
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields makes a later load() or toggle reload nothing until onCreateView
        // builds a new adapter.
        listView = null;
        emptyView = null;
        adapter = null;
    }

    /**
     * Takes the search text, sort and feature from the bundle (when given) and reloads the list.
     * Before the view exists the values are kept for the first load; restart false only loads a
     * list that is not shown yet.
     */
    public void load(boolean restart, Bundle bundle) {
        readBundle(bundle);
        // Without an adapter the values are only stored. With restart false, a tab that already
        // shows rows keeps them: load(false, b) on a tab with 5 speakers only updates the fields,
        // and load(true, b) reloads.
        if (adapter != null && (restart || adapter.getCount() == 0)) {
            refresh();
        }
    }

    private void refresh() {
        if (adapter == null) {
            return;
        }
        // setList replaces the whole list and notifies the ListView, so the rows, stars and empty
        // view all update together.
        adapter.setList(SpeakerDAO.getSpeakers(listTab, featureId, searchText, sortFlag));
    }

    private void toggleFavorite(SpeakerDAO.SpeakerVO speaker) {
        // The favourite is toggled first so that the reload below and the broadcast both see the
        // new state.
        SpeakerDAO.toggleFavorite(speaker.getPersonId());
        refresh();
        // getActivity() is null once the fragment is detached; in that case only this tab is
        // reloaded.
        Context context = getActivity();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SpeakerActivity.ACTION_REFRESH));
        }
    }

    private class SpeakerAdapter extends BaseAdapter {
        /**
         * Starts empty so that getCount() is 0 before the first setList.
         */
        private ArrayList<SpeakerDAO.SpeakerVO> list = new ArrayList<>();
        private final LayoutInflater inflater;
        private final Context context;

        SpeakerAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        void setList(ArrayList<SpeakerDAO.SpeakerVO> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public SpeakerDAO.SpeakerVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The person id serves as the stable row id.
            return list.get(position).getPersonId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as it is, so every view in it is set again below.
            if (view == null) {
                view = inflater.inflate(R.layout.speaker_list_item, parent, false);
            }
            final SpeakerDAO.SpeakerVO speaker = getItem(position);

            ImageView picture = (ImageView) view.findViewById(R.id.speaker_picture);
            TextView name = (TextView) view.findViewById(R.id.speaker_name);
            TextView jobTitle = (TextView) view.findViewById(R.id.speaker_job_title);
            TextView company = (TextView) view.findViewById(R.id.speaker_company);
            ImageView star = (ImageView) view.findViewById(R.id.speaker_star);

            // Without an image loader every row shows the default picture.
            if (EventEdgeApplication.mImageLoader == null) {
                picture.setImageResource(R.drawable.speaker_default_picture);
            } else {
                // an empty URL shows the placeholder and drops a load still pending for a recycled row
                String url = TextUtils.isEmpty(speaker.getImage()) ? null
                        : UrlUtil.EE_BASE_URL + context.getString(R.string.profile_image_path) + speaker.getImage();
                EventEdgeApplication.mImageLoader.get(url, picture, ContextCompat.getDrawable(context, R.drawable.speaker_default_picture));
            }
            name.setText(speaker.getName());
            setOptionalText(jobTitle, speaker.getJobTitle());
            setOptionalText(company, speaker.getCompany());

            // The content description names the action a tap would perform: unstar when the
            // speaker is a favourite, star when not.
            star.setImageResource(speaker.isFavorite() ? R.drawable.speaker_star_on : R.drawable.speaker_star_off);
            star.setContentDescription(context.getString(speaker.isFavorite() ? R.string.speaker_unstar : R.string.speaker_star));
            // A new listener is set on every bind because the row may be recycled; it captures
            // this position's speaker.
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite(speaker);
                }
            });
            return view;
        }

        /**
         * A null or empty value hides the view entirely, so the rows of speakers with no job title
         * or company collapse.
         */
        private void setOptionalText(TextView textView, String text) {
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
