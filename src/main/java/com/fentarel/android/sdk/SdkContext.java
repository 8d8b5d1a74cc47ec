/*
 * Lazily creates one shared SdkContext and exposes a static application Context through it.
 */
package com.fentarel.android.sdk;

import android.content.Context;

public class SdkContext {

    private static SdkContext instance;
    /**
     * Static, so every caller of getContext sees the same Context.
     */
    private static Context appContext;
    private int status = 0;

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private SdkContext() {
    }

    public static SdkContext getInstance() {
        if (null == instance) {
            instance = new SdkContext();
        }
        return instance;
    }

    public Context getContext() {
        return appContext;
    }
}
