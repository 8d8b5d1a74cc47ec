package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.FullScreenHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.poseBall.PoseBallController;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.StickValues;
import com.fentarel.android.ob.util.VoiceReminder;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SimpleRoundCornerFrameLayout;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.drone.property.LoggingData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Home screen that turns drone telemetry, flight state and stick input into button states, status
 * text and raw stick channel values.
 */
public class HomePageActivity extends BaseActivity implements View.OnTouchListener, ParamResultListener, DroneStatusMonitor.DroneCallback, ControlListener, CallbackHolder.ProgressListener {

    public ElectronicFenceFragment panelFragment;
    public static boolean debugEnabled = false;
    private ImageView batteryIcon;
    private ImageView controllerBatteryIcon;
    private TextView altitudeText;
    private TextView distanceText;
    private TextView altitudeText2;
    private TextView distanceZText;
    private TextView distanceUnitText;
    private TextView distanceYUnitText;
    private TextView batteryText;
    private LinearLayout bottomLayout;
    private CheckBox muteCheckBox;
    private RockerView leftRocker;
    private RockerView rightRocker;
    private ImageView cameraIcon;
    private ImageView leftFeelingsIcon;
    private MyImageButton advancedButton;
    private MyImageButton goHomeButton;
    public MapFragment mapFragment;
    /**
     * While isOtaNotRequired is true, the status text shows the firmware-upgrading message instead
     * of the connection state.
     */
    private boolean isDroneAdvancedShown, isCinemaShown, isOtaNotRequired;
    private int flightState, orientationDegrees;
    private int lastStateCode;
    private SimpleRoundCornerFrameLayout mapContainer;
    private View contentView;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private PoseBallController poseBallController;
    private ImageView miniIcon;
    private DeviceHelper deviceInfoHelper;
    private AlertDialog dialog;
    private CameraOperationPanelFragment cameraOperationFragment;
    private ParamController activityPresenter;

    private TimerRequest timerRequest;
    private RangeCommand rangeRequest;
    /**
     * While set, roll and pitch input is discarded. onDrawerOpened clears it.
     */
    private boolean isDrawerOpening;


    private int batteryLevel, batteryLevel2;
    private int advanceState;
    private LoggingData loggingData;
    private boolean autoRotateLocked;
    private boolean isCalibrating;
    private TextView alertText;
    private TextView powerText;
    private ImageView connectionTypeIcon;

    private TextView gpsStatusText;
    private ImageView gpsStatusIcon;
    private TextView exitText;
    private ImageView batteryIcon2;
    private TextView droneModeText;
    private ImageView gpsIcon;
    private RelativeLayout bottomBar;
    private List<View> buttonGuideViews = new ArrayList<>();
    private List<View> textGuideViews = new ArrayList<>();
    private List<View> panelGuideViews = new ArrayList<>();


    /**
     * Places the rc-feeling icon by the same rockerViewMode rule as updateRockerLayout. With
     * rcFeeling off, both icons are hidden.
     */
    public void updateRockerViews(boolean rcFeeling) {
        if (rcFeeling) {

            if (PreferenceUtils.getInt2("rockerViewMode", -1) == 1 || PreferenceUtils.getInt2("rockerViewMode", -1) == 3) {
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


    private void refreshUi() {
        refreshAllViews();

        if (isDroneAdvancedShown) {
            updateFlightStateButtons();
            updateFlightModeText();
        }
        // The flag is set after refreshAllViews, so hideControls can only run on a later refresh,
        // never on the first.
        isCalibrating = true;
    }

    private void refreshAllViews() {

        updateConnectionState();

        updateTakeOffButtons();
        updateTelemetryText();
        updateRockerLayout();
        updateCinemaMode();

        // Controls are hidden only once calibration has been flagged and the advanced view is not
        // shown.
        if (isCalibrating && !isDroneAdvancedShown) {
            hideControls();
        }
    }

    private void updateCinemaMode() {
        // Cinema handling needs the advanced view, logging data and flight mode 6. Sub-mode 0
        // tears the cinema fragment down again.
        if (isDroneAdvancedShown && loggingData != null && advanceState == 6) {
            if (loggingData.getSubMode() == 0) {
                if (isFragmentShown("CinemaModeFragment")) {
                    resetControls();
                }

            } else {
                // The shown check keeps the cinema setup and the voice prompt from repeating on
                // every refresh.
                boolean isShown = isFragmentShown("CinemaModeFragment");
                if (!isShown) {
                    autoRotateLocked = true;
                    setAdvancedIconExit();
                    showCinemaMode();
                    batteryIcon2.setImageResource(R.mipmap.ic_drone_cinema_mode);
                    VoiceReminder.getInstance(context).speak(getString(R.string.drone_tip_start_cinema_mode));
                }
            }
        } else {
            // Leaving cinema state restores the flying-mode icon. The sub-mode 0 branch above does
            // not reset it.
            if (isFragmentShown("CinemaModeFragment")) {
                resetControls();
                batteryIcon2.setImageResource(R.mipmap.ic_drone_flying_mode);
            }
        }
    }

    private void updateConnectionState() {
        // This drops a message 18 still pending from updateFlightStateButtons, so it cannot fire
        // after the connection state changes.
        uiHandler.removeMessages(18);
        if (isDroneAdvancedShown) {
            // The OTA flag overrides the status text whether or not the drone is shown.
            // setOtaUpgrading(true) does not call back here, so there is no loop.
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
            droneModeText.setText(R.string.app_default_value);
            // Resetting to 0 on disconnect means updateCinemaMode no longer sees cinema state 6.
            this.advanceState = 0;
            alertText.setVisibility(View.GONE);
            gpsIcon.setImageResource(R.mipmap.ic_satellite);

            connectionTypeIcon.setImageResource(R.drawable.ic_wifi_signal);
            gpsStatusText.setVisibility(View.GONE);
            gpsStatusIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
        }
        // The bar follows isCinemaShown, not the connection state.
        setTopBarVisible(isCinemaShown);
    }

    private void setTopBarVisible(boolean cinemaShowFlag) {
        // Showing leaves batteryIcon's visibility untouched. Hiding also hides batteryIcon.
        if (cinemaShowFlag) {
            bottomBar.setVisibility(View.VISIBLE);
            controllerBatteryIcon.setVisibility(View.VISIBLE);

        } else {
            bottomBar.setVisibility(View.GONE);
            batteryIcon.setVisibility(View.GONE);
            controllerBatteryIcon.setVisibility(View.GONE);
        }
    }

    private void updateTakeOffButtons() {
        if (isDroneAdvancedShown) {
            // The current resource is compared first, so the same image is not set again on every
            // refresh.
            if (advancedButton.getImageResource() != R.drawable.btn_take_off_selector) {
                advancedButton.setImageResource(R.drawable.btn_take_off_selector);
            }
            if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
            }
            advancedButton.setEnabled(true);
            // Go-home is disabled while control state is 1 or the gimbal is active.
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
        if (isDroneAdvancedShown) {
            // Locale.getDefault() makes the decimal separator follow the user's locale, e.g. "0.0"
            // or "0,0".
            distanceText.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
            altitudeText.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
            distanceZText.setText(String.format(Locale.getDefault(), "%.1f", 0.0));
            distanceUnitText.setVisibility(View.VISIBLE);
            distanceYUnitText.setVisibility(View.VISIBLE);
            batteryText.setVisibility(View.VISIBLE);
        } else {
            distanceText.setText(R.string.app_default_value_zero);
            altitudeText.setText(R.string.app_default_value_zero);
            distanceZText.setText(R.string.app_default_value_zero);
            distanceUnitText.setVisibility(View.GONE);
            distanceYUnitText.setVisibility(View.GONE);
            batteryText.setVisibility(View.GONE);
        }
    }

    private void updateRockerLayout() {
        if (isDroneAdvancedShown && !isCinemaShown) {
            leftRocker.setVisibility(View.VISIBLE);
            rightRocker.setVisibility(View.VISIBLE);
            updateRockerSkins();
            // The mute box is checked whenever the rockers are shown and unchecked when they are
            // hidden.
            muteCheckBox.setChecked(true);
            muteCheckBox.setVisibility(View.VISIBLE);
            if (PreferenceUtils.getBoolean2("rcFeelingState", false)) {
                // Modes 1 and 3 put the feeling icon on the left. Any other mode, including the
                // unset default -1, uses the camera icon slot.
                if (PreferenceUtils.getInt2("rockerViewMode", -1) == 1 || PreferenceUtils.getInt2("rockerViewMode", -1) == 3) {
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
                // State 0 means not yet initialised, so init runs before start only the first
                // time.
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
        // Pending message 18 is cleared first, so at most one delayed message is ever queued.
        this.uiHandler.removeMessages(18);
        switch (flightState) {
            case 1:
                // In state 1, orientation codes 4 and 2 show the landed text and schedule message
                // 18 after 5000 ms.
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
                if (orientationDegrees == 1 || orientationDegrees == 3) {
                    dismissProgress();
                }
                // Values 5 and 6 of batteryLevel pick alternate button sets, and for them the
                // flying text is left as it was.
                if ((batteryLevel != 6 && batteryLevel != 5)) {
                    this.exitText.setText(getString(R.string.drone_running_state_flying));
                }
                if (batteryLevel == 5) {
                    if (advancedButton.getImageResource() != R.drawable.btn_start_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_start_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_stop_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_stop_go_home_selector);
                    }
                    advancedButton.setEnabled(false);
                    goHomeButton.setEnabled(true);
                } else if (batteryLevel == 6) {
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
                    if (!goHomeButton.isEnabled()) {
                        // This is reached only when go-home is currently disabled, and an already
                        // enabled button stays enabled. It is re-enabled unless getFlightState()
                        // returns 1, the IPS-only case.
                        if (getFlightState() == 1) {
                            goHomeButton.setEnabled(false);
                        } else {
                            goHomeButton.setEnabled(true);
                        }
                    }
                }
                // An active gimbal overrides every branch above and disables go-home.
                if (DeviceHelper.getInstance().isGimbalActive()) {
                    goHomeButton.setEnabled(false);
                } else {
                    goHomeButton.setEnabled(goHomeButton.isEnabled());
                }
                break;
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
                // Landing with a batteryLevel other than 5 or 6 leaves both buttons as they were.
                // Only the text and the progress change.
                if (batteryLevel == 5) {
                    if (advancedButton.getImageResource() != R.drawable.btn_start_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_start_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_stop_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_stop_go_home_selector);
                    }
                    advancedButton.setEnabled(false);
                    goHomeButton.setEnabled(true);
                } else if (batteryLevel == 6) {

                    if (advancedButton.getImageResource() != R.drawable.btn_stop_land_selector) {
                        advancedButton.setImageResource(R.drawable.btn_stop_land_selector);
                    }
                    if (goHomeButton.getImageResource() != R.drawable.btn_go_home_selector) {
                        goHomeButton.setImageResource(R.drawable.btn_go_home_selector);
                    }
                    advancedButton.setEnabled(true);
                    goHomeButton.setEnabled(false);
                }
                dismissProgress();
                break;
            default:
                break;
        }
    }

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

        if (advanceState == 6) {
            batteryIcon2.setImageResource(R.mipmap.ic_drone_cinema_mode);
        } else {
            batteryIcon2.setImageResource(R.mipmap.ic_drone_flying_mode);
        }
    }

    // Derives the flight mode code (as listed in updateFlightModeText) from the current drone data
    private int getFlightState() {
        int state;
        // Codes 1 and 2 in lastStateCode force state 2 before anything else is checked, even when
        // the drone is not shown or loggingData is null.
        if (this.lastStateCode == 1 || this.lastStateCode == 2) {
            state = 2;
        } else if (!isDroneAdvancedShown || loggingData == null) {
            state = 0;
        } else {
            int mode = loggingData.getSubMode();
            if (loggingData.hasGpsPosition()) {
                // Cinema (6) needs a GPS position, sub-mode 1 and product feature 16. Without the
                // USB controller, GPS flight always yields 3.
                if (mode == 1 && ProductManager.getInstance().isFeatureSupported(16)) {
                    state = 6;
                } else {
                    if (UsbControllerHelper.getInstance().isConnected()) {
                        boolean condition;
                        // With feature 3 the choice between 5 and 4 rests on batteryLevel2,
                        // otherwise on the DeviceHelper flight mode. Either way, 5 when the
                        // condition holds and 4 when it does not.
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
                // An IPS position without GPS yields 1. Neither position yields 2.
                state = 1;
            } else {
                state = 2;
            }

        }
        return state;
    }


    /**
     * Clearing the flag rebuilds the status text through updateConnectionState. Setting it only
     * writes the upgrading text in light yellow.
     */
    public void setOtaUpgrading(boolean upgrading) {
        isOtaNotRequired = upgrading;
        if (isOtaNotRequired) {
            exitText.setText(R.string.factory_settings_ota_upgrading_firmware);
            exitText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_yellow));
        } else {
            updateConnectionState();
        }
    }

    private void hideControls() {
        FullScreenHelper.resetView(mapContainer);
        FullScreenHelper.resetView(contentView);
        FullScreenHelper.resetView(miniIcon);
        FullScreenHelper.resetView(leftRocker);
        FullScreenHelper.resetView(rightRocker);
        FullScreenHelper.resetView(muteCheckBox);

        if (PreferenceUtils.getBoolean2("rcFeelingState", false)) {
            FullScreenHelper.resetView(cameraIcon);
        }
    }

    // Stick ratios are mapped onto raw channel values centred at 2048
    private void sendRollAxis(float ratio) {
        if (isDrawerOpening) {
            return;
        }
        // Full deflection 1.0 gives 1365 + 2048 = 3413, -1.0 gives 683 and centre 0 gives 2048.
        // The int cast truncates toward zero, so 0.5 gives 2730, not 2731. Roll is dropped while
        // isDrawerOpening is set.
        short roll = (short) (int) (ratio * 1365.0F + 2048.0F);
        deviceInfoHelper.getStickSender().setRoll(roll);
    }

    private void sendPitchAxis(float ratio) {
        if (isDrawerOpening) {
            return;
        }
        // Same mapping as roll, and also skipped while isDrawerOpening is set. Throttle and yaw
        // below have no such check and are always sent.
        short pitch = (short) (int) (ratio * 1365.0F + 2048.0F);
        deviceInfoHelper.getStickSender().setPitch(pitch);
    }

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
        if (altitudeText2 != null) {
            // -1 marks no value and shows the zero placeholder. The float compare is exact.
            if (pitchRatio == -1) {
                altitudeText2.setText(R.string.app_default_value_zero);
            } else {
                altitudeText2.setText(String.format(Locale.getDefault(), "%.1f", pitchRatio));
            }
        }

        if (distanceZText != null) {
            if (rollRatio == -1) {
                distanceZText.setText(R.string.app_default_value_zero);
            } else {
                distanceZText.setText(String.format(Locale.getDefault(), "%.1f", rollRatio));
            }
        }
    }

    @Override
    public void onThrottleChanged(boolean cinema, float throttleRatio) {
        if (altitudeText != null) {
            // Unlike the other readings, -1 here shows the default value, not the zero
            // placeholder.
            if (throttleRatio == -1) {
                altitudeText.setText(R.string.app_default_value);
            } else {
                altitudeText.setText(String.format(Locale.getDefault(), "%.1f", throttleRatio));
            }
        }
    }

    @Override
    public void onSignalChanged(int level) {
        if (alertText != null) {
            if (level == -1) {
                alertText.setText(R.string.app_default_value);
            } else {
                alertText.setText(String.valueOf(level));
            }
        }
    }

    @Override
    public void onLevelChanged(int level) {
        // Both views must exist, because each level sets the icon and the text colour together.
        if (gpsIcon == null) {
            return;
        }
        if (alertText == null) {
            return;
        }

        // Both -1 and 0 use the serious colour. Values outside -1 to 2 leave the icon and colour
        // unchanged.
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
            if (distance == -1) {
                distanceText.setText(R.string.app_default_value_zero);
            } else {
                distanceText.setText(String.format(Locale.getDefault(), "%.1f", distance));
            }
        }
    }

    @Override
    public void onPitchChanged(int level) {
        if (powerText == null) {
            return;
        }
        if (level == -1) {
            powerText.setText(R.string.app_default_value);
        } else {
            // The level is shown as a percentage, e.g. 57 becomes "57%".
            powerText.setText(level + "%");
        }
    }

    private class DrawerStateListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // The orientation listener is enabled only when the sensor can detect orientation.
            if (orientationListener != null && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Clearing the flag lets roll and pitch reach the stick sender again.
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
            // If this is called off the UI thread, the close and reset are posted.
            // startLinkRequest then runs right away and may start before the drawer has closed.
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
