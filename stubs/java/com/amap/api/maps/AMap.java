// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served): plain state kept in mapstub.MapEngine; only the members the app calls.
package com.amap.api.maps;

import android.graphics.Bitmap;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import mapstub.MapEngine;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    final MapEngine engine;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    OnMapLoadedListener loadedListener;
    private OnCameraChangeListener cameraChangeListener;
    OnMapClickListener mapClickListener;
    private OnMarkerDragListener markerDragListener;
    private String customStyleId;
    private boolean customEnabled;

    AMap(MapEngine engine) {
        this.engine = engine;
        this.projection = new Projection(engine);
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return markerDragListener;
    }

    public void getMapScreenShot(OnMapScreenShotListener listener) {
        Bitmap bitmap = engine.snapshot();
        listener.onMapScreenShot(bitmap);
        listener.onMapScreenShot(bitmap, 1);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setCustomMapStyleID(String id) {
        customStyleId = id;
    }

    public void setMapCustomEnable(boolean enable) {
        customEnabled = enable;
    }

    public int getMapType() {
        return engine.mapType;
    }

    public void setMapType(int type) {
        engine.mapType = type;
        engine.view.postInvalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        update.apply(engine);
        engine.view.postInvalidate();
        cameraMoved(true);
    }

    void cameraMoved(boolean finished) {
        if (cameraChangeListener == null) return;
        CameraPosition position = getCameraPosition();
        cameraChangeListener.onCameraChange(position);
        if (finished) cameraChangeListener.onCameraChangeFinish(position);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(engine.lat, engine.lon), engine.zoom, engine.tilt, engine.bearing);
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

    /** What the stand-in map holds now (markers, polylines, circles), for reading back the drawn state. */
    public java.util.List<MapEngine.Shape> getMapShapes() {
        return java.util.Collections.unmodifiableList(engine.shapes);
    }
}
