/*
 * Runs the remote-controller settings screen: stick (rocker) mode, the right-wheel and custom key
 * assignments, gyro control, voice recognition, and entries that open the calibration, binding and
 * voice-help screens. Choices are stored through PreferenceUtils and read back by the restore and
 * load methods when views are set up, on resume, on connection broadcasts and on a reset event.
 * Rocker mode takes one of two paths. With a USB controller connected, onClick sends a JoystickMap
 * to the controller and the layout changes only when onSettingResult reports success, while
 * restoreRockerMode reads the mapping back through a one-shot timer task whose reply is posted to
 * SettingsHandler. Without a controller, the mode is saved under rockerViewMode and shown at once.
 * Listeners are paired by lifecycle: EventBus from onActivityCreated to onDestroy, the preference
 * and product listeners from initViews to onDestroyView, and the broadcast receiver and USB
 * listener from onResume to onPause.
 */
package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CalibrationFragment;
import com.fentarel.android.ob.activity.fragment.ControllerConnectFragment;
import com.fentarel.android.ob.activity.fragment.VoiceDescriptionFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.ClickGuard;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.ResetControllerSettingsEvent;
import com.fentarel.android.ob.util.ValueHolder;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.command.ByteSettingsQueryCommand;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.model.JoystickMap;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own RadioGroup listener, which stores the custom key, and its own SwitchIOS
 * listener, which is bound only to the gyro switch; the voice switch gets a separate anonymous
 * listener in initViews.
 */
public class ControllerSettingsFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener,
                SwitchIOS.StateChangedListener {

    private TextView modeTitleText;
    private TextView calibrationText;
    private TextView bindFlightText;
    /**
     * Four stick-layout diagrams; the show methods keep exactly one of them visible. The numbering
     * does not follow the mode names: US shows layout 2 and Japan shows layout 1.
     */
    private LinearLayout rockerMode1Layout;
    private LinearLayout rockerMode2Layout;
    private LinearLayout rockerMode3Layout;
    private LinearLayout rockerMode4Layout;
    /**
     * The three key panels switched by the tabs in onClick; one is visible at a time.
     */
    private RelativeLayout customLayout;
    private RelativeLayout wheelLayout;
    private RelativeLayout otherKeysLayout;
    private TextView autoCustomTab;
    private TextView wheelTab;
    private TextView otherKeysTab;
    private RadioGroup customKeyGroup;
    private RadioGroup wheelKeyGroup;
    private RelativeLayout calibrationLayout;
    private RelativeLayout bindFlightLayout;

    /**
     * These three and wheelIsoRadio, wheelShutterRadio and wheelEvRadio are looked up by the same
     * three view ids, so each pair refers to the same button.
     */
    private RadioButton wheelIsoButton;
    private RadioButton wheelShutterButton;
    private RadioButton wheelEvButton;

    private RadioButton usModeButton;
    private RadioButton jpModeButton;
    private RadioButton customModeButton;
    private RadioButton mode4Button;
    private RadioButton wheelNoButton;
    private RadioButton wheelIsoRadio;
    private RadioButton wheelShutterRadio;
    private RadioButton wheelEvRadio;
    private RadioButton wheelWhiteBalanceButton;
    private RadioButton wheelDzoomButton;

    private SwitchIOS voiceSwitch;

    private SwitchIOS gyroSwitch;
    private TextView gyroControlText;
    private ImageView voiceNotesIcon;
    private TextView gyroNoteText;
    /**
     * Message codes for SettingsHandler, sent by ModeSyncTask once it recognises a controller
     * mapping. They are separate from the remote codes below; mode 4 uses 8 so it does not collide
     * with them.
     */
    private final int messageUsMode = 1;
    private final int messageJpMode = 2;
    private final int messageCustomMode = 3;
    private final int messageMode4 = 8;
    /**
     * Mode codes passed to UsbControllerHelper.sendConfig in onClick and expected back in
     * onSettingResult: 4 is US, 5 is Japan, 6 is custom, 7 is mode 4.
     */
    private final int remoteUsMode = 4;
    private final int remoteJpMode = 5;
    private final int remoteCustomMode = 6;
    private final int remoteMode4 = 7;

    /**
     * Kept in a field because SharedPreferences holds its change listeners by weak reference, so a
     * lambda referenced nowhere else could be collected and stop firing. The same instance is
     * needed to unregister in onDestroyView.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Created when the fragment is constructed, so its no-argument Handler posts to the looper of
     * the constructing thread. Both the product listener and ModeSyncTask use it to move work onto
     * that thread.
     */
    private SettingsHandler settingsHandler = new SettingsHandler(this);
    /**
     * Only the visible flag is forwarded to the update; enabled is passed into
     * postDroneButtonVisibility but not used there.
     */
    private ProductManager.OnProductInfoListener connectionListener = (visible, enabled) -> postDroneButtonVisibility(visible, enabled);

    private void postDroneButtonVisibility(boolean visible, boolean enabled) {
        // Product-info callbacks can come from another thread, so the view change is posted
        // through the handler rather than made directly.
        settingsHandler.post(() -> updateDroneButtonVisibility(visible));
    }

    /**
     * A hidden report returns early and leaves the zoom button as it was. A visible report
     * re-applies the same rule initViews uses: shown if feature 117 is supported, otherwise GONE.
     */
    private void updateDroneButtonVisibility(boolean visible) {
        if (!visible) {
            return;
        }

        if (isFeatureSupported()) {
            wheelDzoomButton.setVisibility(View.VISIBLE);
        } else {
            wheelDzoomButton.setVisibility(View.GONE);
        }
    }

    private JoystickMap modeConfig;
    private CameraManager droneManager;

    /**
     * Receives the controller's reply to sendConfig. The radio button and layout change only here,
     * after the controller accepts the mode, so a failed setting leaves the old selection on
     * screen.
     */
    private UsbControllerHelper.RemoteControllerListener remoteStateListener =
            new UsbControllerHelper.RemoteControllerListener() {
                @Override
                public void onSettingResult(boolean result, final int mode) {
                    // A false result stops here, and so does a fragment that is detached or
                    // without an activity, since the views could not be updated in that state.
                    super.onSettingResult(result, mode);
                    if (!result) {
                        return;
                    }
                    if (getActivity() == null || !ControllerSettingsFragment.this.isAdded()) {
                        return;
                    }
                    // The callback may arrive off the main thread, so the view changes are moved
                    // onto the UI thread. Mode 5, for example, checks the Japan button and shows
                    // rocker layout 1; codes outside 4 to 7 change nothing.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (mode) {
                                case remoteUsMode:
                                    usModeButton.setChecked(true);
                                    showUsRockerLayout();
                                    break;
                                case remoteJpMode:
                                    jpModeButton.setChecked(true);
                                    showJpRockerLayout();
                                    break;
                                case remoteCustomMode:
                                    customModeButton.setChecked(true);
                                    showCustomRockerLayout();
                                    break;
                                case remoteMode4:
                                    mode4Button.setChecked(true);
                                    showMode4RockerLayout();
                            }
                        }
                    });
                }
            };

    /**
     * Local broadcasts from elsewhere in the app. Controller connect and disconnect refresh the
     * calibration and bind rows and then re-read the rocker mode; phone-device connect and
     * disconnect only refresh the gyro switch.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER".equals(action)
                    || "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER".equals(action)) {
                updateConnectionState();
                restoreRockerMode();
            } else if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE".equals(action)
                    || "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE".equals(action)) {
                updateGyroState();
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * newInstance is the intended factory.
     */
    public ControllerSettingsFragment() {
    }

    /**
     * Attaches an empty arguments bundle; nothing in this fragment reads arguments.
     */
    public static ControllerSettingsFragment newInstance() {
        ControllerSettingsFragment fragment = new ControllerSettingsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // EventBus throws when the same subscriber is registered twice, so the guard protects
        // against onActivityCreated running again for this instance. The matching unregister is in
        // onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_controller_settings);
    }

    /**
     * Binds every view, then restores saved state into it. droneManager must be set before
     * updateDroneWheelOptions reads the AE mode, and the wheel restore runs after that method, so
     * a saved wheel choice is re-checked after the AE-mode pass has unchecked disabled buttons.
     */
    @Override
    protected void initViews() {
        modeTitleText = (TextView) findView(R.id.tv_controller_mode);
        calibrationText = (TextView) findView(R.id.tv_controller_calibration);
        bindFlightText = (TextView) findView(R.id.tv_bind_flight);
        rockerMode1Layout = (LinearLayout) findView(R.id.ll_rocker_mode_1);
        rockerMode2Layout = (LinearLayout) findView(R.id.ll_rocker_mode_2);
        rockerMode3Layout = (LinearLayout) findView(R.id.ll_rocker_mode_3);
        rockerMode4Layout = (LinearLayout) findView(R.id.ll_rocker_mode_4);
        customKeyGroup = (RadioGroup) findView(R.id.rg_the_custom);
        wheelKeyGroup = (RadioGroup) findView(R.id.rg_right_wheel);
        customLayout = (RelativeLayout) findView(R.id.rl_the_custom);
        wheelLayout = (RelativeLayout) findView(R.id.rl_right_wheel);
        otherKeysLayout = (RelativeLayout) findView(R.id.rl_custom_key_others);
        autoCustomTab = (TextView) findView(R.id.tv_auto_custom);
        wheelTab = (TextView) findView(R.id.tv_right_wheel);
        otherKeysTab = (TextView) findView(R.id.tv_custom_key_others);
        calibrationLayout = (RelativeLayout) findView(R.id.rl_controller_calibration);
        bindFlightLayout = (RelativeLayout) findView(R.id.rl_controller_bind_flight);
        wheelIsoButton = (RadioButton) findView(R.id.rb_wheel_iso);
        wheelShutterButton = (RadioButton) findView(R.id.rb_wheel_shutter);
        wheelEvButton = (RadioButton) findView(R.id.rb_wheel_ev);
        usModeButton = (RadioButton) findView(R.id.radio_btn_mode_us);
        jpModeButton = (RadioButton) findView(R.id.radio_btn_mode_jp);
        customModeButton = (RadioButton) findView(R.id.radio_btn_mode_custom);
        mode4Button = (RadioButton) findView(R.id.radio_btn_mode_4);
        wheelNoButton = (RadioButton) findView(R.id.rb_wheel_no);
        wheelIsoRadio = (RadioButton) findView(R.id.rb_wheel_iso);
        wheelShutterRadio = (RadioButton) findView(R.id.rb_wheel_shutter);
        wheelEvRadio = (RadioButton) findView(R.id.rb_wheel_ev);
        wheelWhiteBalanceButton = (RadioButton) findView(R.id.rb_wheel_white_balance);
        wheelDzoomButton = (RadioButton) findView(R.id.rb_wheel_dzoom);
        voiceSwitch = (SwitchIOS) findView(R.id.sw_settings_rc_voice);
        voiceNotesIcon = (ImageView) findView(R.id.iv_rc_voice_notes);
        gyroSwitch = (SwitchIOS) findView(R.id.sw_settings_rc_feeling);
        gyroControlText = (TextView) findView(R.id.tv_rc_gyro_control);
        gyroNoteText = (TextView) findView(R.id.tv_gyro_function_note);

        voiceSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                setVoiceRecognize(true);
            }

            @Override
            public void onSwitchedOff() {
                setVoiceRecognize(false);
            }
        });

        modeConfig = new JoystickMap();
        droneManager = CameraManager.getInstance();
        updateDroneWheelOptions();
        restoreWheelRightKey();
        restoreCustomKey();
        loadRcFeelingState();
        loadVoiceSwitchState();
        // Registered here and removed in onDestroyView, so the voice switch follows changes to
        // key_voice_recognize made from other screens while the view exists.
        preferenceListener = (sharedPreferences, key) -> onPreferenceChanged(sharedPreferences, key);
        PreferenceUtils.getDefaultPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);

        ProductManager.getInstance().addProductInfoListener(connectionListener);

        // Sets the initial zoom button state; later changes arrive through connectionListener.
        if (isFeatureSupported()) {
            wheelDzoomButton.setVisibility(View.VISIBLE);
        } else {
            wheelDzoomButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the voice key is watched. The other preferences written by this fragment are re-read
     * through the restore methods instead.
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("key_voice_recognize".equals(key)) {
            loadVoiceSwitchState();
        }
    }

    private boolean isFeatureSupported() {
        // The feature id is passed to ProductManager as given; its meaning is defined there.
        return ProductManager.getInstance().isFeatureSupported(117);
    }

    private void loadVoiceSwitchState() {
        // Defaults to off when the key has never been written.
        boolean isVoiceChecked = PreferenceUtils.getBoolean("key_voice_recognize", false);
        if (isVoiceChecked) {
            voiceSwitch.setState(true);
        } else {
            voiceSwitch.setState(false);
        }
    }

    /**
     * Persists the choice first, then asks the app through a local broadcast to bind or unbind the
     * voice service. Writing the preference also fires onPreferenceChanged, which sets the switch
     * to the same state again.
     */
    private void setVoiceRecognize(boolean on) {
        if (on) {
            PreferenceUtils.putBoolean("key_voice_recognize", true);
            sendBroadcastAction("com.fentarel.android.ACTION_BIND_VOICE_SERVICE");
        } else {
            PreferenceUtils.putBoolean("key_voice_recognize", false);
            sendBroadcastAction("com.fentarel.android.ACTION_UNBIND_VOICE_SERVICE");
        }
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager delivers only inside this process, to receivers registered for the
        // bind or unbind action.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Delivers mode codes from ModeSyncTask on the handler's looper, where the views can be
     * touched. The weak reference only gates delivery; the view fields read below belong to the
     * enclosing fragment instance.
     */
    @SuppressLint("HandlerLeak")
    private class SettingsHandler extends Handler {
        private final WeakReference<ControllerSettingsFragment> activityRef;

        SettingsHandler(ControllerSettingsFragment controllerSettingsFragment) {
            super();
            activityRef = new WeakReference<>(controllerSettingsFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages are dropped once the fragment has been collected. Code 3, for example,
            // shows rocker layout 3 and checks the custom button, and codes with no branch are
            // ignored.
            if (null != activityRef.get()) {
                if (msg.what == messageUsMode) {
                    showUsRockerLayout();
                    usModeButton.setChecked(true);
                } else if (msg.what == messageJpMode) {
                    showJpRockerLayout();
                    jpModeButton.setChecked(true);
                } else if (msg.what == messageCustomMode) {
                    showCustomRockerLayout();
                    customModeButton.setChecked(true);
                } else if (msg.what == messageMode4) {
                    showMode4RockerLayout();
                    mode4Button.setChecked(true);
                }
            }
        }
    }

    // Reads the joystick channel mapping from the controller and shows the matching rocker mode.
    private class ModeSyncTask extends TimerTask {

        /**
         * Runs on the Timer thread. The query reply arrives in the ResponseHandler and is passed
         * to SettingsHandler as a message, never applied to views directly.
         */
        @Override
        public void run() {
            DroneClient.getInstance()
                    .sendRequest(new ByteSettingsQueryCommand(),
                            new ResponseHandler<Result<JoystickMap>>() {
                                @Override
                                public void onSuccess(Result<JoystickMap> result) {
                                    super.onSuccess(result);
                                    // Channels 1 to 4 are compared against the same four-value
                                    // patterns that onClick sends in sendConfig; channel 5 and
                                    // beyond are not examined.
                                    JoystickMap map = result.getContext();
                                    int mode_channel1 = map.getChannel1();
                                    int mode_channel2 = map.getChannel2();
                                    int mode_channel3 = map.getChannel3();
                                    int mode_channel4 = map.getChannel4();

                                    // Pattern 2,3,0,1 is US, 0,3,2,1 is Japan, 2,1,0,3 is custom
                                    // and 0,1,2,3 is mode 4. Any other mapping sends no message
                                    // and leaves the screen unchanged, which happens for example
                                    // after a factory mapping outside these four.
                                    if (mode_channel1 == 2 && mode_channel2 == 3 && mode_channel3 ==
                                            0 && mode_channel4 == 1) {
                                        settingsHandler.sendEmptyMessage(messageUsMode);
                                    } else if (mode_channel1 == 0 && mode_channel2 == 3 &&
                                            mode_channel3 == 2 && mode_channel4 == 1) {
                                        settingsHandler.sendEmptyMessage(messageJpMode);
                                    } else if (mode_channel1 == 2 && mode_channel2 == 1 &&
                                            mode_channel3 == 0 && mode_channel4 == 3) {
                                        settingsHandler.sendEmptyMessage(messageCustomMode);
                                    } else if (mode_channel1 == 0 && mode_channel2 == 1 &&
                                            mode_channel3 == 2 && mode_channel4 == 3) {
                                        settingsHandler.sendEmptyMessage(messageMode4);
                                    }
                                }

                                // Timeout and error only call through to the base handler, so a
                                // failed query leaves the previously shown mode in place.
                                @Override
                                public void onTimeout() {
                                    super.onTimeout();
                                }

                                @Override
                                public void onError(int errorCode) {
                                    super.onError(errorCode);
                                }
                            });
        }
    }

    private void loadRcFeelingState() {
        // Gyro (rc feeling) state defaults to off; it is written by onSwitchedOn and
        // onSwitchedOff.
        boolean isRcFeeling = PreferenceUtils.getBoolean("rcFeelingState", false);
        if (isRcFeeling) {
            gyroSwitch.setState(true);
        } else {
            gyroSwitch.setState(false);
        }
    }

    /**
     * Refreshes the connection-dependent views on every resume, because connection changes while
     * paused are not received. The receiver and USB listener are registered only after this
     * refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateConnectionState();
        restoreRockerMode();
        updateGyroState();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        // Registered here and removed in onPause, so broadcasts and controller replies reach this
        // fragment only while it is resumed.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, filter);
        UsbControllerHelper.getInstance().addStatusListener(remoteStateListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both removals mirror onResume exactly. Adding another registration there needs a
        // matching removal here.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        UsbControllerHelper.getInstance().removeStatusListener(remoteStateListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listeners added in initViews; each must be the same instance that was
        // registered.
        PreferenceUtils.getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
        ProductManager.getInstance().removeProductInfoListener(connectionListener);
    }

    private void updateConnectionState() {
        // Calibration and binding are offered only while a USB controller is connected; otherwise
        // the rows are dimmed to white50 and disabled. The mode title switches between the
        // controller wording and the plain wording.
        if (UsbControllerHelper.getInstance().isConnected()) {
            calibrationText.setTextColor(getResources().getColor(R.color.white));
            bindFlightText.setTextColor(getResources().getColor(R.color.white));
            calibrationLayout.setEnabled(true);
            bindFlightLayout.setEnabled(true);
            modeTitleText.setText(R.string.settings_rocker_mode_RC_title);
        } else {
            calibrationText.setTextColor(getResources().getColor(R.color.white50));
            bindFlightText.setTextColor(getResources().getColor(R.color.white50));
            calibrationLayout.setEnabled(false);
            bindFlightLayout.setEnabled(false);
            modeTitleText.setText(R.string.settings_rocker_mode_title);
        }
    }

    private void updateGyroState() {
        // The gyro switch is disabled when a USB controller is connected or when the phone device
        // is not connected. It is enabled only when a device is connected, no controller is
        // attached and the phone has a gyroscope. Both disabled cases dim the label, but only the
        // no-gyroscope case shows the not-supported note.
        if (UsbControllerHelper.getInstance().isConnected() || !DeviceHelper.getInstance()
                .isConnected()) {
            gyroSwitch.setEnabled(false);
            gyroControlText.setTextColor(getResources().getColor(R.color.white50));
            gyroNoteText.setText(R.string.settings_rc_gyro_note);
        } else {
            if (isGyroUnsupported()) {
                gyroSwitch.setEnabled(false);
                gyroControlText.setTextColor(getResources().getColor(R.color.white50));
                gyroNoteText.setText(R.string.not_support_phone_gyro_control);
            } else {
                gyroSwitch.setEnabled(true);
                gyroControlText.setTextColor(getResources().getColor(R.color.white));
                gyroNoteText.setText(R.string.settings_rc_gyro_note);
            }
        }
    }

    /**
     * Treats a missing SensorManager or missing default gyroscope as unsupported. When no context
     * is attached it returns false, which updateGyroState reads as supported.
     */
    private boolean isGyroUnsupported() {
        if (getContext() != null) {
            SensorManager sensorManager =
                    (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return true;
            }
            return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null;
        }
        return false;
    }

    private void updateDroneWheelOptions() {
        // AE mode 0 disables and unchecks ISO and shutter and enables EV; mode 1 does the reverse.
        // Any other value changes none of the three buttons, and the mode is read only once, in
        // initViews.
        if (droneManager.getAeMode() == 0) {
            wheelIsoButton.setEnabled(false);
            wheelIsoButton.setChecked(false);
            wheelIsoButton.setTextColor(getResources().getColor(R.color.drone_select_connect_click_bg_stroke));
            wheelShutterButton.setEnabled(false);
            wheelShutterButton.setChecked(false);
            wheelShutterButton.setTextColor(getResources().getColor(R.color.drone_select_connect_click_bg_stroke));
            wheelEvButton.setEnabled(true);
            wheelEvButton.setTextColor(getResources().getColor(R.color.white));

        } else if (droneManager.getAeMode() == 1) {
            wheelEvButton.setEnabled(false);
            wheelEvButton.setChecked(false);
            wheelEvButton.setTextColor(getResources().getColor(R.color.drone_select_connect_click_bg_stroke));
            wheelIsoButton.setEnabled(true);
            wheelIsoButton.setTextColor(getResources().getColor(R.color.white));
            wheelShutterButton.setEnabled(true);
            wheelShutterButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void restoreWheelRightKey(){
        // Codes 1 to 6 map to none, ISO, shutter, EV, white balance and zoom. A missing key (-1)
        // or any other value leaves the group as the layout set it.
        int wheelRightKey = PreferenceUtils.getInt("controller wheel right key", -1);
        if (wheelRightKey == 1) {
            wheelKeyGroup.check(R.id.rb_wheel_no);
        } else if (wheelRightKey == 2) {
            wheelKeyGroup.check(R.id.rb_wheel_iso);
        } else if (wheelRightKey == 3) {
            wheelKeyGroup.check(R.id.rb_wheel_shutter);
        } else if (wheelRightKey == 4) {
            wheelKeyGroup.check(R.id.rb_wheel_ev);
        } else if (wheelRightKey == 5) {
            wheelKeyGroup.check(R.id.rb_wheel_white_balance);
        } else if (wheelRightKey == 6) {
            wheelKeyGroup.check(R.id.rb_wheel_dzoom);
        }
    }


    private void restoreCustomKey(){
        // Codes 1 to 5 map to none, head, map, auxiliary and wheel. Unlike the wheel restore, a
        // missing or unknown code falls back to none.
        if (PreferenceUtils.getInt("controller custom key", -1) == 1) {
            customKeyGroup.check(R.id.rb_custom_no);
        } else if (PreferenceUtils.getInt("controller custom key", -1) == 2) {
            customKeyGroup.check(R.id.rb_custom_head);
        } else if (PreferenceUtils.getInt("controller custom key", -1) == 3) {
            customKeyGroup.check(R.id.rb_custom_map);
        } else if (PreferenceUtils.getInt("controller custom key", -1) == 4) {
            customKeyGroup.check(R.id.rb_custom_auxiliary);
        } else if (PreferenceUtils.getInt("controller custom key", -1) == 5) {
            customKeyGroup.check(R.id.rb_custom_wheel);
        } else {
            customKeyGroup.check(R.id.rb_custom_no);
        }
    }

    private void restoreRockerMode(){
        // With a controller connected, the saved preference is ignored and the mapping is read
        // from the controller. The task runs once after 10 ms, and cancel in finally ends the
        // Timer thread even if the request throws.
        if (UsbControllerHelper.getInstance().isConnected()) {
            final Timer settingsTimer = new Timer();
            settingsTimer.schedule(new ModeSyncTask() {
                @Override
                public void run() {
                    try {
                        super.run();
                    } finally {
                        settingsTimer.cancel();
                    }
                }
            }, 10);
        } else {
            // Without a controller, rockerViewMode decides the layout: 1 US, 2 Japan, 3 custom, 4
            // mode 4. A missing key or any other value falls back to Japan, the same default the
            // reset handler writes.
            if (PreferenceUtils.getInt("rockerViewMode", -1) == 1) {
                usModeButton.setChecked(true);
                showUsRockerLayout();
            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 2) {
                jpModeButton.setChecked(true);
                showJpRockerLayout();

            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 3) {
                customModeButton.setChecked(true);
                showCustomRockerLayout();

            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 4) {
                mode4Button.setChecked(true);
                showMode4RockerLayout();

            } else {
                jpModeButton.setChecked(true);
                showJpRockerLayout();

            }
        }
    }

    @Override
    protected void bindListeners() {
        // Tabs, rows, wheel radios, mode radios and the voice-help icon go to onClick. Both radio
        // groups go to onCheckedChanged, which acts only on the custom-key ids.
        wheelTab.setOnClickListener(this);
        autoCustomTab.setOnClickListener(this);
        otherKeysTab.setOnClickListener(this);
        calibrationLayout.setOnClickListener(this);
        bindFlightLayout.setOnClickListener(this);
        customKeyGroup.setOnCheckedChangeListener(this);
        wheelKeyGroup.setOnCheckedChangeListener(this);
        wheelNoButton.setOnClickListener(this);
        wheelIsoRadio.setOnClickListener(this);
        wheelShutterRadio.setOnClickListener(this);
        wheelEvRadio.setOnClickListener(this);
        wheelWhiteBalanceButton.setOnClickListener(this);
        wheelDzoomButton.setOnClickListener(this);
        usModeButton.setOnClickListener(this);
        jpModeButton.setOnClickListener(this);
        customModeButton.setOnClickListener(this);
        mode4Button.setOnClickListener(this);
        gyroSwitch.setOnStateChangedListener(this);
        voiceNotesIcon.setOnClickListener(this);
    }

    /**
     * Selects the wheel button for codes 1 to 6, the same codes stored under controller wheel
     * right key; other values are ignored. Only the radio selection changes here, because
     * onCheckedChanged ignores wheel ids and onClick, which writes the wheel preferences, is not
     * triggered by check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ValueHolder valueHolder) {
        switch (valueHolder.getValue()) {
            case 1:
                wheelKeyGroup.check(R.id.rb_wheel_no);
                break;
            case 2:
                wheelKeyGroup.check(R.id.rb_wheel_iso);
                break;
            case 3:
                wheelKeyGroup.check(R.id.rb_wheel_shutter);
                break;
            case 4:
                wheelKeyGroup.check(R.id.rb_wheel_ev);
                break;
            case 5:
                wheelKeyGroup.check(R.id.rb_wheel_white_balance);
                break;
            case 6:
                wheelKeyGroup.check(R.id.rb_wheel_dzoom);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetControllerSettingsEvent(ResetControllerSettingsEvent event) {
        // Writes the defaults first and then runs the restore methods, which read them back: Japan
        // mode, custom key none, wheel none with both camera configs 0. If a controller is
        // connected, restoreRockerMode ignores the Japan default and queries the controller
        // instead.
        PreferenceUtils.putInt("rockerViewMode", 2);
        PreferenceUtils.putInt("controller custom key", 1);
        PreferenceUtils.putInt("camera general config", 0);
        PreferenceUtils.putInt("settings to camera config", 0);
        PreferenceUtils.putInt("controller wheel right key", 1);
        restoreWheelRightKey();
        restoreCustomKey();
        restoreRockerMode();
        // The switches are set directly rather than through preferences: voice on and gyro off.
        voiceSwitch.setState(true);
        gyroSwitch.setState(false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.rl_controller_calibration:
                // ClickGuard drops a second tap that comes too soon, so one tap does not stack two
                // calibration screens.
                if (getActivity() != null && !ClickGuard.isDoubleClick()) {
                    FragmentTransaction transaction =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in,
                            R.anim.left_slide_out,
                            R.anim.right_slide_in,
                            R.anim.right_slide_out);
                    // Added over ota_fragment_container and put on the back stack under the same
                    // tag, so Back removes it and returns here.
                    transaction.add(R.id.ota_fragment_container,
                            CalibrationFragment.newInstance(),
                            "ControllerCalibrateFragment");
                    transaction.addToBackStack("ControllerCalibrateFragment");
                    transaction.commit();
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
                    }
                }
                break;
            case R.id.rl_controller_bind_flight:
                if (getActivity() != null && !ClickGuard.isDoubleClick()) {
                    FragmentTransaction transaction =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in,
                            R.anim.left_slide_out,
                            R.anim.right_slide_in,
                            R.anim.right_slide_out);
                    transaction.add(R.id.ota_fragment_container,
                            ControllerConnectFragment.newInstance(),
                            "ControllerConnectFragment");
                    transaction.addToBackStack("ControllerConnectFragment");
                    transaction.commit();
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
                    }
                }
                break;
            case R.id.tv_auto_custom:
                // Tab switching shows exactly one of the custom, wheel and other-keys panels and
                // colours only its tab with app_color.
                customLayout.setVisibility(View.VISIBLE);
                wheelLayout.setVisibility(View.GONE);
                otherKeysLayout.setVisibility(View.GONE);
                autoCustomTab.setTextColor(getResources().getColor(R.color.app_color));
                wheelTab.setTextColor(getResources().getColor(R.color.white));
                otherKeysTab.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.tv_right_wheel:
                customLayout.setVisibility(View.GONE);
                wheelLayout.setVisibility(View.VISIBLE);
                otherKeysLayout.setVisibility(View.GONE);
                wheelTab.setTextColor(getResources().getColor(R.color.app_color));
                autoCustomTab.setTextColor(getResources().getColor(R.color.white));
                otherKeysTab.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.tv_custom_key_others:
                customLayout.setVisibility(View.GONE);
                wheelLayout.setVisibility(View.GONE);
                otherKeysLayout.setVisibility(View.VISIBLE);
                wheelTab.setTextColor(getResources().getColor(R.color.white));
                autoCustomTab.setTextColor(getResources().getColor(R.color.white));
                otherKeysTab.setTextColor(getResources().getColor(R.color.app_color));
                break;
            case R.id.radio_btn_mode_us:
                // With a controller connected, all eight channels of the shared modeConfig are
                // overwritten before sending, so no channel from an earlier mode carries over. The
                // layout and the rockerViewMode preference are not touched here; the layout
                // follows the reply in onSettingResult.
                if (UsbControllerHelper.getInstance().isConnected()) {
                    modeConfig.setChannel1(2);
                    modeConfig.setChannel2(3);
                    modeConfig.setChannel3(0);
                    modeConfig.setChannel4(1);
                    modeConfig.setChannel5(6);
                    modeConfig.setChannel6(-1);
                    modeConfig.setChannel7(-1);
                    modeConfig.setChannel8(-1);
                    UsbControllerHelper.getInstance().sendConfig(modeConfig, 4);
                } else {
                    // Without a controller, the activity applies the mode itself, and the choice
                    // is saved and shown at once.
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).applyRcMode("mode us");
                    }
                    // US is stored as 1, matching the codes read by restoreRockerMode.
                    PreferenceUtils.putInt("rockerViewMode", 1);
                    showUsRockerLayout();
                }
                break;
            case R.id.radio_btn_mode_jp:
                if (UsbControllerHelper.getInstance().isConnected()) {
                    // Japan mapping 0,3,2,1, sent with code 5; it differs from US by swapping
                    // channels 1 and 3.
                    modeConfig.setChannel1(0);
                    modeConfig.setChannel2(3);
                    modeConfig.setChannel3(2);
                    modeConfig.setChannel4(1);
                    modeConfig.setChannel5(6);
                    modeConfig.setChannel6(-1);
                    modeConfig.setChannel7(-1);
                    modeConfig.setChannel8(-1);
                    UsbControllerHelper.getInstance().sendConfig(modeConfig, 5);
                } else {
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).applyRcMode("mode japan");
                    }
                    // Japan is stored as 2, the same value used as the reset default and the
                    // fallback in restoreRockerMode.
                    PreferenceUtils.putInt("rockerViewMode", 2);
                    showJpRockerLayout();
                }
                break;
            case R.id.radio_btn_mode_4:
                if (UsbControllerHelper.getInstance().isConnected()) {
                    // Mode 4 mapping 0,1,2,3, sent with code 7.
                    modeConfig.setChannel1(0);
                    modeConfig.setChannel2(1);
                    modeConfig.setChannel3(2);
                    modeConfig.setChannel4(3);
                    modeConfig.setChannel5(6);
                    modeConfig.setChannel6(-1);
                    modeConfig.setChannel7(-1);
                    modeConfig.setChannel8(-1);
                    UsbControllerHelper.getInstance().sendConfig(modeConfig, 7);
                } else {
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).applyRcMode("mode 4");
                    }
                    // Mode 4 is stored as 4, while its handler message code is 8 and its remote
                    // code is 7.
                    PreferenceUtils.putInt("rockerViewMode", 4);
                    showMode4RockerLayout();
                }
                break;
            case R.id.radio_btn_mode_custom:
                if (UsbControllerHelper.getInstance().isConnected()) {
                    // Custom mapping 2,1,0,3, sent with code 6; this button shows rocker layout 3
                    // and is stored as 3.
                    modeConfig.setChannel1(2);
                    modeConfig.setChannel2(1);
                    modeConfig.setChannel3(0);
                    modeConfig.setChannel4(3);
                    modeConfig.setChannel5(6);
                    modeConfig.setChannel6(-1);
                    modeConfig.setChannel7(-1);
                    modeConfig.setChannel8(-1);
                    UsbControllerHelper.getInstance().sendConfig(modeConfig, 6);
                } else {
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).applyRcMode("mode cn");
                    }
                    PreferenceUtils.putInt("rockerViewMode", 3);
                    showCustomRockerLayout();
                }
                break;
            case R.id.rb_wheel_no:
                // Each wheel button writes three values: both camera configs get the button's
                // 0-based index and the wheel key gets that index plus one. ISO, for example,
                // writes 1, 1 and 2; the wheel key is what restoreWheelRightKey and onMessageEvent
                // use.
                PreferenceUtils.putInt("camera general config", 0);
                PreferenceUtils.putInt("settings to camera config", 0);
                PreferenceUtils.putInt("controller wheel right key", 1);
                break;
            case R.id.rb_wheel_iso:
                PreferenceUtils.putInt("camera general config", 1);
                PreferenceUtils.putInt("settings to camera config", 1);
                PreferenceUtils.putInt("controller wheel right key", 2);
                break;
            case R.id.rb_wheel_shutter:
                PreferenceUtils.putInt("camera general config", 2);
                PreferenceUtils.putInt("settings to camera config", 2);
                PreferenceUtils.putInt("controller wheel right key", 3);
                break;
            case R.id.rb_wheel_ev:
                PreferenceUtils.putInt("camera general config", 3);
                PreferenceUtils.putInt("settings to camera config", 3);
                PreferenceUtils.putInt("controller wheel right key", 4);
                break;
            case R.id.rb_wheel_white_balance:
                PreferenceUtils.putInt("camera general config", 4);
                PreferenceUtils.putInt("settings to camera config", 4);
                PreferenceUtils.putInt("controller wheel right key", 5);
                break;
            case R.id.rb_wheel_dzoom:
                PreferenceUtils.putInt("camera general config", 5);
                PreferenceUtils.putInt("settings to camera config", 5);
                PreferenceUtils.putInt("controller wheel right key", 6);
                break;
            case R.id.iv_rc_voice_notes:
                // Voice help opens the same way as the calibration and bind screens, but without
                // the double-click guard.
                if (getActivity() != null) {
                    FragmentTransaction transaction =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in,
                            R.anim.left_slide_out,
                            R.anim.right_slide_in,
                            R.anim.right_slide_out);
                    transaction.add(R.id.ota_fragment_container,
                            VoiceDescriptionFragment.newInstance(),
                            "VoiceDescriptionFragment");
                    transaction.addToBackStack("VoiceDescriptionFragment");
                    transaction.commit();
                    ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
                }
                break;
        }
        // After any wheel button tap, the value just saved under settings to camera config is
        // passed to the activity, so the camera option follows the new choice. A dzoom tap, for
        // example, stores 5 and then calls setCameraOption(5).
        if ((v.getId() == R.id.rb_wheel_no
                || v.getId() == R.id.rb_wheel_iso
                || v.getId() == R.id.rb_wheel_shutter
                || v.getId() == R.id.rb_wheel_ev
                || v.getId() == R.id.rb_wheel_white_balance
                || v.getId() == R.id.rb_wheel_dzoom)
                && getActivity() != null) {
            ((HomePageActivity)getActivity()).setCameraOption(PreferenceUtils.getInt("settings to camera config", -1));
        }
    }

    /**
     * Both radio groups arrive here, but only custom-key ids are handled. Wheel ids match no case,
     * so wheel choices are saved only by onClick.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_custom_no:
                // Codes 1 to 5 match those read back by restoreCustomKey.
                PreferenceUtils.putInt("controller custom key", 1);
                break;
            case R.id.rb_custom_head:
                PreferenceUtils.putInt("controller custom key", 2);
                break;
            case R.id.rb_custom_map:
                PreferenceUtils.putInt("controller custom key", 3);
                break;
            case R.id.rb_custom_auxiliary:
                PreferenceUtils.putInt("controller custom key", 4);
                break;
            case R.id.rb_custom_wheel:
                PreferenceUtils.putInt("controller custom key", 5);
                break;
        }
    }

    /**
     * Bound only to the gyro switch in bindListeners. The preference is saved before the activity
     * is told to update its rocker views.
     */
    @Override
    public void onSwitchedOn() {
        PreferenceUtils.putBoolean("rcFeelingState", true);
        if (getActivity() != null) {
            ((HomePageActivity) getActivity()).updateRockerViews(true);
        }
    }

    @Override
    public void onSwitchedOff() {
        PreferenceUtils.putBoolean("rcFeelingState", false);
        if (getActivity() != null) {
            ((HomePageActivity) getActivity()).updateRockerViews(false);
        }
    }

    /**
     * Each show method makes its own layout visible and sets the other three to GONE, so exactly
     * one diagram is visible whatever was shown before.
     */
    private void showUsRockerLayout() {
        rockerMode2Layout.setVisibility(View.VISIBLE);
        rockerMode1Layout.setVisibility(View.GONE);
        rockerMode3Layout.setVisibility(View.GONE);
        rockerMode4Layout.setVisibility(View.GONE);
    }

    private void showJpRockerLayout() {
        rockerMode1Layout.setVisibility(View.VISIBLE);
        rockerMode2Layout.setVisibility(View.GONE);
        rockerMode3Layout.setVisibility(View.GONE);
        rockerMode4Layout.setVisibility(View.GONE);
    }

    private void showCustomRockerLayout() {
        rockerMode3Layout.setVisibility(View.VISIBLE);
        rockerMode2Layout.setVisibility(View.GONE);
        rockerMode1Layout.setVisibility(View.GONE);
        rockerMode4Layout.setVisibility(View.GONE);
    }

    private void showMode4RockerLayout() {
        rockerMode4Layout.setVisibility(View.VISIBLE);
        rockerMode3Layout.setVisibility(View.GONE);
        rockerMode2Layout.setVisibility(View.GONE);
        rockerMode1Layout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onActivityCreated; the guard avoids unregistering a
        // subscriber that was never registered.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
