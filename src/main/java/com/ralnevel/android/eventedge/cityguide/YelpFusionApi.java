/*
 * Queries the Yelp Fusion business search endpoint and returns the raw response body as a string,
 * or null when the request fails. Each public search method fills two parallel arrays of parameter
 * names and values, getYelpLocations turns them into a query URL with a fixed result limit, and
 * YelpGetRequest sends the authorized GET. The API key lives in a static field shared by all
 * requests and is fetched from CityGuideDAO when a request is built while the key is still unset.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.HttpURLConnectionUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class YelpFusionApi {
    private static String endPoint = UrlUtil.YELP_URL + "v3/businesses/search";

    /**
     * Shared by every request; filled lazily by the YelpGetRequest constructor and reused after
     * that.
     */
    private static String HEADER_TOKEN = "";

    /**
     * Upper bound on the radius that searchByMapBounds sends.
     */
    private static final int MAX_RADIUS = 40000;

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_CATEGORIES = "categories";
    private static final String PARAM_RADIUS = "radius";
    private static final String PARAM_TERM = "term";

    /**
     * Sent as the limit parameter on every search.
     */
    private static final String NO_OF_LOCATION_IN_LIST = "25";
    private static final String PARAM_LIMIT = "limit";

    /**
     * This class represents the client-side logic for making a GET request to the Yelp Fusion API.
     */
    public static class YelpGetRequest {
        private String urlstring;

        public YelpGetRequest(String urlstring) {
            this.urlstring = urlstring;

            if (HEADER_TOKEN.isEmpty()) {
                // Fetched only while the cached token is empty, so once a non-empty key is loaded
                // every later request reuses it.
                HEADER_TOKEN = CityGuideDAO.getYelpApiKey();
            }
        }

        public String doGet() {
            String queryResult = null;

            InputStream in = null;

            HttpURLConnection conn = null;

            try {
                conn = HttpURLConnectionUtility.createConnection(new URL(urlstring));
                conn.setRequestMethod("GET");
                conn.addRequestProperty("Content-Type", "application/json");
                // The key is sent as a bearer token on each call.
                conn.addRequestProperty("Authorization", "Bearer " + HEADER_TOKEN);

                in = conn.getInputStream();

                StringBuilder response = new StringBuilder();
                BufferedReader isr = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                // Reads the body one character at a time until read returns -1 at the end of the
                // stream.
                int data = isr.read();
                while (data >= 0) {
                    response.append((char) data);
                    data = isr.read();
                }

                queryResult = response.toString();
            } catch (Exception ex) {
                // Any failure, including a connection error or an error status that makes
                // getInputStream throw, leaves queryResult null.
                ex.printStackTrace();
            } finally {
                // The stream is closed and the connection dropped whether or not the read
                // succeeded.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }

            return queryResult;
        }
    }

    public static String searchByTerm(String term, double latitude, double longitude) {
        String[] param = new String[]{PARAM_TERM, PARAM_LATITUDE, PARAM_LONGITUDE};
        String[] paramValue = new String[]{term, String.valueOf(latitude), String.valueOf(longitude)};

        return getYelpLocations(param, paramValue);
    }

    public static String searchByCategory(String category, double latitude, double longitude) {
        String[] param = new String[]{PARAM_CATEGORIES, PARAM_LATITUDE, PARAM_LONGITUDE};
        String[] paramValue = new String[]{category, String.valueOf(latitude), String.valueOf(longitude)};

        return getYelpLocations(param, paramValue);
    }

    public static String searchByMapBounds(String category, LatLng centerLatLng, int radius) {
        String[] param = new String[]{PARAM_CATEGORIES, PARAM_LATITUDE, PARAM_LONGITUDE, PARAM_RADIUS};
        // The radius is capped at MAX_RADIUS; e.g. 55000 is sent as 40000, while 1200 is sent
        // unchanged.
        String[] paramValue = new String[]{category, String.valueOf(centerLatLng.latitude), String.valueOf(centerLatLng.longitude),
                String.valueOf(radius > MAX_RADIUS ? MAX_RADIUS : radius)};

        return getYelpLocations(param, paramValue);
    }

    /**
     * param[i] is paired with paramValue[i], so paramValue needs at least as many entries as
     * param; Uri.Builder encodes each value. The limit parameter always comes last, capping
     * results at 25.
     */
    public static String getYelpLocations(String[] param, String[] paramValue) {
        Uri.Builder builder = Uri.parse(endPoint).buildUpon();
        for (int i = 0; i < param.length; i++) {
            builder.appendQueryParameter(param[i], paramValue[i]);
        }
        builder.appendQueryParameter(PARAM_LIMIT, NO_OF_LOCATION_IN_LIST);

        String searchResults = null;
        try {
            // Exceptions here are caught and logged, so the caller gets null both when the request
            // fails and when building it fails.
            YelpGetRequest yelpRequest = new YelpGetRequest(builder.toString());

            searchResults = yelpRequest.doGet();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return searchResults;
    }
}
