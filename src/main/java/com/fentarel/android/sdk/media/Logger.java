package com.fentarel.android.sdk.media;

import android.util.Log;

import java.util.Locale;

/**
 * Thin wrappers over android.util.Log that return its result unchanged.
 */
public class Logger {
    public static int error(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int warn(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    /**
     * Locale.US keeps formatted numbers, such as the decimal separator, the same whatever the
     * device locale.
     */
    public static int infoFormat(String tag, String fmt, Object... args) {
        return Log.i(tag, String.format(Locale.US, fmt, args));
    }
}
