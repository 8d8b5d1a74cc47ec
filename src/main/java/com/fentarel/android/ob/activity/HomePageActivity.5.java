package com.fentarel.android.ob.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.fentarel.android.module.startpage.util.SpUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.activity.fragment.FactorySettingsFragment;
import com.fentarel.android.ob.activity.fragment.FlightFragment;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.camera.CameraDataHelper;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.helper.FlightController;
import com.fentarel.android.ob.device.FullScreenHelper;
import com.fentarel.android.ob.device.OrientationHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.map.MapCameraContainer;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.poseBall.PoseBallController;
import com.fentarel.android.ob.poseBall.PoseBallManager;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.ota.UpgradePrompt;
import com.fentarel.android.ob.util.IntHolder;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.Stopwatch;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.ob.view.SpeechStateView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.api.command.GetStateRequest;
import com.fentarel.android.sdk.api.command.SetModeRequest;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.media2.SoundPlayer;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.callback.StatusCallback;
import com.fentarel.droneservice.model.DroneEvent;
import fentarel.android.ota.config.ModelConfig;

import java.util.ArrayList;
import java.util.List;

public class HomePageActivity extends BaseActivity implements View.OnTouchListener, ParamResultListener,
        FragmentSwitcher.FragmentSwitchListener, ControlListener, CameraDataHelper.CameraDataListener {
    public static boolean isAlive;
    private ImageView statusIcon;
    private SpeechStateView speechStateView;
    private RockerView leftRocker;
    private RockerView rightRocker;
    private ImageView cameraIcon;
    private ImageView leftFeelingsIcon;
    private MyImageButton goHomeButton;
    private MyImageButton advancedButton;
    private ImageButton cameraButton;
    public MapFragment mapFragment;
    private GetStateRequest stateRequest;
    private WifiNameStatusRequest wifiChannelRequest;
    private SetModeRequest modeRequest;
    private boolean isDroneAdvancedShown;
    private boolean isCinemaShown;
    private int lastOrientation;
    private ImageButton waypointButton;
    private GimbalPitchView gimbalPitchView;
    private ToggleButton camSettingsToggle;
    private LinearLayout rightPanel;
    private LinearLayout leftPanel;
    private TipsList tipsList;
    private MapCameraContainer mapCameraContainer;
    private PoseBallController poseBallController;
    private ParamController activityPresenter;
    public FlightFragment flightFragment;
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    private boolean isDrawerOpening;
    private OrientationEventListener orientationListener;
    private boolean isFirstLaunch;
    private StatusCallback<DroneEvent> droneEventCallback;
    private TextView alertText;
    private ImageView connectionTypeIcon;
    // false while the device is turned to about 90 degrees, true at about 270 degrees
    private boolean isDefaultLandscape = true;
    private final String logTag;
    private FlightController flightController;
    private ProductManager.ProductInfoListener flightStateListener;
    private TelemetryListener telemetryListener;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver batteryReceiver;
    private UsbControllerHelper.RemoteControllerListener connectionListener;
    private OrientationHelper.OrientationListener orientationSensorListener;
    CameraManager.ChangeListener isoListener;
    CameraManager.ChangeListener photoRatioListener;
    CameraManager.ChangeListener recordStatusListener;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private int connectionState;

    private class DrawerStateListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerOpened(@NonNull View paramAnonymousView) {
            if ((HomePageActivity.this.orientationListener != null) && (HomePageActivity.this.orientationListener
                    .canDetectOrientation())) {
                HomePageActivity.this.orientationListener.enable();
            }
            HomePageActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            HomePageActivity.this.isDrawerOpening = false;
            HomePageActivity.this.resetRockerMode();
        }

        @Override
        public void onDrawerClosed(@NonNull View paramAnonymousView) {
        }

        @Override
        public void onDrawerSlide(@NonNull View paramAnonymousView,
                                  float paramAnonymousFloat) {
        }

        @Override
        public void onDrawerStateChanged(int paramAnonymousInt) {
        }
    }

    private class SlideCloseListener implements SlideView.OnSlideCompleteListener {

        @Override
        public void onSlideComplete() {
            // The drawer close and slider reset are posted to the UI thread. startLinkRequest runs
            // on the callback's own thread, so it may start before they run.
            HomePageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HomePageActivity.this.drawerLayout.closeDrawer(Gravity.START);
                    HomePageActivity.this.slideView.reset();
                }
            });
            HomePageActivity.this.startLinkRequest();
        }
    }

    public void refreshUi() {
        startMissionRequest();
        resetControls();
    }

    private void restartActions() {
        startActionRequest(false);
        resetControls();
    }

    /**
     * Clearing isFirstLaunch here means both refreshUi and restartActions end the first-launch
     * state.
     */
    private void resetControls() {
        resetMissionState();
        setAdvancedIconNormal();
        isFirstLaunch = false;
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        Log.d(this.logTag, "onConfigurationChanged -- " + paramConfiguration);
        if (getResources().getConfiguration().orientation != 2) {
            int orientation = getResources().getConfiguration().orientation;
        }
    }

    @Override
    protected void initData() {
        app.registerActivity(this);
    }

    @Override
    protected void setupToolbar() {
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent keyEvent) {
        switch (paramInt) {
            case KeyEvent.KEYCODE_BACK: {
                startActivity(new Intent(getApplicationContext(), TransferOrientationActivity.class));
                FullScreenHelper.setFullScreen(false);
                return true;
            }
        }
        return super.onKeyDown(paramInt, keyEvent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopVoice();
    }

    @Override
    protected void onDestroy() {
        // Pending handler messages are dropped first, including replies posted as what 27 by
        // requestWifiChannel, so none reach the activity after teardown.
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        this.activityPresenter.release();
        DroneClient.getInstance().removeStatusCallback(this.droneEventCallback);
        clearKeepScreenOn();
        unregisterMessageReceiver();
        unregisterWifiReceiver();
        app.unregisterActivity(this);
        this.flightController.getStickSender().stop();
        Stopwatch.getInstance().setListener(null);
        TelemetryDispatcher.getInstance().removeListener(this.telemetryListener);
        UsbControllerHelper.getInstance().removeStatusListener(this.connectionListener);
        releaseVoice();
        // Tracking is switched off only when the capture mode is non-zero and the advanced panel
        // is shown. Otherwise the camera's track mode is left as it is.
        if (CameraManager.getInstance().getCaptureMode() != 0 && isDroneAdvancedShown) {
            CameraManager.getInstance().setTrackMode(0, false, null, null);
        }
        PreferenceUtils.getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(
                this.prefChangeListener);
        IntHolder.release(getBaseContext());
        SoundPlayer.getInstance().unmute(this);
        unregisterSdkListeners();
        ProductManager.getInstance().removeProductInfoListener(this.flightStateListener);
        // isAlive is static, so it stays false until another instance sets it.
        isAlive = false;
        // Uses the same SDK check as checkOtaUpdate, so monitoring is stopped only on versions
        // where it could have been started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UpgradePrompt.stopMonitoring();
        }
    }

    private void saveScreenSize() {
        // The flag is false only before the first save; after that the stored size is never
        // updated. The width and height are those of the orientation in use at that first call.
        boolean flushFirst = SpUtils
                .loadBooleanWithDefault(this, "is_first_enter_home_page", false);
        if (flushFirst == false) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int h = dm.heightPixels;
            SpUtils.saveInt(this, "screen_width", dm.widthPixels);
            SpUtils.saveInt(this, "screen_height", h);
            SpUtils.saveBoolean(this, "is_first_enter_home_page", true);
        }
    }

    // 128 = FLAG_KEEP_SCREEN_ON
    private void keepScreenOn() {
        // The flag is cleared again by clearKeepScreenOn in onDestroy.
        getWindow().addFlags(128);
    }

    private void enableSustainedPerformance() {
        // setSustainedPerformanceMode exists only from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            this.getWindow().setSustainedPerformanceMode(true);
        }
    }

    private void requestStoragePermissions() {
        // Runtime permissions apply from API 23. Only permissions not yet granted are requested,
        // under request code 0, and nothing is requested when both are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            int STORAGE_PERMISSION = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int LOCATION_PERMISSION = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (STORAGE_PERMISSION != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (LOCATION_PERMISSION != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (permissions.size() > 0) {
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]), 0);
            }
        }
    }

    private void initPoseBall() {
        poseBallController = PoseBallManager.createController(this);
        // Location is requested under code 1 only when neither fine nor coarse location is
        // granted. Fine location may also already be pending from requestStoragePermissions.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    private void checkOtaUpdate() {
        // Options 1, 2 and 3 each set a status pair. Any other value leaves ModelConfig unchanged,
        // while monitoring still starts on API 19 and up.
        int option = FactorySettingsFragment.getIntValue();
        if (option == 1) {
            ModelConfig.setStatus(false, false);
        } else if (option == 2) {
            ModelConfig.setStatus(true, true);
        } else if (option == 3) {
            ModelConfig.setStatus(true, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UpgradePrompt.startMonitoring(this);
        }
    }

    private void requestWifiChannelIfNeeded() {
        // The sensor request is sent only while the cinema UI is not shown.
        if (!this.isCinemaShown) {
            startSensorRequest(1);
        }
    }

    private void requestWifiChannel() {
        // Runs only while the advanced panel is shown. Each call replaces the stored request, and
        // the reply arrives on uiHandler as message what 27.
        if (this.isDroneAdvancedShown) {
            Log.d("CURRENT_WIFI", "sendGetCurrentWifiChannalrtRequest");
            wifiChannelRequest = new WifiNameStatusRequest("wifi_ch=PROP_READ", "WIRELESS_PROP");
            RequestRouter.dispatch(getApplicationContext(), this.wifiChannelRequest, this.uiHandler
                    .obtainMessage(27));
        }
    }

    public void watchRtspFlowStatus() {
        boolean flowStatus = SpUtils
                .loadBooleanWithDefault(this, "cur_rtsp_flow_status", true);
        final int rtspFlowStatus = flowStatus ? 1 : 0;

        // The flag is read with a default of true, giving 1. The request is skipped only when the
        // flag is 1 and visual tracking is on; any other case sends the stored flag.
        if (rtspFlowStatus != 1 || !CameraManager.getInstance().isVisualTrackOn()) {
            CameraManager.ResultCallback resultCallback = new CameraManager.ResultCallback() {
                @Override
                public void onError(int code) {
                    // retry while still connected
                    if (code == 80002 && HomePageActivity.this.connectionState != 0) {
                        // The retry passes the same callback, so each further 80002 error sends
                        // the request again, with no limit, until another result arrives or
                        // connectionState becomes 0.
                        CameraManager.getInstance()
                                .setRtspFlowStatus(rtspFlowStatus, this);
                    }
                }

                @Override
                public void onSuccess() {
                }
            };
            CameraManager.getInstance().setRtspFlowStatus(rtspFlowStatus, resultCallback);
        }
    }

    public void unregisterRtspListener() {
        // Sets the RTSP flow status to 0 and ignores both success and error.
        CameraManager.getInstance().setRtspFlowStatus(0, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    /**
     * These are local broadcasts, so only senders in this process reach batteryReceiver, which
     * handles every action listed. onDestroy unregisters it through unregisterMessageReceiver.
     */
    private void registerMessageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.MSG_ID_GLOBAL_POSITION_INT");
        filter.addAction("com.fentarel.android.action.MSG_ID_GPS_RAW_INT");
        filter.addAction("com.fentarel.android.action.MSG_ID_SYS_STATUS");
        filter.addAction("com.fentarel.android.action.MSG_ID_ATTITUDE");
        filter.addAction("com.fentarel.android.action.MSG_ID_LOCAL_POSITION_NED");
        filter.addAction("com.fentarel.android.action.MSG_ID_HOME_POSITION");
        filter.addAction("com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE");

        filter.addAction("com.fentarel.android.action.MSG_ID_STATUSTEXT");

        filter.addAction("com.fentarel.android.action.MSG_ID_HEARTBEAT");
        filter.addAction("com.fentarel.android.action.MSG_ID_ALTITUDE");
        filter.addAction("com.fentarel.android.action.MSG_ID_TASK_STATE_FEEDBACK");
        filter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA");

        filter.addAction("com.fentarel.android.action.OPEN_ORIBIT_ME_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_ORIBIT_ME_UI");
        filter.addAction("com.fentarel.android.action.OPEN_ORIBIT_POI_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_ORIBIT_POI_UI");
        filter.addAction("com.fentarel.android.action.OPEN_JOURNEY_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_JOURNEY_UI");
        filter.addAction("com.fentarel.android.action.OPEN_FOLLOW_ME_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_FOLLOW_ME_UI");
        filter.addAction("com.fentarel.android.action.OPEN_GPS_FOLLOW_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_GPS_FOLLOW_UI");
        filter.addAction("com.fentarel.android.action.OPEN_ONE_MOVIE_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_ONE_MOVIE_UI");
        filter.addAction("com.fentarel.android.action.OPEN_ELECTRONIC_FENCE_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_ELECTRONIC_FENCE_UI");
        filter.addAction("com.fentarel.android.action.OPEN_CINEMA_MODE_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_CINEMA_MODE_UI");
        filter.addAction("com.fentarel.android.action.UPDATE_UI_UNIT_DISPLAY");

        filter.addAction("com.fentarel.android.ACTION_BIND_VOICE_SERVICE");
        filter.addAction("com.fentarel.android.ACTION_UNBIND_VOICE_SERVICE");

        filter.addAction("com.fentarel.android.action.OPEN_WAY_POINT_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_WAY_POINT_UI");
        filter.addAction("com.fentarel.android.action.OPEN_FOLLOW_CAR_UI");
        filter.addAction("com.fentarel.android.action.CLOSE_FOLLOW_CAR_UI");

        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");

        filter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_RADIO_STATUS");
        filter.addAction("com.fentarel.android.action.MSG_ID_CAMERA_SWITCH_MODE_RESULT");
        filter.addAction("com.fentarel.android.action.ACTION_MSG_ID_PARAM_EXT_SET");

        LocalBroadcastManager.getInstance(this).registerReceiver(batteryReceiver, filter);
    }

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // This receiver is registered with the system, not locally. It is removed in onDestroy
        // through unregisterWifiReceiver.
        registerReceiver(this.connectionReceiver, filter);
    }

    private void registerSdkListeners() {
        // When the feature is absent, the three camera listeners are removed instead. A later call
        // therefore detaches listeners added by an earlier one.
        if (ProductManager.getInstance().isFeatureSupported(107)) {
            CameraManager.getInstance().addIsoListener(this.isoListener);
            CameraManager.getInstance().addPhotoRatioListener(this.photoRatioListener);
            CameraManager.getInstance().addRecordStatusListener(this.recordStatusListener);
        } else {
            unregisterSdkListeners();
        }
    }

    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(getBaseContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                if (orientation > 80 && orientation < 100) {
                    HomePageActivity.this.isDefaultLandscape = false;
                } else if (orientation > 260 && orientation < 280) {
                    HomePageActivity.this.isDefaultLandscape = true;
                }
            }
        };
        // Without orientation detection the flag keeps its initial value of true.
        if (this.orientationListener.canDetectOrientation()) {
            this.orientationListener.enable();
        } else {
            this.orientationListener.disable();
        }
    }

    private void clearKeepScreenOn() {
        getWindow().clearFlags(128);
    }

    private void unregisterWifiReceiver() {
        if (this.connectionReceiver != null) {
            unregisterReceiver(this.connectionReceiver);
        }
    }

    private void unregisterMessageReceiver() {
        if (this.batteryReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    this.batteryReceiver);
        }
    }

    private void unregisterSdkListeners() {
        CameraManager.getInstance().removeIsoListener(this.isoListener);
        CameraManager.getInstance().removePhotoRatioListener(this.photoRatioListener);
        CameraManager.getInstance().removeRecordStatusListener(this.recordStatusListener);
    }

    @Override
    public boolean onTouch(final View paramView, final MotionEvent paramMotionEvent) {
        switch (paramView.getId()) {
            case R.id.iv_rc_feelings_icon_left:
            case R.id.iv_rc_feelings_icon_right:
                switch (paramMotionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disabling the listener freezes isDefaultLandscape while the icon is
                        // held, so the value passed to OrientationHelper below cannot change
                        // mid-gesture.
                        if (orientationListener != null) {
                            orientationListener.disable();
                        }
                        // The screen must not rotate while the device is being tilted to steer.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        if (cameraIcon.getVisibility() == View.VISIBLE) {
                            cameraIcon.setImageResource(R.drawable.rc_feeling_pressed);
                        } else {
                            leftFeelingsIcon.setImageResource(R.drawable.rc_feeling_pressed);
                        }
                        // rockerViewMode is read with a default of -1. Any value other than 1 to
                        // 4, including a missing preference, takes the same path as mode 2. Modes
                        // 1 and 4 set isDrawerOpening instead of disabling a rocker.
                        if (PreferenceUtils.getInt("rockerViewMode", -1) == 1) {
                            leftRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_left_feeling));
                            rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_right_feeling));
                            isDrawerOpening = true;
                        } else {
                            if (PreferenceUtils.getInt("rockerViewMode", -1) == 2) {
                                rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode2_right_feeling));
                                rightRocker.setTouchDisabled(true);
                            } else {
                                if (PreferenceUtils.getInt("rockerViewMode", -1) == 3) {
                                    leftRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode2_right_feeling));
                                    leftRocker.setTouchDisabled(true);
                                } else {
                                    if (PreferenceUtils.getInt("rockerViewMode", -1) == 4) {
                                        rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_left_feeling));
                                        leftRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_right_feeling));
                                        isDrawerOpening = true;
                                    } else {
                                        rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode2_right_feeling));
                                        rightRocker.setTouchDisabled(true);
                                    }
                                }
                            }
                        }
                        // Registers the helper for whichever landscape side the device was in just
                        // before the press, as tracked by initOrientationListener.
                        OrientationHelper.getInstance().register(this, isDefaultLandscape);
                        OrientationHelper.getInstance().addListener(this.orientationSensorListener);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The listener is re-enabled only when the device can detect orientation,
                        // matching initOrientationListener.
                        if ((orientationListener != null) && (orientationListener.canDetectOrientation())) {
                            orientationListener.enable();
                        }
                        // Lets the screen follow the sensor between the two landscape sides again.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        isDrawerOpening = false;
                        resetRockerMode();
                        return true;
                    default:
                        // Other actions, such as ACTION_MOVE or ACTION_CANCEL, return the
                        // activity's onTouchEvent result without calling resetRockerMode.
                        return super.onTouchEvent(paramMotionEvent);
                }
            default:
                break;
        }
        return super.onTouchEvent(paramMotionEvent);
    }

    /**
     * Undoes the press in onTouch. It restores the normal icons, detaches OrientationHelper,
     * centres roll and pitch, and restores the rocker backgrounds. It also re-enables touch on the
     * same rocker the press disabled: the right one for mode 2 and unknown modes, the left one for
     * mode 3, and none for modes 1 and 4.
     */
    private void resetRockerMode() {
        cameraIcon.setImageResource(R.drawable.rc_feeling_normal);
        leftFeelingsIcon.setImageResource(R.drawable.rc_feeling_normal);
        OrientationHelper.getInstance().removeListener(orientationSensorListener);
        OrientationHelper.getInstance().unregister();
        // 2048 is the stick's centre value
        flightController.getStickSender().setRoll((short) 2048);
        flightController.getStickSender().setPitch((short) 2048);
        if (PreferenceUtils.getInt("rockerViewMode", -1) == 1) {
            leftRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_left));
            rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_right));
        } else {
            if (PreferenceUtils.getInt("rockerViewMode", -1) == 2) {
                rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode2_right));
                rightRocker.setTouchDisabled(false);
            } else {
                if (PreferenceUtils.getInt("rockerViewMode", -1) == 3) {
                    leftRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode2_right));
                    leftRocker.setTouchDisabled(false);
                } else {
                    if (PreferenceUtils.getInt("rockerViewMode", -1) == 4) {
                        rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_left));
                        leftRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode1_right));
                    } else {
                        rightRocker.setWheelBgSrc(BitmapFactory.decodeResource(getResources(), R.drawable.mode2_right));
                        rightRocker.setTouchDisabled(false);
                    }
                }
            }
        }
    }
}
