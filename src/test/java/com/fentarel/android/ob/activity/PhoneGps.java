package com.fentarel.android.ob.activity;

import android.location.GpsStatus;
import android.location.LocationManager;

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
}
