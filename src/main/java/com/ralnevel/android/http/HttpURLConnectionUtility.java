/*
 * Builds HttpURLConnections with shared timeouts and caching off, for callers to configure and
 * connect themselves.
 */
package com.ralnevel.android.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections with the app's timeouts.
 */
public final class HttpURLConnectionUtility {

    /**
     * Milliseconds: 15 s to connect and 30 s between reads; a timeout surfaces as a
     * SocketTimeoutException on connect or read.
     */
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 30000;

    private HttpURLConnectionUtility() {
    }

    /**
     * The connection is opened but not connected, so callers can still set the method and
     * headers.
     */
    public static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        return connection;
    }
}
