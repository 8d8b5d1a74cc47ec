/*
 * Tracks the device's GPS position and a count of strong satellites, reporting both through a
 * single GpsCallback. start() checks location permission, picks the GPS provider, requests
 * location updates and registers a satellite-status listener: the GnssStatus callback on Android N
 * and later, the legacy GpsStatus listener before it. Status callbacks keep satelliteCount
 * current, and each location fix is sent to the callback together with that latest count. stop()
 * removes the listeners and clears the stored location, and the running flag makes a repeated
 * start() or stop() do nothing.
 */
package com.fentarel.android.ob.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.ob.MyApplication;

import java.util.Iterator;
import java.util.List;

public class GpsProvider {

    private Location location;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private Context context;
    /**
     * Set only after start() has registered its listeners; the no-provider exit leaves it false,
     * so a later start() tries again.
     */
    private boolean running;
    /**
     * Latest number of satellites above the signal threshold, written by whichever status callback
     * is registered and attached to every location fix.
     */
    private int satelliteCount;
    private GpsStatus.Listener gpsStatusListener;
    private GnssStatus.Callback gnssStatusCallback;
    private GpsCallback listener;

    public GpsProvider() {
        running = false;
        satelliteCount = 0;
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // The callback is notified before the field is updated, so getLocation() called
                // from inside onLocationUpdate still returns the previous fix.
                notifyLocationUpdate(location, satelliteCount);
                setLocation(location);
                logMessage("onLocationChanged");
            }

            public void onProviderDisabled(String provider) {
                logMessage("onProviderDisabled");
                // error 2: provider disabled
                notifyError(2);
            }

            public void onProviderEnabled(String provider) {
                logMessage("onProviderEnabled");
                notifyProviderEnabled();
            }

            public void onStatusChanged(String provider, int status, Bundle arg2) {
            }
        };

        // The legacy listener is created once here and reused across starts, while the GnssStatus
        // callback is created anew on each start().
        gpsStatusListener = event -> onGpsStatusChanged(event);

        context = MyApplication.getInstance();
    }

    private void onGpsStatusChanged(int event) {
        if (!hasLocationPermission())
            return;
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                GpsStatus status = locationManager.getGpsStatus(null);
                int maxSatellites = status.getMaxSatellites();
                Iterator<GpsSatellite> it = status.getSatellites().iterator();
                int count = 0;
                // Counts satellites with SNR above 10; the loop ends when the list runs out or the
                // count passes the reported maximum. For SNRs 5, 12 and 30 the count is 2.
                while (it.hasNext() && count <= maxSatellites) {
                    if (it.next().getSnr() > 10)
                        count++;

                }
                satelliteCount = count;
                break;
        }
    }

    public void setListener(GpsCallback listener) {
        this.listener = listener;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Precondition: a fix has arrived, since location is null before the first update and after
     * stop().
     */
    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    private boolean hasLocationPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public synchronized void start() {
        // Permission is checked before the running flag, so a call without permission zeroes the
        // count and reports error 3 even while already running.
        if (!hasLocationPermission()) {
            resetSatelliteCount();
            // error 3: no location permission
            notifyError(3);
            return;
        }

        if (running) {
            return;
        }

        // The manager is fetched once and kept; findGpsProvider() below needs it set to look up
        // the provider list.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        String gpsProvider = findGpsProvider(context);
        if (TextUtils.isEmpty(gpsProvider)) {
            // error 1: no GPS provider available
            notifyError(1);
        } else {
            // Updates are requested at most every 200 ms and only after a move of at least 0.5 m.
            locationManager.requestLocationUpdates(gpsProvider, 200, 0.5f, locationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        satelliteCount = countStrongSatellites(status);
                    }
                };
                locationManager.registerGnssStatusCallback(gnssStatusCallback);
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
            notifyStarted();

            // Invoked directly so the callback learns the provider is already on right after
            // onStarted, without waiting for the provider state to change.
            if (locationManager.isProviderEnabled(gpsProvider)) {
                locationListener.onProviderEnabled(gpsProvider);
            }

            running = true;
        }
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }

        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            notifyStopped();
        }

        // Cleared so getLocation() returns null once stopped, until a new fix arrives after the
        // next start().
        setLocation(null);

        if (locationManager != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssStatusCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                // Nulled so the next start() registers a fresh callback instead of reusing this
                // one.
                gnssStatusCallback = null;
            }
        }

        running = false;
    }

    private void notifyError(int error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void notifyProviderEnabled() {
        if (listener != null) {
            listener.onProviderEnabled();
        }
    }

    private void notifyStopped() {
        if (listener != null) {
            listener.onStopped();
        }
    }

    private void notifyLocationUpdate(Location location, int satelliteCount) {
        if (listener != null) {
            listener.onLocationUpdate(location, satelliteCount);
        }
        logMessage("location update " + location);
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    private void resetSatelliteCount() {
        satelliteCount = 0;
    }

    /**
     * Returns null when the device lacks GPS hardware or the manager does not list the GPS
     * provider; start() treats null like an empty name and reports error 1.
     */
    private String findGpsProvider(Context context) {
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            return null;
        }

        if (null != locationManager) {
            List<String> providerList = locationManager.getAllProviders();
            if (providerList != null && providerList.contains(LocationManager.GPS_PROVIDER)) {
                return LocationManager.GPS_PROVIDER;
            }
        }
        return null;
    }

    private void logMessage(String message) {
        Log.d("GPSProvider", message);
    }

    /** Only satellites with a signal above 10 are counted, as on older releases. */
    @RequiresApi(api = Build.VERSION_CODES.N)
    static int countStrongSatellites(GnssStatus status) {
        // Unlike the legacy loop there is no cap, so every reported index is checked; C/N0 values
        // of 8, 15 and 22 dB-Hz give a count of 2.
        int count = 0;
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            if (status.getCn0DbHz(i) > 10)
                count++;
        }
        return count;
    }

    /**
     * onError receives 1, 2 or 3 as marked at the call sites; onLocationUpdate pairs each fix with
     * the satellite count current at that moment.
     */
    public interface GpsCallback {
        void onStarted();

        void onError(int error);

        void onLocationUpdate(Location location, int satelliteCount);

        void onProviderEnabled();

        void onStopped();
    }
}
