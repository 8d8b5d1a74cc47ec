/*
 * Restarts the Daemon service after it reports its own destruction, and tracks whether the app is
 * in the foreground. A destroyed broadcast schedules a check 3100 ms later on the main thread. The
 * check starts Daemon if the app is in the foreground and Daemon is not running; otherwise it
 * leaves a deferred check for the next activity start to run. Activity start and stop also compare
 * the foreground state with the last one seen and send a local broadcast on each change. None of
 * this happens before register is called, and unregister undoes both registrations.
 */
package com.fentarel.android.ob.service;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fentarel.android.ob.util.GpsUtil;

/**
 * Monitor if the Daemon.class is running
 */
public class DaemonTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared by all instances; the static block adds the daemon-destroyed action as its only
     * action.
     */
    private static IntentFilter foregroundFilter = new IntentFilter();
    private Application application;
    private boolean foreground = false;
    /**
     * Bound to the main looper, so delayed checks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reused as the same Runnable instance, which lets removeCallbacks cancel an earlier post.
     */
    private Runnable delayedCheck;
    /**
     * Holds at most one deferred check; a newer one replaces the older.
     */
    private Runnable pendingStart;

    static {
        foregroundFilter.addAction("com.fentarel.android.ACTION_DAEMON_SERVICE_DESTROYED");
    }

    public DaemonTracker(Application application) {
        this.application = application;
    }

    /**
     * register the receiver which listens on the daemon destroyed action,
     * and the activity lifecycle callbacks.
     */
    public void register() {
        // Uses a system receiver rather than the local broadcast manager, because Daemon sends the
        // destroyed action with Context.sendBroadcast.
        application.registerReceiver(daemonDestroyedReceiver, foregroundFilter);
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * unregister the receiver and the activity lifecycle callbacks.
     */
    public void unregister() {
        application.unregisterReceiver(daemonDestroyedReceiver);
        application.unregisterActivityLifecycleCallbacks(this);
    }

    private BroadcastReceiver daemonDestroyedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast cancels any check still waiting and posts a new one, so a burst of
            // broadcasts leads to a single check 3100 ms after the last.
            if (delayedCheck == null) {
                delayedCheck = () -> runCheck(DaemonTracker.this);
            }
            handler.removeCallbacks(delayedCheck);
            handler.postDelayed(delayedCheck, 3100);
        }

        private void runCheck(DaemonTracker tracker) {
            tracker.ensureDaemonRunning();
        }
    };

    private void ensureDaemonRunning() {
        // Outside the foreground the check is stored rather than run, and is retried from
        // onActivityStarted.
        if (GpsUtil.isForeground()) {
            if (!GpsUtil.isServiceRunning(application, Daemon.class.getName())) {
                startDaemonService();
            }
        } else {
            pendingStart = () -> ensureDaemonRunning();
        }
    }

    private void startDaemonService() {
        Log.w("DaemonTracker", "startDaemonService");
        Intent i = new Intent(application, Daemon.class);
        application.startService(i);
    }

    private void runPending() {
        if (pendingStart != null) {
            // Runs before updateForeground, so the deferred check sees the foreground state
            // GpsUtil reports at this activity start.
            pendingStart.run();
            pendingStart = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        runPending();
        updateForeground();
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        updateForeground();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    private void updateForeground() {
        // foreground starts false, so the first activity start that finds the app in the
        // foreground sends the foreground broadcast; nothing is sent while the state stays the
        // same.
        boolean wasForeground = foreground;
        boolean nowForeground = GpsUtil.isForeground();
        if (wasForeground != nowForeground) {
            foreground = nowForeground;
            // These go through the local manager, so only receivers registered with
            // LocalBroadcastManager in this process get them.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(application);
            if (nowForeground) {
                Intent i = new Intent("com.fentarel.android.ACTION_APP_PROCESS_BRING_TO_FOREGROUND");
                manager.sendBroadcast(i);
            } else {
                Intent i = new Intent("com.fentarel.android.ACTION_APP_PROCESS_BRING_TO_BACKGROUND");
                manager.sendBroadcast(i);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
