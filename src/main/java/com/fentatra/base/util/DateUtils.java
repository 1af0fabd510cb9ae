package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    private static final String UTC_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String UTC_DATE_TIME_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String LOCAL_DATE_TIME = "dd.MM.yyyy HH:mm:ss";
    /**
     * Tried in this order by {@link #toDateTimeFlexible(String)}.
     */
    private static final String[] FLEXIBLE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private DateUtils() {
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in UTC, the format written by {@link #toUtcDateTimeString(Date)}.
     */
    public static Date toUtcDateTime(String dateTime) {
        return parse(utcFormat(UTC_DATE_TIME), dateTime);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss.SSS" in UTC.
     */
    public static Date toUtcDateTimeMillis(String dateTime) {
        return parse(utcFormat(UTC_DATE_TIME_MILLIS), dateTime);
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss" in UTC; the milliseconds are dropped.
     */
    public static String toUtcDateTimeString(Date date) {
        return utcFormat(UTC_DATE_TIME).format(date);
    }

    /**
     * Formats as "dd.MM.yyyy HH:mm:ss" (19 characters) in the local time zone; null gives null.
     */
    public static String toLocalDateTimeString(Date date) {
        return date == null ? null : new SimpleDateFormat(LOCAL_DATE_TIME).format(date);
    }

    /**
     * Parses a date given by a user in the local time zone: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"
     * or "yyyy-MM-dd"; a "T" may separate date and time.
     */
    public static Date toDateTimeFlexible(String dateTime) {
        String value = dateTime.trim().replace('T', ' ');
        for (String format : FLEXIBLE_FORMATS) {
            try {
                return parse(new SimpleDateFormat(format), value);
            } catch (FentatraException e) {
                // try the next format
            }
        }
        throw new FentatraException("Invalid date: " + dateTime + " => use yyyy-MM-dd, yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss");
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The whole text must match the format (a lenient prefix match is refused).
     */
    private static Date parse(SimpleDateFormat format, String value) {
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        if (date == null || position.getIndex() != value.length()) {
            throw new FentatraException("Invalid date: " + value + " => expected " + format.toPattern());
        }
        return date;
    }
}
