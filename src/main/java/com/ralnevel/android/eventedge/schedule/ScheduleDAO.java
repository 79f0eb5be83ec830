/*
 * Gives the schedule's current event day as today at midnight, by formatting the date and parsing
 * it back.
 */
package com.ralnevel.android.eventedge.schedule;

import java.text.ParseException;
import java.util.Date;

/**
 * Schedule data of the current event.
 */
public abstract class ScheduleDAO {

    /**
     * The current date of the event: today, without the time of day.
     */
    public static Date getEventCurrentDate() throws ParseException {
        return ScheduleDateUtil.parseSimpleDate(ScheduleDateUtil.getSimpleDate(new Date()));
    }
}
