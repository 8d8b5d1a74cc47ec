/*
 * Drives an AMap TextureMapView for live tracking. It converts incoming GPS fixes for the drone,
 * the remote controller and the return point into map coordinates and keeps one marker for each.
 * The camera follows whichever object is recorded as the current center target. A first fix
 * creates the marker and jumps the camera there, while later fixes re-run the centering chosen by
 * centerDrone, centerRC or centerBackPoint, and a user gesture clears that choice. Events from an
 * observed Lifecycle are forwarded to the map view, and camera changes are fanned out to
 * registered listeners together with a recomputed screen scale.
 */
package fentarel.android.map.amap;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.Point;
import android.support.annotation.DrawableRes;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import fentarel.android.map.Constant;
import fentarel.android.map.R;
import fentarel.android.map.adapter.OnCameraChangeListenerAdapter;
import fentarel.android.map.sdk.IBase;
import fentarel.android.map.sdk.IEvent;
import fentarel.android.map.utils.MapCameraUtils;
import fentarel.android.map.utils.MapUtils;
import fentarel.android.map.utils.PointD;

public class AMapBase implements LifecycleObserver, IBase, IEvent {

    /**
     * Return-point position recorded when its marker is created; it starts at 0,0 rather than
     * null.
     */
    private PointD bpLatLng = new PointD(0, 0);
    /**
     * Drone and RC positions recorded when their markers are first created; they stay null until
     * then and are only read once the matching marker exists.
     */
    private PointD droneLatLng;
    private PointD rcLatLng;

    private Marker droneMarker;
    private Marker rcMarker;
    private Marker backPointMarker;

    private AMap map;
    private TextureMapView mapView;
    private CoordinateConverter converter;

    private Projection projection;
    private List<OnCameraChangeListenerAdapter> cameraChangeListeners;
    /**
     * Two screen points 100 pixels apart on the top row; calcScale measures the map distance
     * between them.
     */
    private final Point point1 = new Point(0, 0), point2 = new Point(100, 0);


    private boolean miniMode = true;
    /**
     * Set by bit 3 in init; it picks the alternate drone icon and enables the line between drone
     * and RC. It must be set before the first drone fix, because the icon is only chosen when the
     * marker is created.
     */
    private boolean findDroneMode = false;
    /**
     * Becomes true only in the map-loaded callback, and isLoaded reports it.
     */
    private boolean isMapReady = false;

    private Polyline findDroneLine;

    /**
     * What updateCenter follows when a fix moves; after a user gesture it is NONE, and
     * updateCenter then does nothing.
     */
    private Constant.CenterPointType curCenterPointType = Constant.CenterPointType.NONE;

    @Override
    public boolean isLoaded() {
        return isMapReady;
    }

    /**
     * The map reference and projection are taken at once so calls work before loading finishes.
     * The load callback re-reads the map, marks it ready and pushes a first scale to listeners.
     * The converter treats every input as a GPS coordinate.
     */
    AMapBase(TextureMapView mapView) {
        cameraChangeListeners = new ArrayList<>(2);

        this.mapView = mapView;

        mapView.getMap().setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                AMapBase.this.map = mapView.getMap();
                onMapReady();
            }
        });

        this.map = mapView.getMap();
        converter = new CoordinateConverter(mapView.getContext().getApplicationContext());
        converter.from(CoordinateConverter.CoordType.GPS);
        projection = map.getProjection();
    }

    @Override
    public void init(BitSet mode) {
        UiSettings settings = map.getUiSettings();
        settings.setRotateGesturesEnabled(true);
        settings.setCompassEnabled(false);

        // Only indexes 0 to 3 have meaning, and length() is one past the highest set bit, so unset
        // bits are skipped. Example: bits 0 and 3 set give length 4, which hides the zoom controls
        // and turns on find-drone mode while skipping 1 and 2.
        for(int i = 0, size = mode.length(); i < size; i++) {
            if(!mode.get(i))
                continue;
            switch (i) {
                case 0: { // hide zoom controls
                    settings.setZoomControlsEnabled(false);
                    break;
                }
                case 1: { // turn off log
                    turnOffLog(mapView);
                    break;
                }
                case 2: { // custom map style
                    map.setCustomMapStyleID("YOUR_CUSTOM_MAP_STYLE_ID");
                    map.setMapCustomEnable(true);
                    break;
                }
                case 3: { // find drone
                    findDroneMode = true;
                    break;
                }
            }
        }
    }

    @Override
    public void addLifecycleObserver(Lifecycle lifecycleOwner) {
        // A null lifecycle is ignored, and the map view then gets no lifecycle calls from this
        // object.
        if(lifecycleOwner != null)
            lifecycleOwner.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // No saved instance state is passed, so the map view starts fresh on each create.
        mapView.onCreate(null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        mapView.onResume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        mapView.onPause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Clearing the list also means a later addOnCameraChangeListener counts as the first
        // registration and installs the forwarding listener again.
        cameraChangeListeners.clear();
        mapView.onDestroy();
    }

    @Override
    public IBase.MapStyle getMapStyle() {
        int mode = map.getMapType();

        // Any type other than satellite reports NORMAL through the shared default branch.
        switch (mode) {
            case AMap.MAP_TYPE_NORMAL:
            default:
                return IBase.MapStyle.NORMAL;
            case AMap.MAP_TYPE_SATELLITE:
                return IBase.MapStyle.SATELLITE;
        }
    }

    @Override
    public void setMapStyle(IBase.MapStyle style) {
        // A null style falls through to the normal map type.
        int mode = AMap.MAP_TYPE_NORMAL;

        if(style != null) {
            switch (style) {
                case NORMAL:
                    mode = AMap.MAP_TYPE_NORMAL;
                    break;
                case SATELLITE:
                    mode = AMap.MAP_TYPE_SATELLITE;
                    break;
            }
        }
        map.setMapType(mode);
    }

    /**
     * Builds a fixed, center-anchored marker at z-index 995; callers can raise it afterwards, as
     * the drone marker is raised to 996.
     */
    private Marker getMarker(@DrawableRes int resId) {
        MarkerOptions options = new MarkerOptions();
        options.draggable(false);
        options.icon(BitmapDescriptorFactory.fromResource(resId));
        options.anchor(.5f, .5f);
        options.zIndex(995f);
        return map.addMarker(options);
    }

    private void updateCenter() {
        // Re-applies the last chosen centering; NONE matches no case, so the camera is left alone
        // after a user gesture.
        switch (curCenterPointType) {
            case DRONE:
                centerDrone();
                break;
            case RC:
                centerRC();
                break;
            case HOME:
                centerBackPoint();
                break;
        }
    }

    @Override
    public void useDynamicBackPoint(boolean useDynamic) {
        int resId = useDynamic ? R.drawable.map_back_point_position_dynamic
                : R.drawable.map_back_point_position;

        // When the marker already exists only its icon is swapped and its position kept; otherwise
        // it is created without a position, which updateBackPointPosition supplies.
        if(backPointMarker == null)
            backPointMarker = getMarker(resId);
        else
            backPointMarker.setIcon(BitmapDescriptorFactory.fromResource(resId));
    }

    @Override
    public Constant.CenterPointType getCenterPointType() {
        return curCenterPointType;
    }

    @Override
    public void resetCompass() {
        if(map == null)
            return;
        // Animates the bearing back to 0 and leaves zoom and target unchanged.
        map.animateCamera(CameraUpdateFactory.changeBearing(0));
    }

    @Override
    public void autoCenter() {
        // Priority is drone, then RC, then return point; with no markers nothing moves.
        if(droneMarker != null)
            centerDrone();
        else if(rcMarker != null)
            centerRC();
        else if(backPointMarker != null)
            centerBackPoint();
    }

    @Override
    public void updateBackPointPosition(double latitude, double longitude) {
        if(map == null)
            return;
        // Each incoming fix goes through the GPS converter before it touches markers or the
        // camera.
        LatLng target = AMapUtils.getConvertedLatLng(converter, latitude, longitude);
        // First fix: create the marker, store its position and jump straight to it at zoom 17
        // without animation.
        if(backPointMarker == null) {
            backPointMarker = getMarker(R.drawable.map_back_point_position);
            bpLatLng = new PointD(target.latitude, target.longitude);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f));
            setCenterPointType(Constant.CenterPointType.DRONE);
        } else if(MapCameraUtils.isMoveCamera(map, bpLatLng, target)) {
            updateCenter();
        }
        backPointMarker.setPosition(target);
    }

    @Override
    public void centerBackPoint() {
        if (backPointMarker == null || backPointMarker.getPosition() == null)
            return;

        // With no drone or RC marker the camera simply pans to the return point; otherwise it fits
        // bounds that cover the return point and whichever of the other two exist, inset by
        // MapCameraUtils.PADDING.
        if(droneMarker == null && rcMarker == null)
            map.animateCamera(CameraUpdateFactory.newLatLng(backPointMarker.getPosition()));
        else {
            LatLngBounds bounds = MapCameraUtils.getAMapBounds(backPointMarker.getPosition(),
                    droneMarker == null ? null : droneMarker.getPosition(),
                    rcMarker == null ? null : rcMarker.getPosition());
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MapCameraUtils.PADDING));
        }
        setCenterPointType(Constant.CenterPointType.HOME);
    }

    @Override
    public void updateDronePosition(double latitude, double longitude) {
        if(map == null)
            return;
        LatLng target = AMapUtils.getConvertedLatLng(converter, latitude, longitude);
        // The first drone fix picks its icon from findDroneMode and raises its z-index to 996, so
        // the drone draws above the markers made at 995.
        if(droneMarker == null) {
            int resId = (findDroneMode ? R.drawable.map_drone_position_2 : R.drawable.map_drone_position);
            droneMarker = getMarker(resId);
            droneMarker.setZIndex(996f);
            droneMarker.setAnchor(.5f, .5f);

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f));
            droneLatLng = new PointD(target.latitude, target.longitude);
        } else if(MapCameraUtils.isMoveCamera(map, droneLatLng, target)) {
            updateCenter();
        }
        droneMarker.setPosition(target);
    }

    @Override
    public void centerDrone() {
        if(droneMarker == null)
            return;
        // Pans without changing zoom, unlike the zoom-17 jump on the first fix.
        map.animateCamera(CameraUpdateFactory.newLatLng(droneMarker.getPosition()));
        setCenterPointType(Constant.CenterPointType.DRONE);
    }

    @Override
    public void updateRCPosition(double latitude, double longitude) {
        if(map == null)
            return;
        LatLng target = AMapUtils.getConvertedLatLng(converter, latitude, longitude);
        if(rcMarker == null) {
            rcMarker = getMarker(R.drawable.map_rc_position);
            rcLatLng = new PointD(target.latitude, target.longitude);

            // On its first fix the camera jumps to the RC only if no return-point marker exists
            // yet, so an existing return-point view is kept.
            if(backPointMarker == null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 17f));
        } else if(MapCameraUtils.isMoveCamera(map, rcLatLng, target)) {
            updateCenter();
        }
        rcMarker.setPosition(target);
        // The find-drone line is refreshed on each RC fix but not on drone fixes.
        drawFindDroneLine();
    }

    private void drawFindDroneLine() {
        if(!findDroneMode || droneMarker == null || rcMarker == null)
            return;
        PolylineOptions options = new PolylineOptions();
        options.color(Constant.FIND_DRONE_LINE_COLOR);
        options.add(droneMarker.getPosition());
        options.add(rcMarker.getPosition());
        // The new line is added before the old one is removed, so exactly one line remains after
        // each call.
        Polyline tmp = map.addPolyline(options);
        if(findDroneLine != null)
            findDroneLine.remove();
        findDroneLine = tmp;
    }

    @Override
    public void centerRC() {
        if (rcMarker == null || rcMarker.getPosition() == null)
            return;

        if(droneMarker == null && backPointMarker == null)
            map.animateCamera(CameraUpdateFactory.newLatLng(rcMarker.getPosition()));
        else {
            // The bounds cover only the RC and the drone, even when a return-point marker exists;
            // a missing drone is passed as null.
            LatLngBounds bounds = MapCameraUtils.getAMapBounds(rcMarker.getPosition(),
                    droneMarker == null ? null : droneMarker.getPosition());
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MapCameraUtils.PADDING));
        }

        setCenterPointType(Constant.CenterPointType.RC);
    }

    @Override
    public void updateDroneAngle(float angle) {
        // The incoming angle is negated before being applied as the marker's rotate angle, and
        // updateRCAngle does the same.
        angle = -angle;
        if(droneMarker == null)
            return;
        droneMarker.setRotateAngle(angle);
    }

    @Override
    public void updateRCAngle(float angle) {
        angle = -angle;
        if (rcMarker == null)
            return;
        rcMarker.setRotateAngle(angle);
    }

    @Override
    public void setMiniMode(boolean open) {
        miniMode = open;
        // Entering mini mode re-centers on the drone; this does nothing while no drone marker
        // exists.
        if(miniMode)
            centerDrone();
    }

    @Override
    public void userGesture() {
        // Clears the follow target, so updateCenter stops moving the camera until a center method
        // is called again.
        setCenterPointType(Constant.CenterPointType.NONE);
    }

    @Override
    public void addOnCameraChangeListener(Object listener) {
        // Objects that are not an AMap.OnCameraChangeListener are ignored. An accepted object must
        // also be an OnCameraChangeListenerAdapter, or the cast below throws ClassCastException.
        if(listener instanceof AMap.OnCameraChangeListener) {
            // A single forwarding listener is installed on the map at the first registration. It
            // relays both callbacks to each registered listener in list order and recomputes the
            // scale on every change.
            if(cameraChangeListeners.isEmpty()) {
                map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        for(OnCameraChangeListenerAdapter l : cameraChangeListeners)
                            ((AMap.OnCameraChangeListener) l).onCameraChange(cameraPosition);
                        calcScale();
                    }

                    @Override
                    public void onCameraChangeFinish(CameraPosition cameraPosition) {
                        for(OnCameraChangeListenerAdapter l : cameraChangeListeners)
                            ((AMap.OnCameraChangeListener) l).onCameraChangeFinish(cameraPosition);
                    }
                });
            }

            // Duplicates are not filtered, so a listener added twice is called twice. A new
            // listener receives a scale at once when a projection is available.
            cameraChangeListeners.add((OnCameraChangeListenerAdapter) listener);
            if(projection != null)
                calcScale();
        }
    }

    private boolean turnOffLog(View view) {
        return false;
    }

    private void onMapReady() {
        isMapReady = true;
        calcScale();
    }

    /**
     * The scale is 100 pixels divided by the map distance between point1 and point2, and it goes
     * to every listener. Example: if the 100-pixel span covers 50 distance units, each listener
     * receives 2.0. It uses the projection captured in the constructor.
     */
    private void calcScale() {
        for(OnCameraChangeListenerAdapter l : cameraChangeListeners) {
            float distance = MapUtils.calculateLineDistance(
                    projection.fromScreenLocation(point1),
                    projection.fromScreenLocation(point2));
            float scale = 100f / distance;
            l.onCameraChange(scale);
        }
    }

    private void setCenterPointType(Constant.CenterPointType type) {
        if(curCenterPointType == type)
            return;
        curCenterPointType = type;
    }
}
