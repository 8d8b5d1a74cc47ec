/*
 * Hosts the map view and feeds it data from three sources. The phone's location and compass drive
 * the controller marker. Drone telemetry drives the drone marker and the back point. A layout
 * listener switches the overlay buttons and the first-run guide between the full-screen and the
 * shrunk map. Listeners and receivers registered in onCreateView and onViewCreated are paired with
 * removals in onDestroyView. A flag set by DynamicHomeManager makes the next drone fix choose
 * between a dynamic and a static back point.
 */
package com.fentarel.android.ob.map;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceGuideFragment;
import com.fentarel.android.ob.debug.MapDebugFlags;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.DynamicHomeManager;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.device.GuideLabelHelper;
import com.fentarel.android.ob.poseBall.PoseBallController;
import com.fentarel.android.ob.poseBall.PoseBallManager;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.ViewVisibilityUtil;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.net.listener.model.DeviceState;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import fentarel.android.map.MapView;
import fentarel.android.map.efence.MapEFenceFunImp;
import fentarel.android.map.location.CompassUpdater;
import fentarel.android.map.sdk.MapViewModel;

public class MapFragment extends Fragment implements MapEFenceFunImp {
    MapView mapView;
    View locationButton;
    View styleSwitchButton;
    public ImageView geoFenceButton;
    View scaleView;
    View compassButton;


    /**
     * Kept as a field so that onDestroyView can remove the exact instance it added.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean fullScreen;
    private CompassUpdater.UpdateListener compassListener;
    private LocationUpdater.LocationCallback locationCallback;
    private TelemetryListener droneListener;
    private IntentFilter actionFilter = new IntentFilter();
    private GuideLabelHelper guideOverlay;
    private boolean firstGuideMap;

    private int mapMode = 0;

    private int viewOffset = 0; //view偏移量

    /**
     * Stays false from onViewCreated until something outside this class calls setMapReady(true).
     */
    private Boolean mapReady;
    /**
     * Set by changeListener and cleared by onDronePosition once it has picked a back point mode.
     * While it is true, each drone fix re-checks the mode.
     */
    private boolean backPointPending = false;

    /**
     * mapView 是否ready
     */
    public void setMapReady(boolean ready) {
        mapReady = ready;
    }

    public boolean isMapReady() {
        return this.mapReady;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void showGeoFenceButton() {
        geoFenceButton.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map,container,false);
        bindViews(view);
        // The matching unregisterReceiver is in onDestroyView, on the same application-context
        // LocalBroadcastManager.
        registerActionReceiver();
        return view;
    }

    /**
     * 注册接收器
     */
    private void registerActionReceiver() {
        actionFilter.addAction("com.fentarel.android.action.ACTION_MAP_CAMERA_SWITCH");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cameraSwitchReceiver, actionFilter);
    }

    /**
     * 注册广播接收器
     */
    private BroadcastReceiver cameraSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.fentarel.android.action.ACTION_MAP_CAMERA_SWITCH":
                    if (mapView != null) {
                        // Any camera switch broadcast recenters the map, but only while the view
                        // exists.
                        mapView.getIBase().autoCenter();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void bindViews(View view) {
        mapView = view.findViewById(R.id.mapView);
        locationButton = view.findViewById(R.id.map_location_button);
        styleSwitchButton = view.findViewById(R.id.map_style_switch_button);
        geoFenceButton = view.findViewById(R.id.map_geo_fence_fence_button);
        scaleView = view.findViewById(R.id.mapScaleView);
        compassButton = view.findViewById(R.id.map_compass_calibration);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Ties the map view's lifecycle to this fragment's lifecycle.
        mapView.getIBase().addLifecycleObserver(getLifecycle());
        mapReady = false;
        initMapViewModel();
        registerLayoutListener(view);
        addLocationButtonFragment();
        addStyleSwitchFragment();

        updateGeoFenceButton();
        setupCompassButton();
        registerLocationListeners();
        registerDroneListener();
        // Runs after registerLocationListeners has already added the compass listener to
        // CompassUpdater.
        CompassUpdater.getInstance().init(getContext());
        impEFence(mapView);
        DynamicHomeManager.getInstance().addResultListener(changeListener);
        // Called directly so that backPointPending starts true, and the first valid drone fix
        // chooses the back point mode without waiting for a change event.
        changeListener.onChange();
    }

    /**
     * 第一次进入APP显示地图的时候，显示地图页新手引导
     */
    private void showFirstGuide() {
        // The Handler binds to the current thread's looper, which is the main thread when called
        // from onGlobalLayout. The 500 ms delay lets the layout settle before the guide targets
        // the buttons.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returns early after the delay if the fragment has lost its activity or the debug
                // flag is off.
                if (!HomePageActivity.debugEnabled) return;
                if (getActivity() == null) return;
                //地图新手引导
                firstGuideMap = PreferenceUtils.loadBooleanWithDefault(getActivity(), "is_first_guide_map", true);
                boolean is_first_guide = PreferenceUtils.loadBooleanWithDefault(getActivity(), "is_first_guide", true);

                // Shown only after the general first-run guide has been completed and the map
                // guide has not yet been shown. Saving false makes it a one-time guide.
                if (firstGuideMap && is_first_guide == false) {
                    List<View> buttonList = new ArrayList<>();
                    buttonList.add(compassButton);
                    buttonList.add(locationButton);
                    buttonList.add(styleSwitchButton);
                    buttonList.add(geoFenceButton);
                    guideOverlay = new GuideLabelHelper(getActivity(),buttonList);
                    guideOverlay.showMapGuide();
                    PreferenceUtils.saveBoolean(getActivity(), "is_first_guide_map", false);
                    firstGuideMap = false;
                }
            }
        }, 500);
    }


    private void dismissFirstGuide() {
        if (guideOverlay != null) {
            guideOverlay.removeGuideLayer();
            guideOverlay = null;
        }
    }

    void registerDroneListener() {
        droneListener = new TelemetryListener() {
            // Last angle received, compared on each call so that a repeated value posts no redraw.
            float lastAngle;

            {
                // An instance initializer, so it runs when the listener is built inside
                // registerDroneListener. It feeds sample coordinates through both callbacks, but
                // the recording check in each path still decides whether anything is drawn.
                if (MapDebugFlags.simulateDrone) {
                    DeviceState dronePos = new DeviceState();
                    dronePos.setLatitude(399222344);
                    dronePos.setLongitude(1163922923);
                    onDeviceState(dronePos);
                    dronePos.setLongitude(1164123933);
                    onIntTriple(dronePos.getLatitude(),dronePos.getLongitude(),0);
                }
            }

            @Override
            public void onDeviceState(DeviceState dronePos) {
                LoggingData logData = DeviceHelper.getInstance().getLoggingData();
                // Positions are ignored unless logging data exists and is recording.
                if (logData == null || !logData.isRecording()) {
                    return;
                }
                //回传的纬度和经度乘以了1e7
                int latInt = dronePos.getLatitude();        //纬度
                int longitudeInt = dronePos.getLongitude(); //经度
                // Integer degrees scaled by 1e7 become doubles. For example, 123456789 becomes
                // 12.3456789.
                final double latitude = latInt / 1e7;           //纬度
                final double longitude = longitudeInt / 1e7;    //经度

                // Goes through mapView.post so that the map is touched only on its UI thread.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getIBase().updateDronePosition(latitude, longitude);
                    }
                });
            }

            @Override
            public void onIntTriple(int latInt, int longitudeInt, int altitudeInt) {
                onDronePosition(latInt, longitudeInt, altitudeInt);
            }

            @Override
            public void onVector3(float x, float y, float angle) {
                if (angle == lastAngle) return;
                lastAngle = angle;
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the runnable runs, not when it was posted, so a
                        // newer angle that arrived in between is drawn instead. The value is
                        // converted from radians to degrees, so π/2 becomes 90.
                        mapView.getIBase().updateDroneAngle((float) Math.toDegrees(lastAngle));
                    }
                });

            }
        };
        // Removed in onDestroyView with the same instance.
        TelemetryDispatcher.getInstance().addListener(droneListener);
    }


    private void onDronePosition(int latInt, int longitudeInt, int altitudeInt) {
        LoggingData logData = DeviceHelper.getInstance().getLoggingData();
        // A null LoggingData while connected is retried every 1 s with the same coordinates until
        // it appears. Once disconnected, the retries stop.
        if (logData == null) {
            if (DeviceHelper.getInstance().isConnected()) {
                //日志数据未就绪，1秒后重试
                mapView.postDelayed(() -> {
                    retryDronePosition(latInt, longitudeInt, altitudeInt);
                }, 1000);
            }
            return;
        }
        if (!logData.isRecording()) {
            return;
        }

        //回传过来的是   纬度和经度 还是进行了 (1e7)
        final double latitude = latInt / 1e7;           //纬度
        final double longitude = longitudeInt / 1e7;    //经度

        mapView.post(new Runnable() {
            @Override
            public void run() {
                DynamicHomeManager.getInstance().updatePosition(latitude, longitude);
                if (backPointPending) {
                    // With a change pending, a valid and stable position switches to the dynamic
                    // back point and turns pose-ball tracking on. A valid but unstable position
                    // keeps the flag set so the next fix checks again. An invalid position falls
                    // back to the static point with tracking off.
                    if (DynamicHomeManager.getInstance().isPositionValid()) {
                        // Switch to the dynamic back point once the position is stable
                        if (DynamicHomeManager.getInstance().isSignalStable()) {
                            mapView.getIBase().useDynamicBackPoint(true);

                            PoseBallController poseBallController = PoseBallManager.getController();
                            if (poseBallController != null) {
                                poseBallController.setTracking(true);
                            }

                            backPointPending = false;
                        }
                    } else {
                        // Otherwise fall back to the static back point
                        mapView.getIBase().useDynamicBackPoint(false);

                        PoseBallController poseBallController = PoseBallManager.getController();
                        if (poseBallController != null) {
                            poseBallController.setTracking(false);
                        }

                        backPointPending = false;
                    }
                }
                // Runs on every recorded fix, whatever the back point mode.
                mapView.getIBase().updateBackPointPosition(latitude, longitude);
            }
        });
    }

    private void retryDronePosition(int latInt, int longitudeInt, int altitudeInt) {
        onDronePosition(latInt, longitudeInt, altitudeInt);
    }

    void registerLocationListeners() {
        // Both listeners are created once and reused. Repeated registration then hits the same
        // objects that onDestroyView removes.
        if (compassListener == null) {
            compassListener = new CompassUpdater.UpdateListener() {
                @Override
                public void onUpdate(float declination, float azimuth) {
                    // The heading passed to the map is the declination plus the azimuth. For
                    // example, 5 plus 90 gives 95.
                    mapView.getIBase().updateRCAngle(declination + azimuth);
                }
            };
        }
        if (locationCallback == null) {
            locationCallback = new LocationUpdater.LocationCallback() {
                @Override
                public void onLocationUpdate(double latitude, double longitude) {
                    mapView.getIBase().updateRCPosition(latitude, longitude);
                }

                @Override
                public void onError(int reason) {
                    super.onError(reason);
                    // Codes follow LocationUpdater's notifyError: 1 means no usable provider, 2
                    // means the provider was disabled, and 3 means permission is missing. Each one
                    // posts one tip.
                    switch (reason) {
                        case 1:
                            TipsList.postInfo(GeneralHelper.getString(R.string.str_tips_has_no_gps_moudle));
                            break;
                        case 2:
                            TipsList.postInfo(GeneralHelper.getString(R.string.str_tips_enable_location_services_));
                            break;
                        case 3:
                        case 4:
                            TipsList.postInfo(GeneralHelper.getString(R.string.str_tips_request_location_permissions));
                            break;
                    }
                }
            };
        }
        CompassUpdater.getInstance().addListener(compassListener);
        // LocationUpdater.init must have run earlier, or this throws a NullPointerException. If a
        // location is already known, this call updates the marker synchronously.
        LocationUpdater.getInstance().addCallback(locationCallback);
    }

    /**
     * 通过fragment的方式添加精灵地图的控制系统
     */
    private void addStyleSwitchFragment() {
        MapStyleFragment.install(styleSwitchButton, getChildFragmentManager(), R.id.max_map_button_container);
    }

    private void addLocationButtonFragment() {
        LocateButtonFragment.install(locationButton, getChildFragmentManager(), R.id.max_map_button_container);
    }

    private void updateGeoFenceButton() {
        // The button shows only when product feature 2 is supported and the device is connected
        // with connection mode 2. Otherwise it is hidden.
        if (ProductManager.getInstance().isFeatureSupported(2)) {
            if (DeviceHelper.getInstance().isConnected() && DeviceHelper.getInstance().getConnectionMode() == 2) {
                //已连接，显示电子围栏值按钮
                geoFenceButton.setVisibility(View.VISIBLE);
            } else {
                //未连接,隐藏电子围栏值按钮
                geoFenceButton.setVisibility(View.GONE);
            }
        } else {
            //不支持的机型，隐藏
            geoFenceButton.setVisibility(View.GONE);
        }
        // Runs on every call, including each full-screen layout, and replaces the previous click
        // listener.
        geoFenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fence mode opens only when connected, with the control state neither 1 nor 2 and
                // the gimbal status neither 0 nor 1. Anything else posts the "not located" tip.
                if (DeviceHelper.getInstance().getControlState() != 1
                        && DeviceHelper.getInstance().getControlState() != 2
                        && DeviceHelper.getInstance().getGimbalStatus() != 0
                        && DeviceHelper.getInstance().getGimbalStatus() != 1
                        && DeviceHelper.getInstance().isConnected()) {
                    //开启电子围栏模式
                    boolean is_electronic_fence_guide_no_tips = getActivity().getSharedPreferences("V18S", Context.MODE_PRIVATE).getBoolean("is_electronic_fence_guide_no_tips", false);
                    //判断地图是否预加载完成
                    if (is_electronic_fence_guide_no_tips == false && ((HomePageActivity) getActivity()).mapFragment.isMapReady() == false) {
                        ((HomePageActivity) getActivity()).showFragment(new ElectronicFenceGuideFragment(), R.id.top_container, R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out, "", true);
                    } else {
                        // Reached when the user has turned off the guide or the map is ready. The
                        // fence UI itself opens from this broadcast's receiver.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ELECTRONIC_FENCE_UI"));
                    }
                } else {
                    TipsList.postInfo(getResources().getString(R.string.drone_electronic_fence_mode_drone_not_located));
                }
            }
        });
    }

    private void setupCompassButton() {
        compassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.resetCompass();
            }
        });
        // Hands the button to the map view, so the view can refresh the compass icon as well as
        // handle the click.
        mapView.setCompassView(compassButton);
    }

    private void registerLayoutListener(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight;
            // The display height is read once, when the listener is created. Full screen means the
            // root view's height equals it, for example 1080 against 1080.
            int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            @Override
            public void onGlobalLayout() {
                View rootView;
                if ((rootView = getView()) == null) {
                    return;
                }
                int height = rootView.getHeight();
                // Layout passes fire often, so the work below runs only when the height actually
                // changes.
                if (height == lastHeight) return;
                //尺寸发生改变
                removeButtonContainerFragment();
                lastHeight = height;

                fullScreen = screenHeight == height;
                if (fullScreen) {
                    ViewVisibilityUtil.setVisibleAnimated(locationButton, fullScreen);//展示按钮
                    ViewVisibilityUtil.setVisibleAnimated(styleSwitchButton, fullScreen);//展示按钮
                    ViewVisibilityUtil.setVisibleAnimated(scaleView, fullScreen);//展示标尺
                    ViewVisibilityUtil.setVisibleAnimated(compassButton, fullScreen);//展示指南针
                    updateGeoFenceButton();

                    //没有其他面板打开时，显示新手引导
                    if (getActivity() != null) {
                        FrameLayout container = (FrameLayout) getActivity().findViewById(R.id.top_container);
                        FrameLayout ad_settings_container = (FrameLayout) getActivity().findViewById(R.id.layout_ad_settings_container);
                        FrameLayout advancedContainer = (FrameLayout) getActivity().findViewById(R.id.layout_right_advanced_function_container);
                        // The guide appears only when the top, settings and advanced-function
                        // containers are all empty, so it never covers another open panel.
                        if (container.getChildCount() <= 0 && ad_settings_container.getChildCount() <= 0 && advancedContainer.getChildCount() <= 0) {
                            showFirstGuide();
                        }
                    }
                } else {
                    locationButton.setVisibility(View.GONE);
                    styleSwitchButton.setVisibility(View.GONE);
                    geoFenceButton.setVisibility(View.GONE);
                    scaleView.setVisibility(View.GONE);
                    compassButton.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        ((HomePageActivity) getActivity()).hideAdSettings();
                    }
                    dismissFirstGuide();
                }
                // The camera panel is shown exactly when the map is not full screen.
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).setCameraPanelVisible(!fullScreen);
                }
            }
        });
    }

    private void removeButtonContainerFragment() {
        Fragment container = getChildFragmentManager().findFragmentById(R.id.max_map_button_container);
        if (container != null) {
            // Commits synchronously and tolerates a saved state, so the removal takes effect
            // within this layout pass.
            getChildFragmentManager().beginTransaction().remove(container).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        CompassUpdater.getInstance().removeListener(compassListener);
        // If this was the last callback, LocationUpdater stops tracking and unregisters its own
        // receiver.
        LocationUpdater.getInstance().removeCallback(locationCallback);

        TelemetryDispatcher.getInstance().removeListener(droneListener);
        DynamicHomeManager.getInstance().removeResultListener(changeListener);
        //取消注册接收者
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cameraSwitchReceiver);
    }

    private void initMapViewModel() {
        // Sets feature bits 0 and 1 for the map's init call.
        BitSet features = new BitSet(8);
        features.set(0);
        features.set(1);
        mapView.getIBase().init(features);
        // Scoped to the activity, so other components of the same activity read this MapView and
        // its minify state through the ViewModel.
        MapViewModel mapViewModel = ViewModelProviders.of(getActivity()).get(MapViewModel.class);
        mapViewModel.getMapLiveData().setValue(mapView);
        mapView.setMinifyLiveData(mapViewModel.getMinifyLiveData());
    }

    public int getMapMode() {
        return mapMode;
    }

    public void setMapMode(int mapMode) {
        this.mapMode = mapMode;
    }

    private DynamicHomeManager.OnChangeListener changeListener = new DynamicHomeManager.OnChangeListener() {
        @Override
        public void onChange() {
            // Only raises the flag. The back point is re-evaluated on the next recorded drone
            // position.
            backPointPending = true;
        }
    };

    public int getViewOffset() {
        return viewOffset;
    }

    public void setViewOffset(int viewOffset) {
        this.viewOffset = viewOffset;
    }

}
