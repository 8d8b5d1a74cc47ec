// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps.model;

import java.util.List;

public final class PolylineOptions extends mapstub.Options.Polyline<PolylineOptions, LatLng> {
    public void setPoints(List<LatLng> list) {
        points.clear();
        points.addAll(list);
    }
}
