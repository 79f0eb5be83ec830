/*
 * Stand-in for org.alexd.jsonrpc.JSONRPCHttpClient (library not served). Written for this
 * project from its callers: a JSON-RPC 2.0 client that POSTs
 * {"jsonrpc":"2.0","id":n,"method":m,"params":[...]} to one URL through
 * HttpURLConnectionUtility and returns the reply's "result" object.
 */
package org.alexd.jsonrpc;

import com.ralnevel.android.http.HttpURLConnectionUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCHttpClient {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String serviceUrl;

    public JSONRPCHttpClient(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Calls method with the params in order and returns the reply's result object.
     *
     * @throws JSONRPCException with the server's code and message when the reply has an "error"
     *                          member; with code 0 when the request, the HTTP exchange or the
     *                          reply's JSON fails, or the result is not an object
     */
    public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
        int id = NEXT_ID.getAndIncrement();
        JSONObject reply;
        try {
            JSONArray jsonParams = new JSONArray();
            if (params != null) {
                for (Object param : params) {
                    jsonParams.put(param);
                }
            }
            JSONObject request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("id", id);
            request.put("method", method);
            request.put("params", jsonParams);

            reply = new JSONObject(post(request.toString()));
        } catch (JSONRPCException e) {
            throw e;
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON in call to " + method, e);
        } catch (Exception e) {
            throw new JSONRPCException(e);
        }

        JSONObject error = reply.optJSONObject("error");
        if (error != null) {
            throw new JSONRPCException(error.optString("message"), error.optInt("code"));
        }
        JSONObject result = reply.optJSONObject("result");
        if (result == null) {
            throw new JSONRPCException("No result object in reply to " + method);
        }
        return result;
    }

    /**
     * Sends body as the POST entity and returns the response text. Any HTTP status other than
     * 200 without a body is a failure.
     */
    private String post(String body) throws Exception {
        HttpURLConnection connection = HttpURLConnectionUtility.createConnection(new URL(serviceUrl));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new JSONRPCException("HTTP " + status + " from " + serviceUrl);
            }
            String text;
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            if (status != HttpURLConnection.HTTP_OK && text.trim().isEmpty()) {
                throw new JSONRPCException("HTTP " + status + " from " + serviceUrl);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }
}
