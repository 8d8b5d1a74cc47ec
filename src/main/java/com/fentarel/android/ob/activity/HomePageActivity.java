/*
 * Runs the main flight screen. It binds the status bars, the on-screen rockers, and the map and
 * camera panels, then turns drone data into view updates and taps into drone requests. Telemetry
 * arrives through the local broadcasts handled by droneDataReceiver, through the TelemetryListener
 * and DroneStatus listeners, and through the overridden callbacks such as onRockerChanged and
 * onLevelChanged. Each request goes out through RequestRouter.dispatch with a uiHandler message,
 * and that message's what code picks the reply branch in handleMessage, which reads the reply from
 * the request object kept in a field. Shared fields such as isDroneAdvancedShown, isCinemaShown,
 * flightState, mainMode, subMode and advanceState decide which buttons, texts and fragments are
 * shown. Registrations made on singletons in bindListeners are undone in onDestroy.
 */
package com.fentarel.android.ob.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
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

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CalibrateProgressFragment;
import com.fentarel.android.ob.activity.fragment.CalibrationFragment;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.DroneAdvancedFragment;
import com.fentarel.android.ob.activity.fragment.DroneSettingsFragment;
import com.fentarel.android.ob.activity.fragment.DroneStateFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.activity.fragment.FactorySettingsFragment;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.activity.tracker.AdvanceFunctionTracker;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.calibration.CalibrationMonitor;
import com.fentarel.android.ob.calibration.CalibrationStateHelper;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.control.ControlDispatcher;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.control.PreferenceKeys;
import com.fentarel.android.ob.database.flightlog.RunningLogManager;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.FullScreenHelper;
import com.fentarel.android.ob.device.GuideLabelHelper;
import com.fentarel.android.ob.device.OrientationHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.device.WeakGpsMonitor;
import com.fentarel.android.ob.entity.RunningLogInfo;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.event.StatusNotifier;
import com.fentarel.android.ob.live.LiveDetailFragment;
import com.fentarel.android.ob.map.LocationUpdater;
import com.fentarel.android.ob.map.MapCameraContainer;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.observable.UnitObservable;
import com.fentarel.android.ob.ota.UpgradePrompt;
import com.fentarel.android.ob.poseBall.PoseBallController;
import com.fentarel.android.ob.poseBall.PoseBallManager;
import com.fentarel.android.ob.product.DroneTipManager;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.service.command.SpeechRecognizeEngine;
import com.fentarel.android.ob.status.BatteryStatus;
import com.fentarel.android.ob.util.AppFlags;
import com.fentarel.android.ob.util.CodeHolder;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.DisplayUtils;
import com.fentarel.android.ob.util.DroneInfoCache;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.util.GeoUtil;
import com.fentarel.android.ob.util.GpsUtil;
import com.fentarel.android.ob.util.IntHolder;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.SettingModeUtils;
import com.fentarel.android.ob.util.SignalLevels;
import com.fentarel.android.ob.util.StickValues;
import com.fentarel.android.ob.util.Stopwatch;
import com.fentarel.android.ob.util.TipsUtils;
import com.fentarel.android.ob.util.UnitConverter;
import com.fentarel.android.ob.util.ValueHolder;
import com.fentarel.android.ob.util.VoiceReminder;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SimpleRoundCornerFrameLayout;
import com.fentarel.android.ob.view.SlideConfirmDialog;
import com.fentarel.android.ob.view.SlideConfirmView;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.ob.view.SpeechStateView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.ob.waypoint.TaskStateMonitor;
import com.fentarel.android.ob.waypoint.WaypointFragmentHelper;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.set.DigitalZoomRequest;
import com.fentarel.android.sdk.camera.set.VrControlRequest;
import com.fentarel.android.sdk.command.ControlRequestPacket;
import com.fentarel.android.sdk.command.DeviceNameRequest;
import com.fentarel.android.sdk.command.FixedValueRequestThree;
import com.fentarel.android.sdk.command.FlagRequest;
import com.fentarel.android.sdk.command.FloatCommand;
import com.fentarel.android.sdk.command.ModeRequest;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.command.PositionStatePacket;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.ScanRequest;
import com.fentarel.android.sdk.command.SensorConfigRequest;
import com.fentarel.android.sdk.command.SingleValueRequest;
import com.fentarel.android.sdk.command.StatusPacket;
import com.fentarel.android.sdk.command.JourneyModeRequest;
import com.fentarel.android.sdk.command.StatusRequest;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.command.ToggleCommand;
import com.fentarel.android.sdk.command.TrimCommand;
import com.fentarel.android.sdk.command.VelocityCommand;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.android.sdk.command.ZeroRequest;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.media2.BitmapCache;
import com.fentarel.android.sdk.media2.SoundPlayer;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.android.sdk.net.listener.model.DeviceState;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.status.DroneStatus;
import com.fentarel.android.sdk.util.StorageUtils;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.dispatch.Listener;
import com.fentarel.droneservice.model.HardwareEvent;
import com.fentarel.speechmanager.SpeechManager;

import fentarel.android.map.UI.waypoint.WaypointExecutingFragment;
import fentarel.android.map.efence.MapEFenceFunAdapter;
import fentarel.android.map.efence.SHAPE;
import fentarel.android.map.location.CompassUpdater;
import fentarel.android.ota.util.ModelConfig;
import fentarel.android.ota.util.FeatureSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class HomePageActivity extends BaseActivity implements View.OnTouchListener, ParamResultListener, DroneMonitor.DroneCallback, ControlListener, CallbackHolder.ProgressListener {
    /**
     * Static, so every instance shares it. Message 10 sets it true after switching the container
     * to the map and false after switching back to the camera. The open-mode branches in
     * droneDataReceiver check it and restore the camera view first, and productInfoListener clears
     * it when it leaves a full-screen map, so the next toggle starts from the right side.
     */
    public static boolean debugEnabled;
    /**
     * Static, so the live fragment created by showLiveStream outlives this activity instance.
     * bindLiveViews adds it again to a new instance while LiveDetailFragment.isLive is set.
     */
    public static LiveDetailFragment liveManager;
    private ImageView chargingIcon;
    private ImageView controllerBatteryIcon;
    private SpeechStateView speechStateView;
    private LinearLayout bottomStatusBarLayout;
    private TextView altitudeText;
    private TextView distanceText;
    private TextView verticalSpeedText;
    private TextView distanceZText;
    private TextView flyingTimeText;
    private TextView distanceUnitText;
    private TextView distanceYUnitText;
    private TextView speedUnitText;
    private LinearLayout monitorLayout;
    private TextView encodeBitrateText;
    private TextView decodeBitrateText;
    private TextView frameRateText;
    private TextView resolutionText;
    private TextView statusText;
    private CheckBox muteCheckBox;
    private RockerView leftRocker;
    private RockerView rightRocker;
    private ImageView cameraIcon;
    private ImageView leftFeelingsIcon;
    private MyImageButton advancedButton;
    private MyImageButton goHomeButton;
    private ImageButton backButton;
    public MapFragment mapFragment;
    /**
     * This field and the request fields below hold the last request of each kind. The matching
     * uiHandler branch reads its reply values from the field. A second request of the same kind
     * sent before the first reply arrives therefore replaces the object that branch will read.
     */
    private ZeroRequest zeroRequest;
    private FixedValueRequestThree calibrationRequest;
    private VrControlRequest droneConnection;
    private VelocityCommand goHomeRequest;
    private FlagRequest flagRequest;
    private SingleValueRequest followMeRequest;
    private SensorConfigRequest orbitPoiRequest;
    private JourneyModeRequest journeyRequest;
    private StatusPacket fenceStatusRequest;
    private PositionStatePacket fenceCircleRequest;
    private ControlRequestPacket controlRequest;
    private StatusRequest fenceClearRequest;
    private ParamSetRequest paramSetRequest;
    private DeviceNameRequest fenceParamRequest;
    private ModeRequest oneMovieRequest;
    private ToggleCommand cinemaModeRequest;
    private WifiNameStatusRequest wifiChannelRequest;
    private ScanRequest followCarRequest;
    /**
     * Tracks whether the drone device is linked. initState seeds it from
     * DeviceHelper.isConnected(), ACTION_CONNECTED_REMOTE_DEVICE sets it, and both disconnect
     * broadcasts clear it. It gates the flight buttons, the telemetry text, the rockers and the
     * flight-mode code.
     */
    private boolean isDroneAdvancedShown;
    /**
     * Tracks whether the remote controller is linked. It is seeded from
     * UsbControllerHelper.isConnected() and updated by the controller connect and disconnect
     * broadcasts. While it is true the on-screen rockers stay hidden and the controller battery
     * bar is shown.
     */
    private boolean isCinemaShown;
    private boolean isAdSettingsShown;
    /**
     * Starts as the negation of FeatureSwitch.isEnabled() and is later set by setOtaUpgrading.
     * While it is true, updateConnectionState shows the firmware-upgrading text instead of the
     * connection text.
     */
    private boolean isOtaNotRequired;
    /**
     * Landed-state value from MSG_ID_EXTENDED_SYS_STATE, seeded by DeviceHelper.getLandedState().
     * updateFlightStateButtons handles values 1 to 4, and the take-off and go-home taps in onClick
     * branch on it.
     */
    private int flightState;
    /**
     * Holds the value flightState had before its last change; the EXTENDED_SYS_STATE branch sets
     * it. updateFlightStateButtons compares it with the new state to decide whether to show the
     * land text or dismiss the progress dialog.
     */
    private int orientationDegrees;
    /**
     * Copied from each heartbeat into this field and into DroneInfoCache; seeded from
     * DeviceHelper.getLinkType().
     */
    private int systemStatus;
    /**
     * Heartbeat main mode. Values 1 and 2 make getFlightState return 2 whatever else is known.
     * Each heartbeat compares it, together with subMode, so the buttons refresh only on a change.
     */
    private int mainMode;
    private SlideView slideView;
    private DrawerLayout drawerLayout;
    private ImageButton cameraButton;
    private GimbalPitchView gimbalPitchView;
    private RelativeLayout camControlContainer;
    private ImageButton recordButton;
    private ImageButton captureButton;
    private ToggleButton camSettingsToggle;
    private LinearLayout leftPanel;
    private LinearLayout rightPanel;
    private TipsList tipsList;
    /**
     * Holds both the map and the camera views. switchToMap and switchToCamera swap which one is in
     * front, and debugEnabled records the result.
     */
    private MapCameraContainer mapCameraContainer;
    private SimpleRoundCornerFrameLayout mapContainer;
    private View contentView;
    private PoseBallController poseBallController;
    private ImageView miniIcon;
    private AlertDialog dialog;

    private CameraOperationPanelFragment cameraOperationFragment;

    /**
     * Created once, in initState or lazily in ensureCalibrationPresenter, from this activity,
     * which implements ParamResultListener. onDestroy releases it.
     */
    private ParamController activityPresenter;

    /**
     * The unlock reply is read in message 0, which then schedules the take-off request kept in
     * takeOffRequest.
     */
    private TimerRequest unlockRequest;
    private RangeCommand takeOffRequest;
    private TrimCommand landRequest;
    /**
     * Shared by startStopLandRequest and startStopGoHomeRequest, and read by the uiHandler
     * branches for codes 3, 5 and 7.
     */
    private FloatCommand stopRequest;
    /**
     * Set by showAdSettings and cleared by hideAdSettings, which removes the fragment only while
     * it is added and visible.
     */
    public ElectronicFenceFragment panelFragment;
    /**
     * Receives position, satellite, battery, velocity, altitude and home updates from
     * droneDataReceiver. Its enabled flag follows the unite setting mode preference, and its
     * polling mode follows onConnectionStateChanged.
     */
    private ControlDispatcher dialogPresenter;
    /**
     * Speech engine created in initVoiceService. releaseVoice sets it to null in onDestroy, which
     * is why the VoiceReminder and permission callbacks check it for null.
     */
    private SpeechRecognizeEngine droneServiceCallback;
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    /**
     * Mirrors SettingModeUtils.isUniteSettingMode(). onPreferenceChanged refreshes it when the
     * unite_setting_mode_key preference changes.
     */
    private boolean isUniteSettingMode;
    /**
     * True from initVoiceService until finishVoiceInit runs 3 s later. During that time onResume
     * skips resumeVoice, because recognition has not been started yet.
     */
    private boolean isVoiceInitializing;
    /**
     * Set by a press on a feelings icon in rocker modes 1 and 4, and cleared on release or when
     * the drawer opens. While it is true, sendRollAxis and sendPitchAxis drop rocker input, so
     * only the tilt listener sets roll and pitch.
     */
    private boolean isDrawerOpening;
    private OrientationEventListener orientationListener;
    /**
     * Heartbeat sub mode. Values 5 and 6 select the alternate button sets in
     * updateFlightStateButtons and the no-confirmation paths in onClick.
     */
    private int subMode;
    /**
     * Seeded from LoggingData.getSequence() in initState. Each logging broadcast then replaces it
     * with getGimbalPitchMode(), or with 0 when that data is missing. getFlightState compares it
     * with 2 when feature 3 is supported.
     */
    private int batteryLevel2;
    /**
     * The flight-mode code last returned by getFlightState. It is recomputed only on heartbeat
     * mode changes and logging broadcasts, and updateFlightModeText turns it into text. Code 6
     * selects the cinema title, the cinema icon and the cinema fragment handling.
     */
    private int advanceState;
    private LoggingData loggingData;
    /**
     * Unit mode read from the unite_setting_mode_key preference; onUnitChanged replaces it later.
     */
    private int distanceUnitMode;
    /**
     * Decides whether a tap on the advanced-function button exits the running mode or opens
     * DroneAdvancedFragment.
     */
    private boolean isAdvancedRunning;
    /**
     * Holds one of the names returned by modeNameFor or passed to applyRcMode. joystickListener
     * switches on it, so it must be set before the rockers deliver input and must not be null,
     * because a switch on a null String throws NullPointerException.
     */
    private String currentModeName;
    /**
     * The last values shown for distance, throttle (altitude text) and roll (horizontal speed
     * text). onUnitChanged reformats them when the unit changes.
     */
    private float distanceX;
    private float distanceY;
    private float distanceZ;
    /**
     * Set when the custom controller key asks for the LED mode. onLedModeGet acts only while it is
     * set and clears it after one result.
     */
    private boolean isWaitingResult;
    private int currentMode;
    /**
     * The last signal level drawn. -1 means nothing has been drawn yet, which makes the next
     * update redraw even without the force flag.
     */
    private int selectedIndex = -1;
    /**
     * False until the first refreshUi finishes, so the first refreshAllViews never calls
     * hideControls. Later refreshes call hideControls whenever the drone is not linked.
     */
    private boolean isCalibrating;
    /**
     * Loaded from the is_first_guide preference, which reads as true when the key has never been
     * saved.
     */
    private boolean isFirstGuideShown;
    private int lastErrorCode;
    private int statusValue;
    /**
     * logTag is final with no initializer, so the constructor must assign it exactly once.
     */
    private final String logTag;
    private AdvanceFunctionTracker advanceFunctionTracker;
    private GuideLabelHelper guideHelper;
    private DeviceHelper deviceInfoHelper;
    private FrameLayout cameraContainer;
    /**
     * Finger span in pixels at the last zoom step. It is set on ACTION_POINTER_DOWN and moved
     * after each zoom command.
     */
    private float zoomBaselineSpan;
    /**
     * Pixel size of R.dimen.size_22, read in initState. A pinch must change the span by more than
     * this before a zoom command is sent.
     */
    private float zoomThreshold;
    /**
     * Created once, so the reference passed to addStatusCallback is the same object that
     * removeStatusCallback receives in onDestroy.
     */
    private Listener<HardwareEvent> droneEventCallback;
    private SlideConfirmDialog confirmDialog;
    private ProductManager.OnProductInfoListener productInfoListener;
    private TelemetryListener telemetryListener;
    private RockerView.OnRockerChangeListener joystickListener;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver droneDataReceiver;
    private UsbControllerHelper.RemoteControllerListener remoteControllerListener;
    private OrientationHelper.OrientationListener stickOrientationListener;
    /**
     * Created on the main thread in the constructor, so every message and posted runnable runs
     * there.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private SlideConfirmView.SlideCompleteCallBack confirmListener;
    private int connectionState;

    private RelativeLayout alertBar;
    private ImageView alertIcon;
    private TextView alertText;
    private TextView powerText;
    private ImageView connectionTypeIcon;
    private TextView wifiBandText;
    private ImageView signalStrengthIcon;
    private TextView exitText;
    private ImageView droneModeIcon;
    private TextView droneModeText;
    private ImageView gpsIcon;
    private ImageButton settingsButton;
    private TextView statusBarCenterText;
    private RelativeLayout bottomBar;
    private List<View> primaryViews = new ArrayList<>();
    private List<View> secondaryViews = new ArrayList<>();
    private List<View> tertiaryViews = new ArrayList<>();
    private LinearLayout statusLayout;
    private TextView rssiText;
    private float altitude;
    private int followMeType;
    private int oneMovieType;
    private ImageView signalIcon;
    private ImageView droneBatteryIcon;
    private TextView droneBatteryText;
    /**
     * Assigned once in the constructor; 2048 is the centre value the axis senders use.
     */
    private final int stickCenter;
    private final int stickMax;
    private final int stateIdle;
    private final int stateActive;
    private final int stateInvalid;
    /**
     * Each msg constant equals the literal what code of the uiHandler branch with the matching
     * purpose, for example msgFollowMe 15, msgFenceStatus 23 and msgWifiChannel 27.
     */
    private final int msgInitPresenter;
    private final int msgSwitchView;
    private final int msgResetCamera;
    private final int msgVideoMode;
    private final int msgPhotoMode;
    private final int msgFollowMe;
    private final int msgOrbitPoi;
    private final int msgJourney;
    private final int msgConnected;
    private final int msgRefreshState;
    private final int msgFenceClear;
    private final int msgRefreshBattery;
    private final int msgFenceCircle;
    private final int msgFenceStatus;
    private final int msgFenceParam;
    private final int msgOneMovie;
    private final int msgCinemaMode;
    private final int msgWifiChannel;
    private final int msgFollowCar;
    private final int msgRefreshSignal;
    private final int requestTimeout;
    /**
     * Each of these three listeners posts its view change through uiHandler, so the change runs on
     * the main thread whichever thread calls onChange. registerSdkListeners adds them only when
     * feature 107 is supported.
     */
    DroneStatus.OnChangeListener debugInfoListener;
    DroneStatus.OnChangeListener frameRateListener;
    DroneStatus.OnChangeListener bitrateListener;
    /**
     * Chooses the geofence step that productInfoListener runs when both links are up and feature 2
     * is supported: 0 clears the drawing, 1 sends the map requests, and 2 asks for GF_ACTION.
     */
    private int fenceActionState;
    public static boolean sStateFlag;
    private ImageView extraIcon;
    private LinearLayout infoLayout;
    private TextView remainTimeText;
    private StatusPacket statusPacket;
    private WifiNameStatusRequest wifiNameRequest;
    private List<View> buttonGuideViews = new ArrayList<>();
    private List<View> textGuideViews = new ArrayList<>();
    private List<View> panelGuideViews = new ArrayList<>();
    /**
     * Cleared in onDestroy. It is static, so it is shared across instances.
     */
    public static boolean isAlive;
    private ImageView statusIcon;
    private ImageButton waypointButton;
    // false while the device is turned to about 90 degrees, true at about 270 degrees
    private boolean isDefaultLandscape = true;

    /**
     * Values of connectionState that choose between the wifi and the controller signal drawing in
     * updateSignalIcon.
     */
    private static final int SIGNAL_SOURCE_WIFI = 1;
    private static final int SIGNAL_SOURCE_RC = 2;
    private static final String FOLLOW_ME_FRAGMENT = "FollowMeFragment";
    private static final String ADVANCE_FRAGMENT_TAG = "DroneAdvancedFragment";
    private View panelView;
	private TextView statusBarLeftText;

	private AlertDialog storagePermissionDialog;


    /**
     * Assigns the final constants and creates every listener and receiver object. None is
     * registered here; bindListeners and the other setup methods register them later, so the
     * uiHandler field is set before any of them can run.
     */
    public HomePageActivity() {
        stickCenter = 2048;
        // 3413 is 2048 + 1365, the raw value the axis senders produce for a full ratio of 1.0.
        stickMax = 3413;
        stateIdle = 0;
        stateActive = 1;
        stateInvalid = -1;
        msgInitPresenter = 11;
        msgSwitchView = 10;
        msgResetCamera = 12;
        msgVideoMode = 13;
        msgPhotoMode = 14;
        msgFollowMe = 15;
        msgOrbitPoi = 16;
        msgJourney = 17;
        msgConnected = 18;
        msgRefreshState = 19;
        msgFenceClear = 20;
        msgRefreshBattery = 21;
        msgFenceCircle = 22;
        msgFenceStatus = 23;
        msgFenceParam = 24;
        msgOneMovie = 25;
        msgCinemaMode = 26;
        msgWifiChannel = 27;
        msgFollowCar = 28;
        msgRefreshSignal = 29;
        requestTimeout = 5000;
        // getSimpleName gives the runtime class name, so a subclass would log under its own name.
        logTag = getClass().getSimpleName();
        advanceFunctionTracker = new AdvanceFunctionTracker();
        deviceInfoHelper = DeviceHelper.getInstance();
        // Called with both link flags. Every call re-runs registerSdkListeners, so feature 107
        // support is checked again whenever product info arrives. A geofence step runs only when
        // both links are up and feature 2 is supported.
        productInfoListener = new ProductManager.OnProductInfoListener() {
            @Override
            public void onGetProductInfo(boolean connected, boolean connectedRc) {
                registerSdkListeners();
                if (connectedRc && connected && ProductManager.getInstance().isFeatureSupported(2)) {
                    switch (fenceActionState) {
                        case 0:
                            {
                                // The clear runs on the Timer's own thread 100 ms later.
                                // Cancelling inside run lets that thread end after its single
                                // task.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                                        if (mapFragment != null) {
                                            mapFragment.setMapReady(false);
                                        }
                                        timer.cancel();
                                    }
                                }, 100L);
                                break;
                            }
                        case 1:
                            // Sends the GF_ACTION parameter write and the fence clear request; see
                            // startMapRequests.
                            startMapRequests();
                            break;
                        case 2:
                            // Reads GF_ACTION; the reply under code 24 decides whether the
                            // geofence chain continues. A full-screen map is swapped back to the
                            // camera and debugEnabled is cleared, so the next toggle starts from
                            // the camera.
                            startGfActionRequest();
                            if (mapFragment != null && mapFragment.isFullScreen()) {
                                mapCameraContainer.switchToCamera();
                                debugEnabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // Each callback drops a value equal to the last one, so repeated telemetry does not redraw
        // the pose ball or resend a log line.
        telemetryListener = new TelemetryListener() {
            float lastX;
            float lastY;
            float lastZ;
            String lastText = "";

            @Override
            public void onText(int id, String text) {
                // Only a text that differs from the previous one reaches CalibrationMonitor, so
                // the same line arriving twice in a row is dispatched once.
                if (!lastText.equals(text)) {
                    lastText = text;
                    CalibrationMonitor.dispatchLogLine(text);
                }
            }

            @Override
            public void onVector3(float x, float y, float z) {
                // Exact float comparison, so only an identical triple is skipped.
                if (x == lastX && y == lastY && z == lastZ) {
                    return;
                }
                lastX = x;
                lastY = y;
                lastZ = z;
                if (poseBallController != null) {
                    // The arguments go z, x, y, not x, y, z.
                    poseBallController.setAttitude(lastZ, lastX, lastY);
                }
            }

            // coordinates arrive as degrees * 1e7
            @Override
            public void onDeviceState(DeviceState deviceState) {
                // For example, 225432100 becomes 22.54321 degrees. This position sets the pose
                // ball's second point.
                int lat = deviceState.getLatitude();
                int lng = deviceState.getLongitude();
                double latitude = lat / 1E07;
                double longitude = lng / 1E07;
                if (poseBallController != null) {
                    poseBallController.setSecondPoint(latitude, longitude);
                }
            }

            @Override
            public void onIntTriple(int lat, int lng, int unused) {
                // Same scaling as onDeviceState. The third value is ignored, and the result sets
                // the pose ball's first point.
                double latitude = lat / 1E07;
                double longitude = lng / 1E07;
                if (poseBallController != null) {
                    poseBallController.setFirstPoint(latitude, longitude);
                }
            }

            @Override
            public void onFloatArray(int feature, int command, float[] values) {
                // Passed on unchanged to TaskStateMonitor.
                TaskStateMonitor.getInstance().dispatchState(feature, command, values);
            }
        };
        joystickListener = new RockerView.OnRockerChangeListener() {
            @Override
            public void onRockerChanged(View view, float x, float y) {
                // The left rocker carries yaw and throttle in mode us, yaw and pitch in mode
                // japan, roll and throttle in mode cn, and roll and pitch in mode 4. The right
                // rocker always carries the other two axes, so each mode drives all four channels
                // once. Any other mode name sends nothing.
                if (view.getId() == R.id.rv_left_controller) {
                    switch (currentModeName) {
                        case "mode us":
                            sendYawAxis(x);
                            sendThrottleAxis(y);
                            break;
                        case "mode japan":
                            sendYawAxis(x);
                            sendPitchAxis(y);
                            break;
                        case "mode cn":
                            sendRollAxis(x);
                            sendThrottleAxis(y);
                            break;
                        case "mode 4":
                            sendRollAxis(x);
                            sendPitchAxis(y);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (currentModeName) {
                        case "mode us":
                            sendRollAxis(x);
                            sendPitchAxis(y);
                            break;
                        case "mode japan":
                            sendRollAxis(x);
                            sendThrottleAxis(y);
                            break;
                        case "mode cn":
                            sendYawAxis(x);
                            sendPitchAxis(y);
                            break;
                        case "mode 4":
                            sendYawAxis(x);
                            sendThrottleAxis(y);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onRockerMoved(View view, int i3, int i4, int i5, int i6, int i7, int i8) {
            }
        };
        // Receives the system wifi broadcasts and the close-system-dialogs broadcast registered in
        // registerWifiReceiver.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        {
                            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            netInfo.getState();
                            break;
                        }
                    case WifiManager.RSSI_CHANGED_ACTION:
                        // RSSI changes are looked at only while the drone is linked and no remote
                        // controller is; otherwise the receiver returns at once.
                        if (isDroneAdvancedShown && !isCinemaShown) {
                            getWifiSignalLevel();
                            break;
                        }
                        return;
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        break;
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        {
                            // When the home key closes the system dialogs, dispatchIdleTouch sends
                            // an ACTION_UP to both rockers, so a drag in progress is ended.
                            String reason = intent.getStringExtra("reason");
                            if (reason != null && reason.equals("homekey")) {
                                dispatchIdleTouch();
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        };
        // Handles the local broadcasts registered in registerMessageReceiver. Telemetry is copied
        // into dialogPresenter, DroneInfoCache and the fields that drive the buttons, and the
        // OPEN_ and CLOSE_ actions start or end the advanced modes.
        droneDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                switch (action) {
                    case "com.fentarel.android.action.MSG_ID_GLOBAL_POSITION_INT":
                        {
                            // Coordinates are integers in degrees times 1e7. dialogPresenter
                            // always gets them, divided by 1e7.
                            int lat = extras.getInt("drone_data_latitude", 0);
                            int lng = extras.getInt("drone_data_longitude", 0);
                            dialogPresenter.updateLocation(lat / 1E07, lng / 1E07);
                            // The cache keeps the last known position: a message with a latitude
                            // or longitude of 0 does not overwrite it.
                            if (lat != 0 && lng != 0) {
                                DroneInfoCache.latitude = GeoUtil.e7ToDegrees(lat);
                                DroneInfoCache.longitude = GeoUtil.e7ToDegrees(lng);
                                DroneInfoCache.getInstance()
                                        .updatePosition(DroneInfoCache.latitude, DroneInfoCache.longitude);
                            }
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_GPS_RAW_INT":
                        {
                            // The satellite count goes to dialogPresenter.updateLevels and to the
                            // cache; a missing extra counts as 0.
                            int satellites = extras.getInt("drone_data_satellites_visible", 0);
                            dialogPresenter.updateLevels(satellites);
                            DroneInfoCache.satelliteCount = satellites;
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_SYS_STATUS":
                        // Only messages whose component id is 1, or that lack the extra, update
                        // the battery values. A missing percentage counts as 5.
                        if (extras.getByte("sys_status_component_id", (byte) 1) == 1) {
                            int battery = extras.getInt("drone_data_battery_remaining_percent", 5);
                            dialogPresenter.updateGimbal(battery);
                            BatteryStatus.percent = battery;
                            DroneInfoCache.batteryPercent = battery;
                        }
                        break;
                    case "com.fentarel.android.action.MSG_ID_LOCAL_POSITION_NED":
                        {
                            // Each velocity component defaults to 0 when missing.
                            float vx = extras.getFloat("drone_data_vx_position", 0.0F);
                            float vy = extras.getFloat("drone_data_vy_position", 0.0F);
                            float vz = extras.getFloat("drone_data_vz_position", 0.0F);
                            dialogPresenter.updateRocker(vx, vy, vz);
                            DroneInfoCache.x = vx;
                            DroneInfoCache.y = vy;
                            DroneInfoCache.z = vz;
                            // Speed is the length of the velocity vector: vx 3, vy 4 and vz 0 give
                            // 5.
                            float speed = DroneInfoCache.speed = (float) Math.sqrt(Math.pow(vx, 2.0)
                                    + Math.pow(vy, 2.0) + Math.pow(vz, 2.0));
                            DroneInfoCache.getInstance().updateSpeed(speed);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_ALTITUDE":
                        {
                            // The relative altitude is kept in the altitude field as well as in
                            // the presenter and the cache.
                            altitude = extras.getFloat("drone_data_altitude_relative", 0.0F);
                            dialogPresenter.updateThrottle(altitude);
                            DroneInfoCache.altitude = altitude;
                            DroneInfoCache.getInstance().updateAltitude(altitude);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_HOME_POSITION":
                        {
                            // Home position in the same degrees-times-1e7 form; only
                            // dialogPresenter receives it.
                            int lat = extras.getInt("drone_data_home_latitude", 0);
                            int lng = extras.getInt("drone_data_home_longitude", 0);
                            dialogPresenter.updateHome(lat / 1E07, lng / 1E07);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE":
                        {
                            int landedState = extras.getInt("drone_data_landed_state", 0);
                            // The previous state is saved before it is overwritten, and the state
                            // view refreshes only on a change. The cache is updated on every
                            // message.
                            if (flightState != landedState) {
                                orientationDegrees = flightState;
                                flightState = landedState;
                                updateFlightStateButtons();
                            }
                            DroneInfoCache.landedState = landedState;
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_STATUSTEXT":
                        {
                            // Each status text is logged with the current time, its severity (8
                            // when missing) and the text. The tips list and handleStatusCode then
                            // parse it for error codes.
                            int severity = extras.getInt("drone_data_status_severity", 8);
                            String string = extras.getString("drone_data_status_text", "");
                            long currentTimeMillis = System.currentTimeMillis();
                            RunningLogInfo info = new RunningLogInfo(currentTimeMillis,
                                    TipsUtils.formatTime(currentTimeMillis), severity, string);
                            RunningLogManager.getInstance().add(info);
                            tipsList.parseErrorCode(string);
                            handleStatusCode(string);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_HEARTBEAT":
                        {
                            // A missing main or sub mode counts as 0.
                            int newMainMode = extras.getInt("drone_data_main_mode", 0);
                            int newSubMode = extras.getInt("drone_data_sub_mode", 0);
                            systemStatus = extras.getInt("drone_data_system_status", 0);
                            if (newMainMode != mainMode || newSubMode != subMode) {
                                // Runs before the fields are assigned, so it logs the previous
                                // main and sub mode.
                                Log.v("MavlinkMessage",
                                        "RunningState : " + flightState + " --- MainMode : "
                                        + mainMode + " --- SubMode : " + subMode);
                                mainMode = newMainMode;
                                subMode = newSubMode;
                                updateFlightStateButtons();
                                // The mode text changes only when the derived flight-mode code
                                // changes, not on every heartbeat mode change.
                                int state = getFlightState();
                                if (advanceState != state) {
                                    advanceState = state;
                                    updateFlightModeText();
                                }
                            }
                            // The cache gets the main mode and system status on every heartbeat,
                            // changed or not.
                            DroneInfoCache.mainMode = newMainMode;
                            DroneInfoCache.systemStatus = systemStatus;
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_PARAM_VALUE":
                        {
                            // Parameter values are only logged; nothing else in this branch reads
                            // them.
                            float paramValue = extras.getFloat("drone_data_param_value", 0.0F);
                            int paramCount = extras.getInt("drone_data_param_count", 0);
                            int paramIndex = extras.getInt("drone_data_param_index", 0);
                            byte[] byteArray = extras.getByteArray("drone_data_param_id");
                            int paramType = extras.getInt("drone_data_param_type", 0);
                            SdkLog.info("paramResult",
                                    "param_id: " + new String(byteArray).toString() + " param_index: " + paramIndex
                                    + " param_type: " + paramType + " param_value: " + paramValue
                                    + " param_count: " + paramCount);
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_FOLLOW_ME_UI":
                        {
                            // The advanced panel is closed first, even when the request is then
                            // refused.
                            closeAdvancedFragment();
                            // Follow-me is refused with a tip unless DroneStatus reports flight
                            // mode 0.
                            if (DroneStatus.getInstance().getFlightMode() != 0) {
                                TipsList.postInfo(getString(R.string.drone_tip_switch_to_normal_mode));
                                break;
                            }
                            // If the map is in front, the camera view is restored before the mode
                            // starts.
                            if (debugEnabled) {
                                mapCameraContainer.switchToCamera();
                                debugEnabled = false;
                            }
                            // The follow type defaults to 1 and is kept in followMeType, which
                            // message 15 passes to the fragment.
                            followMeType = intent.getIntExtra("visual_follow_key", 1);
                            openFollowMe(followMeType);
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_ORIBIT_POI_UI":
                        // The reply under code 16 opens the orbit panel.
                        openOrbitPoi();
                        closeAdvancedFragment();
                        break;
                    case "com.fentarel.android.action.OPEN_JOURNEY_UI":
                        openJourney();
                        closeAdvancedFragment();
                        break;
                    case "com.fentarel.android.action.OPEN_ELECTRONIC_FENCE_UI":
                        // The camera panel is hidden while the geofence panel is open;
                        // CLOSE_ELECTRONIC_FENCE_UI shows it again.
                        setCameraPanelVisible(false);
                        showAdSettings();
                        break;
                    case "com.fentarel.android.action.OPEN_ORIBIT_ME_UI":
                        {
                            // Orbit-me, GPS follow and waypoint mark the mode as running at once
                            // and show their panel without a request. The other modes wait for a
                            // successful reply first.
                            isAdvancedRunning = true;
                            closeAdvancedFragment();
                            openOrbitMe();
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_GPS_FOLLOW_UI":
                        {
                            isAdvancedRunning = true;
                            closeAdvancedFragment();
                            int gpsFollowType = intent.getIntExtra("gps_follow_key", 0);
                            openGpsFollow(gpsFollowType);
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_ONE_MOVIE_UI":
                        closeAdvancedFragment();
                        // The checks run in order: link, then SD free space at or below 0.24414062
                        // from getSdCardFreeSpace, then record status. The first one that fails
                        // posts its tip and ends the branch.
                        if (!DeviceHelper.getInstance().isConnected()) {
                            TipsList.postInfo(String.format("%s,%s",
                                    getString(R.string.is_error_enter_one_movie),
                                    getString(R.string.is_error_time_out)));
                            return;
                        }
                        if (DroneStatus.getInstance().getSdCardFreeSpace() <= 0.24414062F) {
                            TipsList.postInfo(getResources()
                                    .getString(R.string.drone_notice_record_video_sdcard_full));
                            return;
                        }
                        // Record status 1 or 2 blocks the mode; any other value lets it start.
                        if (DroneStatus.getInstance().getRecordStatus() != 1
                                && DroneStatus.getInstance().getRecordStatus() != 2) {
                            if (debugEnabled) {
                                mapCameraContainer.switchToCamera();
                                debugEnabled = false;
                            }
                            // The type defaults to 1 and is kept for message 25, which passes it
                            // to showOneMovie.
                            oneMovieType = intent.getIntExtra("one_movie_key", 1);
                            openOneMovie(oneMovieType);
                            break;
                        }
                        TipsList.postInfo(getResources().getString(R.string.one_movie_unavailable_tip));
                        return;
                    case "com.fentarel.android.action.OPEN_CINEMA_MODE_UI":
                        closeAdvancedFragment();
                        if (debugEnabled) {
                            mapCameraContainer.switchToCamera();
                            debugEnabled = false;
                        }
                        // Only the enabling request asks for a reply (code 26); see
                        // startCinemaModeRequest.
                        startCinemaModeRequest(true);
                        break;
                    case "com.fentarel.android.action.OPEN_WAY_POINT_UI":
                        {
                            isAdvancedRunning = true;
                            closeAdvancedFragment();
                            WaypointFragmentHelper.showWaypointFragment(HomePageActivity.this, mapCameraContainer, backButton);
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_FOLLOW_CAR_UI":
                        openFollowCar();
                        closeAdvancedFragment();
                        break;
                    case "com.fentarel.android.action.CLOSE_FOLLOW_ME_UI":
                        // A follow-me success turned the stream flow off through
                        // unregisterRtspListener, so closing follow-me calls watchRtspFlowStatus
                        // to restore the flow saved in preferences.
                        exitAdvancedMode();
                        watchRtspFlowStatus();
                        break;
                    case "com.fentarel.android.action.CLOSE_ORIBIT_POI_UI":
                    // These modes share one exit: a ZeroRequest, then a reset of the advanced
                    // panel and button.
                    case "com.fentarel.android.action.CLOSE_JOURNEY_UI":
                    case "com.fentarel.android.action.CLOSE_ORIBIT_ME_UI":
                    case "com.fentarel.android.action.CLOSE_GPS_FOLLOW_UI":
                    case "com.fentarel.android.action.CLOSE_WAY_POINT_UI":
                    case "com.fentarel.android.action.CLOSE_FOLLOW_CAR_UI":
                        exitAdvancedMode();
                        break;
                    case "com.fentarel.android.action.CLOSE_ELECTRONIC_FENCE_UI":
                        hideAdSettings();
                        setCameraPanelVisible(true);
                        break;
                    case "com.fentarel.android.action.CLOSE_ONE_MOVIE_UI":
                        {
                            // Closing one-movie also sends ACTION_EXIT_ONE_MOVIE_CAMERA_STATUS as
                            // a local broadcast, as the advanced-button exit does.
                            exitAdvancedMode();
                            LocalBroadcastManager.getInstance(HomePageActivity.this.context)
                                    .sendBroadcast(new Intent("com.fentarel.android.action.ACTION_EXIT_ONE_MOVIE_CAMERA_STATUS"));
                            break;
                        }
                    case "com.fentarel.android.action.CLOSE_CINEMA_MODE_UI":
                        exitCinemaMode();
                        break;
                    case "com.fentarel.android.action.MSG_ID_MOUNT_ORIENTATION":
                        {
                            extras.getFloat("drone_data_gimbal_yaw");
                            break;
                        }
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                        {
                            // Controller linked: refreshUi then hides the rockers and shows the
                            // controller battery bar.
                            isCinemaShown = true;
                            updateConnectionState();
                            refreshUi();
                            break;
                        }
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                        {
                            // A controller disconnect clears the drone link flag too, so the
                            // screen stays in its unlinked state until
                            // ACTION_CONNECTED_REMOTE_DEVICE arrives again.
                            isCinemaShown = false;
                            if (isDroneAdvancedShown) {
                                isDroneAdvancedShown = false;
                            }
                            updateConnectionState();
                            refreshUi();
                            break;
                        }
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                        {
                            Log.i("CURRENT_WIFI", "connected_remote_device");
                            // Drone linked: after the refresh, the wifi channel is requested
                            // (reply code 27), and the geofence status request starts the chain
                            // handled by codes 23 and 22.
                            isDroneAdvancedShown = true;
                            refreshUi();
                            updateFlightStateButtons();
                            requestWifiChannel();
                            startHomeRequest();
                            break;
                        }
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                        // The refresh runs only when the flag was set, so a repeated disconnect
                        // does not redraw.
                        if (isDroneAdvancedShown) {
                            isDroneAdvancedShown = false;
                            updateConnectionState();
                            refreshUi();
                        }
                        // With rc feelings on and no USB controller, the tilt listener is removed
                        // and roll and pitch return to centre.
                        if (PreferenceUtils.getBoolean("rcFeelingState", false)
                                && !UsbControllerHelper.getInstance().isConnected()) {
                            unregisterStateListeners();
                        }
                        updateTelemetryText();
                        // Any geofence drawing is cleared on disconnect.
                        MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                        break;
                    case "com.fentarel.android.action.MSG_ID_TASK_STATE_FEEDBACK":
                        {
                            float param1 = extras.getFloat("drone_data_state_feedback_param1", 0.0F);
                            float param2 = extras.getFloat("drone_data_state_feedback_param2", 0.0F);
                            float param3 = extras.getFloat("drone_data_state_feedback_param3", 0.0F);
                            float param4 = extras.getFloat("drone_data_state_feedback_param4", 0.0F);
                            float param5 = extras.getFloat("drone_data_state_feedback_param5", 0.0F);
                            float param6 = extras.getFloat("drone_data_state_feedback_param6", 0.0F);
                            float param7 = extras.getFloat("drone_data_state_feedback_param7", 0.0F);
                            int taskMode = extras.getInt("drone_data_state_feedback_task_mode", 0);
                            int taskState = extras.getInt("drone_data_state_feedback_task_state", 0);
                            DroneState.getInstance().countObservers();
                            // The seven parameters, the task mode and the task state go to the
                            // DroneState observers, such as the mode fragments added by the show
                            // methods. The task mode and state also go to advanceFunctionTracker.
                            DroneState.getInstance().setControlState(param1, param2, param3, param4,
                                    param5, param6, param7, taskMode, taskState);
                            advanceFunctionTracker.onTaskUpdate(taskMode, taskState);
                            break;
                        }
                    case "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA":
                        {
                            // A missing logging payload resets batteryLevel2 to 0 and ends the
                            // branch before the cinema check.
                            loggingData = (LoggingData) intent.getParcelableExtra("drone_data_logging_data_gimbal_pitch");
                            if (loggingData == null) {
                                batteryLevel2 = 0;
                                return;
                            }
                            // After the new value is stored, both the cinema panel and the
                            // flight-mode code are re-evaluated.
                            batteryLevel2 = loggingData.getGimbalPitchMode();
                            updateCinemaMode();
                            int state = getFlightState();
                            if (advanceState != state) {
                                advanceState = state;
                                updateFlightModeText();
                            }
                            break;
                        }
                    case "com.fentarel.android.action.UPDATE_UI_UNIT_DISPLAY":
                        {
                            // A missing extra counts as unit mode 1.
                            int unitMode = intent.getIntExtra("unite_setting_mode_key", 1);
                            UnitObservable.getInstance().setUnitMode(unitMode);
                            break;
                        }
                    case "com.fentarel.android.action.MAVLINK_MSG_ID_RADIO_STATUS":
                        {
                            // The rssi short, 6 when missing, is turned into a level by
                            // SignalLevels and drawn without force, so an unchanged level does not
                            // redraw.
                            int level = SignalLevels.getSignalLevel(intent.getShortExtra("drone_data_signal_strength_rssi",
                                    (short) 6));
                            updateSignalIcon(level, false);
                            // With debug info on, the raw rssi and squal values are printed.
                            if (DroneStatus.getInstance().isDebugInfoEnabled()) {
                                rssiText.setText("rssi:"
                                        + (int) extras.getShort("drone_data_signal_strength_rssi") + " snr:"
                                        + (int) extras.getShort("drone_data_signal_strength_squal"));
                            }
                            break;
                        }
                    case "com.fentarel.android.ACTION_BIND_VOICE_SERVICE":
                        initVoiceRecognition();
                        break;
                    case "com.fentarel.android.ACTION_UNBIND_VOICE_SERVICE":
                        speechStateView.setVisibility(View.GONE);
                        stopVoice();
                        break;
                    case "com.fentarel.android.action.MSG_ID_CAMERA_SWITCH_MODE_RESULT":
                        // Result 1 posts the recording-disabled tip; a missing result counts as
                        // -1.
                        if (extras.getInt("camera_switch_mode_result", -1) == 1) {
                            TipsList.postInfo(getString(R.string.drone_tip_recording_video_disable));
                        }
                        break;
                    case "com.fentarel.android.action.ACTION_MSG_ID_PARAM_EXT_SET":
                        {
                            // Both extras have defaults. getWifiChannel returns -1 for any id
                            // other than wifi_ch, which leaves the band text untouched.
                            String paramId = extras.getString("drone_data_param_ext_set_id", "");
                            String paramValue = extras.getString("drone_data_param_ext_set_value", "");
                            Log.d("Wifi_Channel", "revParamValue is " + paramValue);
                            int wifiChannel = getWifiChannel(paramId, paramValue);
                            // Channels 1 to 14 show the 2.4 text and 15 or higher show the 5.8
                            // text. For the value auto,149, getWifiChannel gives 149 and the 5.8
                            // text appears.
                            if (wifiChannel > 0) {
                                wifiBandText.setVisibility(View.VISIBLE);
                                if (wifiChannel < 15) {
                                    wifiBandText.setText(getText(R.string.settings_wifi_channel_band_2_4));
                                    break;
                                }
                                wifiBandText.setText(getText(R.string.settings_wifi_channel_band_5_8));
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        };
        // The battery percentage is bucketed into five icons: above 75, 51 to 75, 26 to 50, 6 to
        // 25, and 5 or below, negatives included. A value of 50 therefore shows battery_2 and 51
        // shows battery_3.
        remoteControllerListener = new UsbControllerHelper.RemoteControllerListener() {
            @Override
            public void onBatteryChanged(int batteryPercent, boolean charging) {
                super.onBatteryChanged(batteryPercent, charging);
                // The callback posts its view changes to the UI thread. The charging flag alone
                // decides whether chargingIcon is visible.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (charging) {
                            chargingIcon.setVisibility(View.VISIBLE);
                        } else {
                            chargingIcon.setVisibility(View.GONE);
                        }
                        if (75 < batteryPercent) {
                            controllerBatteryIcon.setImageResource(R.drawable.ic_controller_battery_4);
                        } else if (50 < batteryPercent && batteryPercent <= 75) {
                            controllerBatteryIcon.setImageResource(R.drawable.ic_controller_battery_3);
                        } else if (25 < batteryPercent && batteryPercent <= 50) {
                            controllerBatteryIcon.setImageResource(R.drawable.ic_controller_battery_2);
                        } else if (5 < batteryPercent && batteryPercent <= 25) {
                            controllerBatteryIcon.setImageResource(R.drawable.ic_controller_battery_1);
                        } else if (batteryPercent <= 5) {
                            controllerBatteryIcon.setImageResource(R.drawable.ic_controller_battery_0);
                        }
                    }
                });
            }
        };
        // Tilt steering: axis 1 sets roll and centres pitch, and axis 2 sets pitch and centres
        // roll, so only one of the two is off centre at a time. Any other axis value changes
        // nothing.
        stickOrientationListener = new OrientationHelper.OrientationListener() {
            @Override
            public void onOrientationChanged(int value, int axis) {
                super.onOrientationChanged(value, axis);
                if (axis == 1) {
                    deviceInfoHelper.getStickSender().setRoll((short) value);
                    deviceInfoHelper.getStickSender().setPitch((short) 2048);
                } else if (axis == 2) {
                    deviceInfoHelper.getStickSender().setPitch((short) value);
                    deviceInfoHelper.getStickSender().setRoll((short) 2048);
                }
            }
        };
        // Shows the debug layout while DroneStatus debug info is on and hides it otherwise; both
        // checks run on each change.
        debugInfoListener = new DroneStatus.OnChangeListener() {
            @Override
            public void onChange() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DroneStatus.getInstance().isDebugInfoEnabled()) {
                            monitorLayout.setVisibility(View.VISIBLE);
                        }
                        if (!DroneStatus.getInstance().isDebugInfoEnabled()) {
                            monitorLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        // The frame rate text is updated only while debug info is on.
        frameRateListener = new DroneStatus.OnChangeListener() {
            @Override
            public void onChange() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DroneStatus.getInstance().isDebugInfoEnabled()) {
                            frameRateText.setText(String.format("%d",
                                    Integer.valueOf(DroneStatus.getInstance().getFrameRate())));
                        }
                    }
                });
            }
        };
        // The encoder and decoder bitrates and the width*height resolution text, again only while
        // debug info is on.
        bitrateListener = new DroneStatus.OnChangeListener() {
            @Override
            public void onChange() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (DroneStatus.getInstance().isDebugInfoEnabled()) {
                            encodeBitrateText.setText(String.format("%d",
                                    Integer.valueOf(DroneStatus.getInstance().getEncodeBitrate())));
                            decodeBitrateText.setText(String.format("%d",
                                    Integer.valueOf(DroneStatus.getInstance().getDecodeBitrate())));
                            resolutionText.setText(DroneStatus.getInstance().getResolution().width + "*"
                                    + DroneStatus.getInstance().getResolution().height);
                        }
                    }
                });
            }
        };
        // The message what code routes each reply: 0 to 7 answer flight commands, 10 to 14 and 21
        // come from controller keys, and the other codes from 15 to 28 carry mode, geofence, text
        // and wifi-channel replies.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 200 means the reply arrived, and CameraManager.ERROR_TIMEOUT means it did not. A
                // missing resultCode reads as 0, which matches neither check in the branches that
                // test it.
                int code = msg.getData().getInt("resultCode");
                switch (msg.what) {
                    case 0:
                        if (code == 200) {
                            int returnCode = unlockRequest.getReturnCode();
                            // Return codes 0 and 5 both count as a successful unlock. Any other
                            // code ends here without a tip.
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            // The take-off request waits 800 ms after a successful unlock. It runs on
                            // the Timer's own thread, not on the UI thread.
                            final Timer takeOffTimer = new Timer();
                            takeOffTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    startTakeOffRequest();
                                    takeOffTimer.cancel();
                                }
                            }, 800L);
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_unlock),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 1:
                        if (code == 200) {
                            // Take-off uses the same rule: 0 or 5 is success.
                            int returnCode = takeOffRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                // Return code 1 while getFlightState gives 2 gets its own
                                // manual-mode tip. Every other failure is formatted by
                                // ErrorMessageFormatter together with the code.
                                if (takeOffRequest.getReturnCode() == 1 && getFlightState() == 2) {
                                    TipsList.postInfo(getString(R.string.is_error_take_off_in_manual_mode));
                                    break;
                                }
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_take_0ff), takeOffRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_take_0ff),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 2:
                        if (code == 200) {
                            // Landing also accepts 0 and 5; a failure shows the formatted code.
                            int returnCode = landRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_land), landRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_land),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 3:
                        if (code == 200) {
                            // In this branch only 0 counts as success.
                            if (stopRequest.getReturnCode() != 0) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_set_angle), stopRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_set_angle),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 4:
                        if (code == 200) {
                            // Calibration start accepts only 0.
                            if (calibrationRequest.getReturnCode() != 0) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_start_calibration),
                                        calibrationRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_start_calibration),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 5:
                        if (code == 200) {
                            // Stop-landing reply. stopRequest holds the FloatCommand sent by
                            // startStopLandRequest, unless startStopGoHomeRequest ran after it.
                            int returnCode = stopRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_stop_land), stopRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_stop_land),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 6:
                        if (code == 200) {
                            // Go-home accepts 0 and 5.
                            int returnCode = goHomeRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_start_go_home), goHomeRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_start_go_home),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 7:
                        if (code == 200) {
                            // Stop-go-home reply, read from the same shared stopRequest field.
                            int returnCode = stopRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_stop_go_home), stopRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_stop_go_home),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 8:
                        {
                            int resId = msg.arg1;
                            break;
                        }
                    case 10:
                        // toggle between the map and the camera view
                        if (guideHelper != null && !debugEnabled) {
                            // A first-run guide that is still shown is removed before the map
                            // comes to the front.
                            guideHelper.removeGuideLayer();
                            guideHelper = null;
                        }
                        // A visible pose ball view is reset and hidden on every toggle.
                        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
                            FullScreenHelper.resetView(contentView);
                            contentView.setVisibility(View.GONE);
                        }
                        if (!debugEnabled) {
                            mapCameraContainer.switchToMap();
                            debugEnabled = true;
                            // Listeners on the default EventBus learn the new view: 21 after
                            // switching to the map, 22 after switching back.
                            EventBus.getDefault().post(new IntHolder(21));
                            break;
                        }
                        mapCameraContainer.switchToCamera();
                        debugEnabled = false;
                        EventBus.getDefault().post(new IntHolder(22));
                        break;
                    case 11:
                        // Custom key 2 fetches the LED mode; onLedModeGet answers while
                        // isWaitingResult is set.
                        ensureCalibrationPresenter();
                        break;
                    case 12:
                        resetCamera();
                        break;
                    case 13:
                        setCameraMode(0);
                        break;
                    case 14:
                        setCameraMode(1);
                        break;
                    case 15:
                        if (code == 200) {
                            // The follow-me reply values come from getFirstCount, where 0 or 5 is
                            // success, and getSecondCount, the tip id on failure.
                            int resultCode = followMeRequest.getFirstCount();
                            if (resultCode != 0 && resultCode != 5) {
                                DroneTipManager.getInstance().showTip(followMeRequest.getSecondCount());
                                break;
                            }
                            // The stream flow is turned off before the follow-me panel opens;
                            // CLOSE_FOLLOW_ME_UI restores it.
                            unregisterRtspListener();
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showFollowMeFragment(followMeType);
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_start_track),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 16:
                        if (code == 200) {
                            // Orbit reply: getOffset is the result code and getLength the tip id.
                            int resultCode = orbitPoiRequest.getOffset();
                            if (resultCode != 0 && resultCode != 5) {
                                DroneTipManager.getInstance().showTip(orbitPoiRequest.getLength());
                                break;
                            }
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showCameraPanel();
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_oribit_poi),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 17:
                        if (code == 200) {
                            // The journey reply uses the same first and second count pair as
                            // follow-me.
                            int resultCode = journeyRequest.getFirstCount();
                            if (resultCode != 0 && resultCode != 5) {
                                DroneTipManager.getInstance().showTip(journeyRequest.getSecondCount());
                                break;
                            }
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showGimbalPanel();
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_journey),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 18:
                        // Posted with a 5 s delay when flightState becomes 1 coming from 2 or 4,
                        // to put the connected text back. updateConnectionState and
                        // updateFlightStateButtons remove a pending one first.
                        exitText.setText(R.string.drone_running_state_connected);
                        break;
                    case 20:
                        if (code == 200) {
                            // Fence clear reply: only 0 or 5 clears the map drawing.
                            int returnCode = fenceClearRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                        }
                        break;
                    case 21:
                        // Custom key 4 asks the USB controller for its battery level.
                        UsbControllerHelper.getInstance().requestBattery();
                        break;
                    case 22:
                        if (code == 200) {
                            // Fence circle reply: the drawing is rebuilt as a circle, with
                            // getPositionX and getPositionY as the centre and getHeading as the
                            // radius, and then editing ends.
                            int returnCode = fenceCircleRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().setShape(SHAPE.CIRCLE);
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction()
                                    .setShapeCircleCenter(fenceCircleRequest.getPositionX(), fenceCircleRequest.getPositionY());
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction()
                                    .setShapeCircleRadius(fenceCircleRequest.getHeading());
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().outEditMode();
                            if (mapFragment != null) {
                                mapFragment.setMapReady(true);
                                // The same reply supplies the map mode (Z, cast to int) and the
                                // view offset (heading).
                                mapFragment.setMapMode((int) fenceCircleRequest.getPositionZ());
                                mapFragment.setViewOffset((int) fenceCircleRequest.getHeading());
                            }
                            // The geofence chain ends with a ControlRequestPacket, sent without a
                            // reply.
                            startVersionRequest();
                        }
                        break;
                    case 23:
                        if (code == 200) {
                            int returnCode = fenceStatusRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            // Geofence status 1 fetches the circle (code 22). Any other status
                            // goes straight to the final ControlRequestPacket.
                            if (fenceStatusRequest.getStatus() == 1) {
                                startRouteRequest();
                                break;
                            }
                            startVersionRequest();
                        }
                        break;
                    case 24:
                        // Handled only when msg is the same object as the reply message of the
                        // current GF_ACTION request. A value of 2 starts the status request (code
                        // 23); any other value clears the drawing and marks the map not ready.
                        if (msg == fenceParamRequest.getReplyMessage()) {
                            if (2 == (int) fenceParamRequest.getFloatValue()) {
                                startHomeRequest();
                                break;
                            }
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                            if (mapFragment != null) {
                                mapFragment.setMapReady(false);
                            }
                        }
                        break;
                    case 25:
                        if (code == 200) {
                            // The one-movie reply uses the same first and second count pair.
                            int resultCode = oneMovieRequest.getFirstCount();
                            if (resultCode != 0 && resultCode != 5) {
                                DroneTipManager.getInstance().showTip(oneMovieRequest.getSecondCount());
                                break;
                            }
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showOneMovie(oneMovieType);
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_one_movie),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    // For the cinema enable reply, only a timeout produces a tip.
                    case 26:
                        if (code == 200) {
                            cinemaModeRequest.getReturnCode();
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s",
                                    getString(R.string.is_error_enable_cinema_mode_failed),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 27:
                        {
                            // the reply holds "id=value" for the wifi channel parameter
                            String parameter = wifiChannelRequest.getName();
                            Log.d("CURRENT_WIFI", "parameter is " + parameter);
                            if (!TextUtils.isEmpty(parameter)) {
                                // For wifi_ch=auto,149 the split gives wifi_ch and auto,149.
                                // getWifiChannel then returns 149, and the 5.8 text is shown.
                                String[] split = parameter.split("=");
                                if (split != null && split.length >= 2) {
                                    int wifiChannel = getWifiChannel(split[0], split[1]);
                                    if (wifiChannel > 0) {
                                        wifiBandText.setVisibility(View.VISIBLE);
                                        if (wifiChannel < 15) {
                                            wifiBandText.setText(getText(R.string.settings_wifi_channel_band_2_4));
                                            break;
                                        }
                                        wifiBandText.setText(getText(R.string.settings_wifi_channel_band_5_8));
                                    }
                                }
                            }
                            break;
                        }
                    case 28:
                        if (code == 200) {
                            int returnCode = followCarRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            // A follow-car success starts the weak-GPS monitor before the panel
                            // opens.
                            WeakGpsMonitor.getInstance().init(HomePageActivity.this);
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showFollowCar();
                            break;
                        }
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_follow_car),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        confirmListener = new SlideConfirmView.SlideCompleteCallBack() {
            @Override
            public void onSlideComplete(int requestCode) {
                Log.d(logTag, "SlideCompleteCallBack, the requestCode is : " + requestCode);
                // REQUEST_GO_HOME is ignored while the flight state is 1. The other codes start their
                // request at once, and unknown codes do nothing.
                switch (requestCode) {
                    case SlideConfirmDialog.REQUEST_TAKE_OFF:
                        // Take-off begins with the unlock request; message 0 schedules the
                        // take-off itself once the unlock succeeds.
                        startUnlockRequest();
                        break;
                    case SlideConfirmDialog.REQUEST_LAND:
                        startLandRequest();
                        break;
                    case SlideConfirmDialog.REQUEST_GO_HOME:
                        if (getFlightState() == 1) {
                            break;
                        }
                        startGoHomeRequest();
                        break;
                    default:
                        break;
                }
            }
        };
        // Starting at 0 means the first qualifying product-info callback clears any geofence
        // drawing.
        fenceActionState = 0;
    }

    /**
     * The screen size is stored before the layout is inflated; adjustPanelMargins later reads
     * screen_height back.
     */
    @Override
    protected void initParams() {
        saveScreenSize();
        setContentView(R.layout.activity_home_page);
    }

    /**
     * Order matters. initState sets the link flags and presenters that the view code reads. The
     * bind methods fill the view fields that initGestureHandling, adjustPanelMargins, initTipsList
     * and initGuideViews pass on, and initMapViews must run before initGestureHandling for the
     * same reason.
     */
    @Override
    protected void initViews() {
        initState();
        bindStatusBarViews();
        bindBottomStatusViews();
        bindRockerViews();
        bindLeftViews();
        bindCameraStatusFragment();
        bindCameraOperationViews();
        initMapViews();
        adjustPanelMargins();
        initOrientationListener();
        initGestureHandling();
        initVoiceService();
        initTipsList();
        initGuideViews();
        bindDebugViews();
        bindLiveViews();
    }

    /**
     * If the fragment or its view is missing, the camera control fields stay null.
     */
    private void bindCameraOperationViews() {
        FragmentManager fragmentManager = getSupportFragmentManager();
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
        // Both helper classes are given camera_pane_background as their container id.
        WaypointExecutingFragment.setCameraPaneBackground(R.id.camera_pane_background);
        FollowCarFragment.setContainerId(R.id.camera_pane_background);
    }

    private void bindLeftViews() {
        rightPanel = (LinearLayout) findView(R.id.left_view_layout);
        advancedButton = (MyImageButton) findView(R.id.ib_take_off);
        goHomeButton = (MyImageButton) findView(R.id.ib_go_home);
        // Both buttons start disabled; updateTakeOffButtons and updateFlightStateButtons enable
        // them once the drone is linked.
        advancedButton.setEnabled(false);
        goHomeButton.setEnabled(false);
        backButton = (ImageButton) findView(R.id.ib_drone_advance_function);
        drawerLayout = (DrawerLayout) findView(R.id.dl_main_drawer);
        slideView = (SlideView) findView(R.id.sv_stop_paddle);
    }

    private void bindLiveViews() {
        cameraContainer = (FrameLayout) findView(R.id.layout_live_content);
        // A live stream still running from an earlier instance is added back from the static
        // liveManager.
        if (LiveDetailFragment.isLive) {
            showLiveFragment(liveManager);
        }
    }

    private void bindBottomStatusViews() {
        bottomStatusBarLayout = (LinearLayout) findViewById(R.id.bottom_status_bar_layout);
        altitudeText = (TextView) findView(R.id.tv_drone_status_height);
        distanceText = (TextView) findView(R.id.tv_drone_status_distance);
        verticalSpeedText = (TextView) findView(R.id.tv_drone_status_vertical_speed);
        distanceZText = (TextView) findView(R.id.tv_drone_status_horizontal_speed);
        flyingTimeText = (TextView) findView(R.id.tv_drone_status_flying_time);
        distanceUnitText = (TextView) findView(R.id.tv_drone_status_distance_unit);
        distanceYUnitText = (TextView) findView(R.id.tv_drone_status_height_unit);
        speedUnitText = (TextView) findView(R.id.tv_drone_status_horizontal_speed_unit);
        // Mode 0 is metres and 1 is feet. Any other value leaves the units from the layout.
        switch (distanceUnitMode) {
            case 0:
                distanceUnitText.setText(getText(R.string.unit_m));
                distanceYUnitText.setText(getText(R.string.unit_m));
                speedUnitText.setText(getText(R.string.unit_m_s));
                break;
            case 1:
                distanceUnitText.setText(getText(R.string.unit_ft));
                distanceYUnitText.setText(getText(R.string.unit_ft));
                speedUnitText.setText(getText(R.string.unit_ft_s));
                break;
        }
        // Stopwatch is a singleton, so onDestroy sets its listener to null to stop updates
        // reaching this screen's view.
        Stopwatch.getInstance().setListener(new Stopwatch.Listener() {
            @Override
            public void onTimeUpdate(String time) {
                flyingTimeText.setText(time);
            }
        });
    }

    private void bindDebugViews() {
        monitorLayout = (LinearLayout) findView(R.id.tv_drone_rtsp_fc_debug_status);
        // The debug layout stays hidden unless RTSP debugging is on at bind time;
        // debugInfoListener can change it later.
        if (!CameraManager.getInstance().isRtspDebugOn()) {
            monitorLayout.setVisibility(View.GONE);
        }
        encodeBitrateText = (TextView) findView(R.id.tv_drone_status_encoder_bitrate);
        decodeBitrateText = (TextView) findView(R.id.tv_drone_status_decoder_bitrate);
        frameRateText = (TextView) findView(R.id.tv_drone_status_decoder_fps);
        resolutionText = (TextView) findView(R.id.tv_drone_status_resolution);
        rssiText = (TextView) findView(R.id.tv_drone_status_wifi_signal);
    }

    /**
     * The engine is created at once, but recognition starts only 3 s later in finishVoiceInit.
     */
    private void initVoiceService() {
        isVoiceInitializing = true;
        droneServiceCallback = new SpeechRecognizeEngine();
        droneServiceCallback.init(this, null);
        // onDestroy's removeCallbacksAndMessages drops this runnable if the screen closes first.
        uiHandler.postDelayed(() -> finishVoiceInit(), 3000L);
    }

    private void finishVoiceInit() {
        initVoiceRecognition();
        isVoiceInitializing = false;
    }

    private void initVoiceRecognition() {
        // Everything below runs only while the key_voice_recognize preference is on; otherwise the
        // speech view is hidden.
        if (PreferenceUtils.getBoolean("key_voice_recognize", false)) {
            // checkSpeechInstalled returns true when no recognition service is found, and the view
            // then switches to state 4.
            if (checkSpeechInstalled()) {
                speechStateView.setCurState(4);
            }
            droneServiceCallback.start();
            // Command routing is on only while the drone is linked; onConnectionStateChanged
            // updates it later.
            droneServiceCallback.setCommandRoutingEnabled(isDroneAdvancedShown);
            droneServiceCallback.ensureRecognizing();
            droneServiceCallback.setConfigListener(config -> onVoiceState(config));
            droneServiceCallback.setStateListener(new SpeechRecognizeEngine.StateListener() {
                @Override
                public void onError(int error) {
                    // Errors and states are posted to uiHandler, so the view changes happen on the
                    // main thread.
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
            // The engine is enabled while a reminder is being spoken and disabled again when it
            // finishes.
            VoiceReminder.getInstance(this).setListener(new VoiceReminder.VoiceListener() {
                @Override
                public void onSpeechStart() {
                    if (droneServiceCallback != null) {
                        droneServiceCallback.setEngineEnabled(true);
                    }
                }

                @Override
                public void onSpeechDone() {
                    if (droneServiceCallback != null) {
                        droneServiceCallback.setEngineEnabled(false);
                    }
                }
            });
        } else {
            speechStateView.setVisibility(View.GONE);
        }
    }

    /**
     * -2 and -1 hide the view and switch the voice preference off, so later resumes and pauses
     * skip the engine. 0 and 1 show the view; other states change nothing.
     */
    private void onVoiceState(int state) {
        switch (state) {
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

    /**
     * Each known error posts a tip of type 3 and sets the view to state 4; other codes are
     * ignored.
     */
    private void showSpeechError(int error) {
        switch (error) {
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

    /**
     * Engine states map to view states as 0 to 0, 1 to 2, 2 to 1 and 3 to 3, the last with the
     * view hidden. A switched-off preference hides the view whatever the state.
     */
    private void updateSpeechState(int state) {
        if (!PreferenceUtils.getBoolean("key_voice_recognize", false)) {
            speechStateView.setVisibility(View.GONE);
        } else {
            speechStateView.setVisibility(View.VISIBLE);
            switch (state) {
                case 0:
                    speechStateView.setCurState(0);
                    break;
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

    /**
     * Returns false without looking for a recognizer when GpsUtil.isAvailable(this) is true.
     * Otherwise, when no recognition service is found, it shows the install dialog and returns
     * true.
     */
    private boolean checkSpeechInstalled() {
        if (GpsUtil.isAvailable(this)) return false;
        boolean hasVoiceRecognizer = SpeechManager.findRecognitionService(getPackageManager()) != null;
        if (!hasVoiceRecognizer) {
            new AlertDialog.Builder(this).setTitle(R.string.app_tips)
                    .setMessage(R.string.str_speech_recognize_download_google_search_box)
                    .setPositiveButton(R.string.app_confirm, (dialog, which) -> onInstallConfirmed(dialog, which))
                    .setNegativeButton(R.string.app_cancel, (dialog, which) -> onInstallCancelled(dialog, which)).create().show();
        }
        return !hasVoiceRecognizer;
    }

    private void onInstallConfirmed(DialogInterface dialog, int which) {
        openSearchBoxInstall();
        dialog.dismiss();
    }

    private static void onInstallCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Tries the store page through the market: scheme and falls back to the web address. Nothing
     * starts if neither resolves, or if a recognition service has appeared in the meantime.
     */
    private void openSearchBoxInstall() {
        String googleSearchBox = "com.google.android.googlequicksearchbox";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (SpeechManager.findRecognitionService(getPackageManager()) == null) {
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

    /**
     * Pausing and resuming follow the voice preference; stopVoice pauses regardless of it.
     */
    private void pauseVoice() {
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
        droneServiceCallback.pause();
    }

    /**
     * Leaves the field null; onDestroy is its only caller.
     */
    private void releaseVoice() {
        droneServiceCallback.release();
        droneServiceCallback = null;
    }

    private void bindStatusBarViews() {
        alertBar = (RelativeLayout) findViewById(R.id.top_status_bar_layout);
        alertIcon = (ImageView) findView(R.id.iv_logo);
        alertText = (TextView) findView(R.id.tv_status_bar_satellites);
        powerText = (TextView) findView(R.id.tv_status_bar_power);
        connectionTypeIcon = (ImageView) findView(R.id.iv_status_bar_con_type);
        wifiBandText = (TextView) findView(R.id.tv_status_bar_wifi_band);
        signalStrengthIcon = (ImageView) findView(R.id.iv_status_bar_wifi_signal);
        exitText = (TextView) findView(R.id.tv_drone_running_state);
        droneModeIcon = (ImageView) findView(R.id.iv_drone_mode);
        droneModeText = (TextView) findView(R.id.tv_drone_mode);
        gpsIcon = (ImageView) findView(R.id.iv_satellite_strength);
        statusBarCenterText = (TextView) findView(R.id.tv_status_bar_center);
        bottomBar = (RelativeLayout) findView(R.id.rl_controller_battery);
        chargingIcon = (ImageView) findView(R.id.iv_rc_charging_icon);
        controllerBatteryIcon = (ImageView) findView(R.id.iv_controller_battery_icon);
        speechStateView = (SpeechStateView) findView(R.id.iv_speech_recognizer);
        settingsButton = (ImageButton) findView(R.id.ib_drone_settings);
        // connectionState is still 0 before the first connection callback, so this call resets
        // both signal icons and selectedIndex.
        updateSignal(connectionState);
    }

    private void bindCameraStatusFragment() {
        CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
        if (fragment != null) {
            View rootView = fragment.getView();
            if (rootView != null) {
                // leftPanel comes from the camera fragment's status container and stays null
                // without that fragment view.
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
        int screenHeight = com.fentarel.android.module.startpage.util.PreferenceUtils.loadInt(this, "screen_height");
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rightPanel.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.status_bar_height)
                + 20;
        // With a saved height of 1080 px the bottom margin is 1080 / 5 + 20 = 236 px; the top
        // margin is the status bar height plus 20 px.
        layoutParams.bottomMargin = screenHeight / 5 + 20;
        rightPanel.setLayoutParams(layoutParams);
    }

    public boolean isSpeechActive() {
        // True while an advanced mode or waypoint mission runs; initState resets it to false.
        return isAdvancedRunning;
    }

    public void setSpeechActive(boolean active) {
        isAdvancedRunning = active;
    }

    private void initState() {
        // The link flags and flight values are read from DeviceHelper, so the screen starts in the
        // current state instead of waiting for broadcasts.
        isDroneAdvancedShown = DeviceHelper.getInstance().isConnected();
        isCinemaShown = UsbControllerHelper.getInstance().isConnected();
        isAdSettingsShown = DeviceHelper.getInstance().isControlledByOthers();
        isOtaNotRequired = !FeatureSwitch.isEnabled();
        isFirstGuideShown = com.fentarel.android.module.startpage.util.PreferenceUtils.loadBooleanWithDefault(this, "is_first_guide", true);
        distanceUnitMode = PreferenceUtils.getInt("unite_setting_mode_key", 0);
        flightState = DeviceHelper.getInstance().getLandedState();
        orientationDegrees = 0;
        systemStatus = DeviceHelper.getInstance().getLinkType();
        mainMode = DeviceHelper.getInstance().getLinkMode();
        subMode = DeviceHelper.getInstance().getLinkLevel();
        isAdvancedRunning = false;
        // flightState comes from getLandedState, and the others from the link type, mode and level.
        Log.d(logTag, "After init, mRunningState : " + flightState + ", mSystemStatus : " + systemStatus
                + ", mMainMode : " + mainMode + ", mSubMode : " + subMode);
        // A new ControlDispatcher is made on each call, while ParamController is made only once.
        dialogPresenter = new ControlDispatcher(this);
        dialogPresenter.setEnabled(SettingModeUtils.isUniteSettingMode());
        if (activityPresenter == null) {
            activityPresenter = new ParamController(this);
            activityPresenter.start();
        }
        // Rocker mode 2, mode japan, is the default.
        currentModeName = modeNameFor(PreferenceUtils.getInt("rockerViewMode", 2));
        lastErrorCode = 0;
        isCalibrating = false;
        isUniteSettingMode = SettingModeUtils.isUniteSettingMode();
        // SoundPlayer is muted for this screen and unmuted in onDestroy.
        SoundPlayer.getInstance().mute(this);
        loggingData = DeviceHelper.getInstance().getLoggingData();
        if (loggingData != null) {
            batteryLevel2 = loggingData.getSequence();
        } else {
            batteryLevel2 = 0;
        }
        // Must come after the assignments above, because getFlightState reads mainMode,
        // isDroneAdvancedShown, loggingData and batteryLevel2.
        advanceState = getFlightState();
        zoomThreshold = getResources().getDimensionPixelSize(R.dimen.size_22);
    }

    /**
     * When unlinked, or with an unknown mode, both rockers get the mode 2 images. Mode 3 uses the
     * mode 2 images swapped left for right, and mode 4 the mode 1 images swapped. Each image is
     * cached under its own PreferenceKeys key.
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

    /**
     * FullScreenHelper gets every view that full-screen mode changes, so those view fields must
     * already be bound.
     */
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
                // A waypoint exit button, when present, is added as a side view before each
                // toggle.
                View exitButton = findViewById(android.R.id.content).findViewWithTag("waypoint_container_exit_button");
                if (exitButton != null) {
                    fullScreen.setSideView(exitButton);
                }
                fullScreen.toggleFullScreen(HomePageActivity.this);
                return super.onDoubleTap(e);
            }
        });

        // The listener returns true, so it consumes every event on the drawer's focused child.
        // Pinch zoom runs only with feature 117 and a ready camera.
        drawerLayout.getFocusedChild().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                detector.onTouchEvent(ev);
                if (ProductManager.getInstance().isFeatureSupported(117)
                        && CameraManager.getInstance().isReady()) {
                    handleTwoFingerZoom(ev);
                }
                return true;
            }
        });
        
        alertBar.setOnClickListener(null);
    }

    /**
     * Only gestures with exactly two pointers count; three or more fingers are ignored.
     * zoomBaselineSpan holds the finger span at the last zoom step. Each time the span moves more
     * than zoomThreshold px away from it, one zoom command is sent and the baseline moves. With a 40
     * px threshold and a baseline of 200, a span of 250 zooms in once and the baseline becomes
     * 250. A span of 150 from there zooms out.
     */
    private void handleTwoFingerZoom(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        int action = ev.getAction();
        if (pointerCount == 2) {
            // ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN is recognised
            // whichever finger index it has.
            switch (action & MotionEvent.ACTION_MASK) {
                // The baseline is taken when the second finger lands.
                case MotionEvent.ACTION_POINTER_DOWN:
                    zoomBaselineSpan = calcFingerSpan(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float span = calcFingerSpan(ev);
                    float distance = span - zoomBaselineSpan;
                    if (Math.abs(distance) > zoomThreshold) {
                        zoomBaselineSpan = span;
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
     * Distance between pointers 0 and 1: points (0,0) and (120,160) give 200.
     */
    private float calcFingerSpan(MotionEvent ev) {
        float x = ev.getX(0) - ev.getX(1);
        float y = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Replies come back as message 29, which handleMessage sends to its default branch.
     */
    private void sendZoomInCommand() {
        RequestRouter.dispatch(MyApplication.getInstance(), new DigitalZoomRequest(true), uiHandler.obtainMessage(29));
    }

    private void sendZoomOutCommand() {
        RequestRouter.dispatch(MyApplication.getInstance(), new DigitalZoomRequest(false), uiHandler.obtainMessage(29));
    }

    /**
     * Builds three view groups for GuideLabelHelper, so the views must be bound before this runs.
     * muteCheckBox joins the first group when the drone is linked without a controller, miniIcon
     * when neither is linked, and neither of them when a controller is linked.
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
        textGuideViews.add(signalStrengthIcon);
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
        // The listener waits for a layout pass so leftPanel has a width, then removes itself so it
        // runs only once.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) leftPanel.getLayoutParams();
                FrameLayout.LayoutParams tipsLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The margins are 60 dp left, 35 dp top, and leftPanel's width plus 80 dp on the
                // right.
                tipsLayoutParams.setMargins(DisplayUtils.dp2px(HomePageActivity.this, 60.0F), DisplayUtils.dp2px(HomePageActivity.this, 35.0F),
                        leftPanel.getWidth() + DisplayUtils.dp2px(HomePageActivity.this, 80.0F), 0);   //left top right bottom
                tipsList.setLayoutParams(tipsLayoutParams);

                drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Registers every listener this screen uses. The later calls rely on the fields set up before
     * this runs, such as joystickListener, telemetryListener, remoteControllerListener and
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
        // Both rockers share one listener, which tells them apart by view id.
        leftRocker.setOnRockerChangeListener(joystickListener);
        rightRocker.setOnRockerChangeListener(joystickListener);
        speechStateView.setOnClickListener(this);
        // A full slide closes the drawer and sends the FlagRequest; see SlideCloseListener.
        slideView.setOnSlideCompleteListener(new SlideCloseListener());
        drawerLayout.addDrawerListener(new DrawerStateListener());
        // Removed again in onDestroy.
        TelemetryDispatcher.getInstance().addListener(telemetryListener);
        registerDroneCallback();
        cameraIcon.setOnTouchListener(this);
        leftFeelingsIcon.setOnTouchListener(this);
        // Kept in a field so onDestroy can unregister the same object. The preferences also hold
        // their listeners only weakly, so a lambda stored nowhere else could be collected.
        prefChangeListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);
        PreferenceUtils.getDefaultPreferences().
                registerOnSharedPreferenceChangeListener(prefChangeListener);
        registerWifiReceiver();
        registerMessageReceiver();
        UsbControllerHelper.getInstance().addStatusListener(remoteControllerListener);
        ProductManager.getInstance().addProductInfoListener(productInfoListener);
        UnitObservable.getInstance().addCallback(this);
        registerSdkListeners();
        // initViews already called this. A repeated call disables the previous listener before
        // creating the next one.
        initOrientationListener();
    }

    /**
     * Only the unite_setting_mode_key key is acted on.
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("unite_setting_mode_key".equals(key)) {
            isUniteSettingMode = SettingModeUtils.isUniteSettingMode();
            if (dialogPresenter != null) {
                dialogPresenter.setEnabled(isUniteSettingMode);
            }
        }
    }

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
        // Custom key presses arrive as hardware id 4 with value 0, and the preference picks the
        // action: 3 toggles map and camera (10), 2 reads the LED mode (11), 5 steps the camera
        // wheel (12), and 4 asks for the controller battery (21). Other preference values do
        // nothing.
        if (value == 0 && hwId == 4) {
            if (PreferenceUtils.getInt("controller custom key", -1) == 3) {
                uiHandler.sendEmptyMessage(10);
            } else if (PreferenceUtils.getInt("controller custom key", -1) == 2) {
                isWaitingResult = true;
                uiHandler.sendEmptyMessage(11);
            } else if (PreferenceUtils.getInt("controller custom key", -1) == 5) {
                uiHandler.sendEmptyMessage(12);
            } else if (PreferenceUtils.getInt("controller custom key", -1) == 4) {
                uiHandler.sendEmptyMessage(21);
            }
        } else if (hwId == 21 && value == 1) {
            // Hardware id 21 with value 1 selects camera mode 1 (message 14); value 255 selects
            // camera mode 0 (message 13).
            uiHandler.sendEmptyMessage(14);
        } else if (hwId == 21 && value == 255) {
            uiHandler.sendEmptyMessage(13);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The compass and location updaters, the keep-on flag, the performance mode, the display
        // metrics and the permission request all run before super.onCreate.
        CompassUpdater.getInstance().init(this);
        LocationUpdater.getInstance().init(this);
        keepScreenOn();
        enableSustainedPerformance();
        DisplayUtils.init(this);
        requestStoragePermissions();
        // Clears all DroneState observers before super.onCreate.
        clearObservers();
        super.onCreate(savedInstanceState);
        // The pose ball controller exists only from here on; telemetryListener drops attitude and
        // positions while it is null.
        initPoseBall();
        getLifecycle().addObserver(DeviceConnectMonitor.getInstance());
        checkOtaUpdate();
        // The sensor request goes out only without a remote controller, and the wifi channel query
        // only with the drone linked.
        requestWifiChannelIfNeeded();
        requestWifiChannel();
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skins are re-applied on every resume, so a rocker mode preference changed elsewhere
        // shows on return.
        updateRockerSkins();
        watchRtspFlowStatus();
        // Skipped while finishVoiceInit is still pending in the first 3 s.
        if (!isVoiceInitializing) {
            resumeVoice();
        }
        updateCinemaMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        super.applyImmersiveMode();
        if (hasFocus) {
            // The 500 ms delay lets layout settle before guide labels are anchored to views.
            // Clearing isFirstGuideShown and saving "is_first_guide" false means the guide shows
            // only once.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFirstGuideShown) {
                        guideHelper = new GuideLabelHelper(HomePageActivity.this, buttonGuideViews, textGuideViews, panelGuideViews);
                        guideHelper.showGroupOne();
                        com.fentarel.android.module.startpage.util.PreferenceUtils.saveBoolean(HomePageActivity.this, "is_first_guide", false);
                        isFirstGuideShown = false;
                    }
                }
            }, 500L);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Closes the settings panel, then opens the drone state panel at the top unless the
            // settings fragment is still found as shown.
            case R.id.tv_status_bar_center:
                closeSettingsFragment();
                if (!isFragmentShown("DroneSystemSettings")) {
                    showFragment(new DroneStateFragment(), R.id.top_container, R.animator.slide_vertical_top_in, R.animator.slide_vertical_top_out, "DroneStateFragment", true);
                }
                break;
            case R.id.ib_drone_advance_function:
                // The advanced button works only with the feature switch on, calibration idle, the
                // activity flag clear, and a link level other than 5 or 6.
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()
                        && DeviceHelper.getInstance().getLinkLevel() != 5
                        && DeviceHelper.getInstance().getLinkLevel() != 6) {
                    closeSettingsFragment();
                    cameraOperationFragment.closeCamSettings();
                    if (isAdvancedRunning) {
                        // A running cinema mode (code 6) is ended with the cinema request, and any
                        // other running mode with the mission request. Both then broadcast the
                        // one-movie exit.
                        if (advanceState == 6) {
                            exitCinemaMode();
                        } else {
                            exitAdvancedMode();
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_EXIT_ONE_MOVIE_CAMERA_STATUS"));
                    } else {
                        // Refused with a tip while armed with the gimbal locked.
                        if (DeviceHelper.getInstance().isArmed() && DeviceHelper.getInstance().isGimbalLocked()) {
                            TipsList.postInfo(getResources().getString(R.string.drone_tip_task_fail_on_manual_mode));
                            return;
                        }
                        DroneAdvancedFragment dadf = new DroneAdvancedFragment();
                        // DroneAdvancedFragment.canShow decides whether the fragment is added.
                        if (dadf.canShow()) {
                            showFragment(dadf, R.id.layout_ad_settings_container,
                                    R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_left_out, "DroneAdvancedFragment", false);
                        }
                    }
                }
                break;
            case R.id.ib_drone_settings:
                // Settings opens only while the drone state panel is not shown.
                if (!isFragmentShown("DroneStateFragment")) {
                    openSettingsFragment();
                }
                break;
            case R.id.ib_take_off:
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()) {
                    // State 1 and state 2 each get their own slide-to-confirm dialog, unless
                    // subMode is 6. With subMode 6 in state 2 or 4, the request starts
                    // without confirmation. Other states do nothing. Each tap builds a new dialog
                    // and replaces the field.
                    if (flightState == 1) {
                        confirmDialog = new SlideConfirmDialog(HomePageActivity.this, R.style.slide_confim_dialog, SlideConfirmDialog.REQUEST_TAKE_OFF);
                        confirmDialog.setListener(confirmListener);
                        confirmDialog.show();
                    } else if (flightState == 2 && subMode != 6) {
                        confirmDialog = new SlideConfirmDialog(HomePageActivity.this, R.style.slide_confim_dialog, SlideConfirmDialog.REQUEST_LAND);
                        confirmDialog.setListener(confirmListener);
                        confirmDialog.show();
                    } else if ((flightState == 2 || flightState == 4) && subMode == 6) {
                        startStopLandRequest();
                    }
                }
                break;
            case R.id.ib_go_home:
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()) {
                    // Only state 2 or 4 with subMode 5 skips confirmation. Every other
                    // combination, including state 1, shows the REQUEST_GO_HOME dialog.
                    if ((flightState == 2 || flightState == 4) && subMode == 5) {
                        startStopGoHomeRequest();
                    } else {
                        confirmDialog = new SlideConfirmDialog(HomePageActivity.this, R.style.slide_confim_dialog, SlideConfirmDialog.REQUEST_GO_HOME);
                        confirmDialog.setListener(confirmListener);
                        confirmDialog.show();
                    }
                }
                break;
            case R.id.iv_logo:
                if (FeatureSwitch.isEnabled()
                        && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()) {
                    // The logo opens TransferOrientationActivity under the same three guards.
                    Intent intent = new Intent(getApplicationContext(), TransferOrientationActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.cb_rocker_switch:
                // Checked shows both rockers and unchecked hides them; resetView runs first in
                // both cases.
                if (muteCheckBox.isChecked()) {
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
                // Tapping the speech indicator pauses recognition when the voice preference is on.
                pauseVoice();
                break;
            default:
                break;
        }
    }

    public void exitAdvancedMode() {
        // Sends the ZeroRequest without asking for a reply, then resets the advanced panel and
        // button.
        startMissionRequest();
        resetControls();
    }

    private void exitCinemaMode() {
        // Disabling cinema mode asks for no reply, so a timeout here produces no tip.
        startCinemaModeRequest(false);
        resetControls();
    }

    /**
     * Clearing isAdvancedRunning here means both exitAdvancedMode and exitCinemaMode end the running
     * advanced mode.
     */
    private void resetControls() {
        showAdvancedFragment();
        setAdvancedIconNormal();
        isAdvancedRunning = false;
    }

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        Log.d(this.logTag, "onConfigurationChanged -- " + paramConfiguration);
        if (getResources().getConfiguration().orientation != 2) {
            int orientation = getResources().getConfiguration().orientation;
        }
    }

    /**
     * Adds this activity to the application's list; onDestroy removes it.
     */
    @Override
    protected void initData() {
        app.addActivity(this);
    }

    @Override
    protected void setupToolbar() {
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back opens TransferOrientationActivity, leaves full screen and consumes the key,
                // so the key does not finish this activity.
                startActivity(new Intent(getApplicationContext(), TransferOrientationActivity.class));
                FullScreenHelper.setFullScreen(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses recognition whatever the preference says; onResume resumes it when the preference
        // is on.
        stopVoice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages and runnables are removed first, so the delayed voice start, the guide
        // and the connected-text message cannot run after teardown.
        uiHandler.removeCallbacksAndMessages(null);
        this.activityPresenter.release();
        DroneClient.getInstance().removeStatusCallback(this.droneEventCallback);
        clearKeepScreenOn();
        unregisterMessageReceiver();
        unregisterWifiReceiver();
        app.removeActivity(this);
        // Stick values stop being sent once the screen is gone.
        this.deviceInfoHelper.getStickSender().stopSending();
        Stopwatch.getInstance().setListener(null);
        TelemetryDispatcher.getInstance().removeListener(this.telemetryListener);
        UsbControllerHelper.getInstance().removeStatusListener(this.remoteControllerListener);
        releaseVoice();
        VoiceReminder.getInstance(this).setListener(null);
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Tracking is switched off when the camera is in a non-zero capture mode and the drone is
        // linked.
        if (CameraManager.getInstance().getCaptureMode() != 0 && isDroneAdvancedShown) {
            CameraManager.getInstance().setTrackMode(0, false, null, null);
        }
        PreferenceUtils.getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(
                this.prefChangeListener);
        SoundPlayer.getInstance().unmute(this);
        unregisterSdkListeners();
        ProductManager.getInstance().removeProductInfoListener(this.productInfoListener);
        UnitObservable.getInstance().removeCallback(this);
        isAlive = false;
        // Matches the KitKat check in checkOtaUpdate that started the monitoring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            UpgradePrompt.stopMonitoring();
        }
    }

    private void saveScreenSize() {
        boolean flushFirst = com.fentarel.android.module.startpage.util.PreferenceUtils
                .loadBooleanWithDefault(this, "is_first_enter_home_page", false);
        // Only the first visit stores the size; later visits keep those values.
        if (flushFirst == false) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int h = dm.heightPixels;
            com.fentarel.android.module.startpage.util.PreferenceUtils.saveInt(this, "screen_width", dm.widthPixels);
            com.fentarel.android.module.startpage.util.PreferenceUtils.saveInt(this, "screen_height", h);
            com.fentarel.android.module.startpage.util.PreferenceUtils.saveBoolean(this, "is_first_enter_home_page", true);
        }
    }

    // 128 = FLAG_KEEP_SCREEN_ON
    private void keepScreenOn() {
        getWindow().addFlags(128);
    }

    /**
     * Sustained performance mode needs API level 24.
     */
    private void enableSustainedPerformance() {
        if (Build.VERSION.SDK_INT >= 24) {
            this.getWindow().setSustainedPerformanceMode(true);
        }
    }

    /**
     * Storage and fine location are requested together under code 0, and only the ones not yet
     * granted are included.
     */
    private void requestStoragePermissions() {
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
            // Storage is added first, so it is permissions[0] whenever it is missing. If only
            // location was missing, onRequestPermissionsResult sees location first and does not
            // show the storage dialog.
            if (permissions.size() > 0) {
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]), 0);
            }
        }
    }

    private void initPoseBall() {
        poseBallController = PoseBallManager.createController(this);
        // Location is requested under code 1 only when neither fine nor coarse is granted;
        // onRequestPermissionsResult has no branch for code 1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    private void checkOtaUpdate() {
        // Server type 1 sets both ModelConfig flags false, 2 sets both true, and 3 sets true then
        // false; other types leave the flags as they are.
        int option = FactorySettingsFragment.getServerType();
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
        if (!this.isCinemaShown) {
            // Sensor state 1 is sent only without a remote controller, with no reply asked for.
            startSensorRequest(1);
        }
    }

    private void requestWifiChannel() {
        if (this.isDroneAdvancedShown) {
            Log.d("CURRENT_WIFI", "sendGetCurrentWifiChannalrtRequest");
            // Reads the wifi_ch property; message 27 parses the reply.
            wifiChannelRequest = new WifiNameStatusRequest("wifi_ch=PROP_READ", "WIRELESS_PROP");
            RequestRouter.dispatch(getApplicationContext(), this.wifiChannelRequest, this.uiHandler
                    .obtainMessage(27));
        }
    }

    public void watchRtspFlowStatus() {
        boolean flowStatus = com.fentarel.android.module.startpage.util.PreferenceUtils
                .loadBooleanWithDefault(this, "cur_rtsp_flow_status", true);
        // The saved flow status defaults to on, which gives 1.
        final int rtspFlowStatus = flowStatus ? 1 : 0;

        // Skipped only when the flow should be on and visual tracking is already on; otherwise the
        // status is sent.
        if (rtspFlowStatus != 1 || !CameraManager.getInstance().isVisualTrackOn()) {
            // On a timeout the callback resends with itself as the callback, so it keeps retrying
            // until it succeeds, another error arrives or connectionState becomes 0.
            CameraManager.ResultCallback resultCallback = new CameraManager.ResultCallback() {
                @Override
                public void onError(int code) {
                    // retry while still connected
                    if (code == CameraManager.ERROR_TIMEOUT && HomePageActivity.this.connectionState != 0) {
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
        // Switches the flow off and ignores both outcomes.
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
     * These are local broadcasts, so only senders in this process reach droneDataReceiver, which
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

        LocalBroadcastManager.getInstance(this).registerReceiver(droneDataReceiver, filter);
    }

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        // These strings are the values of WifiManager.RSSI_CHANGED_ACTION,
        // WIFI_STATE_CHANGED_ACTION, NETWORK_STATE_CHANGED_ACTION and
        // Intent.ACTION_CLOSE_SYSTEM_DIALOGS, which the receiver switches on.
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(this.connectionReceiver, filter);
    }

    private void registerSdkListeners() {
        // Called from bindListeners and from each product-info callback, so support for feature
        // 107 is checked again each time.
        if (ProductManager.getInstance().isFeatureSupported(107)) {
            CameraManager.getInstance().addIsoListener(this.debugInfoListener);
            CameraManager.getInstance().addPhotoRatioListener(this.frameRateListener);
            CameraManager.getInstance().addRecordStatusListener(this.bitrateListener);
        } else {
            unregisterSdkListeners();
        }
    }

    private void initOrientationListener() {
        // Any earlier listener is disabled before it is replaced.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        orientationListener = new OrientationEventListener(getBaseContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Only angles near 90 or near 270 degrees change the flag; other angles keep the
                // last value.
                if (orientation > 80 && orientation < 100) {
                    HomePageActivity.this.isDefaultLandscape = false;
                } else if (orientation > 260 && orientation < 280) {
                    HomePageActivity.this.isDefaultLandscape = true;
                }
            }
        };
        // Enabled only when the sensor can report orientation.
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
        if (this.droneDataReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    this.droneDataReceiver);
        }
    }

    private void unregisterSdkListeners() {
        CameraManager.getInstance().removeIsoListener(this.debugInfoListener);
        CameraManager.getInstance().removePhotoRatioListener(this.frameRateListener);
        CameraManager.getInstance().removeRecordStatusListener(this.bitrateListener);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Only the two feelings icons are handled; other views fall through to onTouchEvent.
        switch (view.getId()) {
            case R.id.iv_rc_feelings_icon_left:
            case R.id.iv_rc_feelings_icon_right:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press starts tilt steering: automatic rotation stops and the screen
                        // orientation is locked, so tilting the device does not turn the screen.
                        if (orientationListener != null) {
                            orientationListener.disable();
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        // The visible icon switches to the pressed image.
                        if (cameraIcon.getVisibility() == View.VISIBLE) {
                            cameraIcon.setImageResource(R.drawable.rc_feeling_pressed);
                        } else {
                            leftFeelingsIcon.setImageResource(R.drawable.rc_feeling_pressed);
                        }
                        // Modes 1 and 4 put roll and pitch on one rocker, so isDrawerOpening
                        // blocks both from the rockers. Modes 2, 3 and unknown modes disable touch
                        // on the rocker that carries roll instead: the right one, except in mode
                        // 3.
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
                        // OrientationHelper then feeds stickOrientationListener until release.
                        OrientationHelper.getInstance().register(this, isDefaultLandscape);
                        OrientationHelper.getInstance().addListener(this.stickOrientationListener);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release or cancel undoes the press: rotation returns to sensor
                        // landscape, roll and pitch input from the rockers resumes, and
                        // resetRockerMode restores the icons, skins and centre values.
                        if ((orientationListener != null) && (orientationListener.canDetectOrientation())) {
                            orientationListener.enable();
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        isDrawerOpening = false;
                        resetRockerMode();
                        return true;
                    default:
                        // Other actions, such as ACTION_MOVE, return the
                        // activity's onTouchEvent result without calling resetRockerMode.
                        return super.onTouchEvent(event);
                }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void resetRockerMode() {
        cameraIcon.setImageResource(R.drawable.rc_feeling_normal);
        leftFeelingsIcon.setImageResource(R.drawable.rc_feeling_normal);
        // The tilt listener is removed before roll and pitch are put back to centre.
        OrientationHelper.getInstance().removeListener(stickOrientationListener);
        OrientationHelper.getInstance().unregister();
        // 2048 is the stick's centre value
        deviceInfoHelper.getStickSender().setRoll((short) 2048);
        deviceInfoHelper.getStickSender().setPitch((short) 2048);
        // Skins are decoded fresh here rather than taken from BitmapCache. Modes 2, 3 and unknown
        // modes also re-enable touch on the rocker the press disabled.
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


    /**
     * Modes 1 and 3 use the left feelings icon and all others the right one; false hides both.
     */
    public void updateRockerViews(boolean rcFeeling) {
        if (rcFeeling) {

            if (PreferenceUtils.getInt("rockerViewMode", -1) == 1 || PreferenceUtils.getInt("rockerViewMode", -1) == 3) {
                FullScreenHelper.resetView(leftFeelingsIcon);
                leftFeelingsIcon.setVisibility(View.VISIBLE);
                FullScreenHelper.resetView(cameraIcon);
                cameraIcon.setVisibility(View.GONE);
            } else {
                FullScreenHelper.resetView(cameraIcon);
                cameraIcon.setVisibility(View.VISIBLE);
                FullScreenHelper.resetView(leftFeelingsIcon);
                leftFeelingsIcon.setVisibility(View.GONE);
            }
        } else {
            FullScreenHelper.resetView(cameraIcon);
            cameraIcon.setVisibility(View.GONE);
            FullScreenHelper.resetView(leftFeelingsIcon);
            leftFeelingsIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Full redraw. The flight buttons and mode text are drawn only when the drone is linked.
     */
    private void refreshUi() {
        refreshAllViews();

        if (isDroneAdvancedShown) {
            updateFlightStateButtons();
            updateFlightModeText();
        }
        // Set after the first run, which lets later refreshAllViews calls hide controls while
        // unlinked.
        isCalibrating = true;
    }

    private void refreshAllViews() {

        updateConnectionState();

        updateTakeOffButtons();
        updateTelemetryText();
        updateRockerLayout();
        updateCinemaMode();

        // hideControls runs only after the first refreshUi and only while unlinked.
        if (isCalibrating && !isDroneAdvancedShown) {
            hideControls();
        }
    }

    private void updateCinemaMode() {
        // While code 6 holds, the cinema panel follows LoggingData.getSubMode: 0 closes it, and
        // any other value opens it once, with the cinema icon and a spoken notice.
        if (isDroneAdvancedShown && loggingData != null && advanceState == 6) {
            if (loggingData.getSubMode() == 0) {
                if (isFragmentShown("CinemaModeFragment")) {
                    resetControls();
                }

            } else {
                boolean isShown = isFragmentShown("CinemaModeFragment");
                if (!isShown) {
                    isAdvancedRunning = true;
                    setAdvancedIconExit();
                    showCinemaMode();
                    droneModeIcon.setImageResource(R.mipmap.ic_drone_cinema_mode);
                    VoiceReminder.getInstance(context).speak(getString(R.string.drone_tip_start_cinema_mode));
                }
            }
        } else {
            // Outside code 6, an open cinema panel is closed and the flying icon restored.
            if (isFragmentShown("CinemaModeFragment")) {
                resetControls();
                droneModeIcon.setImageResource(R.mipmap.ic_drone_flying_mode);
            }
        }
    }

    private void updateConnectionState() {
        // A pending connected-text message is dropped so it cannot overwrite the text set below.
        uiHandler.removeMessages(18);
        if (isDroneAdvancedShown) {
            // While the OTA flag is set, setOtaUpgrading(true) replaces the connection text in
            // both branches.
            if (isOtaNotRequired) {
                setOtaUpgrading(true);
            } else {
                exitText.setText(R.string.drone_running_state_connected);
                exitText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
            }
            alertText.setVisibility(View.VISIBLE);
        } else {
            if (isOtaNotRequired) {
                setOtaUpgrading(true);
            } else {
                // Unlinked: the geofence button is hidden and the map marked not ready, then the
                // text shows whether only the controller is linked.
                mapFragment.geoFenceButton.setVisibility(View.GONE);
                mapFragment.setMapReady(false);
                if (isCinemaShown) {
                    exitText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                    exitText.setText(R.string.status_remote_controller_connected);

                } else {
                    exitText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_tips_color));
                    exitText.setText(R.string.drone_running_state_disconnected);

                }
            }
            // The unlinked path also resets the mode text, the flight-mode code (to 0) and the
            // satellite and signal icons, with or without the OTA flag.
            droneModeText.setText(R.string.app_default_value);
            this.advanceState = 0;
            alertText.setVisibility(View.GONE);
            gpsIcon.setImageResource(R.mipmap.ic_satellite);

            connectionTypeIcon.setImageResource(R.drawable.ic_wifi_signal);
            wifiBandText.setVisibility(View.GONE);
            signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
        }
        // The controller battery bar follows isCinemaShown in both branches.
        setTopBarVisible(isCinemaShown);
    }

    private void setTopBarVisible(boolean cinemaShowFlag) {
        // Showing leaves chargingIcon's visibility untouched. Hiding also hides chargingIcon.
        if (cinemaShowFlag) {
            bottomBar.setVisibility(View.VISIBLE);
            controllerBatteryIcon.setVisibility(View.VISIBLE);

        } else {
            bottomBar.setVisibility(View.GONE);
            chargingIcon.setVisibility(View.GONE);
            controllerBatteryIcon.setVisibility(View.GONE);
        }
    }

    private void updateTakeOffButtons() {
        if (isDroneAdvancedShown) {
            // Images are set only when they differ, so repeated refreshes do not reload the
            // drawable.
            if (advancedButton.getImageResource() != R.drawable.btn_take_off_selector) {
                advancedButton.setImageResource(R.drawable.btn_take_off_selector);
            }
            if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
            }
            advancedButton.setEnabled(true);
            // Go-home stays disabled while the control state is 1 or the gimbal is active.
            if (DeviceHelper.getInstance().getControlState() == 1 || DeviceHelper.getInstance().isGimbalActive()) {
                goHomeButton.setEnabled(false);
            } else {
                goHomeButton.setEnabled(true);
            }


        } else {
            advancedButton.setEnabled(false);
            goHomeButton.setEnabled(false);
        }
    }

    private void updateTelemetryText() {
        // Linked shows 0.0 with units; unlinked shows the zero placeholder without units.
        if (isDroneAdvancedShown) {
            distanceText.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
            altitudeText.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
            distanceZText.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
            distanceUnitText.setVisibility(View.VISIBLE);
            distanceYUnitText.setVisibility(View.VISIBLE);
            speedUnitText.setVisibility(View.VISIBLE);
        } else {
            distanceText.setText(R.string.app_default_value_zero);
            altitudeText.setText(R.string.app_default_value_zero);
            distanceZText.setText(R.string.app_default_value_zero);
            distanceUnitText.setVisibility(View.GONE);
            distanceYUnitText.setVisibility(View.GONE);
            speedUnitText.setVisibility(View.GONE);
        }
    }

    private void updateRockerLayout() {
        // On-screen rockers appear only with the drone linked and no controller. The switch is
        // then checked, and with rc feelings on, the matching feelings icon shows.
        if (isDroneAdvancedShown && !isCinemaShown) {
            leftRocker.setVisibility(View.VISIBLE);
            rightRocker.setVisibility(View.VISIBLE);
            updateRockerSkins();
            muteCheckBox.setChecked(true);
            muteCheckBox.setVisibility(View.VISIBLE);
            if (PreferenceUtils.getBoolean("rcFeelingState", false)) {
                if (PreferenceUtils.getInt("rockerViewMode", -1) == 1 || PreferenceUtils.getInt("rockerViewMode", -1) == 3) {
                    FullScreenHelper.resetView(leftFeelingsIcon);
                    leftFeelingsIcon.setVisibility(View.VISIBLE);
                    leftFeelingsIcon.setImageResource(R.drawable.rc_feeling_normal);
                    FullScreenHelper.resetView(cameraIcon);
                    cameraIcon.setVisibility(View.GONE);
                } else {
                    FullScreenHelper.resetView(cameraIcon);
                    cameraIcon.setVisibility(View.VISIBLE);
                    cameraIcon.setImageResource(R.drawable.rc_feeling_normal);
                    FullScreenHelper.resetView(leftFeelingsIcon);
                    leftFeelingsIcon.setVisibility(View.GONE);
                }
            }
        } else {
            leftRocker.setVisibility(View.GONE);
            rightRocker.setVisibility(View.GONE);
            muteCheckBox.setChecked(false);
            muteCheckBox.setVisibility(View.GONE);
            cameraIcon.setVisibility(View.GONE);
            leftFeelingsIcon.setVisibility(View.GONE);
        }
    }


    private void handlePanelAction(int panelAction) {
        switch (panelAction) {
            case 1:
                StickValues.getInstance().setCinemaMode(isCinemaShown);
                break;
            case 2:
                // Action 2 initialises StickValues only while its state is 0, then starts it;
                // action 1 passes the controller flag. Other actions do nothing.
                if (StickValues.getInstance().getState() == 0) {
                    StickValues.getInstance().init(getApplicationContext());
                }
                StickValues.getInstance().start();
                break;
            default:
                break;
        }
    }

    private void updateFlightStateButtons() {
        // Drops a pending connected-text message before redrawing.
        this.uiHandler.removeMessages(18);
        switch (flightState) {
            case 1:
                // Coming from state 4 or 2, the land text shows for 5 s, after which message 18
                // restores the connected text.
                if (orientationDegrees == 4 || orientationDegrees == 2) {
                    this.exitText.setText(getString(R.string.drone_running_state_land));
                    uiHandler.sendEmptyMessageDelayed(18, 5000L);
                    dismissProgress();
                }
                if (advancedButton.getImageResource() != R.drawable.btn_take_off_selector) {
                    advancedButton.setImageResource(R.drawable.btn_take_off_selector);
                }
                if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                    goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
                }
                advancedButton.setEnabled(true);
                goHomeButton.setEnabled(false);
                break;
            case 2:
                // Arriving from state 1 or 3 dismisses the progress dialog.
                if (orientationDegrees == 1 || orientationDegrees == 3) {
                    dismissProgress();
                }
                // Values 5 and 6 of subMode pick alternate button sets, and for them the
                // flying text is left as it was.
                if ((subMode != 6 && subMode != 5)) {
                    this.exitText.setText(getString(R.string.drone_running_state_flying));
                }
                // subMode 5 enables only go-home, with the stop image, and subMode 6 enables only
                // the stop-land button. Other values show the land and go-home images with land
                // enabled.
                if (subMode == 5) {
                    if (advancedButton.getImageResource() != R.drawable.btn_start_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_start_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_stop_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_stop_go_home_selector);
                    }
                    advancedButton.setEnabled(false);
                    goHomeButton.setEnabled(true);
                } else if (subMode == 6) {
                    if (advancedButton.getImageResource() != R.drawable.btn_stop_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_stop_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
                    }
                    advancedButton.setEnabled(true);
                    goHomeButton.setEnabled(false);
                } else {
                    if (advancedButton.getImageResource() != R.drawable.btn_start_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_start_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
                    }
                    advancedButton.setEnabled(true);
                    // A disabled go-home is re-enabled unless getFlightState returns 1; an enabled
                    // one stays enabled.
                    if (!goHomeButton.isEnabled()) {
                        if (getFlightState() == 1) {
                            goHomeButton.setEnabled(false);
                        } else {
                            goHomeButton.setEnabled(true);
                        }
                    }
                }
                // An active gimbal disables go-home whatever was decided above.
                if (DeviceHelper.getInstance().isGimbalActive()) {
                    goHomeButton.setEnabled(false);
                } else {
                    goHomeButton.setEnabled(goHomeButton.isEnabled());
                }
                break;
            // During take-off both buttons are disabled.
            case 3:
                this.exitText.setText(getString(R.string.drone_running_state_taking_off));
                if (advancedButton.getImageResource() != R.drawable.btn_start_land_selector) {
                    advancedButton.setImageResource(R.drawable.btn_start_land_selector);
                }
                if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                    goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
                }
                advancedButton.setEnabled(false);
                goHomeButton.setEnabled(false);
                break;
            case 4:
                this.exitText.setText(getString(R.string.drone_running_state_landing));
                // Landing with a subMode other than 5 or 6 leaves both buttons as they were.
                // Only the text and the progress change.
                if (subMode == 5) {
                    if (advancedButton.getImageResource() != R.drawable.btn_start_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_start_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_stop_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_stop_go_home_selector);
                    }
                    advancedButton.setEnabled(false);
                    goHomeButton.setEnabled(true);
                } else if (subMode == 6) {

                    if (advancedButton.getImageResource() != R.drawable.btn_stop_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_stop_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
                    }
                    advancedButton.setEnabled(true);
                    goHomeButton.setEnabled(false);
                }
                // The progress dialog is dismissed in every landing case.
                dismissProgress();
                break;
            default:
                break;
        }
    }

    /**
     * Codes 0 to 6 map to mode strings; anything else gets the default placeholder.
     */
    private void updateFlightModeText() {
        switch (this.advanceState) {
            case 0:
                droneModeText.setText(R.string.app_default_value);
                break;
            case 1:
                droneModeText.setText(R.string.drone_flight_mode_ips);
                break;
            case 2:
                droneModeText.setText(R.string.drone_flight_mode_manual);
                break;
            case 3:
                droneModeText.setText(R.string.drone_flight_mode_limit);
                break;
            case 4:
                droneModeText.setText(R.string.drone_flight_mode_angle);
                break;
            case 5:
                droneModeText.setText(R.string.drone_flight_mode_sport);
                break;
            case 6:
                droneModeText.setText(R.string.flying_controller_mode_cinema_title);
                break;
            default:
                droneModeText.setText(R.string.app_default_value);
                break;
        }

        // Only code 6 shows the cinema icon.
        if (advanceState == 6) {
            droneModeIcon.setImageResource(R.mipmap.ic_drone_cinema_mode);
        } else {
            droneModeIcon.setImageResource(R.mipmap.ic_drone_flying_mode);
        }
    }

    // Derives the flight mode code (as listed in updateFlightModeText) from the current drone data
    private int getFlightState() {
        int state;
        // Codes 1 and 2 in mainMode force state 2 before anything else is checked, even when
        // the drone is not shown or loggingData is null.
        if (this.mainMode == 1 || this.mainMode == 2) {
            state = 2;
        } else if (!isDroneAdvancedShown || loggingData == null) {
            state = 0;
        } else {
            int mode = loggingData.getSubMode();
            // With a GPS position: subMode 1 with feature 16 gives 6; otherwise a USB controller
            // gives 5 or 4, and no controller gives 3. Without GPS, an IPS position gives 1, and
            // neither gives 2.
            if (loggingData.hasGpsPosition()) {
                if (mode == 1 && ProductManager.getInstance().isFeatureSupported(16)) {
                    state = 6;
                } else {
                    if (UsbControllerHelper.getInstance().isConnected()) {
                        boolean condition;
                        // With feature 3, any batteryLevel2 other than 2 gives 5. Without feature
                        // 3, DeviceHelper flight mode 1 gives 5.
                        if (ProductManager.getInstance().isFeatureSupported(3)) {
                            condition = 2 != batteryLevel2;
                        } else {
                            condition = DeviceHelper.getInstance().getFlightMode() == 1;
                        }
                        if (condition) {
                            state = 5;
                        } else
                            state = 4;
                    } else
                        state = 3;
                }
            } else if (loggingData.hasIpsPosition()) {
                state = 1;
            } else {
                state = 2;
            }

        }
        return state;
    }


    public void setOtaUpgrading(boolean upgrading) {
        isOtaNotRequired = upgrading;
        // true shows the upgrading text in yellow. false calls updateConnectionState, which now
        // takes its normal branch because the flag was cleared first.
        if (isOtaNotRequired) {
            exitText.setText(R.string.factory_settings_ota_upgrading_firmware);
            exitText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_yellow));
        } else {
            updateConnectionState();
        }
    }

    /**
     * Resets the map, pose ball, mini icon, both rockers and the switch, and the right feelings
     * icon only when rc feelings are on.
     */
    private void hideControls() {
        FullScreenHelper.resetView(mapContainer);
        FullScreenHelper.resetView(contentView);
        FullScreenHelper.resetView(miniIcon);
        FullScreenHelper.resetView(leftRocker);
        FullScreenHelper.resetView(rightRocker);
        FullScreenHelper.resetView(muteCheckBox);

        if (PreferenceUtils.getBoolean("rcFeelingState", false)) {
            FullScreenHelper.resetView(cameraIcon);
        }
    }

    // Stick ratios are mapped onto raw channel values centred at 2048
    private void sendRollAxis(float ratio) {
        // Ignored while tilt steering holds roll and pitch.
        if (isDrawerOpening) {
            return;
        }
        // A ratio of 0.5 gives 0.5 * 1365 + 2048 = 2730.5, truncated to 2730; a ratio of -1 gives
        // 683, and 1 gives 3413.
        short roll = (short) (int) (ratio * 1365.0F + 2048.0F);
        deviceInfoHelper.getStickSender().setRoll(roll);
    }

    private void sendPitchAxis(float ratio) {
        if (isDrawerOpening) {
            return;
        }
        short pitch = (short) (int) (ratio * 1365.0F + 2048.0F);
        deviceInfoHelper.getStickSender().setPitch(pitch);
    }

    /**
     * Throttle and yaw are never blocked by isDrawerOpening.
     */
    private void sendThrottleAxis(float ratio) {
        short throttle = (short) (int) (ratio * 1365.0F + 2048.0F);
        deviceInfoHelper.getStickSender().setThrottle(throttle);
    }

    private void sendYawAxis(float ratio) {
        short yaw = (short) (int) (ratio * 1365.0F + 2048.0F);
        deviceInfoHelper.getStickSender().setYaw(yaw);
    }

    @Override
    public void onRockerChanged(boolean cinema, float rollRatio, float pitchRatio) {
        // pitchRatio is shown in the vertical speed view and rollRatio in distanceZText. -1 in
        // either shows the zero placeholder and keeps the stored value.
        if (verticalSpeedText != null) {
            if (pitchRatio == -1) {
                verticalSpeedText.setText(R.string.app_default_value_zero);
            } else {
                verticalSpeedText.setText(String.format(Locale.getDefault(), "%.1f", pitchRatio));
            }
        }

        if (distanceZText != null) {
            if (rollRatio == -1) {
                distanceZText.setText(R.string.app_default_value_zero);
            } else {
                // Stored for onUnitChanged; the value is shown as received, without unit
                // conversion.
                distanceZ = rollRatio;
                distanceZText.setText(String.format(Locale.getDefault(), "%.1f", rollRatio));
            }
        }
    }

    @Override
    public void onThrottleChanged(boolean cinema, float throttleRatio) {
        if (altitudeText != null) {
            // -1 shows the default placeholder here, not the zero one.
            if (throttleRatio == -1) {
                altitudeText.setText(R.string.app_default_value);
            } else {
                distanceY = throttleRatio;
                altitudeText.setText(String.format(Locale.getDefault(), "%.1f", throttleRatio));
            }
        }
    }

    @Override
    public void onSignalChanged(int level) {
        if (alertText != null) {
            // Shows the level as a number in alertText, or the placeholder for -1.
            if (level == -1) {
                alertText.setText(R.string.app_default_value);
            } else {
                alertText.setText(String.valueOf(level));
            }
        }
    }

    @Override
    public void onLevelChanged(int level) {
        if (gpsIcon == null) {
            return;
        }
        if (alertText == null) {
            return;
        }

        // -1 and 0 show the serious colour, 1 the warning colour and 2 the normal colour; other
        // levels change nothing.
        switch (level) {
            case -1:
                gpsIcon.setImageResource(R.mipmap.ic_satellite);
                alertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color_serious));
                break;
            case 0:
                gpsIcon.setImageResource(R.mipmap.ic_satellite_lack);
                alertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color_serious));
                break;
            case 1:
                gpsIcon.setImageResource(R.mipmap.ic_satellite_warning);
                alertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color_warning));
                break;
            case 2:
                gpsIcon.setImageResource(R.mipmap.ic_satellite_normal);
                alertText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDistanceChanged(boolean landing, float distance) {
        if (distanceText != null) {
            // Stored as distanceX for onUnitChanged.
            if (distance == -1) {
                distanceText.setText(R.string.app_default_value_zero);
            } else {
                distanceX = distance;
                distanceText.setText(String.format(Locale.getDefault(), "%.1f", distance));
            }
        }
    }

    /**
     * Sets the power percentage text, with the placeholder for -1.
     */
    @Override
    public void onPitchChanged(int level) {
        if (powerText == null) {
            return;
        }
        if (level == -1) {
            powerText.setText(R.string.app_default_value);
        } else {
            powerText.setText(level + "%");
        }
    }

    @Override
    public void onModeChanged(int mode) {
        if (powerText == null) {
            return;
        }
        // 1 shows the full icon in the app colour and 2 the low icon in the serious colour; -1
        // shows the neutral icon in white, and other values change nothing.
        if (mode != -1) {
            switch (mode) {
                case 1:
                    powerText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_power_full, 0, 0, 0);
                    powerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                    break;
                case 2:
                    powerText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_power_lack, 0, 0, 0);
                    powerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color_serious));
                    break;
                default:
                    break;
            }
        } else {
            powerText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_power, 0, 0, 0);
            powerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }

    private void showDetectTips(String mode) {
        CameraManager cameraManager = CameraManager.getInstance();
        // Capture modes 17 and 18 each post their own tip with the mode text appended; visual
        // tracking posts one more.
        if (cameraManager.getCaptureMode() == 17) {
            TipsList.postInfo(getString(R.string.drone_tip_face_detect_is_turned_on) + "," + mode);
        } else if (cameraManager.getCaptureMode() == 18) {
            TipsList.postInfo(getString(R.string.drone_tip_gesture_detect_is_turned_on) + "," + mode);
        }
        if (cameraManager.isVisualTrackOn()) {
            TipsList.postInfo(getString(R.string.drone_tip_can_not_teak_pictures_on_visual_tracing));
        }
    }

    private synchronized void handleStatusCode(String statusCmd) {
        if (TextUtils.isEmpty(statusCmd)) {
            return;
        }
        // Collects every run of digits: "ERR 12 code 61" gives 12 and 61, and the second number
        // becomes issue.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(statusCmd);
        List<String> codes = new ArrayList<>();
        while (matcher.find()) {
            codes.add(matcher.group());
        }
        // Fewer than two numbers ends the method here.
        if (codes.size() < 2) {
            return;
        }
        Integer.parseInt(codes.get(0));
        int issue = Integer.parseInt(codes.get(1));

        switch (issue) {
            case 61:
                break;
            default:
                break;
        }
    }

    /**
     * Returns a level from 0 to 4 computed from the wifi RSSI, or 0 when no BSSID is known.
     */
    private int getWifiSignalLevel() {
        WifiManager wm = (WifiManager) this.
                getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo.getBSSID() != null) {
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        }
        return 0;
    }

    private void updateSignalIcon(int level, boolean force) {
        // connectionState picks the wifi or the controller drawing; any other source resets the
        // icons.
        switch (connectionState) {
            case SIGNAL_SOURCE_WIFI:
                updateWifiSignal(level, force);
                break;
            case SIGNAL_SOURCE_RC:
                updateRcSignal(level, force);
                break;
            default:
                resetSignalIcons();
                break;
        }
    }

    private void updateWifiSignal(int level, boolean force) {
        connectionTypeIcon.setImageResource(R.drawable.ic_wifi_signal);
        // An unchanged level is skipped unless forced or nothing has been drawn yet.
        if (selectedIndex != -1 && level == selectedIndex && !force) {
            return;
        }
        selectedIndex = level;
        // Level 1 shows the _5 image and level 5 the _1 image; 6 and any other value show the
        // empty image.
        switch (level) {
            case 1:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_5);
                break;
            case 2:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_4);
                break;
            case 3:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_3);
                break;
            case 4:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_2);
                break;
            case 5:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_1);
                break;
            case 6:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
            default:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
        }
    }

    /**
     * Same level table as the wifi version; only the link-type icon differs.
     */
    private void updateRcSignal(int level, boolean force) {
        connectionTypeIcon.setImageResource(R.drawable.ic_rc_signal);
        if (selectedIndex != -1 && level == selectedIndex && !force) {
            return;
        }
        selectedIndex = level;
        switch (level) {
            case 1:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_5);
                break;
            case 2:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_4);
                break;
            case 3:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_3);
                break;
            case 4:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_2);
                break;
            case 5:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_1);
                break;
            case 6:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
            default:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
        }
    }

    private void clearTips() {
        TipsList.clearMessages();
    }

    /**
     * The tilt listener is removed and roll and pitch are put back to centre, without touching the
     * skins.
     */
    private void unregisterStateListeners() {
        OrientationHelper.getInstance().removeListener(stickOrientationListener);
        OrientationHelper.getInstance().unregister();
        // Put both stick channels back to their centre value
        deviceInfoHelper.getStickSender().setRoll((short) 2048);
        deviceInfoHelper.getStickSender().setPitch((short) 2048);
    }

    @Override
    public void onUnitChanged(int unit) {
        distanceUnitMode = unit;
        // The stored values are treated as metres: mode 0 prints them as they are, and mode 1
        // converts them with metersToFeet. Other modes change nothing.
        if (distanceUnitMode == 0) {
            distanceText.setText(String.format("%.1f", distanceX));
            altitudeText.setText(String.format("%.1f", distanceY));
            distanceZText.setText(String.format("%.1f", distanceZ));
            distanceUnitText.setText(getText(R.string.unit_m));
            distanceYUnitText.setText(getText(R.string.unit_m));
            speedUnitText.setText(getText(R.string.unit_m_s));
        } else if (distanceUnitMode == 1) {
            distanceText.setText(String.format("%.1f", UnitConverter.metersToFeet(distanceX)));
            altitudeText.setText(String.format("%.1f", UnitConverter.metersToFeet(distanceY)));
            distanceZText.setText(String.format("%.1f", UnitConverter.metersToFeet(distanceZ)));
            distanceUnitText.setText(getText(R.string.unit_ft));
            distanceYUnitText.setText(getText(R.string.unit_ft));
            speedUnitText.setText(getText(R.string.unit_ft_s));
        }
    }

    // Each request below posts its reply to uiHandler under its own message code.
    private void startUnlockRequest() {
        // Reply under code 0.
        unlockRequest = new TimerRequest();
        RequestRouter.dispatch(getApplicationContext(), unlockRequest, uiHandler.obtainMessage(0));
    }

    private void startLinkRequest() {
        // Sent with no reply message; the slide bar triggers it.
        flagRequest = new FlagRequest();
        RequestRouter.dispatch(getApplicationContext(), flagRequest, null);
    }

    private void startTakeOffRequest() {
        // Reply under code 1. It is sent from the Timer thread 800 ms after an unlock succeeds.
        takeOffRequest = new RangeCommand();
        RequestRouter.dispatch(getApplicationContext(), takeOffRequest, uiHandler.obtainMessage(1));
    }

    private void startLandRequest() {
        // Reply under code 2, after the slide-to-land confirmation.
        landRequest = new TrimCommand();
        RequestRouter.dispatch(getApplicationContext(), landRequest, uiHandler.obtainMessage(2));
    }

    private void startMissionRequest() {
        // No reply is asked for; exitAdvancedMode sends it.
        zeroRequest = new ZeroRequest();
        RequestRouter.dispatch(getApplicationContext(), zeroRequest, null);
    }

    private void startCinemaModeRequest(boolean request) {
        cinemaModeRequest = new ToggleCommand(request);
        // 0x1A is 26; only enabling (true) asks for that reply.
        RequestRouter.dispatch(getApplicationContext(), cinemaModeRequest, request ? uiHandler.obtainMessage(0x1A) : null);
    }

    private void startSensorRequest(int state) {
        // Sent with no reply; onCreate uses state 1 when no controller is linked.
        droneConnection = new VrControlRequest(state);
        RequestRouter.dispatch(getApplicationContext(), droneConnection, null);
    }

    private void startStopLandRequest() {
        // startStopGoHomeRequest also writes stopRequest, so the field holds whichever
        // FloatCommand was sent last. Replies still differ by code: 5 here and 7 there.
        stopRequest = new FloatCommand();
        RequestRouter.dispatch(getApplicationContext(), stopRequest, uiHandler.obtainMessage(5));
    }

    private void startGoHomeRequest() {
        // Reply under code 6. The confirm dialog calls this for go-home unless the flight state is
        // 1.
        goHomeRequest = new VelocityCommand();
        RequestRouter.dispatch(getApplicationContext(), goHomeRequest, uiHandler.obtainMessage(6));
    }

    private void startStopGoHomeRequest() {
        // Reply under code 7; see the note in startStopLandRequest.
        stopRequest = new FloatCommand();
        RequestRouter.dispatch(getApplicationContext(), stopRequest, uiHandler.obtainMessage(7));
    }

    private void openFollowMe(int code) {
        followMeRequest = new SingleValueRequest(code);
        // 0x0F is 15, the follow-me branch.
        RequestRouter.dispatch(context, followMeRequest, uiHandler.obtainMessage(0x0F));
    }

    private void openOrbitPoi() {
        orbitPoiRequest = new SensorConfigRequest();
        // 0x10 is 16, the orbit branch.
        RequestRouter.dispatch(context, orbitPoiRequest, uiHandler.obtainMessage(0x10));
    }

    private void openJourney() {
        journeyRequest = new JourneyModeRequest();
        // 0x11 is 17, the journey branch.
        RequestRouter.dispatch(context, journeyRequest, uiHandler.obtainMessage(0x11));
    }

    private void openOneMovie(int state) {
        oneMovieRequest = new ModeRequest(state);
        // 0x19 is 25, the one-movie branch.
        RequestRouter.dispatch(context, oneMovieRequest, uiHandler.obtainMessage(0x19));
    }

    private void openFollowCar() {
        followCarRequest = new ScanRequest();
        // 0x1C is 28, the follow-car branch.
        RequestRouter.dispatch(context, followCarRequest, uiHandler.obtainMessage(0x1C));
    }

    /**
     * Starts the geofence load: status reply 23, then circle request 22, then the map redraw and
     * the ControlRequestPacket. A status other than 1 skips the circle step.
     */
    private void startHomeRequest() {
        fenceStatusRequest = new StatusPacket();
        RequestRouter.dispatch(context, fenceStatusRequest, uiHandler.obtainMessage(0x17));
    }

    private void startGfActionRequest() {
        // 0x18 is 24. That branch checks the GF_ACTION value and may start the chain above.
        fenceParamRequest = new DeviceNameRequest("GF_ACTION");
        RequestRouter.dispatch(context, fenceParamRequest, uiHandler.obtainMessage(0x18));
    }

    public void startMapRequests() {
        // DroneLink is disabled before the two requests go out. Both are sent through the application
        // context and reply under 0x13 and 0x14.
        DroneLink.getInstance().setEnabled(false);
        // GF_ACTION is written as 0.0 with type 9. 0x14 is 20, the fence-clear branch, which
        // clears the drawing on success.
        paramSetRequest = new ParamSetRequest(0.0F, "GF_ACTION", 9);
        RequestRouter.dispatch(MyApplication.getInstance(), paramSetRequest, uiHandler.obtainMessage(0x13));
        fenceClearRequest = new StatusRequest();
        RequestRouter.dispatch(MyApplication.getInstance(), fenceClearRequest, uiHandler.obtainMessage(0x14));
    }

    private void startRouteRequest() {
        // 0x16 is 22, the branch that redraws the circle.
        fenceCircleRequest = new PositionStatePacket();
        RequestRouter.dispatch(context, fenceCircleRequest, uiHandler.obtainMessage(0x16));
    }

    private void startVersionRequest() {
        controlRequest = new ControlRequestPacket();
        // No reply is handled for this request, so none is asked for.
        RequestRouter.dispatch(context, controlRequest, null);
    }

    private int getWifiChannel(String wifiParamCode, String tmpMsg) {
        int result = -1;
        // Only the wifi_ch id yields a channel; any other id returns -1.
        if (TextUtils.equals(wifiParamCode, "wifi_ch")) {
            try {
                if (!TextUtils.isEmpty(tmpMsg)) {
                    // The prefix checks ignore case: AUTO,6 gives 6, g_auto,11 gives 11, and a
                    // bare 36 gives 36. Text that is not a number prints the stack trace and
                    // leaves -1.
                    if (tmpMsg.toLowerCase().startsWith("auto,")) {
                        result = Integer.parseInt(tmpMsg.substring(5));
                    } else if (tmpMsg.toLowerCase().startsWith("g_auto,")) {
                        result = Integer.parseInt(tmpMsg.substring(7));
                    } else {
                        result = Integer.parseInt(tmpMsg);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void showFragment(Fragment fragment, int replaceId,
                             int AnimIn, int AnimOut, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(AnimIn, AnimOut, AnimIn, AnimOut);
        // An empty tag replaces the container without checking for a duplicate. A non-empty tag
        // returns early when a fragment with that tag is already shown.
        if (TextUtils.isEmpty(tag)) {
            if (addToBackStack) {
                transaction.addToBackStack(null);
            } else {
                transaction.disallowAddToBackStack();
            }
            transaction.replace(replaceId, fragment);
        } else {
            if (isFragmentShown(tag)) {
                return;
            }
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.disallowAddToBackStack();
            }
            transaction.replace(replaceId, fragment, tag);
        }
        try {
            transaction.commit();
            // The transaction runs at once, so isFragmentShown and observer registration see the
            // fragment right after. A commit after the state was saved throws
            // IllegalStateException, which is caught and printed.
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void removeFragment(Fragment fragment, int AnimIn, int AnimOut) {
        // Only a fragment that is added and visible is removed, with state loss allowed.
        if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AnimIn, AnimOut, AnimIn, AnimOut);
            transaction.remove(fragment).commitAllowingStateLoss();
        }
    }

    private boolean isFragmentShown(String tag) {
        // An empty tag always reports false.
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.isAdded() && fragment.isVisible();
        }
        return false;
    }

    private void openSettingsFragment() {
        // The last settings tab comes from preferences. The settings button stays disabled until
        // closeSettingsFragment removes the panel.
        currentMode = PreferenceUtils.getInt("setting tab num", 0);
        showFragment(DroneSettingsFragment.newInstance(currentMode), R.id.layout_ad_settings_container,
                R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, "DroneSystemSettings", true);
        settingsButton.setEnabled(false);
    }

    public void closeSettingsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DroneSettingsFragment fragment = (DroneSettingsFragment) fragmentManager
                .findFragmentByTag("DroneSystemSettings");
        // The button is re-enabled only when a shown panel was removed.
        if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out,
                    R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);
            transaction.remove(fragment).commitAllowingStateLoss();
            settingsButton.setEnabled(true);
        }
    }

    public void closeAdvancedFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DroneAdvancedFragment fragment = (DroneAdvancedFragment) fragmentManager
                .findFragmentByTag(ADVANCE_FRAGMENT_TAG);
        // The advanced menu is removed only when it is added and visible.
        if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_left_out,
                    R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_left_out);
            transaction.remove(fragment).commit();
        }
    }

    private void showAdvancedFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out,
                R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);
        // Replacing the container with an EmptyFragment clears whatever mode panel was there, and
        // the DroneState and StatusNotifier observers added for it are deleted too.
        transaction.replace(R.id.layout_right_advanced_function_container, new EmptyFragment());
        transaction.commitAllowingStateLoss();
        DroneState.getInstance().deleteObservers();
        StatusNotifier.getInstance().deleteObservers();

        fragmentManager.executePendingTransactions();
    }

    public void showLiveFragment(LiveDetailFragment liveDetailfragment) {
        if (liveDetailfragment != null) {
            cameraContainer.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Added on top of the container instead of replacing it, and put on the back stack as
            // LiveContentFragment.
            transaction.add(R.id.layout_live_content, liveDetailfragment);
            transaction.addToBackStack("LiveContentFragment");
            transaction.commit();
        }
    }

    /**
     * Creates a live fragment for the given url and audio and shows it.
     */
    public void showLiveStream(final String detailFromUrl, @Nullable final String audio) {
        cameraContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Stored in the static liveManager so a new instance can show it again in bindLiveViews.
        liveManager = LiveDetailFragment.newInstance(detailFromUrl, audio);
        transaction.add(R.id.layout_live_content, liveManager);
        transaction.addToBackStack("LiveContentFragment");
        transaction.commit();
    }

    public void removeLiveFragment(LiveDetailFragment liveDetailfragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(liveDetailfragment);
        transaction.commit();
    }

    private void showFollowMeFragment(int followMeMode) {
        FollowMeFragment followMeFragment = FollowMeFragment.newInstance(followMeMode);
        showFragment(followMeFragment, R.id.layout_right_advanced_function_container,
                R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out,
                FOLLOW_ME_FRAGMENT, true);
        // The fragment becomes an observer only after showFragment has run the transaction.
        DroneState.getInstance().addObserver(followMeFragment);
    }


	/**
	 * The empty tag means a second call adds another copy without a duplicate check.
	 */
	private void showCameraPanel() {
		OribitPoiSettingsFragment fragment = new OribitPoiSettingsFragment();
		showFragment(
				fragment,
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
		DroneState.getInstance().addObserver(fragment);
		StatusNotifier.getInstance().addObserver(fragment);
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showGimbalPanel() {
		JourneyFragment fragment = new JourneyFragment();
		showFragment(
				fragment,
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
		DroneState.getInstance().addObserver(fragment);
		StatusNotifier.getInstance().addObserver(fragment);
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showAdSettings() {
		// Kept in panelFragment so hideAdSettings can remove it.
		panelFragment = new ElectronicFenceFragment();
		showFragment(
				panelFragment,
				R.id.layout_ad_settings_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
	}

	public void hideAdSettings() {
		if (panelFragment != null) {
			removeFragment(panelFragment, R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);
			// The drawing is cleared only when the map is not marked ready, so a fence drawn by
			// message 22, which marks the map ready, stays drawn.
			if (!mapFragment.isMapReady()) {
				MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
			}
		}

		// Cleared even when nothing was shown.
		panelFragment = null;
	}

	private void openOrbitMe() {
		showFragment(
				new OrbitMeFragment(),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
	}

	private void openGpsFollow(int i) {
		showFragment(
				GpsFollowFragment.newInstance(i),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
	}

	private void showOneMovie(int i) {
		OneMovieFragment oneMovieFragment = new OneMovieFragment();
		Bundle bundle = new Bundle();
		// The type reaches the fragment in its arguments under one_movie_key.
		bundle.putInt("one_movie_key", i);
		oneMovieFragment.setArguments(bundle);
		showFragment(
				oneMovieFragment,
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"OneMovieFragment",
				true);
		DroneState.getInstance().addObserver(oneMovieFragment);
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Tagged CinemaModeFragment, the tag updateCinemaMode checks.
	 */
	private void showCinemaMode() {
		showFragment(
				new CinemaModeFragment(),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"CinemaModeFragment",
				true);
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showFollowCar() {
		showFragment(
				new FollowCarFragment(),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"FollowCarFragment",
				true);
		getSupportFragmentManager().executePendingTransactions();
	}

	public void setCameraPanelVisible(boolean flag) {
		if (flag) {
			// Shows or hides the panel only on a change, committing with state loss allowed.
			if (cameraOperationFragment != null && !cameraOperationFragment.isVisible()) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.show(cameraOperationFragment);
				ft.commitAllowingStateLoss();
			}
		} else {
			if (cameraOperationFragment != null && cameraOperationFragment.isVisible()) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.hide(cameraOperationFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	private void setAdvancedIconNormal() {
		backButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_drone_advance_func_selector));
	}

	private void setAdvancedIconExit() {
		backButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_exit_drone_advanced_fun_selector));
	}

	private void showStoragePermissionDialog() {
		// At most one dialog at a time: a new one is built only when none is showing.
		if (storagePermissionDialog == null || !storagePermissionDialog.isShowing()) {
			storagePermissionDialog = new AlertDialog.Builder(this).create();

			storagePermissionDialog.setMessage(getString(R.string.permission_request_write_storage));
			storagePermissionDialog.setCancelable(false);
			storagePermissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (storagePermissionDialog == null) {
								return;
							}

							storagePermissionDialog.dismiss();
							storagePermissionDialog = null;

							// If the rationale check is true the request is repeated under code 0;
							// otherwise StorageUtils.openPermissionSettings is called with the
							// application context.
							if (ActivityCompat.shouldShowRequestPermissionRationale(HomePageActivity.this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								ActivityCompat.requestPermissions(HomePageActivity.this, new
												String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										0);
							} else {

								StorageUtils.openPermissionSettings(getApplicationContext());
							}
						}
					});
			storagePermissionDialog.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 0: {
				// Code 0: when storage comes first in the result and was denied, the explanation
				// dialog appears.
				if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						showStoragePermissionDialog();
					}
				}
			}
			break;
			// Code 2: the result is passed to the speech engine as 0 for granted and -1 for
			// denied.
			case 2: {
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (droneServiceCallback != null) {
							droneServiceCallback.onPermissionResult(0);
						}
					} else if (droneServiceCallback != null) {
						droneServiceCallback.onPermissionResult(-1);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onProgress(int progress) {
		// The progress value is cast to short and sent as the aux channel.
		deviceInfoHelper.getStickSender().setAux((short) progress);
	}

	public void refreshCalibration(int step) {
		// Step 1 refreshes both calibration fragments found by tag, step 2 only the controller
		// one, and other steps do nothing.
		if (step == 1) {
			CalibrateProgressFragment calibrateProgressFragment = (CalibrateProgressFragment)
					getSupportFragmentManager().
							findFragmentByTag("CalibrateProgressFragment");
			if (calibrateProgressFragment != null) {
				calibrateProgressFragment.refresh();
			}

			CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager()
					.findFragmentByTag("ControllerCalibrateFragment");
			if (calibrationFragment != null) {
				calibrationFragment.refresh();
			}
		} else if (step == 2) {
			CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager()
					.findFragmentByTag("ControllerCalibrateFragment");
			if (calibrationFragment != null) {
				calibrationFragment.refresh();
			}
		}
	}

	public void refreshSystemSettings() {
		DroneSettingsFragment droneSettingsFragment = (DroneSettingsFragment) getSupportFragmentManager()
				.findFragmentByTag("DroneSystemSettings");
		if (droneSettingsFragment != null) {
			droneSettingsFragment.refresh();
		}
	}

	/**
	 * Calls updateState only while the settings panel exists and context is set.
	 */
	public void refreshSystemSettingsIfShown() {
		DroneSettingsFragment droneSettingsFragment = (DroneSettingsFragment) getSupportFragmentManager()
				.findFragmentByTag("DroneSystemSettings");
		if (droneSettingsFragment != null && context != null) {
			droneSettingsFragment.updateState();
		}
	}

	public void applyRcMode(String mode) {
		// Set first, so the rocker axis mapping changes even for a name that matches none of the
		// cases below.
		currentModeName = mode;
		switch (mode) {
			case "mode us":
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_LEFT, R
						.drawable.mode1_left));
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_RIGHT, R
						.drawable.mode1_right));

				// With rc feelings on and the drone linked, mode us uses the left feelings icon,
				// mode japan the right one, and mode 4 and mode cn the left one.
				if (PreferenceUtils.getBoolean("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isConnected()) {
						cameraIcon.setVisibility(View.GONE);
						leftFeelingsIcon.setVisibility(View.VISIBLE);
					}
				}
				break;
			case "mode japan":
				//左摇杆
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_LEFT, R
						.drawable.mode2_left));
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL2_RIGHT, R
						.drawable.mode2_right));

				if (PreferenceUtils.getBoolean("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isConnected()) {
						cameraIcon.setVisibility(View.VISIBLE);
						leftFeelingsIcon.setVisibility(View.GONE);
					}
				}
				break;
			case "mode 4":
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_LEFT, R
						.drawable.mode1_left));
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL1_RIGHT, R
						.drawable.mode1_right));
				if (PreferenceUtils.getBoolean("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isConnected()) {
						cameraIcon.setVisibility(View.GONE);
						leftFeelingsIcon.setVisibility(View.VISIBLE);
					}
				}
				break;
			case "mode cn":
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL3_LEFT, R
						.drawable.mode2_right));
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getOrDecode(this, PreferenceKeys.ROCKER_MODEL3_RIGHT, R
						.drawable.mode2_left));
				if (PreferenceUtils.getBoolean("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isConnected()) {
						cameraIcon.setVisibility(View.GONE);
						leftFeelingsIcon.setVisibility(View.VISIBLE);
					}
				}
		}
	}

	private void ensureCalibrationPresenter() {
		if (activityPresenter == null) {
			activityPresenter = new ParamController(this);
			activityPresenter.start();
		}
		// The reply arrives in onLedModeGet.
		activityPresenter.requestLedMode();
	}

	@Override
	public void onLedModeGet(int result, int value) {
		// only the first result after a request is handled
		if (isWaitingResult) {
			// 200 posts the value and a timeout posts -1; any other result only clears the flag.
			if (result == 200) {
				postWifiEvent(value);
			} else if (result == CameraManager.ERROR_TIMEOUT) {
				postWifiEvent(-1);
			}
			isWaitingResult = false;
		}
	}

	@Override
	public void onConnectionStateChanged(int status) {
		connectionState = status;
		// The icons are redrawn only when the views are bound.
		if (signalStrengthIcon != null) {
			updateSignal(status);
		}

		// Speech command routing is off only for status 0.
		if (droneServiceCallback != null) {
			if (status == 0) {
				droneServiceCallback.setCommandRoutingEnabled(false);
			} else {
				droneServiceCallback.setCommandRoutingEnabled(true);
			}
		}
		// A live link reapplies the stream flow; status 0 removes the debug listeners.
		if (status != 0) {
			watchRtspFlowStatus();
		} else {
			unregisterSdkListeners();
		}
		// The dispatcher's polling mode and the tracker both receive the raw status.
		dialogPresenter.setPollingMode(status);

		advanceFunctionTracker.onModeChanged(status);
	}

	private void updateSignal(int status) {
		connectionState = status;
		// Redraws the last level with force set, so a change of link type updates the type icon.
		updateSignalIcon(selectedIndex, true);
	}

	private void resetSignalIcons() {
		selectedIndex = -1;
		// connectionTypeIcon is set under the same check, so both views are expected to be bound together.
		if (signalStrengthIcon != null) {
			connectionTypeIcon.setImageResource(R.drawable.ic_wifi_signal);
			signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
		}
	}

	private void postWifiEvent(int signalStrength) {
		// Mode 1 is answered with setLedMode(2) and mode 2 with setLedMode(1), so the LED mode
		// toggles; -1 and other values set nothing. The value, -1 included, is then posted as a
		// CodeHolder.
		if (signalStrength == -1) {
		} else {
			switch (signalStrength) {
				case 1: {
					activityPresenter.setLedMode(2);
				}
				break;
				case 2: {
					activityPresenter.setLedMode(1);
				}
				break;
			}
		}
		EventBus.getDefault().post(new CodeHolder(signalStrength));
	}

	public void setCameraOption(int option) {
		CameraFragment cameraFragment = (CameraFragment)
				getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		if (cameraFragment != null) {
			cameraFragment.updateWheelSelection(option);
		}
	}

	private void resetCamera() {
		CameraFragment cameraFragment = (CameraFragment)
				getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		if (cameraFragment != null) {
			// Custom key 5 advances the right wheel one step and saves it.
			cameraFragment.advanceRightWheelStep();
			cameraFragment.saveRightWheelSetting();
		}
	}

	private void setCameraMode(int mode) {
		CameraFragment cameraFragment =
				(CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		if (cameraFragment != null) {
			// Message 13 passes 0 and message 14 passes 1.
			cameraFragment.cycleSetting(mode);
		}
	}

	public void postEvent(int signalStrength) {
		// Posts the value wrapped in a ValueHolder on the default EventBus.
		EventBus.getDefault().post(new ValueHolder(signalStrength));
	}

	private void clearObservers() {
		DroneState.getInstance().deleteObservers();
	}

	private synchronized void dismissProgress() {
		// Dismisses and forgets the dialog only when it is showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}



	public void dispatchIdleTouch() {
		// A single ACTION_UP at (0,0), whose event time is 100 ms after its down time, goes to
		// both rockers.
		MotionEvent action = MotionEvent.obtain(SystemClock.uptimeMillis()
				, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0
				, 0, 0);
		leftRocker.dispatchTouchEvent(action);
		rightRocker.dispatchTouchEvent(action);

	}

	public void disableRockers() {
		// The sticks are reset and both rockers stop consuming touches; onRestart turns
		// consumption back on.
		deviceInfoHelper.getStickSender().resetSticks();
		leftRocker.setAllowConsumeEvent(false);
		rightRocker.setAllowConsumeEvent(false);
	}

	public void enableRockers() {
		leftRocker.setAllowConsumeEvent(true);
		rightRocker.setAllowConsumeEvent(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		enableRockers();
	}

	/**
	 * Preference values 1 to 4 map to the four mode names; anything else gives mode japan, the
	 * same as 2.
	 */
	private String modeNameFor(int event) {
		String modeName;
		switch (event) {
			case 1:
				modeName = "mode us";
				break;
			case 2:
				modeName = "mode japan";
				break;
			case 3:
				modeName = "mode cn";
				break;
			case 4:
				modeName = "mode 4";
				break;
			default:
				modeName = "mode japan";
				break;
		}
		return modeName;
	}

	/**
	 * This callback and the other empty ParamResultListener callbacks below ignore their results.
	 */
	@Override
	public void onRtlReturnAltSet(int i, float v) {
	}

	@Override
	public void onLedModeSet(int i, int i1) {
	}

	@Override
	public void onRtlReturnAltGet(int i, float v) {
	}

	@Override
	public void onMaxAltSet(int i, float v) {
	}

	@Override
	public void onLowBatActSet(int i, int i1) {
	}

	@Override
	public void onMaxAltGet(int i, float v) {
	}

	@Override
	public void onLowBatActGet(int i, int i1) {
	}

	@Override
	public void onZVelUpSet(int i, float v) {
	}

	@Override
	public void onZVelUpGet(int i, float v) {
	}

	@Override
	public void onZVelDnSet(int i, float v) {
	}

	@Override
	public void onZVelDnGet(int i, float v) {
	}

	@Override
	public void onManualVelSet(int i, float v) {
	}

	@Override
	public void onManualVelGet(int i, float v) {
	}

    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        /**
         * Opening the drawer ends any tilt steering the same way releasing a feelings icon does.
         */
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // 开启重力感应
            if (orientationListener != null
                    && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            HomePageActivity.this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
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

    /**
     * On a completed slide, the drawer is closed and the slider reset on the UI thread, and the
     * FlagRequest goes out without waiting for them.
     */
    private class SlideCloseListener implements SlideView.OnSlideCompleteListener {
        @Override
        public void onSlideComplete() {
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
