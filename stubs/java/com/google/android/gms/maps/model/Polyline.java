// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps.model;

import mapstub.MapEngine;

public final class Polyline extends MapEngine.LineShape {
    public Polyline(PolylineOptions o) {
        for (LatLng p : o.points) points.add(new double[]{p.latitude, p.longitude});
        color = o.color;
        width = o.width;
        zIndex = o.zIndex;
    }
}
