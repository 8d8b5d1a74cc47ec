/*
 * Global switch, off by default, that gates every SdkLog call.
 */
package com.fentarel.android.sdk;

public class DebugConfig {
    public static boolean enabled = false;

    public static void setDebugEnabled(boolean debug) {
        enabled = debug;
    }
}
