package com.fentarel.android.ob.activity;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's GPS as an app targeting SDK 28 sees it: Robolectric's LocationManager shadow, which
 * on SDK 31+ refuses the GpsStatus listener that such an app may still add (GPS follow adds one).
 */
@Implements(LocationManager.class)
public class PhoneGps extends ShadowLocationManager {
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }

    /** A fresh GPS fix of the phone at 22.5440 N, 113.9430 E, 3 m accurate. */
    static Location fix() {
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5440);
        phone.setLongitude(113.9430);
        phone.setAccuracy(3);
        phone.setTime(System.currentTimeMillis());
        phone.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return phone;
    }
}
