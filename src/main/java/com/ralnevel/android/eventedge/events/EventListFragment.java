/*
 * Shows a list of events (upcoming or past, chosen by the ARG_EVENT_TIME argument) that a cursor
 * loader from EventDAO.getEvents fills, and binds each row through a custom view binder that
 * builds icon URLs, formats date ranges, colours a status tag and highlights the row whose id
 * equals EventEdgeApplication.EVENT_ID. Tapping a row settles a language for that event in one of
 * three ways: it reuses the saved one, takes the only supported one, or asks LanguageListActivity.
 * Once a language is chosen, login settings are fetched in the background and EventListActivity
 * opens the event. Local broadcasts either restart the loader with new search and sort arguments
 * or only mark its content as changed. onActivityCreated must run before any row binds, because it
 * sets the formats, base URL and default drawable; onLoadFinished caches the column indices.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguageCode;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class EventListFragment extends BaseCustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Values of the cursor's running_now column; the binder treats any other value as a past
     * event.
     */
    public static final int EVENT_NOW = 1;              //Event is now
    public static final int EVENT_UPCOMING = 2;         //Event is up coming

    /**
     * The receiver handles this action and ACTION_SORT the same way: it only marks the existing
     * loader's content as changed, so the loader keeps its current arguments.
     */
    static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.events.EventListFragment";
    public static final String ACTION_SORT = "com.ralnevel.android.eventedge.events.ACTION_SORT";
    /**
     * The only action whose EXTRA_SEARCH and EXTRA_SORT extras are copied into a fresh loader
     * bundle; EXTRA_SORT falls back to 0 when it is absent.
     */
    public static final String ACTION_SEARCH_SORT = "com.ralnevel.android.eventedge.events.ACTION_SEARCH_SORT";
    public static final String EXTRA_SEARCH = "extra_search";
    public static final String EXTRA_SORT = "extra_sort";

    /**
     * One loader id shared by initLoader, restartLoader and the receiver's getLoader lookup.
     */
    private static final int LOADER_ID = 1;
    /**
     * Display pattern for each end of the date range, for example "Mar 05, 2018".
     */
    private static final String EVENT_DATE_FORMAT = "MMM dd, yyyy";
    /**
     * Matched in onActivityResult to pick up the language chosen in LanguageListActivity.
     */
    private static final int REQ_SELECT_LANGUAGE = 111;

    /**
     * onActivityCreated dereferences getArguments(), so the caller has to attach an arguments
     * bundle with ARG_EVENT_TIME to the returned fragment.
     */
    public static EventListFragment newInstance() {

        return new EventListFragment();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListShownNoAnimation(true);
        Bundle arguments = getArguments();
        // Kept so the empty message and later search bundles keep the same upcoming or past
        // filter.
        eventTime = arguments.getSerializable(ARG_EVENT_TIME);
        // The whole arguments bundle becomes the loader's args, which EventDAO.getEvents receives
        // in onCreateLoader.
        load(arguments, false);
        getListView().setOnItemClickListener(this);
        imageBaseUrl = UrlUtil.EE_BASE_URL + getString(R.string.events_icon_path);
        // Both formats must exist before the binder runs: it parses the DB date string with the
        // first and renders it with the second.
        dbDateFormat = DateUtil.getDbDateParser();
        displayDateFormat = new SimpleDateFormat(EVENT_DATE_FORMAT);
        defaultDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shape_flat_gray_light_rounded);
        // Paired with the unregister call in onDestroy.
        registerForSearchBroadcastReceiver();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return EventDAO.getEvents(getActivity(), bundle);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor reference so the adapter stops reading a cursor the loader is about to
        // release.
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is created on the first result only; initAdapter also resolves the tag
        // colours the binder uses.
        if (adapter == null) {
            initAdapter();
        }
        // CursorAdapter.changeCursor closes the previous cursor, so no earlier result stays open.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();

        if (cursor != null) {

            // Upcoming shows the upcoming message; any other eventTime, including Past, shows the
            // past one.
            if (cursor.getCount() == 0){
                setEmptyViewToListFragment
                        (getString(eventTime == EventTime.Upcoming ?
                                        R.string.events_not_available_upcoming :
                                        R.string.events_not_available_past)
                                , R.drawable.blank_event_list_indicator);
            }

            // Cached for the view binder, which reads these columns through the fields rather than
            // through the columnIndex it is handed (except for the tag).
            columnEventId = cursor.getColumnIndex("_id");
            columnEventIcon = cursor.getColumnIndex("icon");
            columnStartDate = cursor.getColumnIndex("start_date");
            columnEndDate = cursor.getColumnIndex("end_date");
        }
    }

    /**
     * Created on first use and reused for every later showProgressDialog call.
     */
    private ProgressDialog pd;
    private int columnEventId;


    /**
     * params[0] is the event id and params[1] the language id; the event id is passed through to
     * onPostExecute, which opens that event.
     */
    private class FetchLoginSettings extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... params) {
            // The result of the fetch is not checked; onPostExecute opens the event either way.
            EventDAO.fetchAndSaveLoginSettings(params[0], params[1]);
            return params[0];
        }

        @Override
        protected void onPostExecute(String eventId) {
            super.onPostExecute(eventId);

            stopProgressDialog();
            // A fragment left (or recreated) during the fetch has no activity to open the event.
            if (getActivity() != null) {
                ((EventListActivity) getActivity()).openEvent(eventId);
            }
        }
    }

    public void showProgressDialog(String msg) {
        if (pd == null) {
            pd = new ProgressDialog(getActivity());
        }
        pd.setMessage(msg);
        pd.show();
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    public void stopProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    private void initAdapter() {
        // The from and to arrays pair by position, so event_name goes to txtEventName and _id goes
        // to eventListItemMain. The binder handles four of the views, and event_name and location
        // fall back to plain text binding. The cursor starts as null, and flags 0 register no
        // auto-requery observer.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.event_list_item,
                null,
                new String[]
                        {
                                "event_name",
                                "icon",
                                "location",
                                "start_date",
                                "running_now",
                                "_id"
                        },
                new int[]{R.id.txtEventName,
                        R.id.ivEventIcon,
                        R.id.txtEventLocation,
                        R.id.txtEventDate,
                        R.id.txtEventTag,
                        R.id.eventListItemMain}, 0);

        adapter.setViewBinder(listViewBinder);
        setListShownNoAnimation(true);
        getListView().setAdapter(adapter);

        colorTagNow = ContextCompat.getColor(getContext(), R.color.event_list_tag_now);
        colorTagComingUp = ContextCompat.getColor(getContext(), R.color.event_list_tag_coming_up);
        colorTagPast = ContextCompat.getColor(getContext(), R.color.event_list_tag_past);
        // ARGB string with partial alpha, so the highlighted row stays see-through.
        selectedRowColor = GraphicsUtil.parseColor("#66BFBFBF");
    }


    /**
     * With restart false, initLoader reuses a loader that already exists and ignores the new
     * bundle. With true, restartLoader replaces it so the bundle takes effect. forceLoad starts
     * the query at once in both cases, and any exception is printed and swallowed.
     */
    public void load(Bundle bundle, boolean restart) {
        try {
            if (!restart) {
                getLoaderManager()
                        .initLoader(LOADER_ID, bundle, this)
                        .forceLoad();
            } else {
                getLoaderManager()
                        .restartLoader(LOADER_ID, bundle, this)
                        .forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // With a cursor adapter, id is the row's _id value.
        String eventId = String.valueOf(id);
        boolean hasMultiLang = SharedPreferenceUtil.getBoolean("multi_lang", false);
        String supportedLangs = EventDAO.getSupportedLanguage(eventId);

        // The picker path applies only when the global multi_lang flag is on and the event lists
        // supported languages; otherwise the saved language, or 1 when none is saved, is used
        // straight away.
        if (hasMultiLang && !TextUtils.isEmpty(supportedLangs)) {
            int langId = EventPreferenceUtil.getInt("language_id", eventId, 0);
            // 0 means no language has been saved for this event yet.
            if (langId == 0) {
                List<LanguageCode> languages = LanguagesDAO.getLanguages(supportedLangs);
                // Exactly one language is applied without asking; a null list or two or more
                // languages open the picker.
                if (languages != null && languages.size() == 1) {
                    selectedLanguageForEvent((int) languages.get(0).id, eventId);
                } else {
                    Intent intent = new Intent(getActivity(), LanguageListActivity.class);
                    intent.putExtra("eventID", eventId);
                    startActivityForResult(intent, REQ_SELECT_LANGUAGE);
                }
            } else {
                ((EventListActivity) getActivity()).openEvent(eventId);
            }

        } else {
            int defaultLangId = EventPreferenceUtil.getInt("language_id", eventId, 1);
            selectedLanguageForEvent(defaultLangId, eventId);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing result intent does nothing, so the event is not opened.
        if (requestCode == REQ_SELECT_LANGUAGE && resultCode == Activity.RESULT_OK && data != null) {
            // The picker must send back eventID, because this fragment does not keep the pending
            // event id; the language falls back to 1.
            int selectedLangId = data.getIntExtra("extra_selected_lang", 1);
            String eventId = data.getStringExtra("eventID");
            selectedLanguageForEvent(selectedLangId, eventId);
        }
    }

    /**
     * Saves the language for the event first, then starts the fetch whose onPostExecute opens the
     * event.
     */
    private void selectedLanguageForEvent(int langId, String eventId) {
        EventPreferenceUtil.savePreference("language_id", langId, eventId);

        // Fetch and store fresh login settings from the server
        new FetchLoginSettings().execute(eventId, String.valueOf(langId));
    }


    /**
     * Covers the three actions that searchBroadcastReceiver handles.
     */
    private void registerForSearchBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SORT);
        filter.addAction(ACTION_SEARCH_SORT);
        filter.addAction(BROADCAST_ACTION);

        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(searchBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(searchBroadcastReceiver);
    }

    /**
     * Passed in ARG_EVENT_TIME and compared by identity in onLoadFinished.
     */
    enum EventTime {
        Upcoming,       //Upcoming events
        Past            //Past events
    }

    //For passing Event - upcoming or past
    public static String ARG_EVENT_TIME = "arg_event_time";

    //Serializable object for event time
    private Serializable eventTime;

    private SimpleCursorAdapter adapter;

    /**
     * Icon file names from the cursor are appended to this base to form the full image URL.
     */
    private String imageBaseUrl;

    private SimpleDateFormat dbDateFormat;
    private SimpleDateFormat displayDateFormat;

    /**
     * Shown when an event has no icon and passed to the image loader for the time before its image
     * arrives.
     */
    private Drawable defaultDrawable;

    /**
     * Set in onLoadFinished for each new cursor.
     */
    private int columnEventIcon;
    private int columnStartDate;
    private int columnEndDate;

    /**
     * Resolved in initAdapter and used as txtEventTag backgrounds.
     */
    private int colorTagNow;
    private int colorTagComingUp;
    private int colorTagPast;

    private int selectedRowColor;

    /**
     * Custom view binder for SimpleCursorAdapter that attaches data values to their
     * respective views, for example setting
     * <ul>
     * <li>Image view with the event icon string data</li>
     * <li>Text view with the formatted event start and end date,
     * separated with a '-' separator</li>
     * <li>Text view with a tag for an event, such as now, coming up or past</li>
     * <li>Background of the row of the currently selected event</li>
     * </ul>
     */
    SimpleCursorAdapter.ViewBinder listViewBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Returning false hands the view back to SimpleCursorAdapter's default binding, which
            // is what event_name and location get.
            boolean isSetValueHandled = false;
            switch (view.getId()) {
                case R.id.ivEventIcon:
                    StringBuilder buffer = new StringBuilder(imageBaseUrl);
                    String value = cursor.getString(columnEventIcon);
                    // A null or empty icon skips the network load and shows defaultDrawable.
                    if (!TextUtils.isEmpty(value)) {
                        buffer.append(value);
                        EventEdgeApplication.mImageLoader.get(buffer.toString(),
                                (ImageView) view, defaultDrawable);
                    } else {
                        ((ImageView) view).setImageDrawable(defaultDrawable);
                    }
                    isSetValueHandled = true;
                    break;
                case R.id.txtEventDate:
                    buffer = new StringBuilder();
                    try {
                        // Each end is parsed on its own. If the start fails, both it and " - " are
                        // dropped, so only the end shows. If the end fails, the text ends after
                        // the dash, for example "Mar 05, 2018 - ".
                        buffer.append(displayDateFormat.format
                                (dbDateFormat.parse(cursor.getString(columnStartDate))));
                        buffer.append(" - ");
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        buffer.append(displayDateFormat.format
                                (dbDateFormat.parse(cursor.getString(columnEndDate))));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    ((TextView) view).setText(buffer.toString());
                    isSetValueHandled = true;
                    break;
                case R.id.txtEventTag:
                    // columnIndex here is the running_now column, since that is the source mapped
                    // to txtEventTag.
                    int runningType = cursor.getInt(columnIndex);
                    TextView tagText = (TextView) view;
                    if (runningType == EVENT_NOW) {
                        tagText.setText(R.string.events_tag_now);
                        tagText.setBackgroundColor(colorTagNow);
                    } else if (runningType == EVENT_UPCOMING) {
                        tagText.setText(R.string.events_tag_coming_up);
                        tagText.setBackgroundColor(colorTagComingUp);
                    } else {
                        tagText.setText(R.string.events_tag_past);
                        tagText.setBackgroundColor(colorTagPast);
                    }
                    isSetValueHandled = true;
                    break;
                case R.id.eventListItemMain:
                    // Every row sets its background explicitly because recycled views would
                    // otherwise keep the previous row's highlight.
                    String eventID = cursor.getString(columnEventId);
                    if (eventID.equals(EventEdgeApplication.EVENT_ID)) {
                        view.setBackgroundColor(selectedRowColor);
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                    }
                    isSetValueHandled = true;
                    break;
            }
            return isSetValueHandled;
        }
    };

    /**
     * Broadcast receiver for receiving search query and sort options and
     * reloading the list content
     * */
    private BroadcastReceiver searchBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A search or sort builds a new bundle that carries eventTime forward, so
                // restarting the loader keeps the upcoming or past filter.
                if (intent.getAction().equalsIgnoreCase(ACTION_SEARCH_SORT)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_SEARCH, intent.getStringExtra(EXTRA_SEARCH));
                    bundle.putInt(EXTRA_SORT, intent.getIntExtra(EXTRA_SORT,0));
                    bundle.putSerializable(ARG_EVENT_TIME, eventTime);
                    load(bundle, true);
                } else {
                    // Other actions make the existing loader reload with the arguments it already
                    // has.
                    getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
