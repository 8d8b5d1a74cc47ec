package fentarel.utils.log;

import android.util.Log;

/**
 * Application log: plain and formatted lines under one tag.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public static void exception(Throwable e, String msg) {
        Log.e(TAG, msg, e);
    }
}
