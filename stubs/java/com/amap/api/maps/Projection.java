// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

import mapstub.MapEngine;

public class Projection {
    private final MapEngine engine;

    Projection(MapEngine engine) {
        this.engine = engine;
    }

    public LatLng fromScreenLocation(Point point) {
        double[] ll = engine.fromScreen(point.x, point.y);
        return new LatLng(ll[0], ll[1], false);
    }

    public Point toScreenLocation(LatLng latLng) {
        return engine.toScreen(latLng.latitude, latLng.longitude);
    }
}
