// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private final mapstub.Options.Bounds b = new mapstub.Options.Bounds();

        public Builder include(LatLng p) {
            b.include(p.latitude, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            b.check();
            return new LatLngBounds(new LatLng(b.south, b.west), new LatLng(b.north, b.east));
        }
    }
}
