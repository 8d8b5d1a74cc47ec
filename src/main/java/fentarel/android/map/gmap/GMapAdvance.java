/*
 * Implements the advanced map features on Google Maps: the electronic fence, flight track and log
 * display, waypoint and POI editing, and map snapshots. The GoogleMap arrives asynchronously, and
 * map stays null until it does, so helpers built early receive a null map. The ready callback
 * stores the map and publishes it through mapLiveData to the lazily built flight-log helpers. It
 * also re-hands the map to any existing waypoint and POI helpers. Fence calls must follow
 * setShape, which builds the shape object that the edit and circle setters forward to.
 */
package fentarel.android.map.gmap;

import android.arch.lifecycle.MutableLiveData;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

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

public class GMapAdvance implements IAdvance {
    private MapView mapView;
    private GoogleMap map;
    private SHAPE shape;
    private GMapEFenceCircle mapFenceCircle;
    private IMapFlightLogDetail mapFlightLogDetail; //轨迹
    private IMapFlightLogList mapFlightLogList;//轨迹列表
    /**
     * LiveData keeps the last value, so flight-log helpers created either before or after the map
     * is ready still receive it.
     */
    private MutableLiveData<GoogleMap> mapLiveData = new MutableLiveData<>();
    /**
     * Views attached through addView, kept so that turnOff can detach all of them.
     */
    private ArrayList<View> views = new ArrayList<>(1);
    private GMapWaypointImp mapWaypointImp;
    private GMapPOIImp mapPOIImp;

    GMapAdvance(MapView mapView) {
        this.mapView = mapView;
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                mapLiveData.setValue(map);
                GMapAdvance.this.onMapReady(googleMap);
            }
        });
    }

    private void onMapReady(GoogleMap googleMap) {
        // Posted to the main looper so that waypoint and POI helpers created before the map was
        // ready, which were given a null map, now get the real one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //刷新之前的航点和POI
                if (mapWaypointImp != null) {
                    mapWaypointImp.setMap(googleMap);
                }
                if (mapPOIImp != null) {
                    mapPOIImp.setMap(googleMap);
                }
            }
        });
    }

    @Override
    public void turnOn() {

    }

    @Override
    public void turnOff() {
        // Each recorded view must still have a parent ViewGroup, or the cast and the removal fail.
        for (View view : views) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        views.clear();
        clear();
        // With shape and circle dropped, setShape must be called again before any edit or circle
        // call.
        shape = null;
        mapFenceCircle = null;
    }

    @Override
    public void inEditMode() {
        // Requires setShape first; only CIRCLE forwards to the circle object.
        switch (shape) {
            case CIRCLE:
                mapFenceCircle.inEditMode();
                break;
        }
    }

    @Override
    public void outEditMode() {
        switch (shape) {
            case CIRCLE:
                mapFenceCircle.outEditMode();
                break;
        }
    }

    @Override
    public void addView(View view) {
        views.add(view);
        ((ViewGroup) ((ViewGroup) mapView.getParent().getParent()).getChildAt(1)).addView(view);
    }

    @Override
    public void removeView(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
        views.remove(view);
    }

    @Override
    public void clear() {
        // Erases the drawn circle but keeps shape and the circle object, unlike turnOff.
        if (mapFenceCircle != null) {
            mapFenceCircle.clear();
        }
    }

    @Override
    public void setShape(SHAPE shape) {
        // The old drawing is erased and the old circle dropped before a new one is built from the
        // current map, which is still null if the map is not ready.
        clear();
        this.shape = shape;
        mapFenceCircle = null;
        switch (shape) {
            case CIRCLE:
                mapFenceCircle = new GMapEFenceCircle(map);
                break;
        }
    }

    @Override
    public void setShapeCircleCenter(double x1, double y1) {
        // Valid only after setShape(CIRCLE); otherwise mapFenceCircle is null.
        mapFenceCircle.setCircleCenter(x1, y1);
    }

    @Override
    public void setShapeCircleRadius(float radius) {
        mapFenceCircle.setCircleRadius(radius);
    }

    @Override
    public void setShapeCircleCenterChangeCallback(CommonCallback circleCenterChangeCallback) {
        mapFenceCircle.setCircleCenterChangeCallback(circleCenterChangeCallback);
    }

    /**
     * 展示飞行轨迹
     */
    @Override
    public <G extends IMapLatLng> void showFlightTrack(@Nullable List<G> list) {
        // Built once on first use from mapLiveData, then reused for every later call.
        if (mapFlightLogDetail == null) {
            mapFlightLogDetail = new GMapFlightLogDetailImp(mapLiveData);
        }
        mapFlightLogDetail.showFlightTrack(list);
    }

    /**
     * 展示飞行日志
     */
    @Override
    public <G extends IMapLatLng> void showFlightLog(@Nullable List<G> list) {
        if (mapFlightLogList == null) {
            mapFlightLogList = new GMapFlightLogListImp(mapLiveData);
        }
        mapFlightLogList.showFlightLog(list);
    }

    /**
     * 获取gmap航点相关操作的实现
     */
    @Override
    public IMapWaypointFunction getMapWaypointFunction(WaypointTaskViewModel waypointTaskViewModel) {
        // The helper is reused only while the view model is the same instance; a different view
        // model replaces it, and the map passed may be null until onMapReady sets it.
        if (mapWaypointImp == null || mapWaypointImp.waypointTaskViewModel != waypointTaskViewModel) {
            mapWaypointImp = new GMapWaypointImp(map, mapView.getContext(), waypointTaskViewModel);
        }
        return mapWaypointImp;
    }

    /**
     * 获取gmap POI操作的实现
     */
    @Override
    public IMapPOIFunction getMapPOIFunction(WaypointTaskViewModel waypointTaskViewModel) {
        if (mapPOIImp == null || mapPOIImp.waypointTaskViewModel != waypointTaskViewModel) {
            mapPOIImp = new GMapPOIImp(map, mapView.getContext(), waypointTaskViewModel);
        }
        return mapPOIImp;
    }

    @Override
    public void snapShot(final CommonCallback<Bitmap> callback) {
        // Going through getMapAsync makes the snapshot wait until the map is ready; the bitmap is
        // passed to the callback unchanged.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        callback.onResult(bitmap);
                    }
                });
            }
        });
    }
}
