// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps.model;

public final class CircleOptions extends mapstub.Options.Circle<CircleOptions, LatLng> {
    int dottedLineType = -1;

    public CircleOptions setStrokeDottedLineType(int type) {
        dottedLineType = type;
        return this;
    }
}
