/*
 * Drives the basic Google map: lifecycle forwarding, map type, the drone, remote-controller and
 * home-point markers, and camera following. Each position update converts the coordinates. The
 * first fix creates the marker and moves the camera there at zoom 17; later fixes call
 * updateCenter when MapCameraUtils.isMoveCamera says so. curCenterPointType records which object
 * the camera follows: the center methods set it and userGesture resets it to NONE. Camera moves
 * are forwarded to registered listeners together with the camera position and a scale value taken
 * from a 100-pixel screen segment. Most methods need the map, which is null until the asynchronous
 * ready callback runs.
 */
package fentarel.android.map.gmap;

import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.Point;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import fentarel.android.map.Constant;
import fentarel.android.map.R;
import fentarel.android.map.adapter.OnCameraChangeListenerAdapter;
import fentarel.android.map.sdk.IBase;
import fentarel.android.map.sdk.IEvent;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;
import fentarel.android.map.utils.MapCameraUtils;
import fentarel.android.map.utils.MapUtils;
import fentarel.android.map.utils.PointD;

public class GMapBase implements IBase, LifecycleObserver, IEvent {
    private MapView mapView;
    private GoogleMap map;
    /**
     * Cached from the map and refreshed in calcScale before each use.
     */
    private Projection projection;

    private List<OnCameraChangeListenerAdapter> cameraChangeListeners = new ArrayList<>(2);
    /**
     * Two points 100 pixels apart along the top edge of the screen; calcScale measures the map
     * distance between them.
     */
    private final Point point1 = new Point(0, 0);
    private final Point point2 = new Point(100, 0);

    /**
     * Positions stored when each marker is first created; isMoveCamera compares later fixes
     * against these.
     */
    private PointD droneLatLng;
    private PointD rcLatLng;
    private PointD bpLatLng = new PointD(0, 0);

    private Marker droneMarker;
    private Marker backPointMarker;
    private Marker rcMarker;
    private Polyline findDroneLine;

    private boolean miniMode = true;
    private boolean findDroneMode = false;

    /**
     * Which object the camera follows on position updates; NONE stops the following.
     */
    private Constant.CenterPointType curCenterPointType = Constant.CenterPointType.NONE;

    GMapBase(MapView mapView) {
        this.mapView = mapView;
        // map and projection stay null until this callback runs, and isLoaded reports that state.
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                projection = map.getProjection();
                GMapBase.this.onMapReady();
            }
        });
    }

    @Override
    public boolean isLoaded() {
        // True once the ready callback has stored the map.
        return map != null;
    }

    /**
     * 初始化Map配置
     */
    @Override
    public void init(BitSet bitSet) {
        // Call only after isLoaded returns true, because this reads the map's UI settings
        // directly. Rotation is always enabled and the compass hidden. Each set bit then adds an
        // option: 0 hides the zoom controls, 1 hides the watermark view, 2 applies the raw style
        // resource, 3 turns on find-drone mode. BitSet.length is the highest set bit plus one, so
        // for bits {0,3} the loop visits 0 to 3 and acts on 0 and 3; bits above 3 do nothing.
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        for (int i = 0; i < bitSet.length(); ++i) {
            if (bitSet.get(i)) {
                switch (i) {
                    case 0:
                        uiSettings.setZoomControlsEnabled(false);
                        break;
                    case 1: {
                        turnOffLog(this.mapView);
                        break;
                    }
                    case 2: {
                        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(mapView.getContext(), R.raw.style_json));
                        break;
                    }
                    case 3:
                        findDroneMode = true;
                        break;
                }
            }
        }

    }

    /**
     * 隐藏Google水印
     */
    private boolean turnOffLog(View atView) {
        // Depth-first search for the first view that is not a group and is tagged GoogleWatermark;
        // that view is hidden with GONE, and returning true stops the search. Group views are only
        // descended into, never checked for the tag.
        if (atView instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) atView;
            for (int i = 0; i < vp.getChildCount(); i++) {
                if (turnOffLog(vp.getChildAt(i))) {
                    return true;
                }
            }
        } else {
            if ("GoogleWatermark".equals(atView.getTag())) {
                atView.setVisibility(View.GONE);
                return true;
            }
        }
        return false;
    }

    /**
     * 地图对生命周期监听
     */
    @Override
    public void addLifecycleObserver(Lifecycle lifecycle) {
        // A null lifecycle is ignored; otherwise the annotated methods below forward each
        // lifecycle event to the MapView.
        if (lifecycle != null) {
            lifecycle.addObserver(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // No saved state is passed, so the map view starts fresh on each creation.
        mapView.onCreate(null);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        mapView.onStart();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        mapView.onResume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        mapView.onPause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        mapView.onStop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Listeners are dropped before the view is destroyed, so any later camera callback finds
        // no one to forward to.
        cameraChangeListeners.clear();
        mapView.onDestroy();
    }

    /**
     * 获取地图类型
     */
    @Override
    public MapStyle getMapStyle() {
        // Map types other than normal, hybrid and satellite, such as terrain, are reported as
        // NORMAL.
        int type = map.getMapType();
        // 1: 普通, 2: 卫星, 4: 混合
        switch (type) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return MapStyle.NORMAL;
            case GoogleMap.MAP_TYPE_HYBRID:
                return MapStyle.HYBRID;
            case GoogleMap.MAP_TYPE_SATELLITE:
                return MapStyle.SATELLITE;
            default:
                return MapStyle.NORMAL;
        }
    }

    /**
     * 设置地图类型
     */
    @Override
    public void setMapStyle(MapStyle mapType) {
        // 1: 普通, 2: 卫星, 4: 混合
        int type = 1;
        // Any style other than SATELLITE or HYBRID keeps type 1; these raw numbers equal the
        // GoogleMap type constants that getMapStyle reads back.
        if (mapType != MapStyle.NORMAL) {
            if (mapType == MapStyle.SATELLITE) {
                type = 2;
            } else if (mapType == MapStyle.HYBRID) {
                type = 4;
            }
        }
        map.setMapType(type);
    }

    /**
     * 创建marker
     */
    private Marker getMarker(@DrawableRes int icon) {
        // Every marker starts at 0,0 until the caller moves it, and the centered anchor puts the
        // icon's middle on the point. Markers get z-index 995; the drone marker is raised to 996
        // so it draws above the others.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false);
        markerOptions.icon((GMapBitmapDescriptorFactory.fromResource(icon)));
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.zIndex(995.0F);
        markerOptions.position(new LatLng(0, 0));
        return map.addMarker(markerOptions);
    }

    /**
     * 更新中心点
     */
    private void updateCenter() {
        // Re-runs the centering for the followed object; NONE does nothing, so the camera stays
        // where the user left it.
        switch (curCenterPointType) {
            case RC:
                centerRC();
                break;
            case HOME:
                centerBackPoint();
                break;
            case DRONE:
                centerDrone();
                break;
        }
    }

    /**
     * 使用动态图标
     */
    @Override
    public void useDynamicBackPoint(boolean useDynamic) {
        int icon;
        // On an existing marker the chosen icon replaces the current one; with no marker yet, a
        // new one is created at 0,0 until updateBackPointPosition moves it.
        if (useDynamic) {
            icon = R.drawable.map_back_point_position_dynamic;
        } else {
            icon = R.drawable.map_back_point_position;
        }
        if (backPointMarker == null) {
            backPointMarker = getMarker(icon);
        } else {
            backPointMarker.setIcon(GMapBitmapDescriptorFactory.fromResource(icon));
        }
    }

    /**
     * 获取中心点类型
     */
    @Override
    public Constant.CenterPointType getCenterPointType() {
        return curCenterPointType;
    }

    /**
     * 重置地图指南针
     */
    @Override
    public void resetCompass() {
        if (map == null) {
            return;
        }
        final CameraPosition position = map.getCameraPosition();
        // Keeps target, zoom and tilt and sets the bearing to 0, which turns the map back to
        // north-up.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(position.target, position.zoom, position.tilt, 0F)
        ));
    }

    /**
     * 自动居中
     */
    @Override
    public void autoCenter() {
        // Priority is drone, then remote controller, then home point; with none of them, the
        // camera is left alone.
        if (droneMarker != null) {
            centerDrone();
        } else if (rcMarker != null) {
            centerRC();
        } else if (backPointMarker != null) {
            centerBackPoint();
        }

    }

    /**
     * 更新返航点位置
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    @Override
    public void updateBackPointPosition(double latitude, double longitude) {
        if (map == null) {
            return;
        }
        // Coordinates pass through GMapUtils.getConvertedLatLng before being stored or shown.
        final LatLng adjustmentLatLng = GMapUtils.getConvertedLatLng(latitude, longitude);
        // First fix: create the marker, remember the position, jump to it at zoom 17 and record
        // DRONE as the followed object.
        if (backPointMarker == null) {
            backPointMarker = getMarker(R.drawable.map_back_point_position);
            bpLatLng = new PointD(adjustmentLatLng.latitude, adjustmentLatLng.longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(adjustmentLatLng, 17F));
            setCenterPointType(Constant.CenterPointType.DRONE);
        } else if (MapCameraUtils.isMoveCamera(map, bpLatLng, adjustmentLatLng)) {
            updateCenter();
        }
        // The marker moves to the new position in every case, whether or not the camera moved.
        backPointMarker.setPosition(adjustmentLatLng);
    }

    /**
     * 地图视角移动至返航点
     */
    @Override
    public void centerBackPoint() {
        // Skipped entirely, including the type change, while there is no marker or no marker
        // position.
        if (backPointMarker != null && backPointMarker.getPosition() != null) {
            // With only the home point, the camera pans to it; otherwise it fits the home point
            // plus whichever of drone and controller exist, passing null for the missing ones.
            if (droneMarker == null && rcMarker == null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(backPointMarker.getPosition()));
            } else {
                final LatLngBounds bounds = MapCameraUtils.getGMapBounds(backPointMarker.getPosition(), droneMarker == null ? null : droneMarker.getPosition(), rcMarker == null ? null : rcMarker.getPosition());
                // newLatLngBounds with padding needs a measured view, so the animation is skipped
                // while width or height is 0, though the center type still becomes HOME.
                if (mapView.getWidth() != 0 && mapView.getHeight() != 0)
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getSuitablePadding(MapCameraUtils.PADDING)));
            }
            setCenterPointType(Constant.CenterPointType.HOME);
        }
    }

    /**
     * 更新无人机位置
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    @Override
    public void updateDronePosition(double latitude, double longitude) {
        if (map == null) {
            return;
        }
        final LatLng adjustmentLatLng = GMapUtils.getConvertedLatLng(latitude, longitude);
        if (droneMarker == null) {
            // Find-drone mode uses an alternate drone icon.
            int docRes = findDroneMode ? R.drawable.map_drone_position_2 : R.drawable.map_drone_position;
            droneMarker = getMarker(docRes);
            // z-index 996 draws the drone above the other markers, which sit at 995.
            droneMarker.setZIndex(996.0F);
            droneMarker.setAnchor(0.5f, 0.5f);
            // Only the first fix moves the camera, at zoom 17; unlike the home point, the center
            // type is not changed here.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(adjustmentLatLng, 17F));
            droneLatLng = new PointD(adjustmentLatLng.latitude, adjustmentLatLng.longitude);
        } else if (MapCameraUtils.isMoveCamera(map, droneLatLng, adjustmentLatLng)) {
            updateCenter();
        }
        droneMarker.setPosition(adjustmentLatLng);
    }

    /**
     * 地图视角移动至无人机
     */
    @Override
    public void centerDrone() {
        if (droneMarker == null) {
            return;
        }
        // Pans without changing the zoom and marks DRONE as followed.
        map.animateCamera(CameraUpdateFactory.newLatLng(droneMarker.getPosition()));
        setCenterPointType(Constant.CenterPointType.DRONE);
    }

    /**
     * 更新遥控位置
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    @Override
    public void updateRCPosition(double latitude, double longitude) {
        if (map == null) {
            return;
        }
        final LatLng adjustmentLatLng = GMapUtils.getConvertedLatLng(latitude, longitude);
        if (rcMarker == null) {
            rcMarker = getMarker(R.drawable.map_rc_position);
            rcLatLng = new PointD(adjustmentLatLng.latitude, adjustmentLatLng.longitude);
            //第一次创建遥控位置时，如果地图不存在初始中心点， 则把遥控位置作为地图初始中心
            if (backPointMarker == null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(adjustmentLatLng, 17F));
            }
        } else if (MapCameraUtils.isMoveCamera(map, rcLatLng, adjustmentLatLng)) {
            updateCenter();
        }
        rcMarker.setPosition(adjustmentLatLng);
        // The tether line is refreshed after each controller fix.
        drawFindDroneLine();
    }

    /**
     * 找无人机模式下，画系链
     */
    private void drawFindDroneLine() {
        // Needs find-drone mode and both markers; otherwise nothing is drawn or removed.
        if (findDroneMode && droneMarker != null && rcMarker != null) {
            PolylineOptions options = new PolylineOptions();
            options.color(Constant.FIND_DRONE_LINE_COLOR);
            options.add(droneMarker.getPosition());
            options.add(rcMarker.getPosition());
            // The new line is added before the old one is removed, which leaves exactly one tether
            // afterwards.
            Polyline tmpLine = map.addPolyline(options);
            if (findDroneLine != null) {
                findDroneLine.remove();
            }
            findDroneLine = tmpLine;
        }
    }

    /**
     * 地图视角移动至遥控
     */
    @Override
    public void centerRC() {
        if (rcMarker != null && rcMarker.getPosition() != null) {
            // Unlike centerBackPoint, the bounds cover only the controller and the drone; the home
            // point only decides between panning and fitting. With no drone, the bounds hold the
            // controller and null.
            if (droneMarker == null && backPointMarker == null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(rcMarker.getPosition()));
            } else {
                final LatLngBounds bounds = MapCameraUtils.getGMapBounds(rcMarker.getPosition(), droneMarker == null ? null : droneMarker.getPosition());
                if (mapView.getWidth() != 0 && mapView.getHeight() != 0)
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getSuitablePadding(MapCameraUtils.PADDING)));
            }
            setCenterPointType(Constant.CenterPointType.RC);
        }
    }

    /**
     * 无人机方向同步
     *
     * @param angle 角度
     */
    @Override
    public void updateDroneAngle(float angle) {
        if (droneMarker == null) {
            return;
        }
        // The angle goes to Marker.setRotation, which takes degrees clockwise.
        droneMarker.setRotation(angle);
    }

    /**
     * 遥控方向同步
     *
     * @param angle 角度
     */
    @Override
    public void updateRCAngle(float angle) {
        if (rcMarker == null) {
            return;
        }
        rcMarker.setRotation(angle);
    }

    /**
     * 设置miniMode(指地图视角)
     */
    @Override
    public void setMiniMode(boolean miniMode) {
        // Turning mini mode on re-centers on the drone; turning it off only stores the flag.
        this.miniMode = miniMode;
        if (miniMode) {
            centerDrone();
        }
    }

    /**
     * 用户在地图操作手势时回调，中心点类型切换为NONE
     */
    @Override
    public void userGesture() {
        // After this, position updates stop moving the camera until a center method is called
        // again.
        setCenterPointType(Constant.CenterPointType.NONE);
    }

    /**
     * 地图的跟随缩放需求，添加相机变化监听
     */
    @Override
    public void addOnCameraChangeListener(Object obj) {
        // Objects that are not a GoogleMap.OnCameraMoveListener are ignored. Accepted ones are
        // cast to OnCameraChangeListenerAdapter, so they must be that type as well. If a
        // projection already exists, the new listener and the existing ones get a scale value at
        // once.
        if (obj instanceof GoogleMap.OnCameraMoveListener) {
            cameraChangeListeners.add((OnCameraChangeListenerAdapter) obj);
            if (projection != null) {
                calcScale();
            }
        }
    }

    /**
     * 地图准备就绪，添加回调
     */
    private void onMapReady() {
        // On each camera move, listeners get onCameraMove first, then the new camera position,
        // then the scale.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            /**
             * 地图view有移动才会调用
             */
            @Override
            public void onCameraMove() {
                for (OnCameraChangeListenerAdapter adapter : cameraChangeListeners) {
                    adapter.onCameraMove();
                }
                calcCameraPosition();
                calcScale();
            }
        });

        // One second after the map is ready, the scale is sent once to the listeners registered by
        // then, even if the camera never moves.
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                calcScale();
            }
        }, 1000);
    }

    private void calcScale() {
        // The projection is refreshed for the current camera once per listener; with no listeners,
        // nothing is computed. The scale is 100 pixels divided by the map distance between point1
        // and point2: if that distance is 250, each listener gets 0.4.
        for (OnCameraChangeListenerAdapter adapter : cameraChangeListeners) {
            projection = map.getProjection();
            float z = 100f / MapUtils.calculateLineDistance(projection.fromScreenLocation(point1), projection.fromScreenLocation(point2));
            adapter.onCameraChange(z);
        }
    }

    private void calcCameraPosition() {
        if (map == null) {
            return;
        }
        for (OnCameraChangeListenerAdapter adapter : cameraChangeListeners) {
            // Each listener receives the Google camera's target, zoom, tilt and bearing copied
            // into a com.amap.api CameraPosition, the type that OnCameraChangeListenerAdapter
            // takes.
            final CameraPosition position = map.getCameraPosition();
            adapter.onCameraChange(new com.amap.api.maps.model.CameraPosition(
                    new com.amap.api.maps.model.LatLng(
                            position.target.latitude,
                            position.target.longitude
                    ),
                    position.zoom,
                    position.tilt,
                    position.bearing));
        }
    }

    /**
     * 根据地图可视范围获取合适的padding
     */
    private int getSuitablePadding(int padding) {
        // Padding is capped at half the smaller view side minus one: for a 300 by 200 view the cap
        // is 99, so 150 becomes 99. A view 0 or 1 pixel wide or high gives a cap of -1, so the
        // padding becomes 0.
        int maxPadding = Math.min(mapView.getWidth(), mapView.getHeight()) / 2 - 1;
        if (padding > maxPadding) {
            if (maxPadding < 0) {
                padding = 0;
            } else {
                padding = maxPadding;
            }
        }
        return padding;
    }

    /**
     * 设置中心点类型
     */
    private void setCenterPointType(Constant.CenterPointType newCenterPointType) {
        // Assigning only on a change has the same effect as a plain assignment.
        if (this.curCenterPointType != newCenterPointType) {
            this.curCenterPointType = newCenterPointType;
        }
    }
}
