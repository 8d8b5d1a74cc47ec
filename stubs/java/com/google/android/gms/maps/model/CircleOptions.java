// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps.model;

public final class CircleOptions extends mapstub.Options.Circle<CircleOptions, LatLng> {
    java.util.List<PatternItem> pattern;

    public CircleOptions strokePattern(java.util.List<PatternItem> pattern) {
        this.pattern = pattern;
        return this;
    }
}
