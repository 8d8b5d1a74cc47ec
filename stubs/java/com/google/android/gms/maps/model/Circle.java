// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps.model;

import mapstub.MapEngine;

public final class Circle extends MapEngine.CircleShape {
    public Circle(CircleOptions o) {
        lat = o.center.latitude;
        lon = o.center.longitude;
        radius = o.radius;
        strokeWidth = o.strokeWidth;
        zIndex = o.zIndex;
        strokeColor = o.strokeColor;
        fillColor = o.fillColor;
        dashed = o.pattern != null && !o.pattern.isEmpty();
    }
}
