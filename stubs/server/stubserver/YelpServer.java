/*
 * Answers only the business search; results are filtered by plain substring and alias tests rather
 * than ranked by relevance as Yelp does.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Yelp Fusion business search: an HTTP server on 127.0.0.1 (port chosen at
 * start) that searches the businesses of a data file (stubs/data/yelp.json:
 * {"api_key": KEY, "businesses": [Fusion business objects without distance]}).
 * <p>
 * GET /v3/businesses/search with "Authorization: Bearer KEY" and the query parameters latitude,
 * longitude (required), term (name or category contains, case-insensitive), categories
 * (comma-separated aliases), radius (metres, at most 40000, the default) and limit (at most 50,
 * default 20). Answers {"businesses": [... with distance in metres, nearest first], "total": n};
 * errors answer {"error": {"code", "description"}} with 400, 401, 404 or 405.
 */
public class YelpServer {

    static final int MAX_RADIUS = 40000;
    static final int DEFAULT_LIMIT = 20;
    static final int MAX_LIMIT = 50;
    private static final double EARTH_RADIUS_M = 6371008.8;

    private final HttpServer server;
    private final String apiKey;
    private final List<JSONObject> businesses = new ArrayList<>();

    private YelpServer(File dataFile) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            apiKey = data.getString("api_key");
            JSONArray array = data.getJSONArray("businesses");
            for (int i = 0; i < array.length(); i++) {
                businesses.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts a server on 127.0.0.1 with a free port, searching the businesses of dataFile.
     */
    public static YelpServer start(File dataFile) throws IOException {
        YelpServer yelp = new YelpServer(dataFile);
        yelp.server.start();
        return yelp;
    }

    /**
     * @return "http://127.0.0.1:PORT/" (the value for UrlUtil.YELP_URL / -Dyelp.url)
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"/v3/businesses/search".equals(path)) {
                status = 404;
                body = error("NOT_FOUND", "Resource could not be found.");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = error("METHOD_NOT_ALLOWED", "Only GET is supported.");
            } else if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = error("TOKEN_INVALID", "Invalid access token or authorization header.");
            } else {
                body = search(parseQuery(exchange.getRequestURI().getRawQuery()));
                status = body.has("error") ? 400 : 200;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new JSONObject();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
        return params;
    }

    private JSONObject search(Map<String, String> params) throws JSONException {
        double latitude, longitude;
        int radius, limit;
        try {
            latitude = Double.parseDouble(params.get("latitude"));
            longitude = Double.parseDouble(params.get("longitude"));
        } catch (RuntimeException e) {
            // Only latitude and longitude are read, so a request without both numbers gets this
            // error; Yelp also accepts a location text in place of coordinates.
            return error("VALIDATION_ERROR", "Please specify a latitude and longitude.");
        }
        try {
            radius = params.containsKey("radius") ? Integer.parseInt(params.get("radius")) : MAX_RADIUS;
            limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
        } catch (NumberFormatException e) {
            return error("VALIDATION_ERROR", "radius and limit must be whole numbers.");
        }
        if (radius < 0 || radius > MAX_RADIUS) {
            return error("VALIDATION_ERROR", "radius must be between 0 and " + MAX_RADIUS + ".");
        }
        if (limit < 0 || limit > MAX_LIMIT) {
            return error("VALIDATION_ERROR", "limit must be between 0 and " + MAX_LIMIT + ".");
        }
        String term = params.getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
        Set<String> categories = new HashSet<>();
        for (String alias : params.getOrDefault("categories", "").split(",")) {
            if (!alias.trim().isEmpty()) {
                categories.add(alias.trim().toLowerCase(Locale.ROOT));
            }
        }

        List<JSONObject> found = new ArrayList<>();
        for (JSONObject business : businesses) {
            JSONObject coordinates = business.optJSONObject("coordinates");
            if (coordinates == null) {
                continue;
            }
            double distance = distance(latitude, longitude, coordinates.optDouble("latitude"), coordinates.optDouble("longitude"));
            if (Double.isNaN(distance) || distance > radius || !matchesTerm(business, term) || !matchesCategories(business, categories)) {
                continue;
            }
            JSONObject copy = new JSONObject(business.toString());
            copy.put("distance", distance);
            found.add(copy);
        }
        // The order is always nearest first; the sort_by parameter that Yelp takes, with
        // best_match as its default, is ignored here, as are offset, price and open_now.
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));

        JSONArray result = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            result.put(found.get(i));
        }
        // Unlike Yelp, the answer carries no region object, only businesses and total.
        return new JSONObject().put("businesses", result).put("total", found.size());
    }

    private static boolean matchesTerm(JSONObject business, String term) {
        if (term.isEmpty() || business.optString("name").toLowerCase(Locale.ROOT).contains(term)) {
            return true;
        }
        JSONArray categories = business.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null && (category.optString("alias").toLowerCase(Locale.ROOT).contains(term)
                    || category.optString("title").toLowerCase(Locale.ROOT).contains(term))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCategories(JSONObject business, Set<String> aliases) {
        if (aliases.isEmpty()) {
            return true;
        }
        JSONArray categories = business.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null && aliases.contains(category.optString("alias").toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static JSONObject error(String code, String description) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("description", description));
    }
}
