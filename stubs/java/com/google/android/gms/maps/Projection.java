// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import mapstub.MapEngine;

public class Projection {
    private final MapEngine engine;

    Projection(MapEngine engine) {
        this.engine = engine;
    }

    public LatLng fromScreenLocation(Point point) {
        double[] ll = engine.fromScreen(point.x, point.y);
        return new LatLng(ll[0], ll[1]);
    }

    public Point toScreenLocation(LatLng latLng) {
        return engine.toScreen(latLng.latitude, latLng.longitude);
    }
}
