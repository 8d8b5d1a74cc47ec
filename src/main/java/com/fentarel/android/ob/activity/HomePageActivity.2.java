package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.activity.presenter.AdvancePresenter;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.activity.tracker.AdvanceFunctionTracker;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.calibration.CalibrationMonitor;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.entity.RunningLogInfo;
import com.fentarel.android.ob.flightdata.FlightDataListener;
import com.fentarel.android.ob.flightdata.FlightDataManager;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.FullScreenHelper;
import com.fentarel.android.ob.device.GuideLabelHelper;
import com.fentarel.android.ob.helper.StickOrientationHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.device.WeakGpsMonitor;
import com.fentarel.android.ob.live.LiveDetailFragment;
import com.fentarel.android.ob.database.flightlog.RunningLogManager;
import com.fentarel.android.ob.product.DroneTipManager;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.map.MapCameraContainer;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.observable.TaskFeedbackObservable;
import com.fentarel.android.ob.observable.UnitObservable;
import com.fentarel.android.ob.poseBall.PoseBallController;
import com.fentarel.android.ob.status.BatteryStatus;
import com.fentarel.android.ob.util.CoordinateUtils;
import com.fentarel.android.ob.util.DroneInfoCache;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.util.IntHolder;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.SignalUtils;
import com.fentarel.android.ob.util.TipsUtils;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SlideConfirmView;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.ob.view.SpeechStateView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.ob.waypoint.TaskStateMonitor;
import com.fentarel.android.ob.waypoint.WaypointLauncher;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.net.link.data.DeviceState;
import com.fentarel.android.sdk.command.ControlRequestPacket;
import com.fentarel.android.sdk.protocol.command.FenceClearRequest;
import com.fentarel.android.sdk.protocol.command.FenceParamRequest;
import com.fentarel.android.sdk.command.FixedValueRequestThree;
import com.fentarel.android.sdk.command.FlagRequest;
import com.fentarel.android.sdk.command.FloatCommand;
import com.fentarel.android.sdk.protocol.command.FollowCarRequest;
import com.fentarel.android.sdk.protocol.command.FollowMeRequest;
import com.fentarel.android.sdk.protocol.command.JourneyRequest;
import com.fentarel.android.sdk.protocol.command.OneMovieRequest;
import com.fentarel.android.sdk.protocol.command.OrbitPoiRequest;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.command.PositionStatePacket;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.StatusPacket;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.command.ToggleCommand;
import com.fentarel.android.sdk.command.TrimCommand;
import com.fentarel.android.sdk.command.VelocityCommand;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.android.sdk.command.ZeroRequest;
import com.fentarel.android.sdk.status.DroneStatus;
import java.util.Timer;
import java.util.TimerTask;
import org.greenrobot.eventbus.EventBus;
import fentarel.android.map.efence.MapEFenceFunAdapter;
import fentarel.android.map.efence.SHAPE;

/**
 * Main flight screen. It turns telemetry and local broadcasts into view updates, sends stick
 * input, and handles the replies to drone requests through uiHandler.
 */
public class HomePageActivity extends BaseActivity implements View.OnTouchListener, ParamResultListener,
        DroneLinkManager.DroneCallback, FlightDataListener, CallbackHolder.ProgressListener {
    /**
     * Static, so it is shared by every instance. It is true while the map, not the camera, is in
     * the main view.
     */
    public static boolean debugEnabled;
    public static LiveDetailFragment liveManager;
    private ImageView batteryIcon;
    private ImageView controllerBatteryIcon;
    private SpeechStateView speechStateView;
    private LinearLayout statusLayout;
    private TextView statusText;
    private LinearLayout monitorLayout;
    private TextView frameRateText;
    private TextView encodeBitrateText;
    private TextView decodeBitrateText;
    private TextView resolutionText;
    private TextView rssiText;
    private RockerView leftRocker;
    private RockerView rightRocker;
    private ImageButton backButton;
    public MapFragment mapFragment;
    private ZeroRequest zeroRequest;
    private FixedValueRequestThree calibrationRequest;
    private VelocityCommand goHomeRequest;
    private FlagRequest flagRequest;
    private FollowMeRequest followMeRequest;
    private OrbitPoiRequest orbitPoiRequest;
    private JourneyRequest journeyRequest;
    private StatusPacket fenceStatusRequest;
    private PositionStatePacket fenceCircleRequest;
    private ControlRequestPacket controlRequest;
    private FenceClearRequest fenceClearRequest;
    private ParamSetRequest paramSetRequest;
    private FenceParamRequest fenceParamRequest;
    private OneMovieRequest oneMovieRequest;
    private ToggleCommand cinemaModeRequest;
    private WifiNameStatusRequest wifiChannelRequest;
    private FollowCarRequest followCarRequest;
    private boolean isRemoteDeviceConnected;
    private boolean isRemoteControllerConnected;
    private boolean isCinemaShown;
    private boolean isAdSettingsShown;
    /**
     * Landed state from the extended system state; lastRunningState keeps the value it replaced.
     */
    private int runningState;
    private int lastRunningState;
    private int systemStatus;
    private int mainMode;
    private ImageButton cameraButton;
    private GimbalPitchView gimbalPitchView;
    private TipsList tipsList;
    private MapCameraContainer mapCameraContainer;
    private View contentView;
    private PoseBallController poseBallController;
    private ImageView miniIcon;
    private CameraOperationPanelFragment cameraOperationFragment;
    private AdvancePresenter advancePresenter;
    private TimerRequest unlockRequest;
    private RangeCommand takeOffRequest;
    private TrimCommand landRequest;
    private FloatCommand stopRequest;
    public ElectronicFenceFragment panelFragment;
    private FlightDataManager flightDataManager;
    private int subMode;
    private int gimbalPitchState;
    private int flightMode;
    private LoggingData loggingData;
    private boolean isAdvancedRunning;
    private String currentModeName;
    private float altitude;
    private int followMeType;
    private int oneMovieType;
    private GuideLabelHelper guideHelper;
    private ImageView signalIcon;
    private TextView wifiBandText;
    private ImageView gpsStatusIcon;
    private TextView runningStateText;
    private ImageView droneBatteryIcon;
    private ImageView connectionTypeIcon;
    private ImageButton settingsButton;
    private TextView droneBatteryText;
    private RelativeLayout bottomBar;
    /**
     * 2048 is the stick value the orientation listener writes to re-centre the unused axis.
     */
    private final int stickCenter;
    private final int stickMax;
    private final int stateIdle;
    private final int stateActive;
    private final int stateInvalid;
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
    private final String logTag;
    private AdvanceFunctionTracker advanceFunctionTracker;
    private DeviceHelper deviceHelper;
    private ProductManager.OnProductInfoListener productInfoListener;
    private TelemetryListener telemetryListener;
    private RockerView.OnRockerChangeListener joystickListener;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver droneDataReceiver;
    private UsbControllerHelper.RemoteControllerListener remoteControllerListener;
    private StickOrientationHelper.OrientationListener stickOrientationListener;
    DroneStatus.OnChangeListener debugInfoListener;
    DroneStatus.OnChangeListener frameRateListener;
    DroneStatus.OnChangeListener bitrateListener;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private SlideConfirmView.SlideCompleteCallBack slideCompleteCallBack;
    /**
     * Chooses the fence action taken on product info: 0 clear, 1 map requests, 2 geofence action.
     */
    private int fenceActionState;

    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // The orientation listener is enabled only when the device can detect orientation. The
            // activity is then locked to sensor landscape and the rockers are reset.
            if (orientationListener != null && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            isDrawerOpening = false;
            resetRockerMode();
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    private class SlideCloseListener implements SlideView.OnSlideCompleteListener {
        @Override
        public void onSlideComplete() {
            // Closing the drawer and resetting the slider run on the UI thread. startLinkRequest
            // is called on the calling thread at once, so it can start before the drawer has
            // closed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 8388611 is Gravity.START, the value DrawerLayout uses for the start-side
                    // drawer.
                    drawerLayout.closeDrawer(8388611);
                    slideView.reset();
                }
            });
            startLinkRequest();
        }
    }

    public HomePageActivity() {
        stickCenter = 2048;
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
        // getClass() gives the runtime class, so a subclass logs under its own name.
        logTag = getClass().getSimpleName();
        advanceFunctionTracker = new AdvanceFunctionTracker();
        deviceHelper = DeviceHelper.getInstance();
        // registerSdkListeners runs on every product-info callback. The fence actions run only
        // when both the drone and the controller are connected and feature 2 is supported.
        productInfoListener = new ProductManager.OnProductInfoListener() {
            @Override
            public void onGetpProductInfo(boolean connected, boolean connectedRc) {
                registerSdkListeners();
                if (connectedRc && connected && ProductManager.getInstance().isFeatureSupported(2)) {
                    // fenceActionState picks one action: 0 clears the fence, 1 starts the map
                    // requests, 2 starts the geofence action request. Any other value does
                    // nothing.
                    switch (fenceActionState) {
                        case 0:
                            {
                                // The clear is delayed by 100 ms and runs on the Timer's thread,
                                // not the UI thread. The task cancels its own Timer so that thread
                                // ends after one run.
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
                            startMapRequests();
                            break;
                        case 2:
                            startGfActionRequest();
                            // The full-screen map is left when the geofence action starts.
                            if (mapFragment != null && mapFragment.isFullScreenMode()) {
                                mapFragment.exitFullScreen();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        telemetryListener = new TelemetryListener() {
            float lastX;
            float lastY;
            float lastZ;
            String lastText = "";

            @Override
            public void onText(int id, String text) {
                // A line is dispatched to the calibration monitor only when it differs from the
                // previous one, so repeated lines are sent once.
                if (!lastText.equals(text)) {
                    lastText = text;
                    CalibrationMonitor.dispatchLogLine(text);
                }
            }

            @Override
            public void onVector3(float x, float y, float z) {
                // Repeated attitude vectors are dropped. Because last* start at 0, a first vector
                // of (0, 0, 0) is dropped too.
                if (x == lastX && y == lastY && z == lastZ) {
                    return;
                }
                lastX = x;
                lastY = y;
                lastZ = z;
                if (poseBallController != null) {
                    // The pose ball takes z first, then x and y.
                    poseBallController.setAttitude(lastZ, lastX, lastY);
                }
            }

            // coordinates arrive as degrees * 1e7
            @Override
            public void onDeviceState(DeviceState deviceState) {
                int lat = deviceState.getLatitude();
                int lng = deviceState.getLongitude();
                // Example: 314159265 / 1e7 gives 31.4159265 degrees. Dividing by the double
                // literal keeps the fraction that int division would lose.
                double latitude = lat / 1E07;
                double longitude = lng / 1E07;
                if (poseBallController != null) {
                    poseBallController.setSecondPoint(latitude, longitude);
                }
            }

            @Override
            public void onIntTriple(int lat, int lng, int unused) {
                // The third value is ignored; only latitude and longitude are passed on as the
                // first point.
                double latitude = lat / 1E07;
                double longitude = lng / 1E07;
                if (poseBallController != null) {
                    poseBallController.setFirstPoint(latitude, longitude);
                }
            }

            @Override
            public void onFloatArray(int feature, int command, float[] values) {
                TaskStateMonitor.getInstance().dispatchState(feature, command, values);
            }
        };
        joystickListener = new RockerView.OnRockerChangeListener() {
            @Override
            public void onRockerChanged(View view, float x, float y) {
                if (view.getId() == R.id.rv_left_controller) {
                    // Each mode sends all four axes exactly once across the two sticks. Left
                    // stick: us yaw/throttle, japan yaw/pitch, cn roll/throttle, mode 4
                    // roll/pitch. An unknown mode name sends nothing from either stick.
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
                    // Right stick, the complement of the left: us roll/pitch, japan roll/throttle,
                    // cn yaw/pitch, mode 4 yaw/throttle.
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
                        // The phone's wifi signal is polled only when the drone is linked directly
                        // without a remote controller. Otherwise the broadcast is dropped.
                        if (isRemoteDeviceConnected && !isRemoteControllerConnected) {
                            getWifiSignalLevel();
                            break;
                        }
                        return;
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                        break;
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        {
                            String reason = intent.getStringExtra("reason");
                            // Only the home key counts. Other reasons for closing system dialogs
                            // are ignored.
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
        droneDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                switch (action) {
                    case "com.fentarel.android.action.MSG_ID_GLOBAL_POSITION_INT":
                        {
                            int lat = extras.getInt("drone_data_latitude", 0);
                            int lng = extras.getInt("drone_data_longitude", 0);
                            // The flight data manager always gets the position, even (0, 0). The
                            // cache is updated only when both coordinates are non-zero, so an
                            // empty fix never overwrites the last cached position.
                            flightDataManager.updateDronePosition(lat / 1E07, lng / 1E07);
                            if (lat != 0 && lng != 0) {
                                DroneInfoCache.latitude = CoordinateUtils.fromE7(lat);
                                DroneInfoCache.longitude = CoordinateUtils.fromE7(lng);
                                DroneInfoCache.getInstance()
                                        .updatePosition(DroneInfoCache.latitude, DroneInfoCache.longitude);
                            }
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_GPS_RAW_INT":
                        {
                            int satellites = extras.getInt("drone_data_satellites_visible", 0);
                            flightDataManager.updateSatellites(satellites);
                            DroneInfoCache.satelliteCount = satellites;
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_SYS_STATUS":
                        // Only component 1 counts, and a missing component id is read as 1. A
                        // missing battery value reads as 5 percent.
                        if (extras.getByte("sys_status_component_id", (byte) 1) == 1) {
                            int battery = extras.getInt("drone_data_battery_remaining_percent", 5);
                            flightDataManager.updateBattery(battery);
                            BatteryStatus.percent = battery;
                            DroneInfoCache.batteryPercent = battery;
                        }
                        break;
                    case "com.fentarel.android.action.MSG_ID_LOCAL_POSITION_NED":
                        {
                            float vx = extras.getFloat("drone_data_vx_position", 0.0F);
                            float vy = extras.getFloat("drone_data_vy_position", 0.0F);
                            float vz = extras.getFloat("drone_data_vz_position", 0.0F);
                            flightDataManager.updateVelocity(vx, vy, vz);
                            DroneInfoCache.x = vx;
                            DroneInfoCache.y = vy;
                            DroneInfoCache.z = vz;
                            // Speed is the length of the velocity vector: vx 3, vy 4, vz 0 gives
                            // 5.
                            float speed = DroneInfoCache.speed = (float) Math.sqrt(Math.pow(vx, 2.0)
                                    + Math.pow(vy, 2.0) + Math.pow(vz, 2.0));
                            DroneInfoCache.getInstance().updateSpeed(speed);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_ALTITUDE":
                        {
                            altitude = extras.getFloat("drone_data_altitude_relative", 0.0F);
                            flightDataManager.updateAltitude(altitude);
                            DroneInfoCache.altitude = altitude;
                            DroneInfoCache.getInstance().updateAltitude(altitude);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_HOME_POSITION":
                        {
                            int lat = extras.getInt("drone_data_home_latitude", 0);
                            int lng = extras.getInt("drone_data_home_longitude", 0);
                            flightDataManager.updateHomePosition(lat / 1E07, lng / 1E07);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE":
                        {
                            int landedState = extras.getInt("drone_data_landed_state", 0);
                            // The previous state is saved before it is overwritten, and the state
                            // view refreshes only on a change. updateLandedState runs on every
                            // message.
                            if (runningState != landedState) {
                                lastRunningState = runningState;
                                runningState = landedState;
                                refreshRunningState();
                            }
                            updateLandedState(landedState);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_STATUSTEXT":
                        {
                            int severity = extras.getInt("drone_data_status_severity", 8);
                            String string = extras.getString("drone_data_status_text", "");
                            long currentTimeMillis = System.currentTimeMillis();
                            // The same text is both stored in the running log with its timestamp
                            // and shown as a tip. A missing severity defaults to 8.
                            RunningLogInfo info = new RunningLogInfo(currentTimeMillis,
                                    TipsUtils.formatTime(currentTimeMillis), severity, string);
                            RunningLogManager.getInstance().addLog(info);
                            tipsList.addTip(string);
                            handleStatusText(string);
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_HEARTBEAT":
                        {
                            int newMainMode = extras.getInt("drone_data_main_mode", 0);
                            int newSubMode = extras.getInt("drone_data_sub_mode", 0);
                            systemStatus = extras.getInt("drone_data_system_status", 0);
                            // The log prints the previous modes because it runs before the
                            // assignment. The flight state is recomputed only when the main or sub
                            // mode changes.
                            if (newMainMode != mainMode || newSubMode != subMode) {
                                Log.v("MavlinkMessage",
                                        "RunningState : " + runningState + " --- MainMode : "
                                        + mainMode + " --- SubMode : " + subMode);
                                mainMode = newMainMode;
                                subMode = newSubMode;
                                refreshRunningState();
                                int state = getFlightState();
                                if (flightMode != state) {
                                    flightMode = state;
                                    updateFlightModeView();
                                }
                            }
                            // The cache is updated on every heartbeat, whether or not the mode
                            // changed.
                            DroneInfoCache.mainMode = newMainMode;
                            DroneInfoCache.systemStatus = systemStatus;
                            break;
                        }
                    case "com.fentarel.android.action.MSG_ID_PARAM_VALUE":
                        {
                            float paramValue = extras.getFloat("drone_data_param_value", 0.0F);
                            int paramCount = extras.getInt("drone_data_param_count", 0);
                            int paramIndex = extras.getInt("drone_data_param_index", 0);
                            byte[] byteArray = extras.getByteArray("drone_data_param_id");
                            int paramType = extras.getInt("drone_data_param_type", 0);
                            SdkLog.d("paramResult",
                                    "param_id: " + new String(byteArray).toString() + " param_index: " + paramIndex
                                    + " param_type: " + paramType + " param_value: " + paramValue
                                    + " param_count: " + paramCount);
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_FOLLOW_ME_UI":
                        {
                            closeAdvancedFragment();
                            // Follow-me opens only in flight mode 0. Otherwise a tip asks to
                            // switch to normal mode, and the advanced fragment is already closed.
                            if (DroneStatus.getInstance().getFlightMode() != 0) {
                                showTip(getString(R.string.drone_tip_switch_to_normal_mode));
                                break;
                            }
                            // If the map is in front, the camera is brought back first, so the
                            // feature opens over the camera view.
                            if (debugEnabled) {
                                mapCameraContainer.switchToCamera();
                                debugEnabled = false;
                            }
                            followMeType = intent.getIntExtra("visual_follow_key", 1);
                            openFollowMe(followMeType);
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_ORIBIT_POI_UI":
                        // Here the feature is opened before the advanced fragment is closed, which
                        // is the reverse of the follow-me order.
                        openOrbitPoi();
                        closeAdvancedFragment();
                        break;
                    case "com.fentarel.android.action.OPEN_JOURNEY_UI":
                        openJourney();
                        closeAdvancedFragment();
                        break;
                    case "com.fentarel.android.action.OPEN_ELECTRONIC_FENCE_UI":
                        setDronePanelVisible(false);
                        showElectronicFence();
                        break;
                    case "com.fentarel.android.action.OPEN_ORIBIT_ME_UI":
                        {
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
                        if (!DeviceHelper.getInstance().isConnected()) {
                            TipsList.postInfo(String.format("%s,%s",
                                    getString(R.string.is_error_enter_one_movie),
                                    getString(R.string.is_error_time_out)));
                            return;
                        }
                        // The screen opens only when three checks pass in order: the drone is
                        // connected, the SD card is above this free-space threshold, and recording
                        // status is neither 1 nor 2. Each failure posts a tip and returns.
                        if (DroneStatus.getInstance().getSdCardFreeSpace() <= 0.24414062F) {
                            TipsList.postInfo(getResources()
                                    .getString(R.string.drone_notice_record_video_sdcard_full));
                            return;
                        }
                        if (DroneStatus.getInstance().getRecordStatus() != 1
                                && DroneStatus.getInstance().getRecordStatus() != 2) {
                            if (debugEnabled) {
                                mapCameraContainer.switchToCamera();
                                debugEnabled = false;
                            }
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
                        setCinemaModeVisible(true);
                        break;
                    case "com.fentarel.android.action.OPEN_WAY_POINT_UI":
                        {
                            isAdvancedRunning = true;
                            closeAdvancedFragment();
                            WaypointLauncher.open(HomePageActivity.this, mapCameraContainer, backButton);
                            break;
                        }
                    case "com.fentarel.android.action.OPEN_FOLLOW_CAR_UI":
                        openFollowCar();
                        closeAdvancedFragment();
                        break;
                    case "com.fentarel.android.action.CLOSE_FOLLOW_ME_UI":
                        exitAdvancedMode();
                        closeFollowMeView();
                        break;
                    case "com.fentarel.android.action.CLOSE_ORIBIT_POI_UI":
                    case "com.fentarel.android.action.CLOSE_JOURNEY_UI":
                    case "com.fentarel.android.action.CLOSE_ORIBIT_ME_UI":
                    case "com.fentarel.android.action.CLOSE_GPS_FOLLOW_UI":
                    case "com.fentarel.android.action.CLOSE_WAY_POINT_UI":
                    case "com.fentarel.android.action.CLOSE_FOLLOW_CAR_UI":
                        exitAdvancedMode();
                        break;
                    case "com.fentarel.android.action.CLOSE_ELECTRONIC_FENCE_UI":
                        // The fence is hidden before the drone panel comes back, the reverse of
                        // the open order.
                        hideElectronicFence();
                        setDronePanelVisible(true);
                        break;
                    case "com.fentarel.android.action.CLOSE_ONE_MOVIE_UI":
                        {
                            exitAdvancedMode();
                            // Closing one movie also tells local receivers to leave the one-movie
                            // camera status.
                            LocalBroadcastManager.getInstance(HomePageActivity.this.context)
                                    .sendBroadcast(new Intent("com.fentarel.android.action.ACTION_EXIT_ONE_MOVIE_CAMERA_STATUS"));
                            break;
                        }
                    case "com.fentarel.android.action.CLOSE_CINEMA_MODE_UI":
                        closeCinemaMode();
                        break;
                    case "com.fentarel.android.action.MSG_ID_MOUNT_ORIENTATION":
                        {
                            extras.getFloat("drone_data_gimbal_yaw");
                            break;
                        }
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                        {
                            isRemoteControllerConnected = true;
                            updateConnectionView();
                            updateRemoteControllerState();
                            break;
                        }
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                        {
                            isRemoteControllerConnected = false;
                            // Losing the controller also clears the device link flag before the
                            // views refresh.
                            if (isRemoteDeviceConnected) {
                                isRemoteDeviceConnected = false;
                            }
                            updateConnectionView();
                            updateRemoteControllerState();
                            break;
                        }
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                        {
                            Log.i("CURRENT_WIFI", "connected_remote_device");
                            isRemoteDeviceConnected = true;
                            updateRemoteControllerState();
                            refreshRunningState();
                            // A new device link triggers the wifi-channel and fence-state
                            // requests.
                            requestWifiChannel();
                            requestFenceState();
                            break;
                        }
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                        // The views refresh only on a true-to-false change. Flight data and the
                        // map fence are reset on every disconnect broadcast, even a repeated one.
                        if (isRemoteDeviceConnected) {
                            isRemoteDeviceConnected = false;
                            updateConnectionView();
                            updateRemoteControllerState();
                        }
                        // The rc feeling is stopped only when it is switched on in preferences and
                        // no USB controller is attached.
                        if (PreferenceUtils.getBoolean("rcFeelingState", false)
                                && !UsbControllerHelper.getInstance().isControllerConnected()) {
                            stopRcFeeling();
                        }
                        resetFlightData();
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
                            TaskFeedbackObservable.getInstance().countObservers();
                            TaskFeedbackObservable.getInstance().notifyFeedback(param1, param2, param3, param4,
                                    param5, param6, param7, taskMode, taskState);
                            advanceFunctionTracker.onTaskState(taskMode, taskState);
                            break;
                        }
                    case "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA":
                        {
                            loggingData = (LoggingData) intent.getParcelableExtra("drone_data_logging_data_gimbal_pitch");
                            // A missing logging parcel resets the pitch state to 0 and returns, so
                            // neither cinema mode nor the flight mode view is refreshed.
                            if (loggingData == null) {
                                gimbalPitchState = 0;
                                return;
                            }
                            gimbalPitchState = loggingData.getGimbalPitchMode();
                            updateCinemaMode();
                            int state = getFlightState();
                            if (flightMode != state) {
                                flightMode = state;
                                updateFlightModeView();
                            }
                            break;
                        }
                    case "com.fentarel.android.action.UPDATE_UI_UNIT_DISPLAY":
                        {
                            int unitMode = intent.getIntExtra("unite_setting_mode_key", 1);
                            UnitObservable.getInstance().setUnitMode(unitMode);
                            break;
                        }
                    case "com.fentarel.android.action.MAVLINK_MSG_ID_RADIO_STATUS":
                        {
                            // A missing RSSI reads as 6 for the icon level. The raw RSSI and SNR
                            // text appears only while debug info is on.
                            int level = SignalUtils.toLevel(intent.getShortExtra("drone_data_signal_strength_rssi",
                                    (short) 6));
                            updateSignalIcon(level, false);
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
                        // Only result 1 shows the tip. A missing result reads as -1 and shows
                        // nothing.
                        if (extras.getInt("camera_switch_mode_result", -1) == 1) {
                            showTip(getString(R.string.drone_tip_recording_video_disable));
                        }
                        break;
                    case "com.fentarel.android.action.ACTION_MSG_ID_PARAM_EXT_SET":
                        {
                            String paramId = extras.getString("drone_data_param_ext_set_id", "");
                            String paramValue = extras.getString("drone_data_param_ext_set_value", "");
                            Log.d("Wifi_Channel", "revParamValue is " + paramValue);
                            int wifiChannel = getWifiChannel(paramId, paramValue);
                            // Same band rule as the wifi-channel reply: channel 6 shows 2.4 GHz,
                            // 149 shows 5.8 GHz, and 0 or less changes nothing.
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
        remoteControllerListener = new UsbControllerHelper.RemoteControllerListener() {
            @Override
            public void onBatteryChanged(int batteryPercent, boolean charging) {
                super.onBatteryChanged(batteryPercent, charging);
                // The callback posts its view changes to the UI thread. The charging flag alone
                // decides whether batteryIcon is visible.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (charging) {
                            batteryIcon.setVisibility(View.VISIBLE);
                        } else {
                            batteryIcon.setVisibility(View.GONE);
                        }
                        // Example: 80 shows level 4, 75 shows level 3, 50 shows level 2, 25 shows
                        // level 1, and 5 or less shows level 0, negative values included.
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
        stickOrientationListener = new StickOrientationHelper.OrientationListener() {
            @Override
            public void onOrientationChanged(int value, int axis) {
                super.onOrientationChanged(value, axis);
                // The axis that moved takes the value and the other axis is re-centred to 2048,
                // the same value as stickCenter. Axes other than 1 and 2 leave the stick
                // unchanged.
                if (axis == 1) {
                    deviceHelper.getStickSender().setAxisX((short) value);
                    deviceHelper.getStickSender().setAxisY((short) 2048);
                } else if (axis == 2) {
                    deviceHelper.getStickSender().setAxisY((short) value);
                    deviceHelper.getStickSender().setAxisX((short) 2048);
                }
            }
        };
        debugInfoListener = new DroneStatus.OnChangeListener() {
            @Override
            public void onChange() {
                // Views are touched only inside a Runnable posted to uiHandler, never on the
                // thread that calls onChange.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shown while debug info is on and hidden otherwise. Both checks read the
                        // current flag, so the result matches the latest value.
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
        frameRateListener = new DroneStatus.OnChangeListener() {
            @Override
            public void onChange() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Frame-rate text is updated only while debug info is on. Otherwise it
                        // keeps its last value.
                        if (DroneStatus.getInstance().isDebugInfoEnabled()) {
                            frameRateText.setText(String.format("%d",
                                    Integer.valueOf(DroneStatus.getInstance().getFrameRate())));
                        }
                    }
                });
            }
        };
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
                            // Resolution is shown as width*height, for example 1920*1080.
                            resolutionText.setText(DroneStatus.getInstance().getResolution().width + "*"
                                    + DroneStatus.getInstance().getResolution().height);
                        }
                    }
                });
            }
        };
        // Created in the constructor, so the handler is bound to the thread that builds the
        // activity, which is the main thread. The change listeners above dereference it only when
        // they fire, so none of them may fire before the constructor has finished.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every case reads this, but case 24 ignores it and decides by message identity
                // instead.
                int code = msg.getData().getInt("resultCode");
                // The case labels are literals that must stay in step with the msg* fields:
                // msgFollowMe is 15, msgFenceCircle is 22, msgWifiChannel is 27, and so on. Cases
                // 0 to 7 are the replies to the unlock, take-off, land, angle, calibration and
                // go-home requests. A resultCode of 200 means a reply arrived, and 80002 is
                // reported as a timeout. A message with no resultCode reads as 0 and matches
                // neither.
                switch (msg.what) {
                    case 0:
                        if (code == 200) {
                            int returnCode = unlockRequest.getReturnCode();
                            // 0 and 5 are the return codes treated as success throughout this
                            // handler.
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            // The GPS request waits 800 ms after a successful unlock. It runs on
                            // the Timer's own thread, not on the UI thread.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    startGpsRequest();
                                }
                            }, 800L);
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_unlock),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 1:
                        if (code == 200) {
                            int returnCode = takeOffRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                // A return code of 1 in manual mode gets its own message instead
                                // of the generic formatted error.
                                if (takeOffRequest.getReturnCode() == 1 && DeviceHelper.getInstance().isManualMode()) {
                                    TipsList.postInfo(getString(R.string.is_error_take_off_in_manual_mode));
                                    break;
                                }
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_take_0ff), takeOffRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_take_0ff),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 2:
                        if (code == 200) {
                            int returnCode = landRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_land), landRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_land),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 3:
                        if (code == 200) {
                            // Only 0 counts as success here, unlike most cases, which also accept
                            // 5.
                            if (stopRequest.getReturnCode() != 0) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_set_angle), stopRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_set_angle),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 4:
                        if (code == 200) {
                            // Only 0 counts as success here; 5 is reported as a failure.
                            if (calibrationRequest.getReturnCode() != 0) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_start_calibration),
                                        calibrationRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_start_calibration),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 5:
                        if (code == 200) {
                            int returnCode = stopRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_stop_land), stopRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_stop_land),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 6:
                        if (code == 200) {
                            int returnCode = goHomeRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_start_go_home), goHomeRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_start_go_home),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 7:
                        if (code == 200) {
                            int returnCode = stopRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                        getString(R.string.is_error_stop_go_home), stopRequest.getReturnCode()));
                            }
                            break;
                        }
                        if (code == 80002) {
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
                            guideHelper.removeGuideLayer();
                            guideHelper = null;
                        }
                        // A full-screen content view is restored and hidden before the toggle, so
                        // it never stays over the view that comes to the front.
                        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
                            FullScreenHelper.resetView(contentView);
                            contentView.setVisibility(View.GONE);
                        }
                        // debugEnabled is true exactly while the map is in front. 21 and 22 are
                        // event values posted on the EventBus, not handler codes.
                        if (!debugEnabled) {
                            mapCameraContainer.switchToMap();
                            debugEnabled = true;
                            EventBus.getDefault().post(new IntHolder(21));
                            break;
                        }
                        mapCameraContainer.switchToCamera();
                        debugEnabled = false;
                        EventBus.getDefault().post(new IntHolder(22));
                        break;
                    case 11:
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
                            // Advanced-mode replies carry the result in the first count and the
                            // tip to show in the second count, not in getReturnCode().
                            int resultCode = followMeRequest.getFirstCount();
                            if (resultCode != 0 && resultCode != 5) {
                                DroneTipManager.getInstance().showTip(followMeRequest.getSecondCount());
                                break;
                            }
                            // The RTSP listener is dropped before the follow-me screen is shown.
                            // isAdvancedRunning is set only after the drone has accepted.
                            unregisterRtspListener();
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showFollowMeFragment(followMeType);
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_start_track),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 16:
                        if (code == 200) {
                            int resultCode = orbitPoiRequest.getFirstCount();
                            if (resultCode != 0 && resultCode != 5) {
                                DroneTipManager.getInstance().showTip(orbitPoiRequest.getSecondCount());
                                break;
                            }
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showCameraPanel();
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_oribit_poi),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 17:
                        if (code == 200) {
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
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_journey),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 18:
                        runningStateText.setText(R.string.drone_running_state_connected);
                        break;
                    case 20:
                        if (code == 200) {
                            int returnCode = fenceClearRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                        }
                        break;
                    case 21:
                        refreshBatteryIcon();
                        break;
                    case 22:
                        if (code == 200) {
                            int returnCode = fenceCircleRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
                            // The order matters: clear the old fence, set the shape, then the
                            // center and radius, and only then leave edit mode. The circle is
                            // redrawn from scratch on every successful reply.
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().setShape(SHAPE.CIRCLE);
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction()
                                    .setShapeCircleCenter(fenceCircleRequest.getLatitude(), fenceCircleRequest.getLongitude());
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction()
                                    .setShapeCircleRadius(fenceCircleRequest.getRadius());
                            MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().outEditMode();
                            if (mapFragment != null) {
                                mapFragment.setMapReady(true);
                                // Both values are truncated to int before they reach the map. A
                                // radius of 50.7 gives a view offset of 50.
                                mapFragment.setMapMode((int) fenceCircleRequest.getHeight());
                                mapFragment.setViewOffset((int) fenceCircleRequest.getRadius());
                            }
                            // The version request follows only a successful circle reply, so a
                            // failed or timed-out reply ends the fence chain here.
                            startVersionRequest();
                        }
                        break;
                    case 23:
                        if (code == 200) {
                            int returnCode = fenceStatusRequest.getReturnCode();
                            if (returnCode != 0 && returnCode != 5) {
                                break;
                            }
                            // Status 1 continues with the route request. Any other status skips
                            // straight to the version request.
                            if (fenceStatusRequest.getStatus() == 1) {
                                startRouteRequest();
                                break;
                            }
                            startVersionRequest();
                        }
                        break;
                    case 24:
                        // Only the exact reply message of fenceParamRequest is handled. Any other
                        // message sent with what 24 is ignored. The value is truncated to int
                        // before the comparison, so 2.0 and 2.9 both start the home request.
                        if (msg == fenceParamRequest.getReplyMessage()) {
                            if (2 == (int) fenceParamRequest.getValue()) {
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
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_one_movie),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    case 26:
                        if (code == 200) {
                            cinemaModeRequest.getReturnCode();
                            break;
                        }
                        if (code == 80002) {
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
                                // Only the first two pieces are used. For "a=36" the id is "a" and
                                // the value is "36". Anything after a second '=' is dropped.
                                String[] split = parameter.split("=");
                                if (split != null && split.length >= 2) {
                                    int wifiChannel = getWifiChannel(split[0], split[1]);
                                    // A channel of 0 or less leaves the band label unchanged.
                                    // Channels 1 to 14 show the 2.4 GHz band and 15 or more show
                                    // 5.8, so channel 6 reads as 2.4 and 149 as 5.8.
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
                            // The weak-GPS monitor is started before the follow-car screen
                            // appears, and only when the drone accepted the request.
                            WeakGpsMonitor.getInstance().init(HomePageActivity.this);
                            isAdvancedRunning = true;
                            setAdvancedIconExit();
                            showFollowCar();
                            break;
                        }
                        if (code == 80002) {
                            TipsList.postInfo(String.format("%s,%s", getString(R.string.is_error_enter_follow_car),
                                    getString(R.string.is_error_time_out)));
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        slideCompleteCallBack = new SlideConfirmView.SlideCompleteCallBack() {
            @Override
            public void onSlideComplete(int requestCode) {
                Log.d(logTag, "SlideCompleteCallBack, the requestCode is : " + requestCode);
                // 13002 is ignored while the flight state is 1. The other codes start their
                // request at once, and unknown codes do nothing.
                switch (requestCode) {
                    case 13000:
                        startBatteryRequest();
                        break;
                    case 13001:
                        startBindRequest();
                        break;
                    case 13002:
                        if (getFlightState() == 1) {
                            break;
                        }
                        startModeRequest();
                        break;
                    default:
                        break;
                }
            }
        };
        // Set last, so the first product-info callback after construction takes the clear branch
        // unless the state is changed in between.
        fenceActionState = 0;
    }
}
