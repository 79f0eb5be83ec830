/*
 * Answers the app's JSON-RPC calls and image GETs from in-memory state that is built once from the
 * data file; the constructor starts each next id one above the highest id it loaded. handleRpc
 * parses each call, passes the first params object to dispatch while holding this object's lock,
 * and wraps the method's result, or its ApiError's code and message, into the reply. Every method
 * that goes through device() needs a device_key, and only registerDevice creates one. For an event
 * with login_type 1, registerDevice in turn needs a token from login, for that event or for the
 * app-wide event "-1". Feeds are paged by ts through page(), and nextTs keeps new and edited posts
 * strictly the newest.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the event backend: a JSON-RPC server on 127.0.0.1 (port chosen at start) working on
 * the state loaded from a data file (stubs/data/backend.json), plus the images it serves.
 * <p>
 * POST /jsonrpc {"jsonrpc":"2.0","id":N,"method":M,"params":[REQ]} answers
 * {"jsonrpc":"2.0","id":N,"result":RESULT}; RESULT.code is 200 or an error code with a message.
 * GET uploads/{events,icons,profiles,feeds,feeds/thumbs}/NAME serves NAME from the uploaded
 * files or from the "images" folder beside the data file. The state lives in memory only: the
 * data file is never written.
 */
public class BackendServer {

    /**
     * Feed page size. The app asks for the next (older) page only after a page of more than 10
     * posts (SocialStreamFragment), so the page must be larger than 10.
     */
    static final int PAGE_SIZE = 20;
    static final int ERR_WRONG_PIN = 2001, ERR_UNKNOWN_DEVICE = 2002, ERR_LOGIN_REQUIRED = 2003,
            ERR_MISSING_FIELD = 2004, ERR_NOT_FOUND = 2005, ERR_NOT_ALLOWED = 2006, ERR_EXISTS = 2007;
    private static final String[] IMAGE_PATHS = {"uploads/events/", "uploads/icons/",
            "uploads/profiles/", "uploads/feeds/", "uploads/feeds/thumbs/"};

    private final HttpServer server;
    private final File imagesDir;
    private final File uploadDir;

    // state
    private final JSONObject data;
    private final List<JSONObject> feeds = new ArrayList<>();
    private final List<JSONObject> groups = new ArrayList<>();
    private final List<JSONObject> emails = new ArrayList<>();
    /** device_key -> {device_key, app_device_id, device_id, event_id, email, profile_id, push_id, points} */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** access_token -> {event_id, email} */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private int nextFeedId = 1, nextProfileId = 1, nextEmailId = 1, nextAppDeviceId = 1,
            nextUpload = 1, nextLogId = 1;

    /**
     * An answer with an error code; message = the data file's message for the code (+ detail).
     */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private BackendServer(File dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            addAll(feeds, data.optJSONArray("feeds"));
            addAll(groups, data.optJSONArray("groups"));
            addAll(emails, data.optJSONArray("emails"));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        for (JSONObject f : feeds) nextFeedId = Math.max(nextFeedId, f.optInt("id") + 1);
        for (JSONObject e : emails) nextEmailId = Math.max(nextEmailId, e.optInt("id") + 1);
        JSONObject eventData = data.optJSONObject("event_data");
        for (Iterator<String> it = eventData.keys(); it.hasNext(); ) {
            JSONArray profiles = table(it.next(), "acnt_profiles");
            for (int i = 0; i < profiles.length(); i++) {
                nextProfileId = Math.max(nextProfileId, profiles.optJSONObject(i).optInt("profile_id") + 1);
            }
        }
        imagesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
        uploadDir = Files.createTempDirectory("backend-uploads").toFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/jsonrpc", this::handleRpc);
        server.createContext("/", this::handleFile);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Starts a server on 127.0.0.1 with a free port, its state loaded from dataFile.
     */
    public static BackendServer start(File dataFile) throws IOException {
        BackendServer backend = new BackendServer(dataFile);
        backend.server.start();
        return backend;
    }

    /**
     * @return "http://127.0.0.1:PORT/" (the value for UrlUtil.EE_BASE_URL / -Dee.base.url)
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---------------------------------------------------------------- HTTP

    private void handleRpc(HttpExchange exchange) throws IOException {
        Object id = JSONObject.NULL;
        JSONObject reply = new JSONObject();
        try {
            reply.put("jsonrpc", "2.0");
            JSONObject call;
            try {
                call = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                reply.put("id", id).put("error", new JSONObject().put("code", -32700).put("message", "Parse error"));
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            id = call.opt("id") == null ? JSONObject.NULL : call.opt("id");
            reply.put("id", id);
            Object params = call.opt("params");
            JSONObject req = params instanceof JSONArray ? ((JSONArray) params).optJSONObject(0)
                    : params instanceof JSONObject ? (JSONObject) params : null;
            if (req == null) {
                req = new JSONObject();
            }
            String method = call.optString("method");
            JSONObject result;
            synchronized (this) {
                try {
                    result = dispatch(method, req);
                    if (result == null) {
                        reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found: " + method));
                    } else {
                        result.put("code", 200);
                    }
                } catch (ApiError e) {
                    result = new JSONObject().put("code", e.code).put("message", message(e.code, e.getMessage()));
                }
            }
            if (!reply.has("error")) {
                reply.put("result", result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply = new JSONObject().put("jsonrpc", "2.0").put("id", id)
                        .put("error", new JSONObject().put("code", -32603).put("message", "Internal error: " + e));
            } catch (JSONException ignored) {
            }
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String name = null;
        for (String prefix : IMAGE_PATHS) {
            String rest = path.startsWith(prefix) ? path.substring(prefix.length()) : null;
            if (rest != null && !rest.isEmpty() && !rest.contains("/") && !rest.startsWith(".")) {
                name = rest;
            }
        }
        File file = name == null ? null : imageFile(name);
        if (!"GET".equals(exchange.getRequestMethod()) || file == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = name.toLowerCase(Locale.US);
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif" : "image/jpeg";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private File imageFile(String name) {
        for (File dir : new File[]{uploadDir, imagesDir}) {
            File f = new File(dir, name);
            if (f.isFile()) return f;
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- methods

    /**
     * @return the result (code is added by the caller), or null for an unknown method
     */
    private JSONObject dispatch(String method, JSONObject req) throws Exception {
        switch (method) {
            case "getEvents": return getEvents(req);
            case "getLoginSettings": return getLoginSettings(req);
            case "login": return login(req);
            case "registerDevice": return registerDevice(req);
            case "getProfile": return getProfile(req);
            case "saveProfile": return saveProfile(req);
            case "syncEvent": return syncEvent(req);
            case "getEmails": return getEmails(req);
            case "addEmail": return addEmail(req);
            case "deleteEmail": return deleteEmail(req);
            case "getSocialFeeds": return getSocialFeeds(req);
            case "getFeedDetail": return getFeedDetail(req);
            case "manageFeed": return manageFeed(req);
            case "uploadFeedMedia": return uploadFeedMedia(req);
            case "actionFeed": return actionFeed(req);
            case "imageUploadForLinkedIn": return imageUploadForLinkedIn(req);
            case "consumeBonusPoints": return consumeBonusPoints(req);
            case "getUserGroups": return getUserGroups(req);
            case "getGroupMembers": return getGroupMembers(req);
            case "addGroupMembers": return addGroupMembers(req);
            case "registerPushId": return registerPushId(req);
            default: return null;
        }
    }

    /** {lang_id} -> event_master, login_text, pin_text, app_logo, access_event_ids, event_error_messages */
    private JSONObject getEvents(JSONObject req) throws Exception {
        JSONObject device = devices.get(req.optString("device_key"));
        JSONArray list = new JSONArray();
        StringBuilder access = new StringBuilder();
        JSONArray events = data.optJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = new JSONObject(events.optJSONObject(i).toString());
            event.remove("pin");
            list.put(event);
            String eventId = event.optString("event_id");
            if (event.optInt("is_public") == 1 || (device != null && eventId.equals(device.optString("event_id")))) {
                access.append(access.length() > 0 ? "," : "").append(eventId);
            }
        }
        return new JSONObject().put("event_master", list)
                .put("login_text", data.optString("login_text"))
                .put("pin_text", data.optString("pin_text"))
                .put("app_logo", data.optString("app_logo"))
                .put("access_event_ids", access.toString())
                .put("event_error_messages", data.optJSONArray("error_messages"));
    }

    /** {login_type, event_id, lang_id} -> login_text, pin_text, event_logo, event_color */
    private JSONObject getLoginSettings(JSONObject req) throws Exception {
        JSONObject event = event(required(req, "event_id"));
        JSONObject settings = eventData(event.optString("event_id")).optJSONObject("login_settings");
        JSONObject result = new JSONObject(settings == null ? "{}" : settings.toString());
        if (!result.has("event_logo")) {
            result.put("event_logo", event.optString("event_logo"));
        }
        return result;
    }

    /**
     * {event_id, email, pin} -> access_token; a wrong pin gives 2001. Event "-1" is the app-wide
     * sign-in of the account (Pre login apps), checked against the data file's app_pin.
     */
    private JSONObject login(JSONObject req) throws Exception {
        String eventId = required(req, "event_id");
        String email = required(req, "email");
        String pin = "-1".equals(eventId) ? data.optString("app_pin") : event(eventId).optString("pin");
        if (!pin.isEmpty() && !pin.equals(req.optString("pin").trim())) {
            throw new ApiError(ERR_WRONG_PIN, null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new JSONObject().put("event_id", eventId).put("email", email));
        return new JSONObject().put("access_token", token).put("email", email);
    }

    /**
     * {event_id, email, device_id} -> device_key, app_device_id, profile_status, profile.
     * One key per device and event. profile_status: 2 complete profile, 1 profile to complete,
     * 0 no profile yet (email given), 3 anonymous (no email, no profile).
     */
    private JSONObject registerDevice(JSONObject req) throws Exception {
        JSONObject event = event(required(req, "event_id"));
        String eventId = event.optString("event_id");
        String deviceId = required(req, "device_id");
        String email = req.optString("email").trim();
        if (event.optInt("login_type") == 1) {
            JSONObject token = tokens.get(req.optString("access_token"));
            // the account signed in app-wide (Pre login apps) counts as logged in to every event
            boolean account = false;
            for (JSONObject t : tokens.values()) {
                account |= "-1".equals(t.optString("event_id")) && !email.isEmpty() && email.equalsIgnoreCase(t.optString("email"));
            }
            if (!account && (token == null || !eventId.equals(token.optString("event_id")))) {
                throw new ApiError(ERR_LOGIN_REQUIRED, null);
            }
            if (email.isEmpty()) {
                email = token.optString("email");
            }
        }
        JSONObject device = null;
        for (JSONObject d : devices.values()) {
            if (d.optString("device_id").equals(deviceId) && d.optString("event_id").equals(eventId)) {
                device = d;
            }
        }
        if (device == null) {
            String key = UUID.randomUUID().toString().replace("-", "");
            device = new JSONObject().put("device_key", key).put("app_device_id", String.valueOf(nextAppDeviceId++))
                    .put("device_id", deviceId).put("event_id", eventId).put("points", 0);
            devices.put(key, device);
        }
        device.put("email", email);
        JSONObject profile = null;
        JSONArray profiles = table(eventId, "acnt_profiles");
        for (int i = 0; i < profiles.length() && !email.isEmpty(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            if (email.equalsIgnoreCase(p.optString("email")) && !"D".equals(p.optString("status"))) {
                profile = p;
            }
        }
        device.put("profile_id", profile == null ? "" : profile.optString("profile_id"));
        JSONObject result = new JSONObject().put("device_key", device.optString("device_key"))
                .put("app_device_id", device.optString("app_device_id"));
        if (profile != null) {
            boolean complete = !profile.optString("first_name").isEmpty() && !profile.optString("last_name").isEmpty();
            result.put("profile_status", complete ? 2 : 1).put("profile", profileOut(profile));
        } else {
            result.put("profile_status", email.isEmpty() ? 3 : 0);
        }
        return result;
    }

    /** {profile_id} -> profile */
    private JSONObject getProfile(JSONObject req) throws Exception {
        JSONObject device = device(req);
        JSONObject profile = profile(device.optString("event_id"), required(req, "profile_id"));
        if (profile == null) {
            throw new ApiError(ERR_NOT_FOUND, "profile_id");
        }
        return new JSONObject().put("profile", profileOut(profile));
    }

    /** {first_name, last_name, designation, company, searchable} -> profile, profile_status 2 */
    private JSONObject saveProfile(JSONObject req) throws Exception {
        JSONObject device = device(req);
        String eventId = device.optString("event_id");
        String firstName = required(req, "first_name");
        String lastName = required(req, "last_name");
        JSONObject profile = profile(eventId, device.optString("profile_id"));
        if (profile == null) {
            profile = new JSONObject().put("profile_id", nextProfileId++).put("email", device.optString("email"))
                    .put("status", "A").put("picture", "");
            table(eventId, "acnt_profiles").put(profile);
            device.put("profile_id", profile.optString("profile_id"));
        }
        String searchable = req.optString("searchable", "Y").trim();
        profile.put("first_name", firstName).put("last_name", lastName)
                .put("designation", req.optString("designation").trim())
                .put("company", req.optString("company").trim())
                .put("searchable", "N".equalsIgnoreCase(searchable) ? "N" : "Y");
        return new JSONObject().put("profile", profileOut(profile)).put("profile_status", 2);
    }

    /** {event_id} -> log_id, tables{table:[rows with fk_event_id]}, server_config, version_check */
    private JSONObject syncEvent(JSONObject req) throws Exception {
        JSONObject device = device(req);
        String eventId = device.optString("event_id");
        JSONObject tables = eventData(eventId).optJSONObject("tables");
        JSONObject out = new JSONObject();
        if (tables != null) {
            for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = new JSONArray(tables.optJSONArray(name).toString());
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (!row.has("fk_event_id")) {
                        row.put("fk_event_id", eventId);
                    }
                }
                out.put(name, rows);
            }
        }
        return new JSONObject().put("log_id", String.valueOf(nextLogId++)).put("tables", out)
                .put("server_config", data.optJSONObject("server_config"))
                .put("version_check", data.optJSONObject("version_check"));
    }

    /** -> acnt_emails [{id, emails}] of the signed-in account */
    private JSONObject getEmails(JSONObject req) throws Exception {
        String account = account(req);
        JSONArray list = new JSONArray();
        for (JSONObject e : emails) {
            if (!account.isEmpty() && account.equalsIgnoreCase(e.optString("account"))) {
                list.put(new JSONObject().put("id", e.optInt("id")).put("emails", e.optString("emails")));
            }
        }
        return new JSONObject().put("acnt_emails", list);
    }

    /** {email} -> id */
    private JSONObject addEmail(JSONObject req) throws Exception {
        String account = account(req);
        String email = required(req, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(ERR_MISSING_FIELD, "email");
        }
        if (account.isEmpty()) {
            throw new ApiError(ERR_NOT_ALLOWED, "no account email");
        }
        for (JSONObject e : emails) {
            if (account.equalsIgnoreCase(e.optString("account")) && email.equalsIgnoreCase(e.optString("emails"))) {
                throw new ApiError(ERR_EXISTS, "email");
            }
        }
        JSONObject row = new JSONObject().put("id", nextEmailId++).put("account", account).put("emails", email);
        emails.add(row);
        return new JSONObject().put("id", row.optInt("id"));
    }

    /** {email_id} */
    private JSONObject deleteEmail(JSONObject req) throws Exception {
        String account = account(req);
        String emailId = required(req, "email_id");
        for (Iterator<JSONObject> it = emails.iterator(); it.hasNext(); ) {
            JSONObject e = it.next();
            if (e.optString("id").equals(emailId) && account.equalsIgnoreCase(e.optString("account"))) {
                it.remove();
                return new JSONObject();
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "email_id");
    }

    /**
     * {before | after, type fav|anc, q, row_id, group_type, usr_id} -> feeds, newest first.
     * Without q or type fav only posts (p_id 0) are listed; reports by the user hide posts when
     * the event's feed_auto_hide_on_report is on.
     */
    private JSONObject getSocialFeeds(JSONObject req) throws Exception {
        JSONObject device = device(req);
        String eventId = device.optString("event_id");
        String user = userKey(device);
        String rowId = req.optString("row_id").trim(), groupType = req.optString("group_type").trim();
        String type = req.optString("type").trim(), usrId = req.optString("usr_id").trim();
        String q = req.optString("q").trim().toLowerCase(Locale.ROOT);
        if ("G".equals(groupType)) {
            checkMember(group(eventId, rowId), device);
        }
        boolean autoHide = "1".equals(setting(eventId, "feed_auto_hide_on_report"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject f : feeds) {
            if (!isLive(f, eventId) || !rowId.equals(f.optString("row_id")) || !groupType.equals(f.optString("group_type"))) {
                continue;
            }
            if (q.isEmpty() && !"fav".equals(type) && f.optInt("p_id") != 0) continue;
            if ("fav".equals(type) && !contains(f.optJSONArray("fav_by"), user)) continue;
            if ("anc".equals(type) && !"anc".equals(f.optString("type"))) continue;
            if (!usrId.isEmpty() && !usrId.equals(f.optString("usr_id"))) continue;
            if (!q.isEmpty() && !f.optString("feed").toLowerCase(Locale.ROOT).contains(q)
                    && !userName(eventId, f).toLowerCase(Locale.ROOT).contains(q)) continue;
            if (autoHide && contains(f.optJSONArray("rpt_by"), user)) continue;
            found.add(f);
        }
        return new JSONObject().put("feeds", feedsOut(page(found, req), device));
    }

    /** {feed_id, p_id, before | after} -> feeds: the post, then a page of its replies, newest first */
    private JSONObject getFeedDetail(JSONObject req) throws Exception {
        JSONObject device = device(req);
        String eventId = device.optString("event_id");
        String parentId = req.optString("p_id").trim();
        String rootId = parentId.isEmpty() || "0".equals(parentId) ? required(req, "feed_id") : parentId;
        JSONObject root = feed(eventId, rootId);
        if (root.optInt("p_id") != 0) {
            root = feed(eventId, root.optString("p_id"));
        }
        List<JSONObject> replies = new ArrayList<>();
        for (JSONObject f : feeds) {
            if (isLive(f, eventId) && f.optInt("p_id") == root.optInt("id")) {
                replies.add(f);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        out.add(root);
        out.addAll(page(replies, req));
        return new JSONObject().put("feeds", feedsOut(out, device));
    }

    /** {a: a (add/reply, p_id) | e (edit, id) | d (delete, id), feed, media, row_id, group_type} */
    private JSONObject manageFeed(JSONObject req) throws Exception {
        JSONObject device = device(req);
        String eventId = device.optString("event_id");
        String profileId = device.optString("profile_id");
        if (profileId.isEmpty()) {
            throw new ApiError(ERR_NOT_ALLOWED, "profile required");
        }
        String action = required(req, "a");
        String text = req.optString("feed").trim();
        String media = req.optString("media").trim();
        if (!media.isEmpty() && (media.contains("/") || imageFile(media) == null)) {
            throw new ApiError(ERR_NOT_FOUND, "media");
        }
        if ("a".equals(action)) {
            if (text.isEmpty() && media.isEmpty()) {
                throw new ApiError(ERR_MISSING_FIELD, "feed");
            }
            String parentId = req.optString("p_id", "0").trim();
            JSONObject feed = new JSONObject().put("id", nextFeedId++).put("event_id", eventId)
                    .put("usr_id", profileId).put("ts", nextTs()).put("feed", text).put("media", media)
                    .put("type", "").put("status", "A").put("fav_by", new JSONArray()).put("rpt_by", new JSONArray());
            if (parentId.isEmpty() || "0".equals(parentId)) {
                String rowId = req.optString("row_id").trim(), groupType = req.optString("group_type").trim();
                if ("G".equals(groupType)) {
                    checkMember(group(eventId, rowId), device);
                }
                feed.put("p_id", 0).put("row_id", rowId).put("group_type", groupType);
            } else {
                JSONObject repliedTo = feed(eventId, parentId);
                JSONObject root = repliedTo.optInt("p_id") == 0 ? repliedTo : feed(eventId, repliedTo.optString("p_id"));
                feed.put("p_id", root.optInt("id")).put("reply_to_usr", repliedTo.optString("usr_id"))
                        .put("row_id", root.optString("row_id")).put("group_type", root.optString("group_type"));
            }
            feeds.add(feed);
            return new JSONObject().put("id", feed.optInt("id")).put("feed", feedOut(feed, device));
        }
        if (!"e".equals(action) && !"d".equals(action)) {
            throw new ApiError(ERR_MISSING_FIELD, "a");
        }
        JSONObject feed = feed(eventId, required(req, "id"));
        if (!profileId.equals(feed.optString("usr_id"))) {
            throw new ApiError(ERR_NOT_ALLOWED, "not your post");
        }
        if ("e".equals(action)) {
            if (text.isEmpty() && media.isEmpty()) {
                throw new ApiError(ERR_MISSING_FIELD, "feed");
            }
            // An edit makes the post the newest: the app drops the edited post from its list and
            // loads the posts newer than its top one (SocialStreamFragment, Action.Edit).
            feed.put("feed", text).put("ts", nextTs());
            if (req.has("media")) {
                feed.put("media", media);
            }
            return new JSONObject().put("id", feed.optInt("id")).put("feed", feedOut(feed, device));
        }
        feed.put("status", "D");
        for (JSONObject reply : feeds) {
            if (isLive(reply, eventId) && reply.optInt("p_id") == feed.optInt("id")) {
                reply.put("status", "D");
            }
        }
        return new JSONObject().put("id", feed.optInt("id"));
    }

    /** {img (base64), id} -> name of the stored image */
    private JSONObject uploadFeedMedia(JSONObject req) throws Exception {
        device(req);
        return new JSONObject().put("name", storeImage("feed_", required(req, "img")));
    }

    /** {a: fav | rpt, flag "1"/"0", id} -> id, fav, rptd of the asking user */
    private JSONObject actionFeed(JSONObject req) throws Exception {
        JSONObject device = device(req);
        String action = required(req, "a");
        String list = "fav".equals(action) ? "fav_by" : "rpt".equals(action) ? "rpt_by" : null;
        if (list == null) {
            throw new ApiError(ERR_MISSING_FIELD, "a");
        }
        JSONObject feed = feed(device.optString("event_id"), required(req, "id"));
        String flag = required(req, "flag");
        String user = userKey(device);
        JSONArray users = feed.optJSONArray(list);
        JSONArray updated = new JSONArray();
        for (int i = 0; users != null && i < users.length(); i++) {
            if (!user.equals(users.optString(i))) updated.put(users.optString(i));
        }
        if ("1".equals(flag)) {
            updated.put(user);
        }
        feed.put(list, updated);
        JSONObject out = feedOut(feed, device);
        return new JSONObject().put("id", feed.optInt("id")).put("fav", out.optInt("fav")).put("rptd", out.optInt("rptd"));
    }

    /** {img (base64), profile_id, device_key} -> name (served under the feed media paths) */
    private JSONObject imageUploadForLinkedIn(JSONObject req) throws Exception {
        device(req);
        return new JSONObject().put("name", storeImage("linkedin_", required(req, "img")));
    }

    /** {points, text, feature_id} -> points (total earned by the device) */
    private JSONObject consumeBonusPoints(JSONObject req) throws Exception {
        JSONObject device = device(req);
        int points;
        try {
            points = Integer.parseInt(required(req, "points"));
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_MISSING_FIELD, "points");
        }
        device.put("points", device.optInt("points") + points);
        return new JSONObject().put("points", device.optInt("points"));
    }

    /** -> groups [{id, title, owner_profile_id}] the asking profile belongs to */
    private JSONObject getUserGroups(JSONObject req) throws Exception {
        JSONObject device = device(req);
        JSONArray list = new JSONArray();
        for (JSONObject g : groups) {
            if (g.optString("event_id").equals(device.optString("event_id")) && isMember(g, device)) {
                list.put(new JSONObject().put("id", g.optInt("id")).put("title", g.optString("title"))
                        .put("owner_profile_id", g.optInt("owner_profile_id")));
            }
        }
        return new JSONObject().put("groups", list);
    }

    /** {group_id} -> members [profile_id, ...] */
    private JSONObject getGroupMembers(JSONObject req) throws Exception {
        JSONObject device = device(req);
        JSONObject group = group(device.optString("event_id"), required(req, "group_id"));
        checkMember(group, device);
        return new JSONObject().put("members", group.optJSONArray("members"));
    }

    /** {group_id, profile_ids (CSV)} -> members */
    private JSONObject addGroupMembers(JSONObject req) throws Exception {
        JSONObject device = device(req);
        String eventId = device.optString("event_id");
        JSONObject group = group(eventId, required(req, "group_id"));
        checkMember(group, device);
        JSONArray members = group.optJSONArray("members");
        for (String id : required(req, "profile_ids").split(",")) {
            id = id.trim();
            if (id.isEmpty()) continue;
            if (profile(eventId, id) == null) {
                throw new ApiError(ERR_NOT_FOUND, "profile " + id);
            }
            if (!contains(members, id)) {
                members.put(Integer.parseInt(id));
            }
        }
        return new JSONObject().put("members", members);
    }

    /** {push_id} stored for the device */
    private JSONObject registerPushId(JSONObject req) throws Exception {
        device(req).put("push_id", required(req, "push_id"));
        return new JSONObject();
    }

    // ---------------------------------------------------------------- helpers

    private String message(int code, String detail) {
        String text = "Error " + code;
        JSONArray messages = data.optJSONArray("error_messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            if (messages.optJSONObject(i).optInt("code") == code) {
                text = messages.optJSONObject(i).optString("message");
            }
        }
        return detail == null ? text : text + ": " + detail;
    }

    private static String required(JSONObject req, String key) {
        String value = req.isNull(key) ? "" : req.optString(key).trim();
        if (value.isEmpty()) {
            throw new ApiError(ERR_MISSING_FIELD, key);
        }
        return value;
    }

    private JSONObject event(String eventId) {
        JSONArray events = data.optJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e.optString("event_id").equals(eventId) && "A".equals(e.optString("status"))) {
                return e;
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "event " + eventId);
    }

    private JSONObject eventData(String eventId) {
        JSONObject all = data.optJSONObject("event_data");
        try {
            if (all.optJSONObject(eventId) == null) {
                all.put(eventId, new JSONObject());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return all.optJSONObject(eventId);
    }

    private JSONArray table(String eventId, String name) {
        try {
            JSONObject eventData = eventData(eventId);
            if (eventData.optJSONObject("tables") == null) {
                eventData.put("tables", new JSONObject());
            }
            JSONObject tables = eventData.optJSONObject("tables");
            if (tables.optJSONArray(name) == null) {
                tables.put(name, new JSONArray());
            }
            return tables.optJSONArray(name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String setting(String eventId, String name) {
        JSONArray rows = table(eventId, "event_settings");
        for (int i = 0; i < rows.length(); i++) {
            if (name.equals(rows.optJSONObject(i).optString("setting_name"))) {
                return rows.optJSONObject(i).optString("setting_value");
            }
        }
        return "";
    }

    /** The asking device (device_key of the request); unknown or of another event gives 2002. */
    private JSONObject device(JSONObject req) {
        JSONObject device = devices.get(req.optString("device_key"));
        String eventId = req.optString("event_id").trim();
        if (device == null || (!eventId.isEmpty() && !eventId.equals(device.optString("event_id")))) {
            throw new ApiError(ERR_UNKNOWN_DEVICE, null);
        }
        return device;
    }

    /** The email of the account signed in app-wide (login with event "-1") that access_token names. */
    private String account(JSONObject req) {
        JSONObject token = tokens.get(req.optString("access_token"));
        if (token == null || !"-1".equals(token.optString("event_id"))) {
            throw new ApiError(ERR_LOGIN_REQUIRED, null);
        }
        return token.optString("email");
    }

    /** Who favourites and reports: the profile, or the device while it has none. */
    private static String userKey(JSONObject device) {
        String profileId = device.optString("profile_id");
        return profileId.isEmpty() ? "device:" + device.optString("device_key") : profileId;
    }

    private JSONObject profile(String eventId, String profileId) {
        JSONArray profiles = table(eventId, "acnt_profiles");
        for (int i = 0; i < profiles.length() && !profileId.isEmpty(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            if (p.optString("profile_id").equals(profileId) && !"D".equals(p.optString("status"))) {
                return p;
            }
        }
        return null;
    }

    private static JSONObject profileOut(JSONObject p) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"profile_id", "first_name", "last_name", "designation", "company", "picture", "searchable", "status"}) {
            out.put(key, p.has(key) ? p.opt(key) : "");
        }
        return out;
    }

    private JSONObject group(String eventId, String groupId) {
        for (JSONObject g : groups) {
            if (g.optString("id").equals(groupId) && g.optString("event_id").equals(eventId)) {
                return g;
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "group " + groupId);
    }

    private static boolean isMember(JSONObject group, JSONObject device) {
        String profileId = device.optString("profile_id");
        return !profileId.isEmpty() && (profileId.equals(group.optString("owner_profile_id"))
                || contains(group.optJSONArray("members"), profileId));
    }

    private static void checkMember(JSONObject group, JSONObject device) {
        if (!isMember(group, device)) {
            throw new ApiError(ERR_NOT_ALLOWED, "not a member of group " + group.optString("id"));
        }
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    private static boolean isLive(JSONObject feed, String eventId) {
        return feed.optString("event_id").equals(eventId) && !"D".equals(feed.optString("status"));
    }

    private JSONObject feed(String eventId, String feedId) {
        for (JSONObject f : feeds) {
            if (f.optString("id").equals(feedId) && isLive(f, eventId)) {
                return f;
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "feed " + feedId);
    }

    /** Epoch seconds, always after the newest post so that paging by ts stays exact. */
    private long nextTs() {
        long ts = System.currentTimeMillis() / 1000;
        for (JSONObject f : feeds) ts = Math.max(ts, f.optLong("ts") + 1);
        return ts;
    }

    /**
     * Newest first. before: the PAGE_SIZE next older than before; after: the PAGE_SIZE next newer
     * than after (the ones closest to it); neither: the newest PAGE_SIZE.
     */
    private static List<JSONObject> page(List<JSONObject> items, JSONObject req) {
        List<JSONObject> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> a.optLong("ts") != b.optLong("ts") ? Long.compare(b.optLong("ts"), a.optLong("ts"))
                : Integer.compare(b.optInt("id"), a.optInt("id")));
        String before = req.optString("before").trim(), after = req.optString("after").trim();
        List<JSONObject> out = new ArrayList<>();
        try {
            if (!before.isEmpty()) {
                long ts = Long.parseLong(before);
                for (JSONObject f : sorted) if (f.optLong("ts") < ts && out.size() < PAGE_SIZE) out.add(f);
            } else if (!after.isEmpty()) {
                long ts = Long.parseLong(after);
                Collections.reverse(sorted);
                for (JSONObject f : sorted) if (f.optLong("ts") > ts && out.size() < PAGE_SIZE) out.add(f);
                Collections.reverse(out);
            } else {
                out.addAll(sorted.subList(0, Math.min(PAGE_SIZE, sorted.size())));
            }
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_MISSING_FIELD, before.isEmpty() ? "after" : "before");
        }
        return out;
    }

    private String adminName(String eventId) {
        String name = eventData(eventId).optString("admin_name");
        return name.isEmpty() ? "Admin" : name;
    }

    private String userName(String eventId, JSONObject feed) {
        if ("0".equals(feed.optString("usr_id"))) {
            return adminName(eventId);
        }
        JSONObject p = profile(eventId, feed.optString("usr_id"));
        return p == null ? "" : (p.optString("first_name") + " " + p.optString("last_name")).trim();
    }

    private JSONArray feedsOut(List<JSONObject> list, JSONObject device) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject f : list) out.put(feedOut(f, device));
        return out;
    }

    /** A stored post as the app reads it, with fav and rptd for the asking device's user. */
    private JSONObject feedOut(JSONObject f, JSONObject device) throws JSONException {
        String eventId = f.optString("event_id");
        String user = userKey(device);
        JSONObject p = profile(eventId, f.optString("usr_id"));
        int cnt = 0;
        for (JSONObject r : feeds) {
            if (isLive(r, eventId) && f.optInt("p_id") == 0 && r.optInt("p_id") == f.optInt("id")) cnt++;
        }
        int parentProfile = -1;
        if (f.optInt("p_id") != 0) {
            String repliedTo = f.optString("reply_to_usr");
            if (repliedTo.isEmpty()) {
                for (JSONObject r : feeds) {
                    if (r.optInt("id") == f.optInt("p_id")) repliedTo = r.optString("usr_id");
                }
            }
            parentProfile = repliedTo.isEmpty() ? -1 : Integer.parseInt(repliedTo);
        }
        return new JSONObject().put("id", f.optInt("id")).put("p_id", f.optInt("p_id"))
                .put("usr_id", f.optString("usr_id")).put("usr_nm", userName(eventId, f))
                .put("ts", f.optLong("ts")).put("feed", f.optString("feed")).put("media", f.optString("media"))
                .put("cnt", cnt)
                .put("pic", p == null ? "" : p.optString("picture"))
                .put("job_title", p == null ? "" : p.optString("designation"))
                .put("company", p == null ? "" : p.optString("company"))
                .put("fav", contains(f.optJSONArray("fav_by"), user) ? 1 : 0)
                .put("rptd", contains(f.optJSONArray("rpt_by"), user) ? 1 : 0)
                .put("row_id", f.optString("row_id")).put("group_type", f.optString("group_type"))
                .put("type", f.optString("type"))
                .put("p_profile_id", parentProfile).put("admin_nm", adminName(eventId));
    }

    /** Decodes a base64 image (PNG, JPEG or GIF), stores it in the upload folder, returns its name. */
    private String storeImage(String prefix, String base64) throws IOException {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new ApiError(ERR_MISSING_FIELD, "img");
        }
        String ext = bytes.length > 4 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? ".png"
                : bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? ".jpg"
                : bytes.length > 4 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' ? ".gif" : null;
        if (ext == null) {
            throw new ApiError(ERR_MISSING_FIELD, "img");
        }
        String name = prefix + (nextUpload++) + "_" + Long.toHexString(System.nanoTime()) + ext;
        Files.write(new File(uploadDir, name).toPath(), bytes);
        return name;
    }

    private static void addAll(List<JSONObject> list, JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
    }
}
