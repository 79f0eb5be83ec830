/*
 * Runs once per process before any screen: onCreate stores the application context, reads build
 * flags and resource settings into static fields, saves the multi-language flag, creates the
 * database and image loader, and for single-event builds opens the configured event at once. Other
 * code reads these statics directly, so they hold their values only after onCreate.
 * setCurrentEvent swaps the event-scoped ids together, reading each one from that event's stored
 * preferences.
 */
package com.ralnevel.android.eventedge;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

/**
 * Holds the app's configuration (read from res/values/config_values.xml) and the current event's
 * session values.
 */
public class EventEdgeApplication extends Application {

    /**
     * The event that is open, or null before one is picked.
     */
    public static String EVENT_ID;
    /**
     * The event-scoped ids are filled by setCurrentEvent from the open event's preferences and are
     * null before that.
     */
    public static String PROFILE_ID;
    public static String DEVICE_KEY;
    public static String APP_DEVICE_ID;

    /**
     * Stays Post unless the app_login_type resource says otherwise in onCreate.
     */
    public static Constants.AppLoginType appLoginType = Constants.AppLoginType.Post;
    public static boolean isInDebug;
    /**
     * A single-event build skips the event list and opens EVENT_ID at once.
     */
    public static boolean singleEvent;
    /**
     * Whether the event list offers QR scanning of event codes.
     */
    public static boolean scanEvent;
    public static String versionName = "";
    public static ImageLoader mImageLoader;

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // True for builds marked debuggable in the manifest.
        isInDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            // If the package cannot be found, versionName keeps its initial value.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        singleEvent = getResources().getBoolean(R.bool.single_event);
        scanEvent = getResources().getBoolean(R.bool.scan_event);
        // save() persists the value just put, so later readers of the preference see the flag.
        SharedPreferenceUtil.putValue("multi_lang", getResources().getBoolean(R.bool.multi_lang));
        SharedPreferenceUtil.save();
        // Compared without case, so "pre" and "PRE" also give Pre; any other value gives Post.
        appLoginType = "Pre".equalsIgnoreCase(getString(R.string.app_login_type))
                ? Constants.AppLoginType.Pre : Constants.AppLoginType.Post;
        // Set here so that it is ready before BaseActivity.onCreate reads it to choose the theme.
        ThemeUtil.appColor = ContextCompat.getColor(this, R.color.app_color);

        // creates the database on first start
        DatabaseUtil.getmOpenHelper().getWritableDatabase();
        // A single shared loader, used by screens such as the sponsor list for network images.
        mImageLoader = new ImageLoader(appContext);

        if (singleEvent) {
            // Runs last, after the preference and database setup above.
            setCurrentEvent(getString(R.string.event_id));
        }
    }

    /**
     * Makes eventId the open event and loads its registration values.
     */
    public static void setCurrentEvent(String eventId) {
        // EVENT_ID is set first; the three ids are read with the same event id as key, so they
        // always change together.
        EVENT_ID = eventId;
        DEVICE_KEY = EventPreferenceUtil.getString("device_key", eventId);
        APP_DEVICE_ID = EventPreferenceUtil.getString("app_device_id", eventId);
        PROFILE_ID = EventPreferenceUtil.getString("profileid", eventId);
    }
}
