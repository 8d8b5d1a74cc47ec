// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static class Builder {
        private final mapstub.Options.Bounds b = new mapstub.Options.Bounds();

        public Builder include(LatLng p) {
            b.include(p.latitude, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            b.check();
            return new LatLngBounds(new LatLng(b.south, b.west, false), new LatLng(b.north, b.east, false));
        }
    }
}
