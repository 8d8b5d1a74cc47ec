/*
 * Formats and parses timestamps with fixed patterns, in the default time zone and mostly in the
 * default locale. Shared static formatters serve the format helpers, while the parse helpers and
 * formatNowWithZone build a new formatter on each call. An empty input and a failed parse both
 * return 0, which is indistinguishable from the epoch.
 */
package com.fentarel.android.ob.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * These are shared SimpleDateFormat instances, and SimpleDateFormat is not thread-safe, so the
     * helpers that use them must not run on several threads at once.
     */
    private static SimpleDateFormat dateCompactFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private static SimpleDateFormat millisFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
    private static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public static String formatDate(long milliseconds) {
        return formatDate(new Date(milliseconds));
    }

    public static String formatShortTime(Date date) {
        return shortTimeFormat.format(date);
    }

    public static String formatShortTime(long milliseconds) {
        return formatShortTime(new Date(milliseconds));
    }

    public static String formatFileTimeNow() {
        return fileTimeFormat.format(new Date());
    }

    public static String formatMinute(long milliseconds) {
        return minuteFormat.format(new Date(milliseconds));
    }

    public static String formatNowWithZone() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    public static String formatMillis(long milliseconds) {
        return millisFormat.format(new Date(milliseconds));
    }

    /**
     * Truncates to whole seconds and never rolls minutes into hours: 3,725,000 ms gives 62:05. The
     * %02d only sets a minimum width of two digits.
     */
    public static String formatMinutesSeconds(long milliseconds) {
        int seconds = (int) (milliseconds / 1000.0);
        int minutes = seconds / 60;
        int secondsLeft = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secondsLeft);
    }

    /**
     * Expects the same pattern as formatNowWithZone, with a numeric zone offset at the end.
     * Locale.ROOT keeps parsing independent of the device locale. Null or empty text returns 0
     * without parsing, and a parse failure is logged and also returns 0.
     */
    public static long parseDateTimeZone(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        long milliseconds = 0;
        try {
            Calendar ca = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);
            // The Calendar round trip returns the same instant as the parsed Date.
            ca.setTime(simpleDateFormat.parse(text));
            milliseconds = ca.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milliseconds;
    }

    /**
     * Counterpart of formatMillis, expecting milliseconds after a third colon. It uses Locale.ROOT
     * but the default time zone, so the result depends on the device's zone. Returns 0 for empty
     * text or on a parse failure.
     */
    public static long parseMillis(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        long milliseconds = 0;
        try {
            Calendar ca = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ROOT);
            ca.setTime(simpleDateFormat.parse(text));
            milliseconds = ca.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milliseconds;
    }

    /**
     * These conversions use floating-point division, so fractions are kept: 1500 ms gives 1.5
     * seconds and 0.025 minutes.
     */
    public static double toSeconds(long milliseconds) {
        return milliseconds / 1000.0;
    }

    public static double toMinutes(long milliseconds) {
        return milliseconds / 1000.0 / 60;
    }
}
