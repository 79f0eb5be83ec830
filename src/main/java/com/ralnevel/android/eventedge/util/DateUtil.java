/*
 * Formats and parses the fixed database date text and builds the relative time labels of feeds.
 * The DB helpers use Locale.US and the device time zone, so stored text is local time. Every
 * getter builds a fresh SimpleDateFormat, so callers may use the result on any thread without
 * sharing it.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats, conversions between dates and their database text, and the relative time of a feed.
 * Each format call returns a new SimpleDateFormat, since they are not thread safe.
 */
public abstract class DateUtil {

    /**
     * Durations in milliseconds: MINUTE is 60,000, HOUR is 3,600,000 and DAY is 86,400,000. The L
     * suffix keeps the arithmetic in long.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FEED_DISPLAY_DATE_FORMAT = "dd MMM yyyy, hh:mm a";

    /**
     * Parser/formatter for dates stored in the database and sent by the server,
     * e.g. "2018-09-23 14:05:00".
     */
    public static SimpleDateFormat getDbDateParser() {
        // Locale.US keeps month handling and digits the same on every device, so text written on
        // one locale parses on another.
        return new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
    }

    /**
     * Display format of older feed dates, e.g. "23 Sep 2018, 02:05 PM".
     */
    public static SimpleDateFormat getFeedDisplayDate() {
        return new SimpleDateFormat(FEED_DISPLAY_DATE_FORMAT, Locale.getDefault());
    }

    /**
     * The date as database text, "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDBDate(Date date) {
        return getDbDateParser().format(date);
    }

    /**
     * Parses database text ("yyyy-MM-dd HH:mm:ss") into a date.
     */
    public static Date getDBDate(String date) throws ParseException {
        // Text that does not start with the pattern throws ParseException. Text after the seconds
        // is not checked.
        return getDbDateParser().parse(date);
    }

    /**
     * "just now" under a minute (also for dates in the future), "N min ago" under an hour,
     * "N hrs ago" under a day, else the date in the given format.
     */
    public static String getFeedTimeString(Context context, Date date, SimpleDateFormat format) {
        // A date in the future gives a negative diff and so lands in "just now".
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < MINUTE) {
            return context.getString(R.string.util_feed_time_just_now);
        } else if (diff < HOUR) {
            // Integer division rounds down. For example, 125,000 ms gives 2 min.
            return context.getString(R.string.util_feed_time_min_ago, (int) (diff / MINUTE));
        } else if (diff < DAY) {
            // For example, 5,400,000 ms gives 1. hours is passed both as the plural quantity and
            // as the format argument.
            int hours = (int) (diff / HOUR);
            return context.getResources().getQuantityString(R.plurals.util_feed_time_hrs_ago, hours, hours);
        }
        // From exactly 24 hours on, the absolute date in the caller's format is shown.
        return format.format(date);
    }
}
