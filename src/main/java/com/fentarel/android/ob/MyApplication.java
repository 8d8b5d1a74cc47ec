/*
 * Sets up and tears down the whole application. onCreate sets up crash reporting, the bitmap
 * cache, the locale, drone state tracking, file logging and the Facebook SDK. It keeps retrying
 * until GpsUtil reports ready and only then starts the Daemon service. Activities register through
 * addActivity and removeActivity, so exitApp can unregister the tracker, stop the service and
 * helpers, finish the registered activities and end the process. A static instance, set in
 * onCreate, gives other code the application and its context.
 */
package com.fentarel.android.ob;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.fentarel.android.module.startpage.finddrone.DroneStateTracker;
import com.fentarel.android.module.startpage.util.LocaleHelper;
import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.service.Daemon;
import com.fentarel.android.ob.service.DaemonTracker;
import com.fentarel.android.ob.util.AppPreferences;
import com.fentarel.android.ob.util.AppVersion;
import com.fentarel.android.ob.util.CrashHandler;
import com.fentarel.android.ob.util.GpsUtil;
import com.fentarel.android.sdk.media2.BitmapCache;
import fentarel.utils.log.AppLog;
import fentarel.utils.log.LogWriter;

import java.util.LinkedList;

public class MyApplication extends Application {

    /**
     * Null until onCreate runs; onCreate sets it once.
     */
    private static MyApplication instance;

    private Context context;
    private DaemonTracker daemonManager;
    private LogWriter storageHelper;
    private Handler mainHandler;
    /**
     * Holds the activities currently registered through addActivity; exitApp finishes them.
     */
    private LinkedList<Activity> activities;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context must be set before initSettings runs, because the crash handler is initialised
        // with it.
        context = getApplicationContext();
        instance = MyApplication.this;
        initSettings();
        activities = new LinkedList<>();

        GeneralHelper.init(context);
        initImageCache();
        startDaemonWhenReady();
        setFirstGuideFlags(context);
        LocaleHelper.updateResourcesLocale(context);
        DroneStateTracker.getInstance().start(context);
        initLogger();
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }
    }

    private void initImageCache() {
        // Sizes the cache at one sixteenth of the heap limit, in kilobytes: a 256 MB limit gives
        // 262144 KB / 16 = 16384 KB.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024;
        int config_mem_size = (int) (maxMemory / 16);
        BitmapCache.getInstance().initCache(config_mem_size);
    }

    private void initSettings() {
        CrashHandler myCrashHandler = CrashHandler.getInstance();
        myCrashHandler.init(context);
        myCrashHandler.uploadLogsAsync();
    }

    /**
     * A LogWriter is created only if write permission to external storage is already granted at
     * this point. The null check keeps a second call from starting a second writer.
     */
    private void initLogger() {
        int permCheckRlt = ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storageHelper == null && permCheckRlt == PackageManager.PERMISSION_GRANTED) {
            storageHelper = new LogWriter();

            AppLog.setLogger(storageHelper);

            storageHelper.start(this);
        }
    }

    private void stopLogger() {
        if (storageHelper != null) {
            storageHelper.stop();
        }
    }

    /**
     * Checks once a second on the main looper until GpsUtil.isReady() is true, then starts the
     * daemon once. The handler is created on the first retry and reused for later ones.
     */
    private void startDaemonWhenReady() {
        if (GpsUtil.isReady()) {
            startDaemon();
        } else {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.postDelayed(() -> startDaemonWhenReady(), 1000);
        }
    }

    private void startDaemon() {
        daemonManager = new DaemonTracker(MyApplication.this);
        daemonManager.register();
        startService(new Intent(getApplicationContext(), Daemon.class));
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Unregisters the tracker before stopping the service, then stops the helpers and the logger
     * and finishes the registered activities. System.exit(0) then ends the process. If an
     * exception is thrown along the way, it is printed and the remaining steps are skipped.
     */
    public void exitApp() {
        try {
            if (daemonManager != null) {
                daemonManager.unregister();
            }
            stopService(new Intent(getApplicationContext(), Daemon.class));
            GeneralHelper.release();
            DroneStateTracker.getInstance().stop();
            stopLogger();
            for (Activity activity : activities) {
                if (activity != null) {
                    activity.finish();
                }
            }
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the app's language again after any configuration change.
        LocaleHelper.initLanguage(context);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is read from the system before the base context is attached. MultiDex.install
        // needs the attached base, so it comes after super.
        LocaleHelper.initLocaleFromSystem();
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    /**
     * Runs only when AppVersion reports a version change. It resets both guide flags to true and
     * stores the current version name under "version_name".
     */
    private void setFirstGuideFlags(Context context) {
        if (AppVersion.hasVersionChanged(context)) {
            PreferenceUtils.saveBoolean(context, "is_first_guide", true);
            PreferenceUtils.saveBoolean(context, "is_first_guide_map", true);
            AppPreferences.putString("version_name", AppVersion.getVersionName(context));
        }
    }
}
