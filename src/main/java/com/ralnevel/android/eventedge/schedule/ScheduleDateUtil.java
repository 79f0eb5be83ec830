/*
 * Converts between Date and the yyyy-MM-dd text that schedule queries compare, in the default time
 * zone.
 */
package com.ralnevel.android.eventedge.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the schedule. Dates are compared in the database as yyyy-MM-dd text.
 */
public abstract class ScheduleDateUtil {

    public static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Returns the day of the given date as yyyy-MM-dd, e.g. "2018-09-23".
     */
    public static String getSimpleDate(Date date) throws ParseException {
        if (date == null) {
            throw new ParseException("No date", 0);
        }
        // A new SimpleDateFormat on each call, because that class is not thread-safe; Locale.US
        // keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Parses a yyyy-MM-dd text into the start of that day.
     */
    public static Date parseSimpleDate(String date) throws ParseException {
        // parse reads from the start and ignores any text after the date, so "2018-09-23 10:00"
        // gives the start of that day; text that does not begin with a date throws ParseException.
        return new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.US).parse(date);
    }
}
