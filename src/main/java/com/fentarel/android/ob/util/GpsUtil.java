package com.fentarel.android.ob.util;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;

import com.fentarel.android.ob.MyApplication;

import java.util.List;
import java.util.Locale;

/**
 * Process and location-service checks: whether this app's process is in the foreground (the
 * daemon service may only be started from there), whether a service of this app runs, and whether
 * the GPS provider is on.
 */
public class GpsUtil {

    /**
     * The app is ready to start its daemon once its process runs in the foreground.
     */
    public static boolean isReady() {
        return isForeground();
    }

    public static boolean isForeground() {
        Context context = MyApplication.getInstance();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when the app runs in Chinese. Voice commands then use the built-in Chinese engine
     * (SpeechManager's engine 2), so no system recognition service is needed and no store app is
     * offered to install one.
     */
    public static boolean isAvailable(Context context) {
        return Locale.CHINESE.getLanguage().equals(
                context.getResources().getConfiguration().locale.getLanguage());
    }
}
