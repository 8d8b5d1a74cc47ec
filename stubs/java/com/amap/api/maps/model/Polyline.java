// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

import mapstub.MapEngine;

public class Polyline extends MapEngine.LineShape {
    public Polyline(PolylineOptions o) {
        for (LatLng p : o.points) points.add(new double[]{p.latitude, p.longitude});
        color = o.color;
        width = o.width;
        zIndex = o.zIndex;
    }

    public List<LatLng> getPoints() {
        List<LatLng> list = new ArrayList<>();
        for (double[] p : points) list.add(new LatLng(p[0], p[1], false));
        return list;
    }
}
