// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps.model;

public final class PolylineOptions extends mapstub.Options.Polyline<PolylineOptions, LatLng> {
    public PolylineOptions addAll(Iterable<LatLng> list) {
        for (LatLng p : list) points.add(p);
        return this;
    }
}
