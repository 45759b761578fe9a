package com.nortazo.mango.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times are epoch milliseconds. Period keys (day, week, month, year) and formatTime use the
 * app's home time zone, Vietnam, so every device files a star or a keyword under the same key;
 * formatTimeWithDefaultTimeZone uses the device's zone.
 */
public final class DateTimeUtils {

    private static final TimeZone APP_TIME_ZONE = TimeZone.getTimeZone("Asia/Ho_Chi_Minh");

    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    /**
     * For example "20240315".
     */
    public static String currentDay() {
        return formatTime(getNowTime(), "yyyyMMdd");
    }

    /**
     * ISO week: week-based year and week number, weeks starting on Monday. For example "202411";
     * 2024-12-30 is in week 1 of 2025 and gives "202501".
     */
    public static String currentWeek() {
        Calendar calendar = Calendar.getInstance(APP_TIME_ZONE, Locale.US);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setTimeInMillis(getNowTime());
        return String.format(Locale.US, "%04d%02d", calendar.getWeekYear(), calendar.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * For example "202403".
     */
    public static String currentMonth() {
        return formatTime(getNowTime(), "yyyyMM");
    }

    /**
     * The month before the current one: "202312" in January 2024.
     */
    public static String previousMonth() {
        Calendar calendar = Calendar.getInstance(APP_TIME_ZONE, Locale.US);
        calendar.setTimeInMillis(getNowTime());
        calendar.add(Calendar.MONTH, -1);
        return format(calendar.getTimeInMillis(), "yyyyMM", APP_TIME_ZONE);
    }

    public static String currentYear() {
        return formatTime(getNowTime(), "yyyy");
    }

    public static String formatTime(long time, String pattern) {
        return format(time, pattern, APP_TIME_ZONE);
    }

    public static String formatTimeWithDefaultTimeZone(long time, String pattern) {
        return format(time, pattern, TimeZone.getDefault());
    }

    private static String format(long time, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(new Date(time));
    }
}
