// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return e -> {
            e.moveTo(p.target.latitude, p.target.longitude, p.zoom);
            e.tilt = p.tilt;
            e.bearing = p.bearing;
        };
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return e -> e.moveTo(target.latitude, target.longitude);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return e -> e.moveTo(target.latitude, target.longitude, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return e -> {
            if (e.view.getWidth() == 0 || e.view.getHeight() == 0)
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            e.fitBounds(bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude, padding);
        };
    }
}
