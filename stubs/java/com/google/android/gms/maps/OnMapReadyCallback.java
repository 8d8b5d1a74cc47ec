// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
