/*
 * Keeps one shared location tracker for the app and fans each fix out to the registered
 * LocationCallback objects. The first addCallback starts tracking on the main looper. The last
 * removeCallback stops it again. Fixes from the network and GPS providers pass through one
 * listener, which throttles network fixes and saves the latest location so that new callbacks get
 * it at once. Local broadcasts about the app process moving to the background or foreground pause
 * and resume the updates. init(Context) must run before any callback is added or removed.
 */
package com.fentarel.android.ob.map;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class LocationUpdater {

    /**
     * Guarded by this object's lock. Every read and write below happens in a synchronized method
     * or block.
     */
    private List<LocationCallback> callbacks = new ArrayList<>(2);
    /**
     * Set on every non-null fix, even one the network throttle drops, and not cleared by
     * stopTracking. A later addCallback can therefore replay an older fix.
     */
    private Location lastLocation;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LocationUpdater instance = new LocationUpdater();
    private Context appContext;
    private static IntentFilter appStateFilter = new IntentFilter();
    private LocationManager locationManager;
    /**
     * Registered in the posted startTracking step and unregistered in stopTracking. Background and
     * foreground broadcasts reach it only while tracking is active.
     */
    private BroadcastReceiver appStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.fentarel.android.ACTION_APP_PROCESS_BRING_TO_BACKGROUND":
                    pauseUpdates();
                    break;
                case "com.fentarel.android.ACTION_APP_PROCESS_BRING_TO_FOREGROUND":
                    resumeUpdates();
                    break;
            }
        }
    };
    /**
     * True only while GPS updates are requested. pauseUpdates relies on it to decide whether there
     * is anything to pause.
     */
    private boolean gpsActive = false;
    /**
     * Set when a background broadcast removes updates, and consumed by the next foreground
     * broadcast. A foreground broadcast with nothing paused does nothing.
     */
    private boolean resumeOnForeground = false;

    static {
        appStateFilter.addAction("com.fentarel.android.ACTION_APP_PROCESS_BRING_TO_BACKGROUND");
        appStateFilter.addAction("com.fentarel.android.ACTION_APP_PROCESS_BRING_TO_FOREGROUND");
    }

    public static abstract class LocationCallback {
        public void onLocationUpdate(double latitude, double longitude) {
        }

        public void onError(int reason) {
        }//1:no GPS module; 2:GPS not turned on; 3:no sufficient permission
    }

    private LocationUpdater() {
    }

    public static LocationUpdater getInstance() {
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private void checkContext() {
        if (appContext == null) {
            // Thrown by addCallback and removeCallback until init has stored the application
            // context.
            throw new NullPointerException("LocationUpdater 未初始化context");
        }
    }

    public synchronized void addCallback(LocationCallback callback) {
        checkContext();
        // A callback added again keeps its one entry, so a single removeCallback ends its
        // updates.
        if (callbacks.isEmpty()) {
            // Checked before the add, so tracking starts only on the first callback. The posted
            // runnable sees the list as non-empty because the add happens before it runs.
            startTracking();
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        if (lastLocation != null) {
            // Runs on the caller's thread, not the main looper, and may fire before any new fix
            // arrives.
            callback.onLocationUpdate(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    public synchronized void removeCallback(LocationCallback callback) {
        checkContext();
        callbacks.remove(callback);
        if (callbacks.isEmpty()) {
            // The list can only become empty here, so this is the single place where tracking
            // stops.
            stopTracking();
        }
    }

    private void startTracking() {
        // Posted to the main looper because requestLocationUpdates without an explicit looper
        // delivers fixes on the calling thread's looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LocationUpdater.this) {
                    // Catches a removeCallback that emptied the list before this runnable ran.
                    // Without it, tracking would start with no one listening.
                    if (callbacks.isEmpty()) return;
                    registerAppStateReceiver();
                    requestLocationUpdates();
                }
            }
        });
    }

    private void pauseUpdates() {
        if (locationManager != null && gpsActive) {
            // removeUpdates drops every provider registered for this listener, network included.
            // The resume path then re-requests both providers.
            locationManager.removeUpdates(locationListener);
            resumeOnForeground = true;
            gpsActive = false;
        }
    }

    private void resumeUpdates() {
        if (resumeOnForeground) {
            requestLocationUpdates();
            resumeOnForeground = false;
        }
    }

    private void requestLocationUpdates() {
        // Both fine and coarse permission must be granted. Otherwise only error 3 is sent and no
        // provider is requested.
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) return;

            boolean anyRequested = false;
            if (locationManager.getAllProviders() != null) {
                if (appContext.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
                        && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    // Minimum interval is 33 ms and minimum distance is 0.1 m. The listener's own
                    // throttle then limits network fixes further.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 33, 0.1f, locationListener);
                    anyRequested = true;
                }
                if (appContext.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                        && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 33, 0.1f, locationListener);
                    gpsActive = true;
                    anyRequested = true;
                }
            }
            // Error 1 covers both a missing provider and a null provider list.
            if (!anyRequested) {
                notifyError(1);
            }
        } else {
            //没有定位权限
            notifyError(3);
        }
    }

    private LocationListener locationListener = new LocationListener() {
        // Both fields belong to the throttle, and a null location resets them.
        boolean networkFixed = false;
        long lastUpdateTime;

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                lastUpdateTime = 0;
                networkFixed = false;
                return;
            }
            lastLocation = location;
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                // Once a network fix has been delivered, a later one is dropped if any fix was
                // delivered in the last 60 s. Example: a network fix at 0 s is delivered, one at
                // 30 s is dropped, one at 61 s is delivered. A GPS fix at 50 s would push the next
                // allowed network fix to 110 s.
                if (System.currentTimeMillis() - lastUpdateTime < 60000 && networkFixed) {
                    return;
                }
                networkFixed = true;
            }
            lastUpdateTime = System.currentTimeMillis();
            synchronized (LocationUpdater.this) {
                // Iterates over a copy, so a callback that adds or removes callbacks during the
                // update cannot disturb the loop.
                for (LocationCallback callback : new ArrayList<>(callbacks)) {
                    callback.onLocationUpdate(location.getLatitude(), location.getLongitude());
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            notifyError(2);
        }
    };


    /**
     * 注册广播
     */
    private void registerAppStateReceiver() {
        LocalBroadcastManager.getInstance(appContext).
                registerReceiver(appStateReceiver, appStateFilter);
    }

    /**
     * 注销广播
     */
    private void unregisterAppStateReceiver() {
        LocalBroadcastManager.getInstance(appContext).
                unregisterReceiver(appStateReceiver);
    }

    /**
     * 停止定位的方法
     */
    private void stopTracking() {
        unregisterAppStateReceiver();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            gpsActive = false;
        }
        // Passing null only resets the throttle state, so the next tracking session delivers its
        // first network fix straight away.
        locationListener.onLocationChanged((Location) null);
    }

    private synchronized void notifyError(int reason) {
        // Iterates the live list. Callers reach it from requestLocationUpdates under the same
        // reentrant lock, or from onProviderDisabled on the main thread.
        for (LocationCallback callback : callbacks) {
            if (callback != null) callback.onError(reason);
        }
    }

}
