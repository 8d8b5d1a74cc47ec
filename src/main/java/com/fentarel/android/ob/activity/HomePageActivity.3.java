package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.fentarel.android.module.startpage.util.StartPagePreferences;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.control.ControlDispatcher;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.live.LiveDetailFragment;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.service.command.SpeechRecognizeEngine;
import com.fentarel.android.ob.util.GpsUtil;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.SettingModeUtils;
import com.fentarel.android.ob.util.Stopwatch;
import com.fentarel.android.ob.util.VoiceReminder;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.ob.view.SpeechStateView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.media2.SoundPlayer;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.speechmanager.SpeechManager;
import fentarel.android.map.UI.waypoint.WaypointExecutingFragment;
import fentarel.android.ota.util.FeatureSwitch;

public class HomePageActivity extends BaseActivity implements View.OnTouchListener, ParamResultListener,
        DroneCallbacks.DroneCallback, ControlListener, CallbackHolder.ProgressListener {

    private boolean isDroneAdvancedShown;
    private boolean isCinemaShown;
    private int flightState;
    private int lastStateCode;
    private int lastOrientation;
    private int batteryLevel;
    private int orientationDegrees;
    private boolean isBound;
    private boolean isCalibrating;
    private boolean isOtaNotRequired;
    private boolean isVoiceInitializing;
    private boolean isAdSettingsShown;
    private String currentModeName;
    private int distanceUnitMode;
    private boolean isFirstGuideShown;
    private int lastErrorCode;

    private final String logTag;
    public static boolean debugEnabled = false;

    // layouts
    private ImageView alertIcon;
    private TextView powerText;
    private ImageView gpsStatusIcon;
    private TextView gpsStatusText;
    private TextView altitudeText;
    private TextView distanceText;
    private TextView altitudeText2;
    private TextView distanceZText;

    private TextView flyingTimeText;
    private TextView distanceUnitText;
    private TextView distanceYUnitText;
    private TextView batteryText;
    private TextView satelliteText;
    private RelativeLayout alertBar;
    private RelativeLayout bottomBar;
    private LinearLayout bottomStatusBarLayout;
    private LinearLayout bottomLayout;
    public static LiveDetailFragment liveManager;

    private TextView encoderBitrateText;
    private TextView decoderBitrateText;
    private TextView decoderFpsText;
    private TextView batteryText2;
    private TextView wifiSignalText;

    private CheckBox muteCheckBox;
    private RockerView leftRocker;
    private RockerView rightRocker;
    private ImageView cameraIcon;
    private ImageView leftFeelingsIcon;
    private ImageView rcChargingIcon;
    private ImageView controllerBatteryIcon;
    private SpeechStateView speechStateView;

    private MyImageButton advancedButton;
    private MyImageButton goHomeButton;
    private ImageButton backButton;

    private LinearLayout leftPanel;
    private LinearLayout rightPanel;

    public MapFragment mapFragment;

    private CameraOperationPanelFragment cameraOperationFragment;

    private ParamController activityPresenter;
    private TimerRequest timerRequest;

    public ElectronicFenceFragment panelFragment;
    private ControlDispatcher dialogPresenter;
    private SpeechRecognizeEngine droneServiceCallback;
    private DrawerLayout drawerLayout;
    private SlideView slideView;
    private int batteryLevel2;
    private LoggingData loggingData;
    private int advanceState;

    private float dimenSize22;
    private boolean autoRotateLocked;

    private int connectionState;

    private FrameLayout cameraContainer;
    private RelativeLayout camControlContainer;
    private ImageButton recordButton;
    private ImageButton captureButton;
    private ToggleButton camSettingsToggle;
    private ImageButton cameraButton;
    private GimbalPitchView gimbalPitchView;

    private TextView droneModeText;
    private ImageView gpsIcon;
    private TextView exitText;
    private ImageView batteryIcon2;
    private TextView statusBarCenterText;
    private ImageButton settingsButton;
    private ImageView connectionTypeIcon;

    @SuppressLint("HandlerLeak")
    private Handler uiHandler;

    @Override
    protected void initContentView() {
        // prepareWindow runs before setContentView so that its window setup is in place before the
        // layout is inflated.
        prepareWindow();
        setContentView(R.layout.activity_home_page);
    }

    @Override
    protected void initViews() {
        // initState must run first: bindBottomStatusViews reads distanceUnitMode, and
        // bindStatusBarViews reads connectionState.
        initState();
        bindStatusBarViews();
        bindBottomStatusViews();
        bindRockerViews();
        bindLeftViews();
        bindCameraStatusFragment();
        bindCameraOperationViews();
        initClickListeners();
        // This must come after bindLeftViews, because it reads the layout params of rightPanel,
        // which bindLeftViews assigns.
        adjustPanelMargins();
        initOrientationListener();
        initTouchHandling();
        // This must come after bindStatusBarViews: the delayed voice setup uses speechStateView.
        initVoiceService();
        initDrawer();
        bindDebugViews();
        bindLiveViews();
    }

    private void bindCameraOperationViews() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If the fragment or its view is absent, the camera control fields stay null. The two
        // static setters below run either way.
        cameraOperationFragment = (CameraOperationPanelFragment) (fragmentManager
                .findFragmentById(R.id.camera_operation_fragment));
        if (cameraOperationFragment != null) {
            View view = cameraOperationFragment.getView();
            if (view != null) {
                camControlContainer = (RelativeLayout) view
                        .findViewById(R.id.rl_cam_control_container);
                recordButton = (ImageButton) view.findViewById(R.id.ib_switch_cam_mode);
                captureButton = (ImageButton) view.findViewById(R.id.ib_capture);
                camSettingsToggle = (ToggleButton) view.findViewById(R.id.ib_cam_settings);
                cameraButton = (ImageButton) view.findViewById(R.id.ib_gallery);
                gimbalPitchView = (GimbalPitchView) view.findViewById(R.id.pv_gimbal_seekbar);
            }
        }
        WaypointExecutingFragment.setCameraPaneBackground(R.id.camera_pane_background);
        FollowCarFragment.setContainerId(R.id.camera_pane_background);
    }

    private void bindLeftViews() {
        rightPanel = (LinearLayout) findView(R.id.left_view_layout);
        advancedButton = (MyImageButton) findView(R.id.ib_take_off);
        goHomeButton = (MyImageButton) findView(R.id.ib_go_home);
        // Take-off and go-home start disabled. Nothing in this class enables them.
        advancedButton.setEnabled(false);
        goHomeButton.setEnabled(false);
        backButton = (ImageButton) findView(R.id.ib_drone_advance_function);
        drawerLayout = (DrawerLayout) findView(R.id.dl_main_drawer);
        slideView = (SlideView) findView(R.id.sv_stop_paddle);
    }

    private void bindLiveViews() {
        cameraContainer = (FrameLayout) findView(R.id.layout_live_content);
        // The isLive flag and liveManager are static, so a live session started under an earlier
        // instance is shown again here.
        if (LiveDetailFragment.isLive) {
            showLiveFragment(liveManager);
        }
    }

    private void bindBottomStatusViews() {
        bottomStatusBarLayout = (LinearLayout) findViewById(R.id.bottom_status_bar_layout);
        altitudeText = (TextView) findView(R.id.tv_drone_status_height);
        distanceText = (TextView) findView(R.id.tv_drone_status_distance);
        altitudeText2 = (TextView) findView(R.id.tv_drone_status_vertical_speed);
        distanceZText = (TextView) findView(R.id.tv_drone_status_horizontal_speed);
        flyingTimeText = (TextView) findView(R.id.tv_drone_status_flying_time);
        distanceUnitText = (TextView) findView(R.id.tv_drone_status_distance_unit);
        distanceYUnitText = (TextView) findView(R.id.tv_drone_status_height_unit);
        batteryText = (TextView) findView(R.id.tv_drone_status_horizontal_speed_unit);
        // Mode 0 is metres and 1 is feet. Any other value leaves the units from the layout.
        // batteryText is the horizontal speed unit view, despite its name.
        switch (distanceUnitMode) {
            case 0:
                distanceUnitText.setText(getText(R.string.unit_m));
                distanceYUnitText.setText(getText(R.string.unit_m));
                batteryText.setText(getText(R.string.unit_m_s));
                break;
            case 1:
                distanceUnitText.setText(getText(R.string.unit_ft));
                distanceYUnitText.setText(getText(R.string.unit_ft));
                batteryText.setText(getText(R.string.unit_ft_s));
                break;
        }
        Stopwatch.getInstance().setListener(new Stopwatch.Listener() {
            @Override
            public void onTimeUpdate(String time) {
                flyingTimeText.setText(time);
            }
        });
    }

    private void bindDebugViews() {
        bottomLayout = (LinearLayout) findView(R.id.tv_drone_rtsp_fc_debug_status);
        // The debug row is only hidden, not skipped, so the views below are still bound and can be
        // written while it is invisible.
        if (!CameraManager.getInstance().isRtspDebugOn()) {
            bottomLayout.setVisibility(View.GONE);
        }
        encoderBitrateText = (TextView) findView(R.id.tv_drone_status_encoder_bitrate);
        decoderBitrateText = (TextView) findView(R.id.tv_drone_status_decoder_bitrate);
        decoderFpsText = (TextView) findView(R.id.tv_drone_status_decoder_fps);
        batteryText2 = (TextView) findView(R.id.tv_drone_status_resolution);
        wifiSignalText = (TextView) findView(R.id.tv_drone_status_wifi_signal);
    }

    private void initVoiceService() {
        // isVoiceInitializing stays true for 3000 ms, until finishVoiceInit runs on uiHandler.
        isVoiceInitializing = true;
        droneServiceCallback = new SpeechRecognizeEngine();
        droneServiceCallback.init(this, null);
        uiHandler.postDelayed(() -> finishVoiceInit(), 3000L);
    }

    private void finishVoiceInit() {
        initVoiceRecognition();
        isVoiceInitializing = false;
    }

    private void initVoiceRecognition() {
        // Every voice call is gated by the "key_voice_recognize" preference, which onVoiceState
        // can clear at runtime.
        if (PreferenceUtils.getBoolean("key_voice_recognize", false)) {
            // checkSpeechInstalled returns true when no recognizer is found, after showing the
            // install dialog. State 4 then marks the view as unavailable.
            if (checkSpeechInstalled()) {
                speechStateView.setCurState(4);
            }
            droneServiceCallback.start();
            // Command routing follows the device connection state read in initState.
            droneServiceCallback.setCommandRoutingEnabled(isDroneAdvancedShown);
            droneServiceCallback.ensureRecognizing();
            droneServiceCallback.setConfigListener(config -> onVoiceState(config));
            droneServiceCallback.setStateListener(new SpeechRecognizeEngine.StateListener() {
                @Override
                public void onError(int error) {
                    // Engine callbacks are posted to uiHandler, so the view updates in
                    // showSpeechError and updateSpeechState run on that handler's thread.
                    uiHandler.post(() -> dispatchError(error));
                }

                private void dispatchError(int error) {
                    showSpeechError(error);
                }

                @Override
                public void onState(int state) {
                    uiHandler.post(() -> dispatchState(state));
                }

                private void dispatchState(int state) {
                    updateSpeechState(state);
                }
            });
            // The engine is switched on while a voice reminder plays and off when it is done. The
            // null checks cover callbacks that arrive after releaseVoice.
            VoiceReminder.getInstance(this).setListener(new VoiceReminder.VoiceListener() {
                @Override
                public void onStart() {
                    if (droneServiceCallback != null) {
                        droneServiceCallback.setEngineEnabled(true);
                    }
                }

                @Override
                public void onDone() {
                    if (droneServiceCallback != null) {
                        droneServiceCallback.setEngineEnabled(false);
                    }
                }
            });
        } else {
            speechStateView.setVisibility(View.GONE);
        }
    }

    private void onVoiceState(int state) {
        switch (state) {
            // Negative states turn voice recognition off persistently by clearing the preference.
            // States 0 and 1 only show the view.
            case -2:
            case -1:
                speechStateView.setVisibility(View.GONE);
                PreferenceUtils.putBoolean("key_voice_recognize", false);
                break;
            case 0:
            case 1:
                speechStateView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void showSpeechError(int error) {
        switch (error) {
            // Codes -3, -2 and -1 each post a tip and put the view in state 4. Other codes are
            // ignored.
            case -3:
                TipsList.postTip(getResources().getString(R.string.str_speech_recognize_tts_unavailable), 3);
                speechStateView.setCurState(4);
                break;
            case -2:
                TipsList.postTip(getResources().getString(R.string.str_speech_recognize_network_error), 3);
                speechStateView.setCurState(4);
                break;
            case -1:
                TipsList.postTip(getResources().getString(R.string.str_speech_recognize_service_not_installed), 3);
                speechStateView.setCurState(4);
                break;
            default:
                break;
        }
    }

    private void updateSpeechState(int state) {
        // The preference is re-read on every state, so turning recognition off hides the view on
        // the next update.
        if (!PreferenceUtils.getBoolean("key_voice_recognize", false)) {
            speechStateView.setVisibility(View.GONE);
        } else {
            speechStateView.setVisibility(View.VISIBLE);
            switch (state) {
                case 0:
                    speechStateView.setCurState(0);
                    break;
                // Engine states 1 and 2 map to view states 2 and 1, crossed over. State 3 is set
                // and then hidden. Unknown states keep the previous view state.
                case 1:
                    speechStateView.setCurState(2);
                    speechStateView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    speechStateView.setCurState(1);
                    speechStateView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    speechStateView.setCurState(3);
                    speechStateView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private boolean checkSpeechInstalled() {
        // When restricted, this returns false without a dialog, so callers treat the recognizer as
        // present.
        if (GpsUtil.isRestricted(this)) return false;
        boolean hasVoiceRecognizer = SpeechManager.findRecognitionService(getPackageManager()) != null;
        // The dialog is built on every call, so each resumeVoice with no recognizer shows it
        // again.
        if (!hasVoiceRecognizer) {
            new AlertDialog.Builder(this).setTitle(R.string.app_tips)
                    .setMessage(R.string.str_speech_recognize_download_google_search_box)
                    .setPositiveButton(R.string.app_confirm, (dialog, which) -> onInstallConfirmed(dialog, which))
                    .setNegativeButton(R.string.app_cancel, (dialog, which) -> onInstallCancelled(dialog, which)).create().show();
        }
        // Inverted sense: true means the recognizer is missing.
        return !hasVoiceRecognizer;
    }

    private void onInstallConfirmed(DialogInterface dialog, int which) {
        openSearchBoxInstall();
        dialog.dismiss();
    }

    private static void onInstallCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openSearchBoxInstall() {
        String googleSearchBox = "com.google.android.googlequicksearchbox";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The recognizer is checked again because it may have been installed while the dialog was
        // open.
        if (SpeechManager.findRecognitionService(getPackageManager()) == null) {
            // The store app URI is tried first and the web page second. If neither resolves to an
            // activity, nothing is started.
            intent.setData(Uri.parse("market://details?id=" + googleSearchBox));
            if (intent.resolveActivity(getPackageManager()) == null) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + googleSearchBox)); // For link to Google Play
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            } else {
                startActivity(intent);
            }
        }
    }

    private void pauseVoice() {
        // Like resumeVoice, this does nothing when the preference is off. stopVoice has no such
        // gate.
        if (PreferenceUtils.getBoolean("key_voice_recognize", false))
            droneServiceCallback.pause();
    }

    private void resumeVoice() {
        if (PreferenceUtils.getBoolean("key_voice_recognize", false)) {
            if (checkSpeechInstalled()) {
                speechStateView.setCurState(4);
            }
            droneServiceCallback.resume();
        }
    }

    private void stopVoice() {
        droneServiceCallback.stop();
    }

    private void releaseVoice() {
        // Afterwards droneServiceCallback is null. pauseVoice, resumeVoice and stopVoice
        // dereference it without a check, so this must be the last voice call.
        droneServiceCallback.release();
        droneServiceCallback = null;
    }

    private void bindStatusBarViews() {
        alertBar = (RelativeLayout) findViewById(R.id.top_status_bar_layout);
        alertIcon = (ImageView) findView(R.id.iv_logo);
        satelliteText = (TextView) findView(R.id.tv_status_bar_satellites);
        powerText = (TextView) findView(R.id.tv_status_bar_power);
        connectionTypeIcon = (ImageView) findView(R.id.iv_status_bar_con_type);
        gpsStatusText = (TextView) findView(R.id.tv_status_bar_wifi_band);
        gpsStatusIcon = (ImageView) findView(R.id.iv_status_bar_wifi_signal);
        exitText = (TextView) findView(R.id.tv_drone_running_state);
        batteryIcon2 = (ImageView) findView(R.id.iv_drone_mode);
        droneModeText = (TextView) findView(R.id.tv_drone_mode);
        gpsIcon = (ImageView) findView(R.id.iv_satellite_strength);
        statusBarCenterText = (TextView) findView(R.id.tv_status_bar_center);
        bottomBar = (RelativeLayout) findView(R.id.rl_controller_battery);
        rcChargingIcon = (ImageView) findView(R.id.iv_rc_charging_icon);
        controllerBatteryIcon = (ImageView) findView(R.id.iv_controller_battery_icon);
        speechStateView = (SpeechStateView) findView(R.id.iv_speech_recognizer);
        settingsButton = (ImageButton) findView(R.id.ib_drone_settings);
        // This applies connectionState to the status bar views bound just above, so it must stay
        // after them.
        updateSignal(connectionState);
    }

    private void bindCameraStatusFragment() {
        CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
        if (fragment != null) {
            View rootView = fragment.getView();
            if (rootView != null) {
                leftPanel = (LinearLayout) rootView.findViewById(R.id.ll_cam_status_container);
            }
        }
    }

    private void bindRockerViews() {
        leftRocker = (RockerView) findView(R.id.rv_left_controller);
        rightRocker = (RockerView) findView(R.id.rv_right_controller);
        muteCheckBox = (CheckBox) findView(R.id.cb_rocker_switch);
        cameraIcon = (ImageView) findView(R.id.iv_rc_feelings_icon_right);
        leftFeelingsIcon = (ImageView) findView(R.id.iv_rc_feelings_icon_left);
    }

    // Keeps the left panel clear of the status bar and the bottom fifth of the screen
    private void adjustPanelMargins() {
        int screenHeight = StartPagePreferences.loadInt(this, "screen_height");
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rightPanel.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.status_bar_height)
                + 20;
        // For example, a stored screen_height of 1080 gives a bottom margin of 1080 / 5 + 20 = 236
        // px. The top margin is the status bar height plus 20 px.
        layoutParams.bottomMargin = screenHeight / 5 + 20;
        rightPanel.setLayoutParams(layoutParams);
    }

    public boolean isSpeechActive() {
        // This is backed by autoRotateLocked, which initState resets to false.
        return autoRotateLocked;
    }

    public void setSpeechActive(boolean active) {
        autoRotateLocked = active;
    }

    private void initState() {
        isDroneAdvancedShown = DeviceHelper.getInstance().isConnected();
        isCinemaShown = UsbControllerHelper.getInstance().isConnected();
        isAdSettingsShown = DeviceHelper.getInstance().isControlledByOthers();
        isOtaNotRequired = !FeatureSwitch.isEnabled();
        isFirstGuideShown = StartPagePreferences.loadBooleanWithDefault(this, "is_first_guide", true);
        distanceUnitMode = PreferenceUtils.getInt("unite_setting_mode_key", 0);
        flightState = DeviceHelper.getInstance().getLandedState();
        orientationDegrees = 0;
        lastOrientation = DeviceHelper.getInstance().getLinkType();
        lastStateCode = DeviceHelper.getInstance().getLinkMode();
        batteryLevel = DeviceHelper.getInstance().getLinkLevel();
        autoRotateLocked = false;
        // The log labels do not match the fields they print: flightState comes from
        // getLandedState, and the others from the link type, mode and level.
        Log.d(logTag, "After init, mRunningState : " + flightState + ", mSystemStatus : " + lastOrientation
                + ", mMainMode : " + lastStateCode + ", mSubMode : " + batteryLevel);
        // A new ControlDispatcher is created on every call, but the ParamController below is
        // created and started only once.
        dialogPresenter = new ControlDispatcher(this);
        dialogPresenter.setEnabled(SettingModeUtils.isUniteSettingMode());
        if (activityPresenter == null) {
            activityPresenter = new ParamController(this);
            activityPresenter.start();
        }
        // When no rocker mode is stored, mode 2 is used.
        currentModeName = modeNameFor(PreferenceUtils.getInt("rockerViewMode", 2));
        lastErrorCode = 0;
        isCalibrating = false;
        isBound = SettingModeUtils.isUniteSettingMode();
        SoundPlayer.getInstance().mute(this);
        loggingData = DeviceHelper.getInstance().getLoggingData();
        // Without logging data, the sequence counter starts at 0.
        if (loggingData != null) {
            batteryLevel2 = loggingData.getSequence();
        } else {
            batteryLevel2 = 0;
        }
        advanceState = getFlightState();
        dimenSize22 = getResources().getDimensionPixelSize(R.dimen.size_22);
    }

    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // 开启重力感应
            if (orientationListener != null
                    && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            // Sensor landscape lets the screen follow either landscape direction while the drawer
            // is open.
            HomePageActivity.this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // isDrawerOpening is cleared only once the drawer is fully open. Slide and close
            // events leave it unchanged.
            isDrawerOpening = false;
            resetRockerMode();
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    private class SlideCloseListener implements SlideView.OnSlideCompleteListener {
        @Override
        public void onSlideComplete() {
            // Closing the drawer and resetting the slider are posted to the UI thread.
            // startLinkRequest runs right away on the calling thread, so it can start before the
            // drawer closes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawer(Gravity.START);
                    slideView.reset();
                }
            });
            startLinkRequest();
        }
    }
}
