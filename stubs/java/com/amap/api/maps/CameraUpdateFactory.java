// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate changeBearing(float bearing) {
        return e -> e.bearing = bearing;
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return e -> e.moveTo(target.latitude, target.longitude);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return e -> e.moveTo(target.latitude, target.longitude, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return e -> e.fitBounds(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, padding);
    }
}
