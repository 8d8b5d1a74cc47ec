package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fentarel.android.module.startpage.util.DensityUtils;
import com.fentarel.android.module.startpage.util.SpUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.DroneAdvancedFragment;
import com.fentarel.android.ob.activity.fragment.DroneStateFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.calibration.CalibrationStateHelper;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.FullScreenHelper;
import com.fentarel.android.ob.device.GuideLabelHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.map.LocationUpdater;
import com.fentarel.android.ob.map.MapCameraContainer;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.control.PreferenceKeys;
import com.fentarel.android.ob.settings.SettingPresenter;
import com.fentarel.android.ob.util.AppFlags;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.DisplayUtils;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.SettingModeUtils;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SimpleRoundCornerFrameLayout;
import com.fentarel.android.ob.view.SlideConfirmDialog;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.ob.view.SpeechStateView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.media2.BitmapCache;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.set.DigitalZoomRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.command.SensorConfigRequest;
import com.fentarel.android.sdk.command.StatusPacket;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.callback.EventCallback;
import com.fentarel.droneservice.model.HardwareEvent;

import java.util.ArrayList;
import java.util.List;
import fentarel.android.map.location.CompassUpdater;
import fentarel.android.ota.status.FeatureSwitch;

public class HomePageActivity extends BaseActivity implements
        View.OnTouchListener, ParamResultListener, DroneLinkManager.DroneCallback,
        ControlListener, CallbackHolder.ProgressListener {
    public static boolean sStateFlag;
    private ImageView extraIcon;
    private SpeechStateView speechStateView;
    private LinearLayout rightPanel;
    private TextView altitudeText;
    private TextView distanceText;
    private TextView distanceZText;
    private TextView flyingTimeText;
    private LinearLayout infoLayout;
    private TextView encoderBitrateText;
    private TextView decoderBitrateText;
    private TextView decoderFpsText;
    private TextView batteryText;
    private TextView remainTimeText;
    private CheckBox muteCheckBox;
    private RockerView leftRocker;
    private RockerView rightRocker;
    private ImageView cameraIcon;
    private ImageView leftFeelingsIcon;
    private MyImageButton advancedButton;
    private MyImageButton goHomeButton;
    private ImageButton backButton;
    public MapFragment mapFragment;
    private SensorConfigRequest droneInfo;
    private StatusPacket statusPacket;
    private WifiNameStatusRequest wifiNameRequest;
    private boolean isDroneAdvancedShown;
    private boolean isCinemaShown;
    private int flightState;
    private SlideView slideView;
    private DrawerLayout drawerLayout;
    private ImageButton cameraButton;
    private GimbalPitchView gimbalPitchView;
    private RelativeLayout camControlContainer;
    private ImageButton recordButton;
    private ImageButton captureButton;
    private ToggleButton camSettingsToggle;
    private LinearLayout leftPanel;
    private LinearLayout bottomStatusBarLayout;
    private TipsList tipsList;
    private MapCameraContainer mapCameraContainer;
    private SimpleRoundCornerFrameLayout mapContainer;
    private View contentView;
    private ImageView miniIcon;
    private CameraOperationPanelFragment cameraOperationFragment;
    public ElectronicFenceFragment panelFragment;
    private SettingPresenter dialogPresenter;
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    private boolean isUniteSettingMode;
    private boolean isReceiverRegistered;
    private int batteryLevel;
    private int advanceState;
    private int distanceUnitMode;
    private boolean isTaskRunning;
    private boolean isCustomKeyPressed;
    private boolean isDialogShowing;
    private GuideLabelHelper drawerPresenter;
    private float joystickLeftX;
    private float dimenSize22;
    private EventCallback<HardwareEvent> droneEventCallback;
    private SlideConfirmDialog confirmDialog;
    private RelativeLayout alertBar;
    private ImageView alertIcon;
    private TextView powerText;
    private ImageView gpsStatusIcon;
    private TextView exitText;
    private TextView droneModeText;
    private ImageView gpsIcon;
    private ImageButton settingsButton;
    private TextView statusBarCenterText;
    private RelativeLayout bottomBar;
    private List<View> buttonGuideViews = new ArrayList<>();
    private List<View> textGuideViews = new ArrayList<>();
    private List<View> panelGuideViews = new ArrayList<>();
    private ProductManager.ProductInfoListener productInfoListener;
    private TelemetryListener netRequestManager;
    private RockerView.OnRockerChangeListener joystickListener;
    private UsbControllerHelper.StatusListener connectionListener;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private SlideConfirmDialog.OnConfirmListener confirmListener;

    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(@NonNull View view) {
            if (orientationListener != null && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            // 6 is ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE. It lets the sensor flip
            // between the two landscape orientations while auto-rotate lock is cleared.
            setRequestedOrientation(6);
            autoRotateLocked = false;
            refreshOrientationViews();
        }

        @Override
        public void onDrawerClosed(@NonNull View view) {}

        @Override
        public void onDrawerSlide(@NonNull View view, float slideOffset) {}

        @Override
        public void onDrawerStateChanged(int newState) {}
    }

    private class SlideCloseListener implements SlideView.OnSlideCompleteListener {

        @Override
        public void onSlideComplete() {
            // runOnUiThread runs at once on the UI thread and otherwise posts. So startLinkRequest
            // below may run before the drawer closes and the slider resets.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 8388611 is Gravity.START, so this closes the drawer on the start edge.
                    drawerLayout.closeDrawer(8388611);
                    slideView.reset();

                }
            });
            startLinkRequest();
        }

    }

    /**
     * Picks rocker artwork from the "rockerViewMode" preference. An unset value (-1) or any value
     * other than 1 to 4 falls back to the mode 2 images, and so does the whole non-advanced
     * branch. Modes 3 and 4 put the mode 2 and mode 1 artwork on the opposite rockers. Bitmaps are
     * cached by key, so mode 3 keeps its own cache entries.
     */
    private void updateRockerSkins() {
        if (isDroneAdvancedShown) {
            if (PreferenceUtils.getInt("rockerViewMode", -1) == 1) {
                leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_LEFT, R.drawable.mode1_left));
                rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_RIGHT, R.drawable.mode1_right));
            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 2) {
                leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_LEFT, R.drawable.mode2_left));
                rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_RIGHT, R.drawable.mode2_right));
            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 3) {
                leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL3_LEFT, R.drawable.mode2_right));
                rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL3_RIGHT, R.drawable.mode2_left));
            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 4) {
                rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_LEFT, R.drawable.mode1_left));
                leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_RIGHT, R.drawable.mode1_right));
            } else {
                leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_LEFT, R.drawable.mode2_left));
                rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_RIGHT, R.drawable.mode2_right));
            }
        } else {
            leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_LEFT, R.drawable.mode2_left));
            rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_RIGHT, R.drawable.mode2_right));
        }

    }

    private void initMapViews() {
        mapCameraContainer = (MapCameraContainer) findView(R.id.home_map_camera_container);
        mapContainer = (SimpleRoundCornerFrameLayout) mapCameraContainer.findViewById(R.id.map_container);
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        contentView = mapCameraContainer.findViewById(R.id.poseBallView);
        miniIcon = (ImageView) mapCameraContainer.findViewById(R.id.mini_icon);
    }

    private void initGestureHandling() {
        final FullScreenHelper fullScreen = new FullScreenHelper(
                bottomStatusBarLayout, camControlContainer, gimbalPitchView,
                alertBar, leftPanel, rightPanel,
                cameraButton, mapContainer, contentView,
                miniIcon, muteCheckBox, leftRocker, rightRocker,
                cameraIcon, leftFeelingsIcon
        );

        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The exit button is found only by its tag. Full-screen toggling also hides it
                // only when one is currently in the layout.
                View exitButton = findViewById(android.R.id.content).findViewWithTag("waypoint_container_exit_button");
                if (exitButton != null) {
                    fullScreen.setSideView(exitButton);
                }
                fullScreen.toggleFullScreen(HomePageActivity.this);
                return super.onDoubleTap(e);
            }
        });

        // Every touch on the drawer's focused child goes to the double-tap detector, then to pinch
        // zoom when the feature and camera allow it.
        drawerLayout.getFocusedChild().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                detector.onTouchEvent(ev);
                if (ProductManager.getInstance().isFeatureSupported(117)
                        && CameraManager.getInstance().isReady()) {
                    handleTwoFingerZoom(ev);
                }
                // Returning true consumes ACTION_DOWN, which the view needs in order to receive
                // the later MOVE and POINTER_DOWN events of the gesture. Because of this, the
                // view's own click handling never sees the touches.
                return true;
            }
        });
        
        // Passing null still marks the bar clickable. Taps on it are consumed instead of reaching
        // the gesture surface beneath.
        alertBar.setOnClickListener(null);
    }

    /**
     * Only gestures with exactly two pointers count; three or more fingers are ignored.
     * joystickLeftX holds the finger span at the last zoom step. Each time the span moves more
     * than dimenSize22 px away from it, one zoom command is sent and the baseline moves. With a 40
     * px threshold and a baseline of 200, a span of 250 zooms in once and the baseline becomes
     * 250. A span of 150 from there zooms out.
     */
    private void handleTwoFingerZoom(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        int action = ev.getAction();
        if (pointerCount == 2) {
            // ACTION_MASK strips the pointer index packed into POINTER_DOWN, so the case matches
            // whichever finger went down second.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    joystickLeftX = calcFingerSpan(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float sleepTime = calcFingerSpan(ev);
                    float distance = sleepTime - joystickLeftX;
                    if (Math.abs(distance) > dimenSize22) {
                        joystickLeftX = sleepTime;
                        if (distance > 0) {
                            sendZoomInCommand();
                        } else {
                            sendZoomOutCommand();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1. For example, dx 30 and dy 40 give 50. The
     * caller must ensure two pointers exist, or getX(1) throws.
     */
    private float calcFingerSpan(MotionEvent ev) {
        float x = ev.getX(0) - ev.getX(1);
        float y = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void sendZoomInCommand() {
        // The zoom result comes back to uiHandler as message 29. In and out share the same message
        // code.
        RequestRouter.dispatch(MyApplication.getInstance(), new DigitalZoomRequest(true), uiHandler.obtainMessage(29));
    }

    private void sendZoomOutCommand() {
        RequestRouter.dispatch(MyApplication.getInstance(), new DigitalZoomRequest(false), uiHandler.obtainMessage(29));
    }

    /**
     * Must run after the views are bound. The mute checkbox joins only in advanced, non-cinema
     * mode. The mini icon joins only in non-advanced, non-cinema mode. In cinema mode neither is
     * added.
     */
    private void initGuideViews() {
        buttonGuideViews.add(alertIcon);
        buttonGuideViews.add(advancedButton);
        buttonGuideViews.add(goHomeButton);
        buttonGuideViews.add(backButton);
        buttonGuideViews.add(settingsButton);
        buttonGuideViews.add(recordButton);
        buttonGuideViews.add(captureButton);
        buttonGuideViews.add(camSettingsToggle);
        buttonGuideViews.add(cameraButton);
        if (isDroneAdvancedShown && !isCinemaShown) {
            buttonGuideViews.add(muteCheckBox);
        } else {
            if (!isCinemaShown)
                buttonGuideViews.add(miniIcon);
        }


        textGuideViews.add(droneModeText);
        textGuideViews.add(gpsIcon);
        textGuideViews.add(gpsStatusIcon);
        textGuideViews.add(bottomBar);
        textGuideViews.add(powerText);
        textGuideViews.add(flyingTimeText);
        textGuideViews.add(distanceZText);
        textGuideViews.add(altitudeText);
        textGuideViews.add(distanceText);

        panelGuideViews.add(exitText);
        panelGuideViews.add(mapCameraContainer);
        panelGuideViews.add(leftPanel);
        panelGuideViews.add(gimbalPitchView);
        panelGuideViews.add(speechStateView);
    }

    private void initTipsList() {
        tipsList = (TipsList) findView(R.id.recycler_msg);
        // Waits for the first layout pass so leftPanel.getWidth() is real and not 0. The listener
        // then removes itself, so the margins are set only once. The cast assumes leftPanel sits
        // in a FrameLayout.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) leftPanel.getLayoutParams();
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The right margin keeps the tips clear of the left panel. With a 300 px panel at
                // density 2, the margins are 120, 70, 460 and 0 px.
                layoutParams2.setMargins(DensityUtils.dp2px(HomePageActivity.this, 60.0F), DensityUtils.dp2px(HomePageActivity.this, 35.0F),
                        leftPanel.getWidth() + DensityUtils.dp2px(HomePageActivity.this, 80.0F), 0);   //left top right bottom
                tipsList.setLayoutParams(layoutParams2);

                drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Registers every listener this screen uses. The later calls rely on the fields set up before
     * this runs, such as joystickListener, netRequestManager, connectionListener and
     * productInfoListener.
     */
    @Override
    protected void bindListeners() {
        alertIcon.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        statusBarCenterText.setOnClickListener(this);
        advancedButton.setOnClickListener(this);
        goHomeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        exitText.setOnClickListener(this);
        muteCheckBox.setOnClickListener(this);
        leftRocker.setOnRockerChangeListener(joystickListener);
        rightRocker.setOnRockerChangeListener(joystickListener);
        speechStateView.setOnClickListener(this);
        slideView.setOnSlideCompleteListener(new SlideCloseListener());
        drawerLayout.addDrawerListener(new DrawerStateListener());
        TelemetryDispatcher.getInstance().addListener(netRequestManager);
        registerDroneCallback();
        cameraIcon.setOnTouchListener(this);
        leftFeelingsIcon.setOnTouchListener(this);
        // The lambda is kept in a field because SharedPreferences holds change listeners weakly. A
        // listener that was not referenced elsewhere could be collected and stop firing.
        prefChangeListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);
        PreferenceUtils.getDefaultPreferences().
                registerOnSharedPreferenceChangeListener(prefChangeListener);
        registerWifiReceiver();
        registerMessageReceiver();
        UsbControllerHelper.getInstance().addStatusListener(connectionListener);
        ProductManager.getInstance().addProductInfoListener(productInfoListener);
        registerSdkListeners();
        initOrientationListener();
    }

    /**
     * Reacts only to the unite setting mode key. dialogPresenter may not exist yet, so the mode is
     * still stored for later use.
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("unite_setting_mode_key".equals(key)) {
            isUniteSettingMode = SettingModeUtils.isUniteSettingMode();
            if (dialogPresenter != null) {
                dialogPresenter.setEnabled(isUniteSettingMode);
            }
        }
    }

    /**
     * The callback is created once and reused. Repeated registration passes the same reference,
     * which can then be removed with that same instance.
     */
    private void registerDroneCallback() {
        if (droneEventCallback == null) {
            droneEventCallback = this::handleDroneEvent;
        }
        DroneClient.getInstance().addStatusCallback(droneEventCallback);
    }

    // Maps remote controller key events to UI handler messages.
    private void handleDroneEvent(HardwareEvent event) {
        int value = event.getValue();
        int hwId = event.getHwId();
        if (value == 0 && hwId == 4) {
            if (PreferenceUtils.getInt("controller custom key", -1) == 3) {
                uiHandler.sendEmptyMessage(10);
            } else if (PreferenceUtils.getInt("controller custom key", -1) == 2) {
                // The flag is set before the message is queued, so the handler sees it when
                // message 11 arrives.
                isCustomKeyPressed = true;
                uiHandler.sendEmptyMessage(11);
            } else if (PreferenceUtils.getInt("controller custom key", -1) == 5) {
                uiHandler.sendEmptyMessage(12);
            } else if (PreferenceUtils.getInt("controller custom key", -1) == 4) {
                uiHandler.sendEmptyMessage(21);
            }
        } else if (hwId == 21 && value == 1) {
            uiHandler.sendEmptyMessage(14);
        } else if (hwId == 21 && value == 255) {
            uiHandler.sendEmptyMessage(13);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CompassUpdater.getInstance().init(this);
        LocationUpdater.getInstance().init(this);
        keepScreenOn();
        enableSustainedPerformance();
        DisplayUtils.init(this);
        requestStoragePermissions();
        clearObservers();
        super.onCreate(savedInstanceState);
        initPoseBall();
        getLifecycle().addObserver(DeviceConnectMonitor.getInstance());
        checkOtaUpdate();
        requestWifiChannelIfNeeded();
        requestWifiChannel();
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skins are reapplied on every resume so a rocker mode changed on another screen takes
        // effect.
        updateRockerSkins();
        watchRtspFlowStatus();
        if (!isReceiverRegistered) {
            resumeVoice();
        }
        updateCinemaMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied on every focus change, because dialogs and system bars can
        // bring the bars back.
        super.applyImmersiveMode();
        if (hasFocus) {
            // The 500 ms delay lets layout settle before guide labels are anchored to views.
            // Clearing isDialogShowing and saving "is_first_guide" false means the guide shows
            // only once.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDialogShowing) {
                        drawerPresenter = new GuideLabelHelper(HomePageActivity.this, buttonGuideViews, textGuideViews, panelGuideViews);
                        drawerPresenter.showGroupOne();
                        SpUtils.saveBoolean(HomePageActivity.this, "is_first_guide", false);
                        isDialogShowing = false;
                    }
                }
            }, 500L);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_status_bar_center:
                closeSettingsFragment();
                // The state panel is not opened over the system settings fragment. The settings
                // button does the reverse check against the state fragment.
                if (!isFragmentShown("DroneSystemSettings")) {
                    showFragment(new DroneStateFragment(), R.id.top_container, R.animator.slide_vertical_top_in, R.animator.slide_vertical_top_out, "DroneStateFragment", true);
                }
                break;
            case R.id.ib_drone_advance_function:
                // These gates, plus link levels 5 and 6 being excluded, must all pass or the tap
                // does nothing. When a task is running, the same button exits it instead of
                // opening the panel.
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()
                        && DeviceHelper.getInstance().getLinkLevel() != 5
                        && DeviceHelper.getInstance().getLinkLevel() != 6) {
                    closeSettingsFragment();
                    cameraOperationFragment.closePanel();
                    if (isTaskRunning) {
                        if (advanceState == 6) {
                            resetFeelingState();
                        } else {
                            restoreDefaultMode();
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_EXIT_ONE_MOVIE_CAMERA_STATUS"));
                    } else {
                        // Armed with the gimbal locked blocks the panel with a tip. The return
                        // skips the rest of onClick.
                        if (DeviceHelper.getInstance().isArmed() && DeviceHelper.getInstance().isGimbalLocked()) {
                            TipsList.postInfo(getResources().getString(R.string.drone_tip_task_fail_on_manual_mode));
                            return;
                        }
                        DroneAdvancedFragment dadf = new DroneAdvancedFragment();
                        if (dadf.canShow()) {
                            showFragment(dadf, R.id.layout_ad_settings_container,
                                    R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_left_out, "DroneAdvancedFragment", false);
                        }
                    }
                }
                break;
            case R.id.ib_drone_settings:
                if (!isFragmentShown("DroneStateFragment")) {
                    openSettingsFragment();
                }
                break;
            case R.id.ib_take_off:
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()) {
                    // State 1 and state 2 each get their own slide-to-confirm dialog, unless
                    // batteryLevel is 6. With batteryLevel 6 in state 2 or 4, the request starts
                    // without confirmation. Other states do nothing. Each tap builds a new dialog
                    // and replaces the field.
                    if (flightState == 1) {
                        confirmDialog = new SlideConfirmDialog(HomePageActivity.this, R.style.slide_confim_dialog, 13000);
                        confirmDialog.setListener(confirmListener);
                        confirmDialog.show();
                    } else if (flightState == 2 && batteryLevel != 6) {
                        confirmDialog = new SlideConfirmDialog(HomePageActivity.this, R.style.slide_confim_dialog, 13001);
                        confirmDialog.setListener(confirmListener);
                        confirmDialog.show();
                    } else if ((flightState == 2 || flightState == 4) && batteryLevel == 6) {
                        startStatusRequest();
                    }
                }
                break;
            case R.id.ib_go_home:
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()) {
                    // Only state 2 or 4 with batteryLevel 5 skips confirmation. Every other
                    // combination, including state 1, shows the 13002 dialog.
                    if ((flightState == 2 || flightState == 4) && batteryLevel == 5) {
                        startTelemetryRequest();
                    } else {
                        confirmDialog = new SlideConfirmDialog(HomePageActivity.this, R.style.slide_confim_dialog, 13002);
                        confirmDialog.setListener(confirmListener);
                        confirmDialog.show();
                    }
                }
                break;
            case R.id.iv_logo:
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()) {
                    Intent intent = new Intent(getApplicationContext(), TransferOrientationActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.cb_rocker_switch:
                if (muteCheckBox.isChecked()) {
                    // Both rockers return to their default position before being shown or hidden,
                    // so a re-shown stick never keeps an old offset.
                    FullScreenHelper.resetView(leftRocker);
                    FullScreenHelper.resetView(rightRocker);
                    leftRocker.setVisibility(View.VISIBLE);
                    rightRocker.setVisibility(View.VISIBLE);
                } else {
                    FullScreenHelper.resetView(leftRocker);
                    FullScreenHelper.resetView(rightRocker);
                    leftRocker.setVisibility(View.GONE);
                    rightRocker.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_speech_recognizer:
                pauseVoice();
                break;
            default:
                break;
        }
    }
}
