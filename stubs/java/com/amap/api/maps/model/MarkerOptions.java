// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps.model;

public final class MarkerOptions extends mapstub.Options.Marker<MarkerOptions, LatLng, BitmapDescriptor> {
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
