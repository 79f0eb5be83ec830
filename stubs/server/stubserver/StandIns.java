/*
 * Starts the stand-in servers (the event backend and the Yelp search) on 127.0.0.1 once per JVM,
 * with the data files named by the system properties backend.data and yelp.data, and points the
 * app's URL settings at them. Used by the tests and by AppHost, the start command.
 */
package stubserver;

import com.ralnevel.android.eventedge.util.UrlUtil;

import java.io.File;

public final class StandIns {
    private static BackendServer backend;
    private static YelpServer yelp;

    private StandIns() {
    }

    public static synchronized BackendServer start() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(new File(System.getProperty("backend.data", "stubs/data/backend.json")));
            yelp = YelpServer.start(new File(System.getProperty("yelp.data", "stubs/data/yelp.json")));
        }
        UrlUtil.EE_BASE_URL = backend.baseUrl();
        UrlUtil.YELP_URL = yelp.baseUrl();
        return backend;
    }
}
