/*
 * Drives a drone settings screen that reads and writes return height, altitude limit, LED mode,
 * low-battery action and three velocity limits through a ParamController, and turns manual and IPS
 * flight modes on and off through requests sent with RequestRouter. User input arrives through
 * editor actions and radio and switch listeners, is range-checked and converted to metres, and
 * then goes to the controller; each ParamResultListener callback writes the drone's value back
 * into its field. The connection mode stored in flightMode by onConnectionStateChanged decides
 * which limits apply, which inputs are enabled and whether failed reads are retried. Logging
 * broadcasts keep the two mode switches in step with the drone, and product feature checks decide
 * which sections are shown.
 */
package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.calibration.GeoCalibrationFragment;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.DynamicHomeManager;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.CodeHolder;
import com.fentarel.android.ob.util.ClickGuard;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.SettingModeUtils;
import com.fentarel.android.ob.util.UnitConverter;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.FactorySettingsItemView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.BoolFlagRequest;
import com.fentarel.android.sdk.command.ToggleRequest;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.net.RequestRouter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One object serves as the LED radio-group listener, the editor-action listener for every numeric
 * field, the parameter result sink and the low-battery switch listener, so each handler tells its
 * sources apart by view id.
 */
public class DroneSettingsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, TextView
        .OnEditorActionListener, ParamResultListener, SwitchIOS.StateChangedListener {

    /**
     * Created and started in initViews and released in onDestroyView; any lifecycle method that
     * calls it before initViews or after onDestroyView would hit a null or released controller.
     */
    private ParamController presenter;
    private SwitchIOS lowPowerRtlSwitch;
    private EditText rtlHeightInput;
    private EditText altitudeLimitInput;
    private RadioGroup ledModeGroup;
    private TextView rtlLimitLabel;
    private TextView flightHeightLimitLabel;
    private TextView geofenceTipLabel;
    private RadioButton allCloseButton;
    private RadioButton allOpenButton;
    private RadioButton tailLightButton;
    private RadioButton normalHomeButton;
    private RadioButton dynamicHomeButton;
    private LinearLayout dynamicHomeLayout;
    private EditText ascentVelocityInput;
    private EditText descentVelocityInput;
    private EditText horizontalVelocityInput;
    private TextView ascentVelocityLabel;
    private TextView descentVelocityLabel;
    private TextView horizontalVelocityLabel;
    private RelativeLayout noFlyZoneLayout;
    private RelativeLayout controlFeelLayout;
    /**
     * Holds the last value from onConnectionStateChanged: 0 means disconnected, and 1 and 2 pick
     * between the narrower and wider height limits. Every timed-out read is retried only while
     * this is not 0.
     */
    private int flightMode = 0;
    private LinearLayout angleModeLimitLayout;
    private LinearLayout flightModeLayout;
    private FactorySettingsItemView manualModeSwitch;
    private FactorySettingsItemView ipsModeSwitch;
    private ToggleRequest manualModeRequest;
    private BoolFlagRequest ipsModeRequest;
    /**
     * These start at -1, which no flow state can equal, so the first logging message always
     * updates both switches. After that a switch is touched only when the drone reports a new
     * state, so a user's pending toggle is not overwritten by the same repeated value.
     */
    private int lastIpsState = -1;
    private int lastManualState = -1;
    /**
     * The static flags are shared by every instance and read by isAnyModeForced. The switch
     * listeners set them as soon as the user toggles, before the drone answers.
     */
    private static boolean manualModeEnabled;
    private static boolean ipsModeEnabled;
    /**
     * Registered in onResume and removed in onPause and onDestroyView. When product info arrives
     * late, it re-runs the feature-dependent layout decisions that initViews made before the info
     * was known.
     */
    private ProductManager.OnProductInfoListener productInfoListener = new ProductManager.OnProductInfoListener() {

        @Override
        public void onGetProductInfo(boolean isGetCode, boolean isEnable) {
            // The layout is refreshed only when both flags are true; any other combination leaves
            // the screen as initViews set it.
            if (isEnable && isGetCode) {
                updateAngleModeVisibility();
                if (ProductManager.getInstance().isFeatureSupported(12)) {
                    presenter.requestVelParams();
                }
                updateNoFlyZoneVisibility();
                initModeSwitches();
                updateDynamicHomeLater(ProductManager.getInstance().isFeatureSupported(15));
            }
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The transport result is read from the message bundle under "resultCode"; 200 means
            // the request reached the drone, and the request object's own error code is checked
            // after that.
            final int resultCode = msg.getData().getInt("resultCode");
            switch (msg.what) {
                // Manual mode reply. On success the tip depends on the new switch position; on any
                // failure the switch is flipped back to undo the user's toggle.
                case 100:
                    if (resultCode == 200) {

                        int errno = manualModeRequest.getErrorCode();
                        // Error codes 0 and 5 both count as accepted. Any other code undoes the
                        // toggle by inverting whatever the switch shows now, which assumes the
                        // switch still shows the rejected state.
                        if (errno != 0 && errno != 5) {
                            manualModeSwitch.setSwitchChecked(!manualModeSwitch.isSwitchOn());
                        } else {
                            // The static IPS flag is synced from the IPS switch because the drone
                            // may have changed IPS state as a side effect of the manual change.
                            ipsModeEnabled = ipsModeSwitch.isSwitchOn();
                            if (manualModeSwitch.isSwitchOn()) {
                                TipsList.postInfo(getResources().getString(R.string.drone_manual_mode));
                            } else {
                                // When manual mode is turned off, the drone's flight mode is read
                                // one second later so the tip reflects the mode it settled in: 1
                                // warns about forced IPS only if IPS is still on, 4 and 5 post the
                                // angle and sport tips, and other values post nothing.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        switch (DeviceHelper.getInstance().getFlightMode()) {
                                            case 1:
                                                if (ipsModeSwitch.isSwitchOn()) {
                                                    TipsList.postTip(getResources().getString(R.string
                                                                    .drone_tip_forced_IPS_mode),
                                                            2);
                                                }
                                                break;
                                            case 4:
                                                TipsList.postTip(getResources().getString(R.string.drone_tip_angle_mode)
                                                        , 2);
                                                break;
                                            case 5:
                                                TipsList.postTip(getResources().getString(R.string.drone_tip_sport_mode)
                                                        , 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    } else {
                        // A transport failure, such as resultCode 408, also flips the switch back,
                        // the same as a rejected error code.
                        manualModeSwitch.setSwitchChecked(!manualModeSwitch.isSwitchOn());
                    }
                    break;
                // IPS mode reply, handled like the manual branch with the roles swapped: success
                // syncs the manual flag, and failure inverts the IPS switch.
                case 200:
                    if (resultCode == 200) {
                        int errno = ipsModeRequest.getErrorCode();
                        if (errno != 0 && errno != 5) {
                            ipsModeSwitch.setSwitchChecked(!ipsModeSwitch.isSwitchOn());
                        } else {
                            manualModeEnabled = manualModeSwitch.isSwitchOn();
                            if (ipsModeSwitch.isSwitchOn()) {
                                TipsList.postTip(getResources().getString(R.string.drone_tip_forced_IPS_mode),
                                        2);
                            } else {
                                // After IPS is turned off, flight mode 2 posts the manual-mode
                                // notice only if the manual switch is both enabled and on, while
                                // modes 4 and 5 post the same angle and sport tips as the manual
                                // branch.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        switch (DeviceHelper.getInstance().getFlightMode()) {
                                            case 2:
                                                if (manualModeSwitch.isSwitchEnabled()
                                                        && manualModeSwitch.isSwitchOn()) {
                                                    TipsList.postInfo(getResources().getString(R.string
                                                            .drone_manual_mode));
                                                }
                                                break;
                                            case 4:
                                                TipsList.postTip(getResources().getString(R.string.drone_tip_angle_mode)
                                                        , 2);
                                                break;
                                            case 5:
                                                TipsList.postTip(getResources().getString(R.string.drone_tip_sport_mode)
                                                        , 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    } else {
                        ipsModeSwitch.setSwitchChecked(!ipsModeSwitch.isSwitchOn());
                    }
                    break;

            }
        }
    };
    /**
     * DynamicHomeManager calls this when the home mode changes; the radio update is posted through
     * the handler instead of being done inside the callback.
     */
    private DynamicHomeManager.OnChangeListener modeListener = () -> scheduleHomeModeSync();

    /**
     * Handles logging-data broadcasts and drives both mode switches from the drone's reported flow
     * states. A state of 1 checks a switch, 0 unchecks it, and any other byte leaves it unchanged
     * but is still recorded as the last state.
     */
    private BroadcastReceiver loggingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getAction()) && intent.getExtras() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA":
                        // The LoggingData parcel is read from the extras under the key shown; the
                        // earlier check only proves that an extras bundle exists, not that this
                        // key is present.
                        LoggingData loggingData = (LoggingData)intent.getParcelableExtra
                                ("drone_data_logging_data_gimbal_pitch");
                        byte ipsFlowState = loggingData.getIpsFlowState();
                        byte manualFlowState = loggingData.getManualFlowState();
                        boolean isConnected = UsbControllerHelper.getInstance().isConnected();
                        DeviceHelper.getInstance().isConnected();
                        // The IPS state is applied whether or not the controller is connected,
                        // while the manual state below waits for a connected controller.
                        if (lastIpsState != ipsFlowState) {
                            if (ipsFlowState == 1) {
                                ipsModeSwitch.setSwitchChecked(true);
                            } else if (ipsFlowState == 0) {
                                ipsModeSwitch.setSwitchChecked(false);
                            }
                            lastIpsState = ipsFlowState;
                        }

                        // With no controller, the manual state is neither applied nor recorded, so
                        // the first message after the controller reconnects applies it even if the
                        // value did not change meanwhile.
                        if (isConnected) {
                            if (lastManualState != manualFlowState) {
                                if (manualFlowState == 1) {
                                    manualModeSwitch.setSwitchChecked(true);
                                } else if (manualFlowState == 0) {
                                    manualModeSwitch.setSwitchChecked(false);
                                }
                                lastManualState = manualFlowState;
                            }
                        } else {
                            manualModeSwitch.setSwitchEnabled(false);
                        }

                        // This runs after the block above and has the final say on whether each
                        // switch is enabled. Both switches need the drone on the ground (landed state 1), and manual also
                        // needs the controller.
                        if (DeviceHelper.getInstance().getLandedState() == 1) {
                            ipsModeSwitch.setSwitchEnabled(true);
                            if (isConnected) {
                                manualModeSwitch.setSwitchEnabled(true);
                            } else {
                                manualModeSwitch.setSwitchEnabled(false);
                            }
                        } else {
                            manualModeSwitch.setSwitchEnabled(false);
                            ipsModeSwitch.setSwitchEnabled(false);
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Builds the fragment with an empty argument bundle; no settings are passed in and everything
     * is loaded from the drone after creation.
     */
    public static DroneSettingsFragment newInstance() {
        DroneSettingsFragment fragment = new DroneSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds the recalibration button so that it opens its screen in the same container that the
     * no-fly-zone and control-feel screens use.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // 设置重新校准的点击事件
        GeoCalibrationFragment.bindOpenButton(view.findViewById(R.id.calibration_button),
                getActivity(), R.id.ota_fragment_container);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The guard is needed because greenrobot EventBus throws if an already registered
        // subscriber is registered again, which could happen if the activity is recreated while
        // this instance is kept.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Hiding and showing the fragment replaces a full pause and resume here. Hiding saves the
     * current form values to preferences, and showing refreshes the range labels and reloads
     * values from the drone.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 当该页面被隐藏时,将参数存入缓存
        if (hidden) {
            //低电量返航
            PreferenceUtils.putInt("LowPowerRtl", lowPowerRtlSwitch.isSwitchOn() ? 3 : 0);
            // LED模式
            switch (ledModeGroup.getCheckedRadioButtonId()) {
                // The stored LED codes 0, 1 and 2 match the values onCheckedChanged sends to the
                // presenter for the same buttons; when no button is checked, the id is -1 and
                // nothing is saved.
                case R.id.rb_all_close:
                    PreferenceUtils.putInt("LEDMode", 0);
                    break;
                case R.id.rb_all_open:
                    PreferenceUtils.putInt("LEDMode", 1);
                    break;
                case R.id.rb_tail_light:
                    PreferenceUtils.putInt("LEDMode", 2);
                    break;
                default:
                    break;
            }

            // 保存返航高度参数
            if (!TextUtils.isEmpty(rtlHeightInput.getText().toString())) {
                // Only non-empty text is saved, so a field emptied by resetAndDisableInputs keeps
                // the previous cached height. Text that is not a number makes Float.valueOf throw.
                PreferenceUtils.putFloat("RTLAlt", Float.valueOf(rtlHeightInput.getText().toString()));
            }
            // 保存飞行高度参数
            if (!TextUtils.isEmpty(altitudeLimitInput.getText().toString())) {
                PreferenceUtils.putFloat("AltitudeLimit", Float.valueOf(altitudeLimitInput.getText()
                        .toString()));
            }
        } else {
            // The labels are rebuilt because the unit setting may have changed while the page was
            // hidden; flightMode picks which height range they show.
            refreshLimitLabels(flightMode);
            // Height and LED parameters are requested only while connected, since with flightMode
            // 0 the fields are disabled and empty.
            if (flightMode != 0) {
                presenter.requestAltParams();
            }

            // Velocity limits are requested whenever the product supports feature 12, regardless
            // of flightMode, matching the condition that shows the angle-mode limit layout.
            if (ProductManager.getInstance().isFeatureSupported(12)) {
                presenter.requestVelParams();
            }

        }
    }

    /**
     * 加载布局.
     */
    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_drone_settings1);
    }

    /**
     * Looks up every view and decides section visibility from the product features known at this
     * moment; the product info listener repeats these checks later. The controller is created
     * last, so its callbacks find all fields already assigned.
     */
    @Override
    protected void initViews() {
        lowPowerRtlSwitch = (SwitchIOS) findView(R.id.sw_low_power_rtl);
        rtlHeightInput = (EditText) findView(R.id.et_rtl_height);
        altitudeLimitInput = (EditText) findView(R.id.et_altitude_limit);
        ledModeGroup = (RadioGroup) findView(R.id.rg_led_mode);
        rtlLimitLabel = (TextView) findView(R.id.tv_rtl_limit);
        flightHeightLimitLabel = (TextView) findView(R.id.tv_flight_height_limit);
        geofenceTipLabel = (TextView) findView(R.id.tv_geofence_activated_tip);
        allCloseButton = (RadioButton) findView(R.id.rb_all_close);
        allOpenButton = (RadioButton) findView(R.id.rb_all_open);
        tailLightButton = (RadioButton) findView(R.id.rb_tail_light);
        normalHomeButton = (RadioButton) findView(R.id.rb_normal_home);
        dynamicHomeButton = (RadioButton) findView(R.id.rb_dynamic_home);
        flightModeLayout = (LinearLayout) findView(R.id.flight_mode_layout);
        manualModeSwitch = (FactorySettingsItemView) findView(R.id.manual_mode_switch_view);
        ipsModeSwitch = (FactorySettingsItemView) findView(R.id.ips_mode_switch_view);
        dynamicHomeLayout = (LinearLayout) findView(R.id.ll_dynamic_home_parent);
        manualModeSwitch.setTitle(getResources().getString(R.string.settings_manual_mode));
        ipsModeSwitch.setTitle(getResources().getString(R.string.settings_ips_mode));
        angleModeLimitLayout = (LinearLayout) findView(R.id.linear_angle_mode_velocity_limit);
        ascentVelocityInput = (EditText) findView(R.id.et_max_vertical_ascent_velocity);
        descentVelocityInput = (EditText) findView(R.id.et_max_vertical_descent_velocity);
        horizontalVelocityInput = (EditText) findView(R.id.et_max_horizontal_velocity);
        ascentVelocityLabel = (TextView) findView(R.id.tv_max_vertical_ascent_velocity);
        descentVelocityLabel = (TextView) findView(R.id.tv_max_vertical_descent_velocity);
        horizontalVelocityLabel = (TextView) findView(R.id.tv_max_horizontal_velocity);
        noFlyZoneLayout = (RelativeLayout) findView(R.id.rl_no_fly_zone);
        controlFeelLayout = (RelativeLayout) findView(R.id.rl_control_feel);
        // These visibility checks rely on product info that may not be loaded yet;
        // productInfoListener repeats the checks for features 11, 12 and the mode switches, but
        // not for feature 13.
        updateNoFlyZoneVisibility();
        updateAngleModeVisibility();
        updateControlFeelVisibility();
        initModeSwitches();

        presenter = new ParamController(this);
        presenter.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        ProductManager.getInstance().addProductInfoListener(productInfoListener);
        updateDynamicHomeLater(ProductManager.getInstance().isFeatureSupported(15));
    }

    @Override
    public void onPause() {
        super.onPause();
        ProductManager.getInstance().removeProductInfoListener(productInfoListener);
    }

    /**
     * Attaches the listeners after the views exist. The altitude-limit field is attached only
     * through setAltitudeLimitEnabled, because that method adds or removes its editor listener
     * together with its enabled state.
     */
    @Override
    protected void bindListeners() {
        rtlHeightInput.setOnEditorActionListener(this);
        noFlyZoneLayout.setOnClickListener((view) -> onNoFlyZoneClicked(view));
        controlFeelLayout.setOnClickListener((view) -> onControlFeelClicked(view));
        // 电子围栏激活时，将飞行高度设为不可编辑状态
        if (((HomePageActivity)getActivity()).mapFragment.isMapReady()) {
            // Disabling also removes the editor listener, so pressing done on this field sends
            // nothing to the drone while it is locked.
            setAltitudeLimitEnabled(false);
            geofenceTipLabel.setVisibility(View.VISIBLE);
            flightHeightLimitLabel.setGravity(Gravity.NO_GRAVITY);
        } else {
            // When the map is not ready, the speech state in refreshAltitudeLimitState decides
            // whether the altitude field can be edited.
            refreshAltitudeLimitState();
            geofenceTipLabel.setVisibility(View.GONE);
            // 垂直居中
            flightHeightLimitLabel.setGravity(Gravity.CENTER_VERTICAL);
        }
        ledModeGroup.setOnCheckedChangeListener(this);
        lowPowerRtlSwitch.setOnStateChangedListener(this);
        ascentVelocityInput.setOnEditorActionListener(this);
        descentVelocityInput.setOnEditorActionListener(this);
        horizontalVelocityInput.setOnEditorActionListener(this);
        dynamicHomeButton.setOnClickListener(this);
        normalHomeButton.setOnClickListener(this);
        // The radio pair is set from the manager's state once at bind time, and from then on
        // modeListener keeps it in step whenever the manager reports a change.
        scheduleHomeModeSync();
        DynamicHomeManager.getInstance().addChangeListener(modeListener);
    }

    private void onNoFlyZoneClicked(View view) {
        openNoFlyZoneFragment();
    }

    private void onControlFeelClicked(View view) {
        openControlFeelFragment();
    }

    /**
     * Posting defers the radio update to a later handler pass, so the check happens after the
     * caller's current work ends rather than inside it.
     */
    private void scheduleHomeModeSync() {
        handler.post(() -> syncHomeModeButton());
    }

    /**
     * Exactly one of the two home buttons is checked from the manager's flag; the method never
     * unchecks one directly, so it relies on the two buttons sharing a radio group.
     */
    private void syncHomeModeButton() {
        if (DynamicHomeManager.getInstance().isHomeEnabled()) {
            dynamicHomeButton.setChecked(true);
        } else {
            normalHomeButton.setChecked(true);
        }
    }

    /**
     * Visibility changes go through the handler so that callers on other threads, such as the
     * product info listener, do not touch the layout directly.
     */
    private void updateDynamicHomeLater(boolean show) {
        handler.post(() -> setDynamicHomeVisible(show));
    }

    private void setDynamicHomeVisible(boolean show) {
        dynamicHomeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The click only sends the home request to the manager; the radio state shown afterwards comes
     * from the manager's change callback through syncHomeModeButton.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rb_dynamic_home:
                DynamicHomeManager.getInstance().requestHome();
                break;
            case R.id.rb_normal_home:
                DynamicHomeManager.getInstance().stopDynamicHome();
                break;
        }
    }

    /**
     * Routes the keyboard done action from each numeric field to its validator. Every field shares
     * this handler, so the view id decides which parameter is written.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.et_rtl_height:
                // 如果键盘点击确认按钮
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateRtlHeight(v);
                }
                break;
            case R.id.et_altitude_limit:
                // 如果点击确认按钮
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAltitudeLimit(v);
                }
                break;
            case R.id.et_max_vertical_ascent_velocity:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAscentVelocity(v);
                }
                break;
            case R.id.et_max_vertical_descent_velocity:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateDescentVelocity(v);
                }
                break;
            case R.id.et_max_horizontal_velocity:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateHorizontalVelocity(v);
                }
                break;
        }
        // Returning true consumes every editor action from these fields, including ones other than
        // done, so the keyboard does not run its default action for them.
        return true;
    }

    /**
     * Shows the manual and IPS switches only if the product supports feature 5 or 6. The switches
     * get their enabled state and their toggle handlers only if the drone is connected when this
     * runs; otherwise they keep whatever state they had.
     */
    private void initModeSwitches() {
        if (!ProductManager.getInstance().isFeatureSupported(5)
                && !ProductManager.getInstance().isFeatureSupported(6)) {
            flightModeLayout.setVisibility(View.GONE);
        } else {
            // The logging receiver is registered here and not in a lifecycle method, so switch
            // syncing starts only for products that show the flight mode section. It is
            // unregistered in onDestroy.
            registerLoggingReceiver();
            boolean droneConnected = DeviceHelper.getInstance().isConnected();
            boolean remoteConnected = UsbControllerHelper.getInstance().isConnected();
            // On the ground (landed state 1) IPS can be enabled, and manual can be enabled only if
            // the controller is also connected; in the air both stay disabled.
            if (droneConnected) {
                if (DeviceHelper.getInstance().getLandedState() == 1) {
                    manualModeSwitch.setSwitchEnabled(true);
                    ipsModeSwitch.setSwitchEnabled(true);
                    if (remoteConnected) {
                        manualModeSwitch.setSwitchEnabled(true);
                    } else {
                        manualModeSwitch.setSwitchEnabled(false);
                    }
                } else {
                    manualModeSwitch.setSwitchEnabled(false);
                    ipsModeSwitch.setSwitchEnabled(false);
                }
                // Turning a mode on goes through a confirmation dialog first, while turning it off
                // sends the request right away. In both cases the static flag changes at once,
                // before the drone answers.
                manualModeSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
                    @Override
                    public void onSwitchedOn() {
                        showFlightModeWarning(100, true);
                        manualModeEnabled = true;
                    }

                    @Override
                    public void onSwitchedOff() {
                        sendManualModeRequest(false);
                        manualModeEnabled = false;

                    }
                });
                ipsModeSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
                    @Override
                    public void onSwitchedOn() {
                        showFlightModeWarning(200, true);
                        ipsModeEnabled = true;
                    }
                    @Override
                    public void onSwitchedOff() {
                        sendIpsModeRequest(false);
                        ipsModeEnabled = false;
                    }

                });
            }
        }
    }

    //显示提示框
    private void showFlightModeWarning(final int switchId, final boolean state) {
        // Builds a confirmation dialog for turning a mode on. switchId uses the same 100 and 200
        // codes as the handler, so one method serves both switches.
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.settings_flight_mode_warning_title);
        dialog.setMessageRes(R.string.settings_flight_mode_warning_message);
        dialog.setCancelable(false);
        dialog.setMessageGravity(Gravity.START);
        // Cancel flips the switch back with the same inversion the handler uses on failure,
        // undoing the toggle that opened the dialog; the static flag the listener already set is
        // left unchanged.
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchId == 100) {
                    manualModeSwitch.setSwitchChecked(!manualModeSwitch.isSwitchOn());
                } else if (switchId == 200) {
                    ipsModeSwitch.setSwitchChecked(!ipsModeSwitch.isSwitchOn());
                }
                dialog.dismiss();
            }
        });

        // Confirm sends the request with the requested state, and the handler then confirms the
        // switch or reverts it depending on the drone's answer.
        dialog.setPositiveButton(getResources().getString(R.string.app_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchId == 100) {
                    sendManualModeRequest(state);
                } else if (switchId == 200) {
                    sendIpsModeRequest(state);
                }
                dialog.dismiss();

            }
        });


    }

    /**
     * True when either flag is set. Since the flags are static and updated on toggle, a value can
     * be reported before the drone has accepted it.
     */
    public static boolean isAnyModeForced() {
        return manualModeEnabled || ipsModeEnabled;
    }

    /**
     * 打开禁飞区界面.
     */
    private void openNoFlyZoneFragment() {
        // ClickGuard drops a second tap arriving too soon after the first, so one tap cannot push
        // the screen twice.
        if (getActivity() == null || ClickGuard.isDoubleClick()) {
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim
                .right_slide_in, R.anim.right_slide_out);
        // The new screen is added on top of this one instead of replacing it, and the back-stack
        // entry lets back return here with this fragment's state intact.
        transaction.add(R.id.ota_fragment_container, NoFlyZoneFragment.newInstance(), "NoFlyZoneFragment");
        transaction.addToBackStack("NoFlyZoneFragment");
        transaction.commit();
        if (getActivity() != null) {
            ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
        }
    }

    /**
     * 根据产品是否支持禁飞区功能,来更新UI界面.
     */
    private void updateNoFlyZoneVisibility() {
        // Feature 11 alone decides whether the no-fly-zone row is shown; the update only works
        // once noFlyZoneLayout has been found in initViews.
        if (ProductManager.getInstance().isFeatureSupported(11)) {
            noFlyZoneLayout.setVisibility(View.VISIBLE);
        } else {
            noFlyZoneLayout.setVisibility(View.GONE);
        }
    }

    private void updateAngleModeVisibility() {
        if (ProductManager.getInstance().isFeatureSupported(12)) {
            angleModeLimitLayout.setVisibility(View.VISIBLE);
        } else {
            angleModeLimitLayout.setVisibility(View.GONE);
        }
    }

    private void updateControlFeelVisibility() {
        if (ProductManager.getInstance().isFeatureSupported(13)) {
            controlFeelLayout.setVisibility(View.VISIBLE);
        } else {
            controlFeelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Listens on the local broadcast manager for the logging-data action only; the receiver
     * ignores any intent without an action or extras.
     */
    private void registerLoggingReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA");
        LocalBroadcastManager.getInstance(context).registerReceiver(loggingReceiver, filter);
    }

    /**
     * A new request object is kept in the field so the handler can read its error code when the
     * reply arrives; a second toggle before the first reply replaces it.
     */
    private void sendManualModeRequest(boolean state) {
        manualModeRequest = new ToggleRequest(state);
        RequestRouter.dispatch(getActivity(), manualModeRequest, handler.obtainMessage(100));
    }

    private void sendIpsModeRequest(boolean state) {
        ipsModeRequest = new BoolFlagRequest(state);
        RequestRouter.dispatch(getActivity(), ipsModeRequest, handler.obtainMessage(200));
    }

    /**
     * Checks the typed altitude limit against the current mode's range and the return height, then
     * writes it directly or after a confirmation. Empty text does not write anything; it reloads
     * the drone's value into the field.
     */
    private void validateAltitudeLimit(TextView v) {
        String text = v.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            //如果输入文本非空
            float input = Float.valueOf(text);
            float altitude;
            // In imperial mode the input is converted to metres before any check, so every range
            // below is in metres.
            if (!SettingModeUtils.isUniteSettingMode()) { // 如果系统当前使用英制,则将英制单位换算为公制,然后提交到飞机
                altitude = UnitConverter.feetToMeters(input);
            } else {
                altitude = input;
            }
            // The return height is read as typed, in the same unit as this input, and compared
            // with the raw input below rather than the converted altitude.
            String rtlHeight = rtlHeightInput.getText().toString();

            // Over 120 m the value needs confirmation. In mode 1 the upper bound is 80, so
            // anything over 120 is rejected; in mode 2, entering 300 m passes the 20 to 500 check
            // and opens the confirmation dialog.
            if (altitude > 120) {
                // 超过120米时需要用户确认
                if (altitude > (isSecondFlightMode()? 500 : 80) || altitude < 20) {
                    // 超出范围，弹出提示，并且不提交到飞机
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));

                } else {
                    // 限高不得低于返航高度
                    if (!TextUtils.isEmpty(rtlHeight) && input < Float.valueOf(rtlHeight)) {
                        TipsList.postInfo(getResources().getString(R.string
                                        .drone_return_home_height_invalid_limit_tips));
                        return;
                    }
                    confirmHeightChange(R.string.str_warning_drone_set_max_height, altitude);
                }
            } else {
                // Up to 120 m the same 20 to 500 range applies in mode 2, and 20 to 80 in mode 1:
                // 100 m is accepted in mode 2 and rejected in mode 1.
                if (altitude > (isSecondFlightMode()? 500 : 80) || altitude < 20) {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                    return;
                } else {
                    // 限高不得低于返航高度
                    if (!TextUtils.isEmpty(rtlHeight) && input < Float.valueOf(rtlHeight)) {
                        TipsList.postInfo(getResources().getString(R.string
                                        .drone_return_home_height_invalid_limit_tips));
                        return;
                    }
                    // The value is written without asking, and the drone's reply arrives in
                    // onMaxAltSet, which rewrites the field with the value the drone reports.
                    presenter.setMaxAltitude(altitude);
                }
            }
        } else {
            // 如果输入文本为空，则请求最高飞行高度
            presenter.requestMaxAltitude();
        }
    }

    /**
     * Validates the return height in metres: 20 to 120 in mode 2 and 20 to 80 otherwise, so 100 m
     * is refused in mode 1. It must also not exceed the altitude-limit field.
     */
    private void validateRtlHeight(TextView v) {
        String text = v.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            float input = Float.valueOf(text);
            float height;
            if (!SettingModeUtils.isUniteSettingMode()) {
                //  转换成公制
                height = UnitConverter.feetToMeters(input);
            } else {
                height = input;
            }

            if (height > (isSecondFlightMode()? 120 : 80) || height < 20) {
                TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                return;
            }
            // 返航高度不得高于限高
            String altitudeLimit = altitudeLimitInput.getText().toString();

            // The limit comparison uses both raw inputs in the displayed unit, so it works in feet
            // or metres as long as both fields share the same unit.
            if (!TextUtils.isEmpty(altitudeLimit) && input > Float.valueOf(altitudeLimit)) {
                TipsList.postInfo(getResources().getString(R.string.drone_return_home_height_invalid_return_tip));
                return;
            }
            presenter.setRtlReturnAlt(height);
        } else {
            // 如果输入为空，则请求返航高度
            presenter.requestRtlReturnAlt();
        }
    }

    /**
     * Range-checks the ascent speed in the displayed unit, 3 to 13 ft/s or 1 to 4 m/s, then
     * converts to metres per second before writing. The descent validator below follows the same
     * steps.
     */
    private void validateAscentVelocity(TextView v) {
        String text = v.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            float input = Float.valueOf(text);
            // The check happens before conversion, so the feet bounds are the ones shown in the
            // labels, not converted from the metric bounds.
            if (!SettingModeUtils.isUniteSettingMode()) {
                if (input > 13 || input < 3) {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                    return;
                }
            } else {
                if (input > 4 || input < 1) {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                    return;
                }
            }
            if (!SettingModeUtils.isUniteSettingMode()) {
                input = UnitConverter.feetToMeters(input);
                //  转换成公制
            }
            presenter.setZVelUp(input);
        } else {
            // 如果输入为空，则请求上升速度
            presenter.requestZVelUp();
        }
    }

    private void validateDescentVelocity(TextView v) {
        String text = v.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            float input = Float.valueOf(text);
            if (!SettingModeUtils.isUniteSettingMode()) {
                if (input > 13 || input < 3) {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                    return;
                }
            } else {
                if (input > 4 || input < 1) {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                    return;
                }
            }
            if (!SettingModeUtils.isUniteSettingMode()) {
                input = UnitConverter.feetToMeters(input);
                //  转换成公制
            }
            presenter.setZVelDown(input);
        } else {
            //  如果输入为空，则请求下降速度
            presenter.requestZVelDown();
        }
    }

    /**
     * Horizontal speed follows the same pattern with wider bounds: 3 to 33 ft/s or 1 to 10 m/s,
     * matching the numbers refreshLimitLabels prints.
     */
    private void validateHorizontalVelocity(TextView v) {
        String text = v.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            float input = Float.valueOf(text);
            if (!SettingModeUtils.isUniteSettingMode()) {
                if (input > 33 || input < 3) {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                    return;
                }
            } else {
                if (input > 10 || input < 1) {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                    return;
                }
            }
            if (!SettingModeUtils.isUniteSettingMode()) {
                input = UnitConverter.feetToMeters(input);
                //  转换成公制
            }
            presenter.setManualVel(input);
        } else {
            //  如果输入为空，则请求水平速度
            presenter.requestManualVel();
        }
    }

    /**
     * Mode 2 is the wider-limit mode, and every range check above uses this test to choose between
     * its bound and the mode 1 bound.
     */
    private boolean isSecondFlightMode() {
        return this.flightMode == 2;
    }

    /**
     * Sends the LED mode for a user selection: 0 all off, 1 all on, 2 tail light. An id of -1 from
     * clearing the group falls to default and sends nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.rg_led_mode) {
            switch (checkedId) {
                case R.id.rb_tail_light:
                    presenter.setLedMode(2);
                    break;
                case R.id.rb_all_open:
                    presenter.setLedMode(1);
                    break;
                case R.id.rb_all_close:
                    presenter.setLedMode(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 重置页面数据,禁用所有表单输入框.
     */
    private void resetAndDisableInputs() {
        // Used on disconnect: clearing the fields avoids showing stale drone values, and disabling
        // them stops input that could not be sent anyway.
        rtlHeightInput.setText(null);
        altitudeLimitInput.setText(null);
        rtlHeightInput.setEnabled(false);
        altitudeLimitInput.setEnabled(false);
        lowPowerRtlSwitch.setEnabled(false);
        tailLightButton.setEnabled(false);
        allOpenButton.setEnabled(false);
        allCloseButton.setEnabled(false);
        ascentVelocityInput.setText(null);
        ascentVelocityInput.setEnabled(false);
        descentVelocityInput.setText(null);
        descentVelocityInput.setEnabled(false);
        horizontalVelocityInput.setText(null);
        horizontalVelocityInput.setEnabled(false);
        // This clear runs with the listener attached, but the resulting -1 id is ignored by
        // onCheckedChanged, so nothing is sent.
        ledModeGroup.check(-1);
    }

    /**
     * 更新UI状态,使能用户输入.
     */
    private void enableInputs() {
        // Runs the speech check for the altitude field instead of enabling it directly, so the
        // field stays locked while speech is active even after reconnecting.
        refreshAltitudeLimitState();
        rtlHeightInput.setEnabled(true);
        lowPowerRtlSwitch.setEnabled(true);
        tailLightButton.setEnabled(true);
        allOpenButton.setEnabled(true);
        allCloseButton.setEnabled(true);
        ascentVelocityInput.setEnabled(true);
        descentVelocityInput.setEnabled(true);
        horizontalVelocityInput.setEnabled(true);
    }

    /**
     * 设置最高飞行高度的enable属性.
     */
    private void setAltitudeLimitEnabled(boolean enabled) {
        // The editor listener is switched together with the enabled flag and the grey or dark text
        // colour, so a disabled field can neither be edited nor submitted.
        if (enabled) {
            altitudeLimitInput.setOnEditorActionListener(this);
            altitudeLimitInput.setEnabled(true);
            altitudeLimitInput.setTextColor(getResources().getColor(R.color.app_color_dark));

        } else {
            altitudeLimitInput.setOnEditorActionListener(null);
            altitudeLimitInput.setEnabled(false);
            altitudeLimitInput.setTextColor(getResources().getColor(R.color.white50));
        }
    }

    /**
     * 刷新设置最高飞行高度的状态.
     */
    private void refreshAltitudeLimitState() {
        // Speech being active takes priority, and a null activity counts as not active, which
        // enables the field.
        if (null != getActivity() && ((HomePageActivity)getActivity()).isSpeechActive()) {
            setAltitudeLimitEnabled(false);
        } else {
            setAltitudeLimitEnabled(true);
        }
    }

    /**
     * Shows the drone's altitude limit in the current unit, rounded up to a whole number. A
     * negative value is the timeout marker: the field keeps its text and only the keyboard is
     * hidden.
     */
    private void setAltitudeLimitValue(float altitudeLimit) {
        int altitudeLimitValue = 0;
        if (altitudeLimit < 0) {
            hideKeyboard();
            return;
        }

        if (!SettingModeUtils.isUniteSettingMode()) {
            altitudeLimitValue = UnitConverter.ceilToInt(UnitConverter.metersToFeet(altitudeLimit));
            // The labels advertise 262 ft and 1640 ft as maxima, so rounded-up conversions of 263
            // and 1641 are pulled down by one to match them and to pass the feet-side checks when
            // resubmitted.
            if (altitudeLimitValue == 263 || altitudeLimitValue == 1641) {
                altitudeLimitValue -= 1;
            }
        } else {
            // In metric the value is also rounded up, so 79.2 m shows as 80.
            altitudeLimitValue = UnitConverter.ceilToInt(altitudeLimit);
        }

        altitudeLimitInput.setText(Integer.toString(altitudeLimitValue));
        hideKeyboard();
    }

    private void setLedMode(int ledMode) {
        // The listener is removed while checking, so showing the drone's value does not trigger
        // onCheckedChanged and send the same mode back. A -1 value leaves the selection unchanged.
        ledModeGroup.setOnCheckedChangeListener(null);

        switch (ledMode) {
            case 1:
                ledModeGroup.check(R.id.rb_all_open);
                break;
            case 2:
                ledModeGroup.check(R.id.rb_tail_light);
                break;
            case 0:
                ledModeGroup.check(R.id.rb_all_close);
                break;
            default:
                break;
        }
        ledModeGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Maps the drone's low-battery action to the switch: 3 on, 0 off, -1 (timeout) unchanged, and
     * any other value on. This matches the 3 and 0 that onSwitchedOn and onSwitchedOff send.
     */
    private void setLowPowerRtlState(int lowPowerRtl) {
        switch (lowPowerRtl) {
            case 3:
                lowPowerRtlSwitch.setState(true);
                break;
            case 0:
                lowPowerRtlSwitch.setState(false);
                break;
            case -1:
                break;
            default:
                lowPowerRtlSwitch.setState(true);
                break;
        }

        // The listener is set again after every result, including the timeout case, so the switch
        // keeps forwarding user toggles to setLowBatAction.
        lowPowerRtlSwitch.setOnStateChangedListener(this);
    }

    private void setRtlHeightValue(float rtlHeight) {
        int rtlHeightValue = 0;
        if (rtlHeight < 0) {
            hideKeyboard();

            return;
        }

        if (!SettingModeUtils.isUniteSettingMode()) {
            rtlHeightValue = UnitConverter.ceilToInt(UnitConverter.metersToFeet(rtlHeight));
            // Besides 263 and 1641, a return height of 394 ft is lowered to 393 ft, the upper
            // bound shown for return height in mode 2.
            if (rtlHeightValue == 263 || rtlHeightValue == 1641 || rtlHeightValue == 394) {
                rtlHeightValue -= 1;
            }
        } else {
            rtlHeightValue = UnitConverter.ceilToInt(rtlHeight);
        }

        rtlHeightInput.setText(Integer.toString(rtlHeightValue));
        hideKeyboard();
    }

    private void setAscentValue(float zVelUp) {


        // Negative values are the timeout marker set by the callbacks; the field keeps its last
        // text.
        if (zVelUp < 0) {
            hideKeyboard();

            return;
        }

        // In imperial the rounded-up feet value is kept in the float; 14 is reduced to 13 so it
        // stays within the 3 to 13 ft/s input range.
        if (!SettingModeUtils.isUniteSettingMode()) {
            zVelUp = UnitConverter.ceilToInt(UnitConverter.metersToFeet(zVelUp));
            if (zVelUp == 14) {
                zVelUp--;
            }
        } else {
            // Metric values below 1 are shown as 1, the input minimum; other values are truncated
            // by the int cast below, so 2.7 m/s shows as 2.
            if (zVelUp < 1) {
                zVelUp = 1;
            }
        }

        ascentVelocityInput.setText(Integer.toString((int) zVelUp));

        hideKeyboard();
    }

    /**
     * Same display rules as the ascent speed, using the same 13 ft/s cap and the same metric
     * minimum of 1.
     */
    private void setDescentValue(float zVelDn) {
        if (zVelDn < 0) {
            hideKeyboard();

            return;
        }
        if (!SettingModeUtils.isUniteSettingMode()) {
            zVelDn = UnitConverter.ceilToInt(UnitConverter.metersToFeet(zVelDn));
            if (zVelDn == 14) {
                zVelDn--;
            }
        } else {
            if (zVelDn < 1) {
                zVelDn = 1;
            }
        }

        descentVelocityInput.setText(Integer.toString((int) zVelDn));

        hideKeyboard();
    }

    /**
     * Horizontal speed uses 33 ft/s as its cap, so a rounded-up 34 becomes 33; in metric, values
     * below 1 are shown as 1 and fractions are truncated.
     */
    private void setHorizontalValue(float manualVel) {
        if (manualVel < 0) {
            hideKeyboard();
            return;
        }

        if (!SettingModeUtils.isUniteSettingMode()) {
            manualVel = UnitConverter.ceilToInt(UnitConverter.metersToFeet(manualVel));
            if (manualVel == 34) {
                manualVel--;
            }
        } else {
            if (manualVel < 1) {
                manualVel = 1;
            }
        }
        horizontalVelocityInput.setText(Integer.toString((int) manualVel));
        hideKeyboard();
    }

    /**
     * Every field lives in the same window, so the return-height field's token hides the keyboard
     * whichever input had focus.
     */
    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(rtlHeightInput.getWindowToken(), 0);
        }
    }

    /**
     * Only 200 and the timeout code change the field; any other result code is ignored and the
     * field keeps its text. A write that times out is not retried.
     */
    @Override
    public void onRtlReturnAltSet(int resultCode, float param) {
        if (resultCode == 200) {
            setRtlHeightValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setRtlHeightValue(-1);
        }
    }

    @Override
    public void onRtlReturnAltGet(int resultCode, float param) {
        // A read that times out is requested again while connected, so reads repeat until they
        // succeed or flightMode drops to 0. All the other get callbacks below work the same way.
        if (resultCode == 200) {
            setRtlHeightValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setRtlHeightValue(-1);
            if (flightMode != 0) {
                presenter.requestRtlReturnAlt();
            }
        }
    }

    /**
     * The value from a successful write is the one the drone reports, so the field shows it after
     * rounding even if the user typed something slightly different.
     */
    @Override
    public void onMaxAltSet(int resultCode, float param) {
        if (resultCode == 200) {
            setAltitudeLimitValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setAltitudeLimitValue(-1);
        }
    }

    @Override
    public void onMaxAltGet(int resultCode, float param) {
        if (resultCode == 200) {
            setAltitudeLimitValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setAltitudeLimitValue(-1);
            if (flightMode != 0) {
                presenter.requestMaxAltitude();
            }
        }
    }

    /**
     * A timed-out LED write passes -1, which leaves the radio selection as the user set it.
     */
    @Override
    public void onLedModeSet(int resultCode, int param) {
        if (resultCode == 200) {
            setLedMode(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setLedMode(-1);
        }
    }

    @Override
    public void onLedModeGet(int resultCode, int param) {
        if (resultCode == 200) {
            setLedMode(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setLedMode(-1);
            if (flightMode != 0) {
                presenter.requestLedMode();
            }
        }
    }

    /**
     * A timed-out low-battery write leaves the switch where the user put it, even though the drone
     * may not have applied it.
     */
    @Override
    public void onLowBatActSet(int resultCode, int param) {
        if (resultCode == 200) {
            setLowPowerRtlState(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setLowPowerRtlState(-1);
        }
    }

    @Override
    public void onLowBatActGet(int resultCode, int param) {
        if (resultCode == 200) {
            setLowPowerRtlState(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setLowPowerRtlState(-1);
            if (flightMode != 0) {
                presenter.requestLowBatAction();
            }
        }
    }

    @Override
    public void onZVelUpSet(int resultCode, float param) {
        if (resultCode == 200) {
            setAscentValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setAscentValue(-1);
        }
    }

    @Override
    public void onZVelUpGet(int resultCode, float param) {
        if (resultCode == 200) {
            setAscentValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setAscentValue(-1);
            if (flightMode != 0) {
                presenter.requestZVelUp();
            }
        }
    }

    @Override
    public void onZVelDnSet(int resultCode, float param) {
        if (resultCode == 200) {
            setDescentValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setDescentValue(-1);
        }
    }

    @Override
    public void onZVelDnGet(int resultCode, float param) {
        if (resultCode == 200) {
            setDescentValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setDescentValue(-1);
            if (flightMode != 0) {
                presenter.requestZVelDown();
            }
        }
    }

    @Override
    public void onManualVelSet(int resultCode, float param) {
        if (resultCode == 200) {
            setHorizontalValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setHorizontalValue(-1);
        }
    }

    @Override
    public void onManualVelGet(int resultCode, float param) {
        if (resultCode == 200) {
            setHorizontalValue(param);
        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
            setHorizontalValue(-1);
            if (flightMode != 0) {
                presenter.requestManualVel();
            }
        }
    }

    /**
     * Stores the new mode first, so the retry checks and range checks that follow already see it,
     * then adjusts inputs, mode switches and labels.
     */
    @Override
    public void onConnectionStateChanged(int connected) {
        flightMode = connected;

        switch (connected) {
            case 0:
                // On disconnect the angle-mode limit layout is hidden whatever the product
                // supports; reconnecting shows it again through updateAngleModeVisibility.
                resetAndDisableInputs();
                manualModeSwitch.setSwitchEnabled(false);
                ipsModeSwitch.setSwitchEnabled(false);
                angleModeLimitLayout.setVisibility(View.GONE);
                break;
            case 1:
                enableInputs();
                if (!ProductManager.getInstance().isFeatureSupported(5) &&
                        !ProductManager.getInstance().isFeatureSupported(6)) {
                    flightModeLayout.setVisibility(View.GONE);
                } else {
                    flightModeLayout.setVisibility(View.VISIBLE);
                    if (DeviceHelper.getInstance().getLandedState() == 1) {
                        // In mode 1 the manual switch stays disabled even on the ground.
                        // Only the IPS switch can be enabled.
                        manualModeSwitch.setSwitchEnabled(false);
                        ipsModeSwitch.setSwitchEnabled(true);
                    } else {
                        manualModeSwitch.setSwitchEnabled(false);
                        ipsModeSwitch.setSwitchEnabled(false);
                    }
                }
                updateAngleModeVisibility();
                break;
            // Mode 2 lets both switches be enabled on the ground without checking the controller
            // connection; later logging messages can still disable manual when no controller is
            // connected.
            case 2:
                enableInputs();
                if (!ProductManager.getInstance().isFeatureSupported(5) &&
                        !ProductManager.getInstance().isFeatureSupported(6)) {
                    flightModeLayout.setVisibility(View.GONE);
                } else {
                    flightModeLayout.setVisibility(View.VISIBLE);
                    if (DeviceHelper.getInstance().getLandedState() == 1) {
                        manualModeSwitch.setSwitchEnabled(true);
                        ipsModeSwitch.setSwitchEnabled(true);
                    } else {
                        manualModeSwitch.setSwitchEnabled(false);
                        ipsModeSwitch.setSwitchEnabled(false);
                    }
                }
                updateAngleModeVisibility();
                break;
            default:
                break;
        }
        // Labels are rebuilt for every value, including unknown modes, which fall through to the
        // mode 2 ranges.
        refreshLimitLabels(connected);
    }

    /**
     * Builds the confirmation dialog used for altitude limits above 120 m; the altitude passed in
     * is already in metres.
     */
    private void confirmHeightChange(int stringValue, float heightValue) {
        final MessageDialog dialog = new MessageDialog(getContext());

        dialog.setTitle(R.string.app_tips);
        dialog.setMessageRes(stringValue);

        dialog.setPositiveButton(getResources().getString(R.string.app_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmed write goes through the same controller call as the unconfirmed
                // path, so onMaxAltSet handles both.
                presenter.setMaxAltitude(heightValue);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the velocity labels from the unit setting and the height labels from the mode. The
     * numbers passed here must match the ranges the validators check, or users would see bounds
     * the code does not enforce.
     */
    private void refreshLimitLabels(int connected) {
        if (SettingModeUtils.isUniteSettingMode()) {
            ascentVelocityLabel.setText(getString(R.string.drone_angle_mode_set_limit_up_speed_title_lable, 1, 4,
                    "m/s"));
            descentVelocityLabel.setText(getString(R.string
                            .drone_angle_mode_set_limit_down_speed_title_lable, 1, 4, "m/s"));
            horizontalVelocityLabel.setText(getString(R.string.drone_angle_mode_set_limit_horizontal_speed_title_lable,
                    1, 10, "m/s"));

        } else {
            ascentVelocityLabel.setText(getString(R.string.drone_angle_mode_set_limit_up_speed_title_lable, 3, 13,
                    "ft/s"));
            descentVelocityLabel.setText(getString(R.string.drone_angle_mode_set_limit_down_speed_title_lable, 3, 13,
                    "ft/s"));
            horizontalVelocityLabel.setText(getString(R.string.drone_angle_mode_set_limit_horizontal_speed_title_lable,
                    3, 33, "ft/s"));
        }

        // Mode 1 shows 20 to 80 m for both heights, and mode 2 shows 20 to 120 m return height and
        // 20 to 500 m limit; the feet values 66, 262, 393 and 1640 are the matching imperial
        // figures used by the display rounding above.
        switch (connected) {
            case 1:
                if (SettingModeUtils.isUniteSettingMode()) {
                    rtlLimitLabel.setText(getString(R.string.settings_wifi_return_height_range,
                            UnitConverter.ceilToInt(20.0F), UnitConverter.ceilToInt(80.0F), "m"));
                    flightHeightLimitLabel.setText(getString(R.string.settings_wifi_height_limit_range,
                            UnitConverter.ceilToInt(20.0F), UnitConverter.ceilToInt(80.0F), "m"));
                } else {
                    rtlLimitLabel.setText(getString(R.string.settings_wifi_return_height_range,
                            UnitConverter.ceilToInt(66.0F), UnitConverter.ceilToInt(262.0F), "ft"));
                    flightHeightLimitLabel.setText(getString(R.string.settings_wifi_height_limit_range,
                            UnitConverter.ceilToInt(66.0F), UnitConverter.ceilToInt(262.0F), "ft"));
                }
                break;
            case 2:
                if (SettingModeUtils.isUniteSettingMode()) {
                    rtlLimitLabel.setText(getString(R.string.settings_rc_return_height_range,
                            UnitConverter.ceilToInt(20.0F), UnitConverter.ceilToInt(120.0F), "m"));
                    flightHeightLimitLabel.setText(getString(R.string.settings_rc_height_limit_range,
                            UnitConverter.ceilToInt(20.0F), UnitConverter.ceilToInt(500.0F), "m"));
                } else {
                    rtlLimitLabel.setText(getString(R.string.settings_rc_return_height_range,
                            UnitConverter.ceilToInt(66.0F), UnitConverter.ceilToInt(393.0F), "ft"));
                    flightHeightLimitLabel.setText(getString(R.string.settings_rc_height_limit_range,
                            UnitConverter.ceilToInt(66.0F), UnitConverter.ceilToInt(1640.0F), "ft"));
                }
                break;
            // The default case passes the mode 2 numbers as plain ints instead of through
            // ceilToInt, which gives the same text for these whole values.
            default:
                if (SettingModeUtils.isUniteSettingMode()) {
                    rtlLimitLabel.setText(getString(R.string.settings_rc_return_height_range, 20, 120, "m"));
                    flightHeightLimitLabel.setText(getString(R.string.settings_rc_height_limit_range, 20, 500, "m"));

                } else {
                    rtlLimitLabel.setText(getString(R.string.settings_rc_return_height_range, 66, 393, "ft"));
                    flightHeightLimitLabel.setText(getString(R.string.settings_rc_height_limit_range, 66, 1640,
                            "ft"));
                }
                break;
        }
    }

    /**
     * Releases the view-bound links: the presenter and both listeners refer to views that are gone
     * after this point.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
        ProductManager.getInstance().removeProductInfoListener(productInfoListener);
        DynamicHomeManager.getInstance().removeChangeListener(modeListener);
        presenter.release();
    }

    /**
     * The EventBus and logging receiver are removed here rather than in onDestroyView, so they
     * stay registered while only the view is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (loggingReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(loggingReceiver);
        }
    }

    /**
     * Low-battery switch on sends action 3 and off sends 0, the two values that
     * setLowPowerRtlState maps back to the switch.
     */
    @Override
    public void onSwitchedOn() {
        presenter.setLowBatAction(3);
    }

    @Override
    public void onSwitchedOff() {
        presenter.setLowBatAction(0);
    }

    /**
     * Selects an LED button from an event code on the main thread: 1 selects tail light and 2
     * selects all on. Since the listener is attached, the selection also sends the matching mode
     * through onCheckedChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLedModeEvent(CodeHolder codeHolder) {
        if (null != codeHolder) {
            switch (codeHolder.getCode()) {
                case 1:
                    ledModeGroup.check(R.id.rb_tail_light);
                    break;
                case 2:
                    ledModeGroup.check(R.id.rb_all_open);
                    break;
                default:
                    break;
            }
            // The listener is set again after the check, so the group stays wired even if an
            // earlier setLedMode call had not restored it.
            ledModeGroup.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Opens the control-feel screen the same way as the no-fly-zone screen: double-click guarded,
     * added on top with slide animations and put on the back stack under the class's simple name.
     */
    private void openControlFeelFragment() {
        if (getActivity() == null || ClickGuard.isDoubleClick()) {
            return;
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim
                .right_slide_in, R.anim.right_slide_out);
        transaction.add(R.id.ota_fragment_container, ControlFeelFragment.newInstance(),
                ControlFeelFragment.class.getSimpleName());
        transaction.addToBackStack(ControlFeelFragment.class.getSimpleName());
        transaction.commit();
        if (getActivity() != null) {
            ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
        }
    }
}
