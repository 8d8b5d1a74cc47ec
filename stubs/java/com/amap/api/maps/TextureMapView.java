// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;

import mapstub.MapSurface;

public class TextureMapView extends MapSurface {
    private final AMap map = new AMap(engine);
    private boolean created;

    public TextureMapView(Context context) {
        super(context);
        BitmapDescriptorFactory.context = context.getApplicationContext();
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle state) {
        created = true;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        created = false;
    }

    @Override
    protected void onTap(double lat, double lon) {
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(new LatLng(lat, lon, false));
    }

    @Override
    protected void onCameraMoved(boolean finished) {
        map.cameraMoved(finished);
    }

    @Override
    protected void onMarkerDrag(mapstub.MapEngine.MarkerShape marker, int phase) {
        AMap.OnMarkerDragListener l = map.getOnMarkerDragListener();
        if (l == null) return;
        com.amap.api.maps.model.Marker m = (com.amap.api.maps.model.Marker) marker;
        if (phase == 0) l.onMarkerDragStart(m);
        else if (phase == 1) l.onMarkerDrag(m);
        else l.onMarkerDragEnd(m);
    }

    @Override
    protected void onLoaded() {
        if (map.loadedListener != null) map.loadedListener.onMapLoaded();
    }
}
