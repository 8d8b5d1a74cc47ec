// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps.model;

import mapstub.MapEngine;

public final class Marker extends MapEngine.MarkerShape {
    public Marker(MarkerOptions o) {
        draggable = o.draggable;
        visible = o.visible;
        setIcon(o.icon);
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        zIndex = o.zIndex;
        if (o.position == null) throw new IllegalArgumentException("no position");
        setPosition(o.position);
    }

    public void setIcon(BitmapDescriptor d) {
        icon = d == null ? null : d.bitmap;
        changed();
    }

    public LatLng getPosition() {
        return new LatLng(lat, lon);
    }

    public void setPosition(LatLng p) {
        setPosition(p.latitude, p.longitude);
    }

    public void setRotation(float r) {
        rotation = r;
        changed();
    }
}
