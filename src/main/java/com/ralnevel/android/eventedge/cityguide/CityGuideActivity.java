/*
 * Shows nearby businesses from the Yelp Fusion search around the device's last known location.
 * onCreate sets up the search box and list, then either searches at once or asks for location
 * permission, and the permission result starts the first search. search() cancels any running
 * SearchTask, checks the location and the API key, and starts a new task that fetches and parses
 * off the main thread. onPostExecute applies a result only from the current task. currentLocation
 * is rewritten on each search, and onDestroy cancels the task.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Places around the device's last known location from the Yelp Fusion search: the event's
 * category (event_settings yelp_category) until a term is typed. A row dials the place. Without
 * a location, without an API key or when the request fails a message is shown instead.
 */
public class CityGuideActivity extends BaseActivity implements CustomSearchView.SearchViewListener, AdapterView.OnItemClickListener {

    /**
     * Identifies this screen's permission request in onRequestPermissionsResult.
     */
    private static final int REQ_LOCATION_PERMISSION = 52;

    /**
     * The last known location of the device, read when the screen opens; LocationVO measures
     * distances from it.
     */
    static Location currentLocation;

    private CustomSearchView searchView;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView messageView;
    private LocationAdapter adapter;
    /**
     * The task in flight or null; only the task stored here may update the views.
     */
    private SearchTask searchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(this).inflate(R.layout.cityguide_main, getMiddleContent());
        setHomeButton();
        setModuleNameByFeature(Constants.FEATURE_CITY_GUIDE);

        searchView = (CustomSearchView) view.findViewById(R.id.cityguide_search);
        listView = (ListView) view.findViewById(R.id.cityguide_list);
        progressBar = (ProgressBar) view.findViewById(R.id.cityguide_progress);
        messageView = (TextView) view.findViewById(R.id.cityguide_message);

        searchView.setHint(getString(R.string.cityguide_search_hint));
        searchView.setSortEnable(false);
        // a request per search action, not per keystroke
        searchView.setIncrementalSearch(false);
        searchView.setSearchListener(this);

        adapter = new LocationAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Either permission is enough, because a last known location from any provider is
        // accepted.
        if (hasLocationPermission()) {
            search("");
        } else {
            // Both permissions are asked for together; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION_PERMISSION);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The search runs whether permission was granted or denied; grantResults is never read.
        if (requestCode == REQ_LOCATION_PERMISSION) {
            // without the permission no location is found and the message says so
            search(searchView.getText());
        }
    }

    /**
     * The most recent last known location of any provider, or null.
     */
    static Location findLastKnownLocation(Context context) {
        // Keeps the location with the newest fix time across all providers, so a GPS fix five
        // minutes old loses to a network fix one minute old.
        Location best = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                for (String provider : locationManager.getAllProviders()) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return best;
    }

    private void search(String term) {
        // Cancelling the previous task first makes sure only the newest search can show results.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        // The location is read again on every search, so results and distances follow a moved
        // device.
        currentLocation = findLastKnownLocation(this);
        if (currentLocation == null) {
            showMessage(getString(R.string.cityguide_no_location));
            return;
        }
        // Without a key no request is made at all.
        if (TextUtils.isEmpty(CityGuideDAO.getYelpApiKey())) {
            showMessage(getString(R.string.cityguide_no_key));
            return;
        }
        messageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The term is trimmed, so "  cafe " becomes "cafe", and blank input becomes an empty term
        // that falls back to the category.
        searchTask = new SearchTask(term == null ? "" : term.trim(), CityGuideDAO.getYelpCategory(),
                currentLocation.getLatitude(), currentLocation.getLongitude());
        searchTask.execute();
    }

    /**
     * The list is emptied and hidden, so rows from an earlier search do not remain under the
     * message.
     */
    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        adapter.setList(new ArrayList<LocationVO>());
        listView.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    private void showLocations(ArrayList<LocationVO> locations) {
        // Null means the request or the parsing failed; an empty list means the search worked but
        // found nothing.
        if (locations == null) {
            showMessage(getString(R.string.cityguide_request_failed));
        } else if (locations.isEmpty()) {
            showMessage(getString(R.string.cityguide_no_results));
        } else {
            progressBar.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setList(locations);
        }
    }

    /**
     * Reads the businesses of a Fusion search answer, or null when it has none (e.g. an error).
     */
    static ArrayList<LocationVO> parseBusinesses(String response) {
        // Null or empty response text gives null, which callers treat as failure.
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            // An answer without a businesses array, such as an error body, also yields null.
            JSONArray businesses = new JSONObject(response).optJSONArray("businesses");
            if (businesses == null) {
                return null;
            }
            ArrayList<LocationVO> list = new ArrayList<>();
            for (int i = 0; i < businesses.length(); i++) {
                JSONObject business = businesses.optJSONObject(i);
                // Entries that are not objects are skipped instead of failing the whole list.
                if (business == null) {
                    continue;
                }
                LocationVO vo = new LocationVO();
                vo.setName(business.optString("name"));
                vo.setPhone(business.optString("phone"));
                vo.setPageURL(business.optString("url"));
                vo.setPhotoURL(business.optString("image_url"));
                // A missing rating counts as 0 and a missing review_count as -1.
                vo.setRatings(business.optDouble("rating", 0));
                vo.setReviewCount(business.optInt("review_count", -1));
                vo.setInYelp(true);

                JSONObject coordinates = business.optJSONObject("coordinates");
                if (coordinates != null) {
                    // Missing coordinates default to 0; without a coordinates object they are not
                    // set at all.
                    vo.setLatitude(coordinates.optDouble("latitude", 0));
                    vo.setLongitude(coordinates.optDouble("longitude", 0));
                }

                ArrayList<String> categories = new ArrayList<>();
                JSONArray categoryArray = business.optJSONArray("categories");
                if (categoryArray != null) {
                    for (int c = 0; c < categoryArray.length(); c++) {
                        JSONObject category = categoryArray.optJSONObject(c);
                        if (category != null) {
                            // Only the titles are kept, so [{"alias":"cafes","title":"Cafes"}]
                            // gives ["Cafes"].
                            categories.add(category.optString("title"));
                        }
                    }
                }
                vo.setCategories(categories);

                JSONObject location = business.optJSONObject("location");
                if (location != null) {
                    JSONArray lines = location.optJSONArray("display_address");
                    if (lines != null) {
                        StringBuilder address = new StringBuilder();
                        for (int l = 0; l < lines.length(); l++) {
                            // Lines are joined with ", ", so ["1 Main St", "Springfield"] becomes
                            // "1 Main St, Springfield".
                            if (address.length() > 0) {
                                address.append(", ");
                            }
                            address.append(lines.optString(l));
                        }
                        vo.setAddress(address.toString());
                    }
                }
                list.add(vo);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps its own copy of the inputs, so a later search changing currentLocation does not alter
     * a request already running.
     */
    private class SearchTask extends AsyncTask<Void, Void, ArrayList<LocationVO>> {
        private final String term;
        private final String category;
        private final double latitude;
        private final double longitude;

        SearchTask(String term, String category, double latitude, double longitude) {
            this.term = term;
            this.category = category;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected ArrayList<LocationVO> doInBackground(Void... voids) {
            String response;
            // A typed term searches everything; otherwise the event's category is used.
            if (TextUtils.isEmpty(term) && !TextUtils.isEmpty(category)) {
                response = YelpFusionApi.searchByCategory(category, latitude, longitude);
            } else {
                // Also reached with a blank term when the event has no category, so the term sent
                // may be empty.
                response = YelpFusionApi.searchByTerm(term, latitude, longitude);
            }
            return parseBusinesses(response);
        }

        @Override
        protected void onPostExecute(ArrayList<LocationVO> locations) {
            super.onPostExecute(locations);
            // A replaced task or a closing screen drops its result; only the current task clears
            // searchTask and updates the views.
            if (searchTask == this && !isFinishing()) {
                searchTask = null;
                showLocations(locations);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationVO location = adapter.getItem(position);
        // getPhone() is a "tel:" URI; "tel:" alone means the place has no number
        if (location.getPhone().length() > "tel:".length()) {
            try {
                // ACTION_DIAL only fills in the dialer; a device without a dialer throws
                // ActivityNotFoundException, which is swallowed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(location.getPhone())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSearch(CharSequence query, int sortingPosition) {
        // sortingPosition is ignored; only the query text is used.
        search(query.toString());
    }

    @Override
    public void onSearchClear() {
        // Clearing the box goes back to the category search.
        search("");
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the background request, and the task's result is then never
        // applied.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        super.onDestroy();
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

    private class LocationAdapter extends BaseAdapter {
        /**
         * Starts empty, so getCount works before the first result arrives.
         */
        private ArrayList<LocationVO> list = new ArrayList<>();
        private final LayoutInflater inflater;

        LocationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setList(ArrayList<LocationVO> list) {
            // The list is replaced by reference, and the change redraws the rows.
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public LocationVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.cityguide_list_item, parent, false);
            }
            LocationVO location = getItem(position);
            ((TextView) view.findViewById(R.id.cityguide_name)).setText(location.getName());
            ((ImageView) view.findViewById(R.id.cityguide_rating)).setImageResource(location.getRatingDrawableId());
            ((TextView) view.findViewById(R.id.cityguide_categories)).setText(location.getCategories());
            ((TextView) view.findViewById(R.id.cityguide_address)).setText(location.getAddress());

            TextView distance = (TextView) view.findViewById(R.id.cityguide_distance);
            // A negative distance hides the label; otherwise it is formatted through
            // cityguide_distance_miles, for example 1.25.
            double miles = location.getDistance();
            if (miles >= 0) {
                distance.setText(getString(R.string.cityguide_distance_miles, miles));
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
