package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.device.GuideLabelHelper;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.control.ControlDispatcher;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.activity.tracker.AdvanceFunctionTracker;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.OrientationHelper;
import com.fentarel.android.ob.helper.RemoteControllerHelper;
import com.fentarel.android.ob.live.LiveDetailFragment;
import com.fentarel.android.ob.map.MapCameraContainer;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.poseBall.PoseBallController;
import com.fentarel.android.ob.product.ProductInfoManager;
import com.fentarel.android.ob.service.command.SpeechRecognizeEngine;
import com.fentarel.android.ob.view.ConfirmDialog2;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SimpleRoundCornerFrameLayout;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.ob.view.SpeechStateView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.device.listener.DroneListener;
import com.fentarel.android.sdk.camera.set.VrControlRequest;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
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
import com.fentarel.android.sdk.command.StatusRequest;
import com.fentarel.android.sdk.command.StatusRequest2;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.command.ToggleCommand;
import com.fentarel.android.sdk.command.TrimCommand;
import com.fentarel.android.sdk.command.VelocityCommand;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.android.sdk.command.ZeroRequest;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.droneservice.model.HardwareEvent;
import com.fentarel.droneservice.listener.EventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen; it implements the touch, parameter result, drone, control and progress listener
 * interfaces so it can act as the receiver for each of them.
 */
public class HomePageActivity extends BaseActivity implements View.OnTouchListener, ParamResultListener, DroneMonitor.DroneCallback, ControlListener, CallbackHolder.ProgressListener {
    /**
     * Static, so one value is shared by every instance of this activity and outlives a recreation
     * of it.
     */
    public static boolean debugEnabled;
    /**
     * Static like the flag above, so this fragment reference is shared across instances rather
     * than held per activity.
     */
    public static LiveDetailFragment liveManager;
    private ImageView batteryIcon;
    private ImageView controllerBatteryIcon;
    private SpeechStateView speechStateView;
    private LinearLayout bottomStatusBarLayout;
    private TextView altitudeText;
    private TextView distanceText;
    private TextView altitudeText2;
    private TextView distanceZText;
    private TextView flyingTimeText;
    private TextView distanceUnitText;
    private TextView distanceYUnitText;
    private TextView batteryText;
    private LinearLayout bottomLayout;
    private TextView encoderBitrateText;
    private TextView decoderBitrateText;
    private TextView decoderFpsText;
    private TextView batteryText2;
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
    private ZeroRequest zeroRequest;
    private FixedValueRequestThree fixedValueRequest;
    private VrControlRequest droneConnection;
    private VelocityCommand velocityCommand;
    private FlagRequest flagRequest;
    private SingleValueRequest droneController;
    private SensorConfigRequest droneInfo;
    private StatusRequest2 batteryController;
    private StatusPacket droneController2;
    private PositionStatePacket telemetryProvider;
    private ControlRequestPacket controlRequestPacket;
    private StatusRequest statusRequest;
    private ParamSetRequest paramSetRequest;
    private DeviceNameRequest deviceNameRequest;
    private ModeRequest modeRequest;
    private ToggleCommand toggleCommand;
    private WifiNameStatusRequest wifiNameStatusRequest;
    private ScanRequest scanRequest;
    private boolean isDroneAdvancedShown;
    private boolean isCinemaShown;
    private boolean isAdSettingsShown;
    private boolean isOtaNotRequired;
    private int flightState;
    private int orientationDegrees;
    private int lastOrientation;
    private int lastStateCode;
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
    private MapCameraContainer mapCameraContainer;
    private SimpleRoundCornerFrameLayout mapContainer;
    private View contentView;
    private PoseBallController poseBallController;
    private ImageView miniIcon;
    private AlertDialog dialog;

    private CameraOperationPanelFragment cameraOperationFragment;

    private ParamController activityPresenter;

    private TimerRequest timerRequest;
    private RangeCommand rangeCommand;
    private TrimCommand trimCommand;
    private FloatCommand floatCommand;
    public ElectronicFenceFragment panelFragment;
    private ControlDispatcher dialogPresenter;
    private SpeechRecognizeEngine droneServiceCallback;
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
    private boolean isBound;
    private boolean isReceiverRegistered;
    private boolean isDrawerOpening;
    private OrientationEventListener orientationListener;
    private int batteryLevel;
    private int batteryLevel2;
    private int advanceState;
    private LoggingData loggingData;
    private int distanceUnitMode;
    private boolean autoRotateLocked;
    private String currentModeName;
    private float distanceX;
    private float distanceY;
    private float distanceZ;
    private boolean isCustomKeyPressed;
    private int currentMode;
    /**
     * Starts at -1 to mark that nothing is selected, since -1 is never a valid list index.
     */
    private int selectedIndex = -1;
    private boolean isCalibrating;
    /**
     * Starts true, so a freshly created instance is treated as the first launch until this is
     * cleared.
     */
    private boolean isFirstLaunch = true;
    private boolean isDialogShowing;
    private int lastErrorCode;
    private int statusValue;
    /**
     * These constants and logTag are final with no initializer, so every constructor must assign
     * each one exactly once or the class will not compile.
     */
    private final int intConstant0;
    private final int intConstant1;
    private final int intConstant2;
    private final int intConstant3;
    private final int intConstant4;
    private final int intConstant5;
    private final int intConstant6;
    private final int intConstant7;
    private final int intConstant8;
    private final int intConstant9;
    private final int intConstant10;
    private final int intConstant11;
    private final int intConstant12;
    private final int intConstant13;
    private final int intConstant14;
    private final int intConstant15;
    private final int intConstant16;
    private final int intConstant17;
    private final int intConstant18;
    private final int intConstant19;
    private final int intConstant20;
    private final int intConstant21;
    private final int intConstant22;
    private final int intConstant23;
    private final int intConstant24;
    private final int intConstant25;
    private final String logTag;
    private AdvanceFunctionTracker gestureHandler;
    private GuideLabelHelper drawerPresenter;
    private DeviceHelper deviceInfoHelper;
    private FrameLayout cameraContainer;
    private float joystickLeftX;
    private float dimenSize22;
    private EventListener<HardwareEvent> droneEventCallback;
    private ConfirmDialog2 confirmDialog;
    private ProductInfoManager.OnProductInfoListener flightStateListener;
    private TelemetryListener netRequestManager;
    private RockerView.OnRockerChangeListener joystickListener;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver batteryReceiver;
    private RemoteControllerHelper.RemoteControllerListener connectionListener;
    private OrientationHelper.OrientationListener orientationCallback;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private ConfirmDialog2.ConfirmDialogListener confirmListener;
    private int connectionState;
    DroneListener droneListenerA;
    DroneListener droneListenerB;
    DroneListener droneListenerC;

    private RelativeLayout alertBar;
    private ImageView alertIcon;
    private TextView alertText;
    private TextView powerText;
    private ImageView connectionTypeIcon;
    private TextView gpsStatusText;
    private ImageView gpsStatusIcon;
    private TextView exitText;
    private ImageView batteryIcon2;
    private TextView droneModeText;
    private ImageView gpsIcon;
    private ImageButton settingsButton;
    private TextView statusBarCenterText;
    private RelativeLayout bottomBar;
    /**
     * Created eagerly so these lists are empty rather than null before any view is added to them.
     */
    private List<View> primaryViews = new ArrayList<>();
    private List<View> secondaryViews = new ArrayList<>();
    private List<View> tertiaryViews = new ArrayList<>();


    /**
     * Only the opened event does any work; the other callbacks exist because the interface
     * requires them.
     */
    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerSlide(@NonNull View view, float v) {
        }

        @Override
        public void onDrawerOpened(@NonNull View view) {
            // Guards both an unset listener and a device that cannot detect orientation, where
            // enabling it would deliver no events.
            if (orientationListener != null && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            // Locks the screen to landscape while still letting the sensor choose between the two
            // landscape directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Cleared only here, once the drawer is fully open, not when a slide starts or on
            // close.
            isDrawerOpening = false;
            resetRockerMode();
        }

        @Override
        public void onDrawerClosed(@NonNull View view) {
        }

        @Override
        public void onDrawerStateChanged(int i) {
        }
    }

    /**
     * Handles a finished slide gesture by closing the start drawer, rearming the slider and
     * starting the link request.
     */
    private class SlideCloseListener implements SlideView.OnSlideCompleteListener {
        @Override
        public void onSlideComplete() {
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // only queues it, so the drawer close and slider reset may still be pending when the
            // next statement runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HomePageActivity.this.drawerLayout.closeDrawer(Gravity.START);
                    // Returns the slider to its start so the gesture can be made again the next
                    // time the drawer is shown.
                    slideView.reset();
                }
            });
            // Runs on the caller's thread, outside the posted block, so the link request does not
            // wait for the drawer to close; moving it into the Runnable would tie it to the UI
            // thread and to that order.
            HomePageActivity.this.startLinkRequest();
        }
    }
}
