/*
 * Wraps android.util.Log info and error output so that nothing is written unless
 * DebugConfig.enabled is true, read again on each call.
 */
package com.fentarel.android.sdk;

import android.util.Log;

public final class SdkLog {
    public static void info(String tag, String message) {
        if (DebugConfig.enabled) {
            Log.i(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (DebugConfig.enabled) {
            Log.e(tag, message);
        }
    }
}
