/*
 * Formats a millisecond duration as mm:ss, or as hh:mm:ss once the hour part is non-zero,
 * zero-padding each part to two digits.
 */
package com.fentarel.android.ob.util;

public class DurationFormatter {
    public static String formatDuration(long milliseconds) {
        long days, hours, minutes, seconds;
        days = milliseconds / (1000 * 60 * 60 * 24);
        hours = (milliseconds % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        seconds = (milliseconds % (1000 * 60)) / 1000;

        String hourstring;
        if (hours <= 9) {
            hourstring = String.format("%d%d", 0, hours);
        } else {
            hourstring = String.valueOf(hours);
        }

        String minutestring;
        if (minutes <= 9) {
            minutestring = String.format("%d%d", 0, minutes);
        } else {
            minutestring = String.valueOf(minutes);
        }

        String secondstring;
        if (seconds <= 9) {
            secondstring = String.format("%d%d", 0, seconds);
        } else {
            secondstring = String.valueOf(seconds);
        }

        // Whole days are computed but not printed. For example, 90,061,000 ms is one day, one
        // hour, one minute and one second, and it prints 01:01:01.
        return ((hours <= 0) ? "" : hourstring + ":") + minutestring + ":" + secondstring;
    }
}
