// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

import mapstub.MapEngine;

public class AMapUtils {
    public static float calculateLineDistance(LatLng a, LatLng b) {
        return (float) MapEngine.distance(a.latitude, a.longitude, b.latitude, b.longitude);
    }
}
