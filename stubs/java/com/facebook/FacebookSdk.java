// Stand-in for the Facebook SDK's FacebookSdk entry point (com.facebook:facebook-core): the app only
// starts it at launch. The real one fetches its settings from the vendor's servers; this one keeps
// the application context and the app id from the manifest entry, and sends nothing.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {

    private static volatile boolean initialized;
    private static Context applicationContext;
    private static String applicationId;

    public static boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (initialized) {
            return;
        }
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object id = ai.metaData.get("com.facebook.sdk.ApplicationId");
                applicationId = id == null ? null : id.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
        initialized = true;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
