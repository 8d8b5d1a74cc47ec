package fentarel.android.map.gmap;

import android.arch.lifecycle.g;
import android.arch.lifecycle.p;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.i;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.e;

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

/**
 * Base Google map layer: drone, remote controller and home point markers, camera centering, and
 * lifecycle forwarding to the MapView. Most calls need a ready map; see isLoaded.
 */
public class GMapBase implements IBase, g, IEvent {
    private MapView mapView;
    private c_2 map;
    private com.google.android.gms.maps.g projection;

    private List<OnCameraChangeListenerAdapter> cameraChangeListeners = new ArrayList<>(2);
    /**
     * Two screen points 100 px apart on the same row; their ground distance gives the scale in
     * calcScale.
     */
    private final Point point1 = new Point(0, 0);
    private final Point point2 = new Point(100, 0);

    private PointD droneLatLng;
    private PointD rcLatLng;
    /**
     * Non-null from the start, unlike droneLatLng and rcLatLng, which are set only when their
     * markers are first created.
     */
    private PointD bpLatLng = new PointD(0, 0);

    private d droneMarker;
    private d backPointMarker;
    private d rcMarker;
    private e findDroneLine;

    private boolean miniMode = true;
    private boolean findDroneMode = false;

    private Constant.CenterPointType curCenterPointType = Constant.CenterPointType.NONE;

    GMapBase(MapView mapView) {
        this.mapView = mapView;
        this.mapView.a(new com.google.android.gms.maps.e() {
            @Override
            public void onMapReady(c_2 googleMap) {
                map = googleMap;
                projection = map.d();
                GMapBase.this.onMapReady();
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return map != null;
    }

    /**
     * 初始化Map配置
     */
    @Override
    public void init(BitSet bitSet) {
        // Needs a ready map, or this throws. Only bits 0 to 3 have an effect, and only bits below
        // bitSet.length() are checked.
        i uiSettings = map.c();
        uiSettings.c(true);
        uiSettings.b(false);
        for (int i = 0; i < bitSet.length(); ++i) {
            if (bitSet.get(i)) {
                switch (i) {
                    case 0:
                        uiSettings.a(false);
                        break;
                    case 1: {
                        turnOffLog(this.mapView);
                        break;
                    }
                    case 2: {
                        map.a(MapStyleOptions.a(mapView.getContext(), R.raw.style_json));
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
        // Depth-first search; returning true on the first tagged view stops the recursion.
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
    public void addLifecycleObserver(android.arch.lifecycle.e lifecycle) {
        if (lifecycle != null) {
            lifecycle.a(this);
        }
    }

    @p(a = android.arch.lifecycle.e.a_2.ON_CREATE)
    public void onCreate() {
        mapView.a((Bundle) null);
    }

    @p(a = android.arch.lifecycle.e.a_2.ON_START)
    public void onStart() {
        mapView.c();
    }

    @p(a = android.arch.lifecycle.e.a_2.ON_RESUME)
    public void onResume() {
        mapView.a();
    }

    @p(a = android.arch.lifecycle.e.a_2.ON_PAUSE)
    public void onPause() {
        mapView.b();
    }

    @p(a = android.arch.lifecycle.e.a_2.ON_STOP)
    public void onStop() {
        mapView.d();
    }

    @p(a = android.arch.lifecycle.e.a_2.ON_DESTROY)
    public void onDestroy() {
        // Drops the listeners so none are kept past destroy.
        cameraChangeListeners.clear();
        mapView.e();
    }

    /**
     * 获取地图类型
     */
    @Override
    public MapStyle getMapStyle() {
        int type = map.b();
        // 1: 普通, 2: 卫星, 4: 混合
        switch (type) {
            case 1:
                return MapStyle.NORMAL;
            case 4:
                return MapStyle.HYBRID;
            case 2:
                return MapStyle.SATELLITE;
            // Any other type value falls back to NORMAL.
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
        // Any style other than SATELLITE or HYBRID, including null, becomes type 1.
        if (mapType != MapStyle.NORMAL) {
            if (mapType == MapStyle.SATELLITE) {
                type = 2;
            } else if (mapType == MapStyle.HYBRID) {
                type = 4;
            }
        }
        map.a(type);
    }

    /**
     * 创建marker
     */
    private d getMarker(@DrawableRes int icon) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.a(false);
        markerOptions.a((GMapBitmapDescriptorFactory.fromResource(icon)));
        // Centre-anchored and placed at (0, 0) until the first position update moves it.
        markerOptions.a(0.5f, 0.5f);
        markerOptions.a(995.0F);
        markerOptions.a(new LatLng(0, 0));
        return map.a(markerOptions);
    }

    /**
     * 更新中心点
     */
    private void updateCenter() {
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
        if (useDynamic) {
            icon = R.drawable.map_back_point_position_dynamic;
        } else {
            icon = R.drawable.map_back_point_position;
        }
        if (backPointMarker == null) {
            backPointMarker = getMarker(icon);
        } else {
            backPointMarker.a(GMapBitmapDescriptorFactory.fromResource(icon));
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
        // Only the last argument is reset to 0F; the other camera values are copied.
        final CameraPosition position = map.a();
        map.b(b_2.a(
                new CameraPosition(position.a, position.b, position.c, 0F)
        ));
    }

    /**
     * 自动居中
     */
    @Override
    public void autoCenter() {
        // Priority is drone, then remote controller, then home point.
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
        // Every position goes through getConvertedLatLng, so markers and stored points use the
        // same coordinates.
        final LatLng adjustmentLatLng = GMapUtils.getConvertedLatLng(latitude, longitude);
        if (backPointMarker == null) {
            backPointMarker = getMarker(R.drawable.map_back_point_position);
            bpLatLng = new PointD(adjustmentLatLng.a, adjustmentLatLng.b);
            // The first home point zooms to 17 on it and sets the center type to DRONE, not HOME.
            map.a(b_2.a(adjustmentLatLng, 17F));
            setCenterPointType(Constant.CenterPointType.DRONE);
        } else if (MapCameraUtils.isMoveCamera(map, bpLatLng, adjustmentLatLng)) {
            updateCenter();
        }
        backPointMarker.a(adjustmentLatLng);
    }

    /**
     * 地图视角移动至返航点
     */
    @Override
    public void centerBackPoint() {
        // Without a marker position nothing happens and the center type stays the same.
        if (backPointMarker != null && backPointMarker.b() != null) {
            if (droneMarker == null && rcMarker == null) {
                map.b(b_2.a(backPointMarker.b()));
            } else {
                // With other markers present, all of them are fitted in view. A view with no size
                // yet skips the camera move, but the center type still becomes HOME.
                final LatLngBounds bounds = MapCameraUtils.getGMapBounds(backPointMarker.b(), droneMarker == null ? null : droneMarker.b(), rcMarker == null ? null : rcMarker.b());
                if (mapView.getWidth() != 0 && mapView.getHeight() != 0)
                    map.b(b_2.a(bounds, getSuitablePadding(MapCameraUtils.PADDING)));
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
            // The icon is chosen once at creation; findDroneMode is set only in init.
            int docRes = findDroneMode ? R.drawable.map_drone_position_2 : R.drawable.map_drone_position;
            droneMarker = getMarker(docRes);
            // Overrides the 995 that getMarker set, so the drone marker differs from the other
            // markers.
            droneMarker.a(996.0F);
            droneMarker.a(0.5f, 0.5f);
            map.a(b_2.a(adjustmentLatLng, 17F));
            droneLatLng = new PointD(adjustmentLatLng.a, adjustmentLatLng.b);
        } else if (MapCameraUtils.isMoveCamera(map, droneLatLng, adjustmentLatLng)) {
            updateCenter();
        }
        droneMarker.a(adjustmentLatLng);
    }

    /**
     * 地图视角移动至无人机
     */
    @Override
    public void centerDrone() {
        if (droneMarker == null) {
            return;
        }
        map.b(b_2.a(droneMarker.b()));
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
            rcLatLng = new PointD(adjustmentLatLng.a, adjustmentLatLng.b);
            //第一次创建遥控位置时，如果地图不存在初始中心点， 则把遥控位置作为地图初始中心
            if (backPointMarker == null) {
                map.a(b_2.a(adjustmentLatLng, 17F));
            }
        } else if (MapCameraUtils.isMoveCamera(map, rcLatLng, adjustmentLatLng)) {
            updateCenter();
        }
        rcMarker.a(adjustmentLatLng);
        // Redrawn only on remote controller updates, so the line can lag drone moves until the
        // next one.
        drawFindDroneLine();
    }

    /**
     * 找无人机模式下，画系链
     */
    private void drawFindDroneLine() {
        if (findDroneMode && droneMarker != null && rcMarker != null) {
            PolylineOptions options = new PolylineOptions();
            options.a(Constant.FIND_DRONE_LINE_COLOR);
            options.a(droneMarker.b());
            options.a(rcMarker.b());
            // The new line is added before the previous one is released, and only the newest
            // reference is kept.
            e tmpLine = map.a(options);
            if (findDroneLine != null) {
                findDroneLine.a();
            }
            findDroneLine = tmpLine;
        }
    }

    /**
     * 地图视角移动至遥控
     */
    @Override
    public void centerRC() {
        if (rcMarker != null && rcMarker.b() != null) {
            if (droneMarker == null && backPointMarker == null) {
                map.b(b_2.a(rcMarker.b()));
            } else {
                // Fits the remote controller and drone only; unlike centerBackPoint, the home
                // point is left out.
                final LatLngBounds bounds = MapCameraUtils.getGMapBounds(rcMarker.b(), droneMarker == null ? null : droneMarker.b());
                if (mapView.getWidth() != 0 && mapView.getHeight() != 0)
                    map.b(b_2.a(bounds, getSuitablePadding(MapCameraUtils.PADDING)));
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
        droneMarker.b(angle);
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
        rcMarker.b(angle);
    }

    /**
     * 设置miniMode(指地图视角)
     */
    @Override
    public void setMiniMode(boolean miniMode) {
        this.miniMode = miniMode;
        // Entering mini mode always recenters on the drone; leaving it does not move the camera.
        if (miniMode) {
            centerDrone();
        }
    }

    /**
     * 用户在地图操作手势时回调，中心点类型切换为NONE
     */
    @Override
    public void userGesture() {
        setCenterPointType(Constant.CenterPointType.NONE);
    }

    /**
     * 地图的跟随缩放需求，添加相机变化监听
     */
    @Override
    public void addOnCameraChangeListener(Object obj) {
        // Objects failing this check are ignored. If the map is ready, the new listener gets a
        // scale at once.
        if (obj instanceof c_2.a_2) {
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
        map.a(new c_2.a_2() {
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

        // Sends a first scale a second after ready, because onCameraMove fires only when the
        // camera moves.
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                calcScale();
            }
        }, 1000);
    }

    private void calcScale() {
        for (OnCameraChangeListenerAdapter adapter : cameraChangeListeners) {
            // The projection is refreshed so it matches the current camera.
            projection = map.d();
            // If the 100 px span measures 50, z = 100 / 50 = 2. A zero distance gives Infinity,
            // since this is float division.
            float z = 100f / MapUtils.calculateLineDistance(projection.a(point1), projection.a(point2));
            adapter.onCameraChange(z);
        }
    }

    private void calcCameraPosition() {
        if (map == null) {
            return;
        }
        for (OnCameraChangeListenerAdapter adapter : cameraChangeListeners) {
            final CameraPosition position = map.a();
            // Rebuilds the camera position in the AMap model types the adapter expects.
            adapter.onCameraChange(new com.amap.api.maps.model.CameraPosition(
                    new com.amap.api.maps.model.LatLng(
                            position.a.a,
                            position.a.b
                    ),
                    position.b,
                    position.c,
                    position.d));
            // Each adapter gets onCameraMove twice per move: once from the loop in onMapReady and
            // again here.
            adapter.onCameraMove();
        }
    }

    /**
     * 根据地图可视范围获取合适的padding
     */
    private int getSuitablePadding(int padding) {
        // For a 300x200 view the cap is 200 / 2 - 1 = 99. A side of 0 or 1 px gives a negative
        // cap, and padding becomes 0.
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
        if (this.curCenterPointType != newCenterPointType) {
            this.curCenterPointType = newCenterPointType;
        }
    }
}
