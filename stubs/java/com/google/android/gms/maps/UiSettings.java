// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean rotateGestures = true, compass = true, zoomControls;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
