package com.fentarel.android.module.startpage.util;

import android.util.Log;

import java.util.LinkedList;

/**
 * This is the Log wrapper class.
 * <br/>
 * Output is written only while logging is enabled.
 */
public class AppLog {

    /**
     * Every method writes only while this flag is true, and it is on by default.
     */
    private static boolean logEnabled = true;
    private static String logTag = "fentarel0_wel";
    private static String defaultSuffix = "";
    private static int maxLogLength = 30;
    private static LinkedList<String> logHistory = new LinkedList<>();

    public static boolean enabled;

    /**
     * Logs an error message under the default tag.
     *
     * @param msg
     */
    public static void logError(String msg) {
        if (logEnabled) {
            Log.e(logTag, msg);
        }
    }

    /**
     * Appends the given tag to the base tag. For example, tag "WifiHelper" logs under
     * "fentarel0_wel_WifiHelper".
     */
    public static void logErrorWithTag(String tag, String msg) {
        if (logEnabled) {
            Log.e(logTag + "_" + tag, msg);
        }
    }
}
