// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import mapstub.MapSurface;

public class MapView extends MapSurface {
    private final GoogleMap map = new GoogleMap(engine);
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public MapView(Context context) {
        super(context);
        BitmapDescriptorFactory.context = context.getApplicationContext();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (isMapLoaded()) post(() -> callback.onMapReady(map));
        else pending.add(callback);
    }

    public void onCreate(Bundle state) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onTap(double lat, double lon) {
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(new LatLng(lat, lon));
    }

    @Override
    protected void onCameraMoved(boolean finished) {
        map.cameraMoved();
    }

    @Override
    protected void onMarkerDrag(mapstub.MapEngine.MarkerShape marker, int phase) {
        GoogleMap.OnMarkerDragListener l = map.markerDragListener;
        if (l == null) return;
        com.google.android.gms.maps.model.Marker m = (com.google.android.gms.maps.model.Marker) marker;
        if (phase == 0) l.onMarkerDragStart(m);
        else if (phase == 1) l.onMarkerDrag(m);
        else l.onMarkerDragEnd(m);
    }

    @Override
    protected void onLoaded() {
        for (OnMapReadyCallback callback : pending) callback.onMapReady(map);
        pending.clear();
    }
}
