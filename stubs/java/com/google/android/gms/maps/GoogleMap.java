// Stand-in for Google Maps (com.google.android.gms.maps; the served package draws only through Google Play services, absent here): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import mapstub.MapEngine;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker);

        void onMarkerDrag(com.google.android.gms.maps.model.Marker marker);

        void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    final MapEngine engine;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private OnCameraMoveListener cameraMoveListener;
    OnMapClickListener mapClickListener;
    OnMarkerDragListener markerDragListener;
    private MapStyleOptions style;

    GoogleMap(MapEngine engine) {
        this.engine = engine;
        this.projection = new Projection(engine);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return engine.mapType;
    }

    public void setMapType(int type) {
        engine.mapType = type;
        engine.view.postInvalidate();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(engine.lat, engine.lon), engine.zoom, engine.tilt, engine.bearing);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(engine);
        engine.view.postInvalidate();
        cameraMoved();
    }

    void cameraMoved() {
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    public Marker addMarker(MarkerOptions options) {
        return engine.add(new Marker(options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return engine.add(new Polyline(options));
    }

    public Circle addCircle(CircleOptions options) {
        return engine.add(new Circle(options));
    }

    public boolean setMapStyle(MapStyleOptions options) {
        style = options;
        return options != null;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        callback.onSnapshotReady(engine.snapshot());
    }

    /** What the stand-in map holds now (markers, polylines, circles), for reading back the drawn state. */
    public java.util.List<MapEngine.Shape> getMapShapes() {
        return java.util.Collections.unmodifiableList(engine.shapes);
    }
}
