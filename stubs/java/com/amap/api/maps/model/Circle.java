// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps.model;

import mapstub.MapEngine;

public class Circle extends MapEngine.CircleShape {
    public Circle(CircleOptions o) {
        if (o.center != null) {
            lat = o.center.latitude;
            lon = o.center.longitude;
        }
        radius = o.radius;
        strokeWidth = o.strokeWidth;
        zIndex = o.zIndex;
        strokeColor = o.strokeColor;
        fillColor = o.fillColor;
        dashed = o.dottedLineType >= 0;
    }

    public LatLng getCenter() {
        return new LatLng(lat, lon, false);
    }

    public double getRadius() {
        return radius;
    }
}
