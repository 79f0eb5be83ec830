package com.ralnevel.android.eventedge.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats. Each call returns a new SimpleDateFormat, since they are not thread safe.
 */
public abstract class DateUtil2 {

    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FEED_DISPLAY_DATE_FORMAT = "dd MMM yyyy, hh:mm a";

    /**
     * Parser/formatter for dates stored in the database and sent by the server,
     * e.g. "2018-09-23 14:05:00".
     */
    public static SimpleDateFormat getDbDateParser() {
        return new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
    }

    /**
     * Display format of older feed dates, e.g. "23 Sep 2018, 02:05 PM".
     */
    public static SimpleDateFormat getFeedDisplayDate() {
        return new SimpleDateFormat(FEED_DISPLAY_DATE_FORMAT, Locale.getDefault());
    }
}
