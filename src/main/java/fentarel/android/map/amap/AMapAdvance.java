/*
 * Implements the advanced map features on an AMap TextureMapView: an electronic fence shape,
 * flight track and flight log overlays, waypoint and POI editing helpers, overlay views and
 * screenshots. Flight-log helpers are created on first use and kept. Waypoint and POI helpers are
 * cached and rebuilt whenever a different view model is passed. setShape must run before the
 * edit-mode and circle calls, since those act on the shape and circle it sets, and turnOff removes
 * added views and the fence but keeps the other helpers.
 */
package fentarel.android.map.amap;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.efence.SHAPE;
import fentarel.android.map.flightlog.IMapFlightLogDetail;
import fentarel.android.map.flightlog.IMapFlightLogList;
import fentarel.android.map.sdk.CommonCallback;
import fentarel.android.map.sdk.IAdvance;
import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.waypoint.IMapPOIFunction;
import fentarel.android.map.waypoint.IMapWaypointFunction;
import fentarel.android.map.waypoint.WaypointTaskViewModel;

public class AMapAdvance implements IAdvance {
    private AMap map;
    private SHAPE shape;

    private AMapEFenceCircle mapFenceCircle;
    private IMapFlightLogDetail mapFlightLogDetail;
    private IMapFlightLogList mapFlightLogList;
    private AMapWaypointImp mapWaypointImp;
    private AMapPOIImp mapPOIImp;

    private TextureMapView mapView;
    /**
     * Holds the overlay views added through addView, tracked so that turnOff can detach them all.
     */
    private ArrayList<View> views = new ArrayList<>(1);

    AMapAdvance(TextureMapView map) {
        this.mapView = map;
        this.map = map.getMap();
    }

    @Override
    public void turnOff() {
        // Each tracked view must still have a parent here, since it is detached from whatever
        // parent it has at this moment.
        for (View view : views) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
        views.clear();
        clear();
        // With shape reset, inEditMode and outEditMode need a new setShape call before use,
        // because switching on a null enum throws.
        shape = null;
        mapFenceCircle = null;
    }

    @Override
    public void turnOn() {
    }

    @Override
    public void inEditMode() {
        // Only CIRCLE has an edit mode; any other shape falls through and does nothing.
        switch (shape){
            case CIRCLE:
                mapFenceCircle.inEditMode();
                break;
        }
    }

    @Override
    public void outEditMode() {
        switch (shape){
            case CIRCLE:
                mapFenceCircle.outEditMode();
                break;
        }
    }

    @Override
    public void addView(View view) {
        views.add(view);
        ViewGroup parent = (ViewGroup) mapView.getParent();
        parent = (ViewGroup) parent.getParent();
        // Views go into the second child of the map view's grandparent, which must be a ViewGroup
        // with at least two children.
        ViewGroup layout = (ViewGroup) parent.getChildAt(1);
        layout.addView(view);
    }

    @Override
    public void removeView(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        views.remove(view);
    }

    @Override
    public void clear() {
        if (mapFenceCircle != null)
            mapFenceCircle.clear();
    }

    @Override
    public void setShape(SHAPE shape) {
        // The old circle's overlays are cleared before it is dropped. Any shape other than CIRCLE
        // leaves mapFenceCircle null, so the circle setters below need a CIRCLE shape.
        clear();
        this.shape = shape;
        mapFenceCircle = null;
        switch (shape) {
            case CIRCLE:
                mapFenceCircle = new AMapEFenceCircle(map, mapView.getContext());
                break;
        }
    }

    @Override
    public void setShapeCircleCenter(double lat, double lng) {
        mapFenceCircle.setCircleCenter(lat, lng);
    }

    @Override
    public void setShapeCircleRadius(float radius) {
        mapFenceCircle.setCircleRadius(radius);
    }

    @Override
    public void setShapeCircleCenterChangeCallback(CommonCallback callback) {
        mapFenceCircle.setCircleCenterChangeCallback(callback);
    }

    @Override
    public <G extends IMapLatLng> void showFlightTrack(@Nullable List<G> data) {
        if(mapFlightLogDetail == null){
            mapFlightLogDetail = new AMapFlightLogDetailImp(map);
        }
        mapFlightLogDetail.showFlightTrack(data);
    }

    @Override
    public <G extends IMapLatLng> void showFlightLog(@Nullable List<G> data) {
        if(mapFlightLogList == null){
            mapFlightLogList = new AMapFlightLogListImp(map);
        }
        mapFlightLogList.showFlightLog(data);
    }

    @Override
    public IMapWaypointFunction getMapWaypointFunction(WaypointTaskViewModel viewModel) {
        // Reuse depends on identity: passing the same view model instance returns the cached
        // helper, while a different instance builds a new helper bound to it.
        if(mapWaypointImp == null || mapWaypointImp.waypointTaskViewModel != viewModel){
            mapWaypointImp = new AMapWaypointImp(map,mapView.getContext(),viewModel);
        }
        return mapWaypointImp;
    }

    @Override
    public IMapPOIFunction getMapPOIFunction(WaypointTaskViewModel viewModel) {
        if(mapPOIImp == null || mapPOIImp.waypointTaskViewModel != viewModel){
            mapPOIImp = new AMapPOIImp(map,viewModel);
        }
        return mapPOIImp;
    }

    @Override
    public void snapShot(final CommonCallback<Bitmap> callback) {
        // The bitmap is delivered only through the single-argument callback; the overload with an
        // extra int does nothing.
        map.getMapScreenShot(new AMap.OnMapScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                callback.onResult(bitmap);
            }

            @Override
            public void onMapScreenShot(Bitmap bitmap, int i) {

            }
        });
    }

}
