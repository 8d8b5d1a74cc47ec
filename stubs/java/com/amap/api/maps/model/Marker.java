// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps.model;

import mapstub.MapEngine;

public class Marker extends MapEngine.MarkerShape {
    private BitmapDescriptor descriptor;

    public Marker(MarkerOptions o) {
        draggable = o.draggable;
        visible = o.visible;
        setIcon(o.icon);
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        zIndex = o.zIndex;
        if (o.position != null) setPosition(o.position);
    }

    public LatLng getPosition() {
        return hasPosition ? new LatLng(lat, lon, false) : null;
    }

    public void setPosition(LatLng p) {
        setPosition(p.latitude, p.longitude);
    }

    public void setIcon(BitmapDescriptor d) {
        descriptor = d;
        icon = d == null ? null : d.getBitmap();
        changed();
    }

    public BitmapDescriptor getIcon() {
        return descriptor;
    }

    public void setRotateAngle(float angle) {
        rotation = angle;
        changed();
    }

    public float getRotateAngle() {
        return rotation;
    }
}
