// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
// Converts GPS (WGS-84) to the map's GCJ-02 through the app's own fentarel.android.map.utils.CSConverter.
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

import fentarel.android.map.utils.CSConverter;

public class CoordinateConverter {
    public enum CoordType {GPS}

    private CoordType from;
    private LatLng source;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        source = latLng;
        return this;
    }

    public LatLng convert() {
        if (source == null) return null;
        if (from != CoordType.GPS) return source;
        CSConverter.LatLng l = CSConverter.wgs84ToGcj02(source.latitude, source.longitude);
        return new LatLng(l.latitude, l.longitude, false);
    }
}
