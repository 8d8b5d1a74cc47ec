/*
 * Static logger that prefixes each message with the calling class, method and line. It forwards
 * the message to a pluggable Sink when one is set, otherwise it writes to android.util.Log. Each
 * level has its own public flag, but only debug and error have methods; debug starts off while the
 * others start on. The flags and the sink are plain static fields read on every call.
 */
package com.fentarel.droneservice.support;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志
 */
public class RcLog {
    public static boolean debugEnabled;
    public static boolean errorEnabled = true;
    public static boolean warnEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean verboseEnabled = true;
    public static boolean traceEnabled = true;
    public static String tag = "RC_LOG";

    public static interface Sink {

        void debug(String tag, String msg);

        void debug(String tag, String msg, Throwable tr);

        void error(String tag, String msg);

        void error(String tag, String msg, Throwable tr);
    }

    /**
     * When set, all debug and error output goes to this sink instead of Log.
     */
    public static Sink sink = null;

    private static String formatLocation(StackTraceElement location) {
        String tmp = location.getClassName();
        String format = String.format("%s.%s(L:%d)", tmp.substring(tmp.lastIndexOf(".") + 1), location.getMethodName(), location.getLineNumber());
        return TextUtils.isEmpty(tag) ? format : tag + ":" + format;
    }

    public static void debug(String msg) {
        if (!debugEnabled) {
            return;
        }
        // This local tag is the formatted location and shadows the static tag field.
        String tag = formatLocation(caller());
        if (sink != null) {
            sink.debug(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void debug(String msg, Throwable tr) {
        if (!debugEnabled) {
            return;
        }
        String tag = formatLocation(caller());
        if (sink != null) {
            sink.debug(tag, msg, tr);
        } else {
            Log.d(tag, msg, tr);
        }
    }

    public static void error(String msg) {
        if (!errorEnabled) {
            return;
        }
        String tag = formatLocation(caller());
        if (sink != null) {
            sink.error(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void error(String msg, Throwable tr) {
        if (!errorEnabled) {
            return;
        }
        String tag = formatLocation(caller());
        if (sink != null) {
            sink.error(tag, msg, tr);
        } else {
            Log.e(tag, msg, tr);
        }
    }

    public static StackTraceElement caller() {
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        // Takes a fixed depth, index 4, counting the frames of getStackTrace, this method and the
        // logging method above it. Calling caller from anywhere else, or adding a wrapper around a
        // log method, shifts which frame is reported.
        return traces[4];
    }

}
