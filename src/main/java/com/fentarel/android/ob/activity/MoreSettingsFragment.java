/*
 * Backs a settings screen that restores and saves local preferences, such as the display unit,
 * voice reminding and map switches, manages the size limit and clearing of a local video cache,
 * and shows or hides sections by product feature codes. A reset-all action takes one of two paths,
 * chosen in showResetDialog. One path sends four parameter writes through ParamController and
 * tallies their Set callbacks in the done flags, resetResponseCount and resetParamsInfo. The other
 * sends a PositionCommand through MavCommandSender. Both paths first call showResetProgress, which
 * stores in resetCallback the listener that every result handler reports to, so it has to exist
 * before any command goes out. Broadcast receivers and product and controller listeners registered
 * here are removed again in onPause or onDestroy.
 */
package com.fentarel.android.ob.activity;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.DynamicHomeManager;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.entity.ResetAllParamsInfo;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.live.LiveStreamingFragment;
import com.fentarel.android.ob.ota.OtaFragment;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.ClickGuard;
import com.fentarel.android.ob.util.MavCommandSender;
import com.fentarel.android.ob.util.ResetControllerSettingsEvent;
import com.fentarel.android.ob.util.VideoCacheRecorder;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.WaitingDialog;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.BuildInfoResponse;
import com.fentarel.android.sdk.command.PositionCommand;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.droneservice.model.JoystickMap;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * The host activity must implement OnUnitChangeListener, which onAttach enforces. Views are looked
 * up in initViews, and bindListeners reads several of those fields, so initViews must already have
 * run when bindListeners is called.
 */
public class MoreSettingsFragment extends BaseFragment {

    private final String tag = this.getClass().getSimpleName();
    private TextView checkUpdateTitle;
    private TextView resetGuideTitle;
    private TextView resetAllArgusText;
    private RadioGroup unitRadioGroup;
    /**
     * mapCacheSwitch is kept disabled and is only turned off by a successful reset. The other
     * three switches mirror boolean preferences written by the listeners in bindSwitchListeners.
     */
    private SwitchIOS mapCacheSwitch, voiceRemindingSwitch, gaodeMapSwitch,coordinateCorrectSwitch;
    private RadioGroup unitGroup;
    private RadioButton metricRadioButton;
    private RadioButton inchRadioButton;
    /**
     * Holds the build-info request that requestAutopilotInfo dispatches with a null callback.
     */
    private BuildInfoResponse netRequest;
    private OnUnitChangeListener listener;
    private ParamController settingsPresenter;
    /**
     * Listener of the WaitingDialog most recently opened by showResetProgress. It is replaced on
     * every reset, and every reset result handler, on both paths, reports through it.
     */
    private WaitingDialog.ProgressListener resetCallback;
    /**
     * Per-parameter flags for the local reset. A flag becomes true once that parameter's Set
     * callback reports 200, and onFailure forces all of them true so later responses are ignored.
     * resetSettingsLocal clears all four before it sends anything.
     */
    private boolean rtlAltDone;
    private boolean altitudeLimitDone;
    private boolean ledModeDone;
    private boolean lowPowerRtlDone;
    /** Number of Set responses counted in the current local reset. */
    private int resetResponseCount;
    /**
     * Collects per-parameter and controller results of a reset. It is created in onActivityCreated
     * before resetStateListener is registered, and replaced at the start of each local reset so
     * results from an earlier reset do not count.
     */
    private ResetAllParamsInfo resetParamsInfo;

    /**
     * Set from feature 4 each time the reset dialog opens. When true, the drone-side reset path
     * runs and onFailure skips writing stored values back.
     */
    private boolean isApiLevelLow;
    /**
     * USB controller connection state, captured once in onActivityCreated. It selects 120 rather
     * than 80 as the default altitude limit for both the reset and the write-back in onFailure.
     */
    private boolean isAdvancedAltitude;

    private SwitchIOS videoCacheSwitch;
    private FrameLayout cacheSwitchLayout;
    private RelativeLayout videoCacheLayout,gimbalCalibrateLayout;
    private TextView cacheCapacityText, capacity2GbText, capacity4GbText, capacity8GbText, capacity16GbText, capacity32GbText,cacheRemainingText;
    private Button cleanCacheButton;
    private LinearLayout capacityChooser;
    private RelativeLayout logHistoryLayout;

    /**
     * Live streaming child fragment. updateLiveVisibility creates it at most once, and it is kept
     * for the life of this fragment.
     */
    private Fragment liveFragment;

    /**
     * The arguments bundle is empty. It only ensures setArguments has been called on every
     * instance made here.
     */
    public static MoreSettingsFragment newInstance() {
        MoreSettingsFragment fragment = new MoreSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement OnUnitChangeListener, since
        // unitCheckedListener reports unit changes to it.
        if (context instanceof OnUnitChangeListener) {
            listener = (OnUnitChangeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement mListener");
        }
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_more_settings_1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The storage receiver is registered here and unregistered in onPause, so remaining-space
        // and camera-status updates only reach this screen while it is resumed.
        IntentFilter storageFilter = new IntentFilter();
        storageFilter.addAction("remainSpace");
        storageFilter.addAction("camStatus");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(storageStatusReceiver,storageFilter);

        // Visibility is read again on every resume because onConnectionStateChanged can hide the
        // video cache section. productInfoListener applies the same two feature rules when product
        // info arrives.
        if(ProductManager.getInstance().isFeatureSupported(104)){
            videoCacheLayout.setVisibility(View.VISIBLE);
        }else{
            videoCacheLayout.setVisibility(View.GONE);
        }
        if(ProductManager.getInstance().isFeatureSupported(502)){
            gimbalCalibrateLayout.setVisibility(View.VISIBLE);
        }else{
            gimbalCalibrateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(storageStatusReceiver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to shown re-checks the live section, so it follows feature 701 and the
        // live streaming preference each time the fragment becomes visible again.
        if (!hidden) {
            updateLiveVisibility();
        }
    }

    @Override
    protected void initViews() {
        logHistoryLayout = (RelativeLayout) findView(R.id.rl_log_history);

        checkUpdateTitle = (TextView) findView(R.id.tv_settings_check_update_title);
        resetGuideTitle = (TextView) findView(R.id.tv_settings_reset_guide_title);

        coordinateCorrectSwitch = (SwitchIOS) findView(R.id.switch_coordinate_correct);
        mapCacheSwitch = (SwitchIOS) findView(R.id.switch_map_background_cache);
        unitRadioGroup = (RadioGroup) findView(R.id.radio_group_settings_unit);
        resetAllArgusText = (TextView) findView(R.id.tv_reset_all_settings_argus);

        voiceRemindingSwitch = (SwitchIOS) findView(R.id.switch_voice_reminding);
        gaodeMapSwitch = (SwitchIOS) findView(R.id.switch_use_gaode_map);

        unitGroup = (RadioGroup) findView(R.id.radio_group_settings_unit);
        metricRadioButton = (RadioButton) findView(R.id.radio_btn_settings_metric);
        inchRadioButton = (RadioButton) findView(R.id.radio_btn_settings_inch);
        // Switch states are restored before bindSwitchListeners attaches the listeners that write
        // preferences.
        restoreSwitchStates();
        bindSwitchListeners();
        // initVideoCacheViews assigns videoCacheLayout, which the connection callback below and
        // onResume both use.
        initVideoCacheViews();

        updateLiveVisibility();
        initGimbalView();
        // The Get callbacks are left empty. Only the four Set callbacks take part in the local
        // reset, and the connection callback hides the video cache section.
        ParamResultListener listener = new ParamResultListener() {

            @Override
            public void onRtlReturnAltGet(int result, float alt) {

            }

            // During a reset each Set callback records its own result once. A 200 marks the
            // parameter done, so later responses for it are dropped, while any other result leaves
            // the flag false. Whichever response makes resetParamsInfo report success calls
            // onSuccess. Otherwise onFailure is called when no parameter is marked done yet or
            // once all four have answered, so with RTL at 200 and LED failing the dialog keeps
            // waiting for the others.
            @Override
            public void onRtlReturnAltSet(int result, float alt) {
                // This guard also drops responses once onFailure has set every flag true, so the
                // stored values it writes back do not re-enter this bookkeeping.
                if (!rtlAltDone) {// executed fail before, ignore
                    if (result == 200) {
                        resetParamsInfo.setRTLAltSuccess(true);
                        rtlAltDone = true;
                    } else {
                        resetParamsInfo.setRTLAltSuccess(false);
                        rtlAltDone = false;
                    }
                    // A failed response is counted too. Because its flag stays false, a repeated
                    // response for the same parameter is counted again.
                    resetResponseCount++;
                    if (resetParamsInfo.isResetSuccess()) {
                        resetCallback.onSuccess();
                    } else {
                        // Example: if RTL is the first parameter to answer and fails, no flag is
                        // set and the count is 1, so onFailure runs at once. If LED had already
                        // answered 200, the count would be 2 with ledModeDone true, and the
                        // handler would keep waiting.
                        if ((ledModeDone || altitudeLimitDone || lowPowerRtlDone || rtlAltDone) && resetResponseCount < 4) {
                            // means there should be some other parm's response
                            // coming, do nothing here
                        } else {
                            // no parameter was reset successfully
                            resetCallback.onFailure();
                        }
                    }
                }
            }

            @Override
            public void onMaxAltGet(int result, float maxAlt) {

            }

            @Override
            public void onMaxAltSet(int result, float maxAlt) {
                // Same bookkeeping as the RTL handler, keyed on altitudeLimitDone and the altitude
                // limit result.
                if (!altitudeLimitDone) {// executed fail before, ignore
                    if (result == 200) {
                        resetParamsInfo.setAltitudeLimitSuccess(true);
                        altitudeLimitDone = true;
                    } else {
                        resetParamsInfo.setAltitudeLimitSuccess(false);
                        altitudeLimitDone = false;
                    }
                    resetResponseCount++;
                    if (resetParamsInfo.isResetSuccess()) {
                        resetCallback.onSuccess();
                    } else {
                        if ((ledModeDone || altitudeLimitDone || lowPowerRtlDone || rtlAltDone) && resetResponseCount < 4) {
                            // means there should be some other parm's response
                            // coming, do nothing here
                        } else {
                            // no parameter was reset successfully
                            resetCallback.onFailure();
                        }
                    }
                }
            }

            @Override
            public void onLedModeGet(int result, int ledMode) {

            }

            @Override
            public void onLedModeSet(int result, int ledMode) {
                // Same bookkeeping as the RTL handler, keyed on ledModeDone and the LED mode
                // result.
                if (!ledModeDone) {// executed fail before, ignore
                    if (result == 200) {
                        resetParamsInfo.setLEDModeSuccess(true);
                        ledModeDone = true;
                    } else {
                        resetParamsInfo.setLEDModeSuccess(false);
                        ledModeDone = false;
                    }
                    resetResponseCount++;
                    if (resetParamsInfo.isResetSuccess()) {
                        resetCallback.onSuccess();
                    } else {
                        if ((ledModeDone || altitudeLimitDone || lowPowerRtlDone || rtlAltDone) && resetResponseCount < 4) {
                            // means there should be some other parm's response
                            // coming, do nothing here
                        } else {
                            // no parameter was reset successfully
                            resetCallback.onFailure();
                        }
                    }
                }
            }

            @Override
            public void onLowBatActGet(int result, int i) {

            }

            @Override
            public void onLowBatActSet(int result, int lowPowerActionMode) {
                // Same bookkeeping as the RTL handler, keyed on lowPowerRtlDone and the low
                // battery action result.
                if (!lowPowerRtlDone) {// executed fail before, ignore
                    if (result == 200) {
                        resetParamsInfo.setLowPowerRtlSuccess(true);
                        lowPowerRtlDone = true;
                    } else {
                        resetParamsInfo.setLowPowerRtlSuccess(false);
                        lowPowerRtlDone = false;
                    }
                    resetResponseCount++;
                    if (resetParamsInfo.isResetSuccess()) {
                        resetCallback.onSuccess();
                    } else {
                        if ((ledModeDone || altitudeLimitDone || lowPowerRtlDone || rtlAltDone) && resetResponseCount < 4) {
                            // means there should be some other parm's response
                            // coming, do nothing here
                        } else {
                            // no parameter was reset successfully
                            resetCallback.onFailure();
                        }
                    }
                }
            }

            @Override
            public void onManualVelSet(int i, float v) {

            }

            @Override
            public void onManualVelGet(int i, float v) {

            }

            @Override
            public void onZVelDnGet(int i, float v) {

            }

            @Override
            public void onZVelDnSet(int i, float v) {

            }

            @Override
            public void onZVelUpGet(int i, float v) {

            }

            @Override
            public void onZVelUpSet(int i, float v) {

            }

            @Override
            public void onConnectionStateChanged(int i) {
                // State 0 hides the video cache section. Nothing in this callback shows it again;
                // the next onResume or a valid product info callback does.
                if(i == 0){
                    videoCacheLayout.setVisibility(View.GONE);
                }
            }
        };
        // The presenter is created and started only after its listener exists. resetSettingsLocal
        // and onFailure both call it, so it must be built before a reset can run.
        settingsPresenter = new ParamController(listener);
        settingsPresenter.start();
    }

    private void restoreSwitchStates() {
        // The map cache switch is kept disabled here. Only a successful reset changes its state.
        mapCacheSwitch.setEnabled(false);

        // The unit preference is read through the other PreferenceUtils class, where 1 means inch.
        // Any other value, including the default 0, falls back to metric.
        if (com.fentarel.android.ob.util.PreferenceUtils.getInt("unite_setting_mode_key", 0) == 1) {
            unitGroup.check(R.id.radio_btn_settings_inch);
        } else {
            unitGroup.check(R.id.radio_btn_settings_metric);
        }

        // These defaults (voice reminding on, the map and coordinate switches off) match the
        // values a successful reset writes in showResetProgress.
        if (PreferenceUtils.loadBooleanWithDefault(getActivity(), "is_voice_reminding_open", true)) {
            voiceRemindingSwitch.setState(true);
        } else {
            voiceRemindingSwitch.setState(false);
        }

        if (PreferenceUtils.loadBooleanWithDefault(getActivity(), "is_gaode_map_open", false)) {
            gaodeMapSwitch.setState(true);
        } else {
            gaodeMapSwitch.setState(false);
        }

        if (PreferenceUtils.loadBooleanWithDefault(getActivity(), "is_coordinate_correct_open", false)) {
            coordinateCorrectSwitch.setState(true);
        } else {
            coordinateCorrectSwitch.setState(false);
        }
    }

    private void bindSwitchListeners() {
        voiceRemindingSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.saveBoolean(getActivity(), "is_voice_reminding_open", true);
            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.saveBoolean(getActivity(), "is_voice_reminding_open", false);
            }
        });
        gaodeMapSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.saveBoolean(getActivity(), "is_gaode_map_open", true);
            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.saveBoolean(getActivity(), "is_gaode_map_open", false);
            }
        });
        coordinateCorrectSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.saveBoolean(getActivity(), "is_coordinate_correct_open", true);
            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.saveBoolean(getActivity(), "is_coordinate_correct_open", false);
            }
        });

        // Looks up the unit views again and reapplies the stored unit. The change listener is only
        // attached in bindListeners, so if that runs later, these check calls do not persist or
        // broadcast anything.
        unitGroup = (RadioGroup) findView(R.id.radio_group_settings_unit);
        metricRadioButton = (RadioButton) findView(R.id.radio_btn_settings_metric);
        inchRadioButton = (RadioButton) findView(R.id.radio_btn_settings_inch);

        if (com.fentarel.android.ob.util.PreferenceUtils.getInt("unite_setting_mode_key", 0) == 1) {
            unitGroup.check(R.id.radio_btn_settings_inch);
        } else {
            unitGroup.check(R.id.radio_btn_settings_metric);
        }

    }

    private void initVideoCacheViews(){
        videoCacheSwitch = (SwitchIOS) findView(R.id.switch_settings_cache_video);
        cacheSwitchLayout = (FrameLayout) findView(R.id.layout_cache_switch);
        videoCacheLayout = (RelativeLayout) findView(R.id.layout_video_cache_setting);
        cacheCapacityText = (TextView) findView(R.id.tv_cache_capacity);
        cleanCacheButton = (Button) findView(R.id.btn_clean_cache_data);
        cacheRemainingText = (TextView) findView(R.id.tv_settings_auto_clear_video_cache_tips);
        capacityChooser = (LinearLayout) findView(R.id.linear_choose_cache_capacity);
        capacity2GbText = (TextView) findView(R.id.tv_2_gb);
        capacity4GbText = (TextView) findView(R.id.tv_4_gb);
        capacity8GbText = (TextView) findView(R.id.tv_8_gb);
        capacity16GbText = (TextView) findView(R.id.tv_16_gb);
        capacity32GbText = (TextView) findView(R.id.tv_32_gb);
        // A stored value of 0 is treated as no choice. In that case 8 GB is shown and saved, so
        // the read below returns 8.
        if(PreferenceUtils.loadInt(getActivity(),"video_cache_max_capacity") == 0){
            cacheCapacityText.setText("8 GB");
            PreferenceUtils.saveInt(getActivity(),"video_cache_max_capacity",8);
        }else{
            cacheCapacityText.setText(String.valueOf(PreferenceUtils.loadInt(getActivity(),"video_cache_max_capacity")) +" GB");
        }
        // Remaining space is the chosen limit minus what the temp and cache directories hold. For
        // example, a limit of 8 with 1.25 and 3.5 in use gives 3.25, shown as 3.25GB.
        int capacity = PreferenceUtils.loadInt(getContext(),"video_cache_max_capacity");
        double tempDirSize = VideoCacheRecorder.getPathSize(VideoCacheRecorder.tempDir,4);
        double videoCacheDirSize = VideoCacheRecorder.getPathSize(VideoCacheRecorder.videoCacheDir,4);
        double remaining = capacity - (tempDirSize + videoCacheDirSize);
        updateRemainingSpace(remaining);

        // The cache switch defaults to on when the preference is missing. The capacity text is
        // enabled and coloured to match the switch state.
        if(PreferenceUtils.loadBooleanWithDefault(getActivity(),"is_video_cache_open",true)){
            if(PreferenceUtils.loadBooleanWithDefault(getActivity(),"is_video_cache_open",true)) {
                videoCacheSwitch.setState(true);
                cacheCapacityText.setEnabled(true);
                cacheCapacityText.setTextColor(getResources().getColor(R.color.app_color_dark));
            }
        }else{
            videoCacheSwitch.setState(false);
            cacheCapacityText.setEnabled(false);
            cacheCapacityText.setTextColor(getResources().getColor(R.color.app_theme_disable_state_color));
        }

        // While the recorder is enabled, the cache controls are locked. Otherwise the switch and
        // clean button get their working listeners.
        if(VideoCacheRecorder.getInstance().getEnabled()){
            lockVideoCacheSettings();
        }else{
            enableVideoCacheSwitch();
        }
    }

    private void updateLiveVisibility() {
        // The live section appears only when feature 701 is supported and live streaming is
        // enabled in com.fentarel.android.ob.util.PreferenceUtils. The child fragment is added once and kept, and later only its
        // container is hidden.
        if (ProductManager.getInstance().isFeatureSupported(701)
                && com.fentarel.android.ob.util.PreferenceUtils.getBoolean("isEnableLiveStreaming", false)) {
            findView(R.id.layout_live_content).setVisibility(View.VISIBLE);

            // The null check keeps repeated calls, for example from onHiddenChanged, from adding
            // more LiveStreamingFragment instances to the container.
            if (liveFragment == null) {
                liveFragment = new LiveStreamingFragment();
                getChildFragmentManager().beginTransaction().add(R.id.layout_live_content, liveFragment).commit();
            }

        } else {
            findView(R.id.layout_live_content).setVisibility(View.GONE);
        }
    }

    private void initGimbalView(){
        // Only looks up the view. Its visibility is set in onResume and by productInfoListener.
        gimbalCalibrateLayout = (RelativeLayout) findView(R.id.rl_gimbal_calibrate);
    }

    @Override
    protected void bindListeners() {
        // These listeners need fields assigned in initViews and initVideoCacheViews. The product
        // info listener added at the end is removed in onDestroy.
        findView(R.id.tv_settings_firmware_version).setOnClickListener(this);
        resetGuideTitle.setOnClickListener(this);
        resetAllArgusText.setOnClickListener(this);
        unitGroup.setOnCheckedChangeListener(unitCheckedListener);
        cacheCapacityText.setOnClickListener(this);
        capacity2GbText.setOnClickListener(this);
        capacity4GbText.setOnClickListener(this);
        capacity8GbText.setOnClickListener(this);
        capacity16GbText.setOnClickListener(this);
        capacity32GbText.setOnClickListener(this);
        gimbalCalibrateLayout.setOnClickListener(this);
        // The update title is wired by OtaFragment.bindOpenButton rather than by onClick, so it
        // has no case in the switch below.
        OtaFragment.bindOpenButton(checkUpdateTitle, getActivity(), R.id.ota_fragment_container);
        ProductManager.getInstance().addProductInfoListener(productInfoListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The autopilot receiver and the USB status listener registered here are both removed in
        // onDestroy.
        registerAutopilotReceiver();
        requestAutopilotInfo();
        // resetParamsInfo is created before the status listener is added, so onStatusReceived
        // always has an object to write into.
        resetParamsInfo = new ResetAllParamsInfo();
        isAdvancedAltitude = UsbControllerHelper.getInstance().isConnected();
        UsbControllerHelper.getInstance().addStatusListener(resetStateListener);
    }

    private void requestAutopilotInfo() {
        netRequest = new BuildInfoResponse();
        // Sends the build-info request with a null callback. The request object stays referenced
        // in netRequest.
        RequestRouter.dispatch(context, netRequest, null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_settings_firmware_version:
                openFirmwareVersionPage();
                break;
            case R.id.tv_settings_reset_guide_title:
                showResetGuideDialog();
                break;
            case R.id.tv_reset_all_settings_argus:
                // A reset needs a connected drone whose landed state is 1. Each failed condition
                // posts its own tip instead of opening the dialog.
                if (DeviceHelper.getInstance().isConnected()) {
                    if (DeviceHelper.getInstance().getLandedState() == 1) {
                        showResetDialog();
                    } else {
                        TipsList.postInfo(getResources().getString(R.string.settings_reset_all_argus_land_tips));
                    }
                } else {
                    TipsList.postInfo(getResources().getString(R.string.settings_reset_all_argus_check));
                }
                break;
            case R.id.rl_log_history:
                break;
            case R.id.rl_gimbal_calibrate:
                openGimbalCalibrationPage();
                break;
            case R.id.tv_cache_capacity:
                // Enable states are computed before the chooser appears. The chooser then fades in
                // over 500 ms, and the capacity text stays hidden until selectCacheCapacity shows
                // it again.
                updateCapacityOptions();
                LayoutTransition mTransition = new LayoutTransition();
                capacityChooser.setLayoutTransition(mTransition);
                capacityChooser.setVisibility(View.VISIBLE);
                AlphaAnimation mAnimation = new AlphaAnimation(0,1);
                mAnimation.setDuration(500);
                capacityChooser.startAnimation(mAnimation);
                capacityChooser.requestFocus();
                cacheCapacityText.setVisibility(View.GONE);
                break;
            case R.id.tv_2_gb:
                // Each option passes its own view and its value in GB. The view's text becomes the
                // shown capacity, and the number is saved as the limit.
                selectCacheCapacity(capacity2GbText,2);
                break;
            case R.id.tv_4_gb:
                selectCacheCapacity(capacity4GbText,4);
                break;
            case R.id.tv_8_gb:
                selectCacheCapacity(capacity8GbText,8);
                break;
            case R.id.tv_16_gb:
                selectCacheCapacity(capacity16GbText,16);
                break;
            case R.id.tv_32_gb:
                selectCacheCapacity(capacity32GbText,32);
                break;
            default:
                break;
        }
    }

    private void openFirmwareVersionPage() {
        if (getActivity() != null) {
            // A tap that ClickGuard reports as a double click returns before another page is
            // added.
            if(ClickGuard.isDoubleClick()){
                return;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The page is added on top in ota_fragment_container and put on the back stack, so
            // Back removes it. The cast below requires the host to be a HomePageActivity.
            transaction.setCustomAnimations(R.anim.left_slide_in,R.anim.left_slide_out,R.anim.right_slide_in,R.anim.right_slide_out);
            transaction.add(R.id.ota_fragment_container, FirmwareInfoFragment.newInstance(), "FirmwareVersionFragment");
            transaction.addToBackStack("FirmwareVersionFragment");
            transaction.commit();

            if (getActivity() != null) {
                ((HomePageActivity) getActivity()).refreshSystemSettingsIfShown();
            }
        }
    }

    private void openGimbalCalibrationPage() {
        // Same flow as openFirmwareVersionPage, adding the gimbal calibration page instead.
        if (getActivity() != null) {
            if(ClickGuard.isDoubleClick()){
                return;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.left_slide_in,R.anim.left_slide_out,R.anim.right_slide_in,R.anim.right_slide_out);
            transaction.add(R.id.ota_fragment_container, GimbalCalibrationFragment.newInstance(), "GimbalCalibrationFragment");
            transaction.addToBackStack("GimbalCalibrationFragment");
            transaction.commit();

            if (getActivity() != null) {
                ((HomePageActivity) getActivity()).refreshSystemSettingsIfShown();
            }
        }
    }

    private void showResetDialog() {
        // Feature 4 picks both the dialog message and, in the positive button, which reset path
        // runs. The choice is kept in isApiLevelLow so that onFailure can read it later.
        isApiLevelLow = ProductManager.getInstance().isFeatureSupported(4);
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitleRes(R.string.settings_reset_all_argus);
        if (!isApiLevelLow) {
            dialog.setMessageRes(R.string.settings_reset_all_argus_tips);
        } else {
            dialog.setMessageRes(R.string.settings_reset_all_argus_api_level_tips);
        }
        dialog.setDialogCancelable(false);
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissDialog();
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.settings_reset_all_argus_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isApiLevelLow) {
                    resetSettingsLocal();
                } else {
                    resetSettingsOnDrone();
                }
                dialog.dismissDialog();
            }
        });

    }

    private void resetSettingsOnDrone() {
        // The progress dialog and resetCallback must exist before the command is sent, because
        // every command callback reports through resetCallback.
        showResetProgress();
        PositionCommand positionCommand = new PositionCommand();
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // On this path, success depends on the command result alone. resetParamsInfo is
                // not consulted.
                resetCallback.onSuccess();
            }

            @Override
            public void onFailed() {
                resetCallback.onFailure();
            }

            @Override
            public void onTimeout() {
                resetCallback.onFailure();
            }

            @Override
            public void onComplete() {
                resetCallback.onFailure();
            }
        }, positionCommand);
        // The joystick map is sent only when a USB controller is connected at the time of the
        // reset, on both reset paths.
        if (UsbControllerHelper.getInstance().isConnected()) {
            sendDefaultParams();
        }
    }

    private void resetSettingsLocal() {
        // set initial values
        rtlAltDone = false;
        altitudeLimitDone = false;
        ledModeDone = false;
        lowPowerRtlDone = false;
        resetResponseCount = 0;
        // A fresh ResetAllParamsInfo drops results from an earlier reset. resetStateListener
        // writes into whichever object is current.
        resetParamsInfo = new ResetAllParamsInfo();
        // showResetProgress runs before the writes so resetCallback is ready when the first Set
        // response arrives.
        showResetProgress();
        // Four writes are sent, matching the limit of four responses counted by the Set handlers.
        // The altitude limit default depends on isAdvancedAltitude captured at creation.
        settingsPresenter.setLowBatAction(0);
        settingsPresenter.setLedMode(1);
        settingsPresenter.setRtlReturnAlt(20.0F);
        settingsPresenter.setMaxAltitude(isAdvancedAltitude?120.0F:80.0F);
        if (UsbControllerHelper.getInstance().isConnected()) {
            sendDefaultParams();
        }
    }

    // restore the default joystick channel mapping on the controller
    private void sendDefaultParams() {
        // Channels 1 to 5 get a fixed mapping and channels 6 to 8 get -1. These values and the -1
        // passed to sendConfig go through unchanged.
        JoystickMap map = new JoystickMap();
        map.setChannel1(0);
        map.setChannel2(3);
        map.setChannel3(2);
        map.setChannel4(1);
        map.setChannel5(6);
        map.setChannel6(-1);
        map.setChannel7(-1);
        map.setChannel8(-1);
        UsbControllerHelper.getInstance().sendConfig(map, -1);
    }

    private void showResetGuideDialog() {
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitleRes(R.string.settings_reset_guide);
        dialog.setMessageRes(R.string.settings_reset_guide_tips);
        dialog.setDialogCancelable(false);
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismissDialog();
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.app_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the guide flags are reset here. Unlike the full reset in showResetProgress,
                // no other preference is touched.
                setFirstGuideFlags(false);
                TipsList.postInfo(getResources().getString(R.string.settings_reset_all_argus_complete));
                dialog.dismissDialog();
            }
        });
    }

    /**
     * The argument is written inverted to the two first-guide keys and unchanged to every no-tips
     * key. Passing false therefore sets is_first_guide and is_first_guide_map to true and all
     * twelve no-tips keys to false.
     */
    private void setFirstGuideFlags(boolean state) {
        PreferenceUtils.saveBoolean(getActivity(), "is_first_guide", !state);
        PreferenceUtils.saveBoolean(getActivity(), "is_first_guide_map", !state);
        PreferenceUtils.saveBoolean(getActivity(), "is_journey_guide_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_orbit_poi_guide_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_visual_follow_general_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_visual_follow_lock_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_visual_follow_parallel_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_electronic_fence_guide_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_one_movie_scene1_guide_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_one_movie_scene2_guide_no_tips", state);

        PreferenceUtils.saveBoolean(getActivity(), "is_waypoint_map_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_waypoint_management_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_cinema_mode_guide_no_tips", state);
        PreferenceUtils.saveBoolean(getActivity(), "is_follow_car_guide_no_tips", state);
    }

    private void showResetProgress() {
        // Opens a new waiting dialog on each call and replaces resetCallback with a listener bound
        // to that dialog. Both the success and failure paths dismiss it.
        final WaitingDialog progressDialog = new WaitingDialog(getActivity());
        progressDialog.showProgress();
        resetCallback = new WaitingDialog.ProgressListener() {
            @Override
            public void onSuccess() {
                // A successful reset restores local defaults: guides shown again, voice reminding
                // on, the map and coordinate switches off, and metric units.
                TipsList.postInfo(getResources().getString(R.string.settings_reset_all_argus_complete));
                setFirstGuideFlags(false);
                PreferenceUtils.saveBoolean(getActivity(), "is_voice_reminding_open", true);
                PreferenceUtils.saveBoolean(getActivity(), "is_gaode_map_open", false);
                PreferenceUtils.saveBoolean(getActivity(), "is_coordinate_correct_open", false);

                // The cache switch is turned back on only when the recorder is not enabled,
                // because the switch is locked while it is.
                if(!VideoCacheRecorder.getInstance().getEnabled()){
                    PreferenceUtils.saveBoolean(getActivity(),"is_video_cache_open",true);
                    videoCacheSwitch.setState(true);
                    cacheCapacityText.setEnabled(true);
                    cacheCapacityText.setTextColor(getResources().getColor(R.color.app_color_dark));

                }
                // If inch was checked, this goes through unitCheckedListener when it is attached,
                // which saves 0, notifies the host and broadcasts the change. If metric is already
                // checked, RadioGroup fires no change.
                unitRadioGroup.check(R.id.radio_btn_settings_metric);
                gaodeMapSwitch.setState(false);
                coordinateCorrectSwitch.setState(false);
                mapCacheSwitch.setState(false);
                voiceRemindingSwitch.setState(true);
                // Other components learn about the reset through this EventBus event and the
                // unbind broadcast below, and the host is switched to the RC mode named by the
                // string.
                EventBus.getDefault().post(new ResetControllerSettingsEvent());
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).applyRcMode("mode japan");
                }
                com.fentarel.android.ob.util.PreferenceUtils.putBoolean("key_voice_recognize", false);

                Intent intent = new Intent("com.fentarel.android.ACTION_UNBIND_VOICE_SERVICE");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                // Dynamic home is stopped only when it reports a valid position.
                if (DynamicHomeManager.getInstance().isPositionValid()) {
                    DynamicHomeManager.getInstance().stopDynamicHome();
                }

                progressDialog.dismissProgress();
            }

            @Override
            public void onFailure() {
                // On the local path, every flag is set true first, so responses to the write-back
                // below and any late ones from the reset are ignored. The stored values fall back
                // to the same defaults the reset sent.
                TipsList.postInfo(getResources().getString(R.string.settings_reset_all_argus_failed));
                if (!isApiLevelLow) {
                    rtlAltDone = true;
                    altitudeLimitDone = true;
                    ledModeDone = true;
                    lowPowerRtlDone = true;
                    settingsPresenter.setLowBatAction(com.fentarel.android.ob.util.PreferenceUtils.getInt("LowPowerRtl", 0));
                    settingsPresenter.setLedMode(com.fentarel.android.ob.util.PreferenceUtils.getInt("LEDMode", 1));
                    settingsPresenter.setRtlReturnAlt(com.fentarel.android.ob.util.PreferenceUtils.getFloat("RTLAlt", 20.0F));
                    settingsPresenter.setMaxAltitude(com.fentarel.android.ob.util.PreferenceUtils.getFloat("AltitudeLimit", isAdvancedAltitude?120.0F:80.0F));
                }

                // After a failed reset, a valid dynamic home position is requested again;
                // otherwise dynamic home is stopped.
                if (DynamicHomeManager.getInstance().isPositionValid()) {
                    DynamicHomeManager.getInstance().requestHome();
                } else {
                    DynamicHomeManager.getInstance().stopDynamicHome();
                }
                progressDialog.dismissProgress();
            }

            @Override
            public void onCancel() {

            }
        };
        progressDialog.setProgressListener(resetCallback);
    }

    private UsbControllerHelper.RemoteControllerListener resetStateListener = new UsbControllerHelper.RemoteControllerListener() {

        @Override
        public void onSettingResult(boolean isControllerChanged, int controllerMode) {
            super.onSettingResult(isControllerChanged, controllerMode);
            // A changed controller setting triggers a status request, whose answer arrives in
            // onStatusReceived.
            if (isControllerChanged) {
                UsbControllerHelper.getInstance().requestStatus();
            }
        }

        @Override
        public void onStatusReceived(boolean resetSuccess) {
            super.onStatusReceived(resetSuccess);
            // Only a successful status is recorded. A failed one leaves the earlier value in
            // resetParamsInfo unchanged.
            if (resetSuccess) {
                resetParamsInfo.setResetSettingsSuccess(true);
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener unitCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Unit 0 is metric and 1 is inch. Each branch saves the value, tells the host if it is
            // still attached, and broadcasts the value in an extra under the same key.
            if (R.id.radio_group_settings_unit == group.getId()) {
                if (R.id.radio_btn_settings_metric == checkedId) {
                    com.fentarel.android.ob.util.PreferenceUtils.putInt("unite_setting_mode_key", 0);
                    if (listener != null) {
                        listener.onUnitChanged(0);
                    }
                    Intent intent = new Intent("com.fentarel.android.action.UPDATE_UI_UNIT_DISPLAY");
                    intent.putExtra("unite_setting_mode_key",0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else if (R.id.radio_btn_settings_inch == checkedId) {
                    com.fentarel.android.ob.util.PreferenceUtils.putInt("unite_setting_mode_key", 1);
                    if (listener != null) {
                        listener.onUnitChanged(1);
                    }
                    Intent intent = new Intent("com.fentarel.android.action.UPDATE_UI_UNIT_DISPLAY");
                    intent.putExtra("unite_setting_mode_key",1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    };

    private void registerAutopilotReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.MSG_ID_AUTOPILOT_VERSION");
        // Registered from onActivityCreated. unregisterAutopilotReceiver, called from onDestroy,
        // removes it while the activity is still present.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(autopilotVersionReceiver, filter);
    }

    private void unregisterAutopilotReceiver() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(autopilotVersionReceiver);
        }
    }

    private BroadcastReceiver autopilotVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extra = intent.getExtras();
            switch (action) {
                case "com.fentarel.android.action.MSG_ID_AUTOPILOT_VERSION":
                    long version = extra.getLong("drone_data_autopilot_version", 0);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onActivityCreated and bindListeners.
        unregisterAutopilotReceiver();
        UsbControllerHelper.getInstance().removeStatusListener(resetStateListener);
        ProductManager.getInstance().removeProductInfoListener(productInfoListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference makes unitCheckedListener skip its callback after detach.
        listener = null;
    }

    /**
     * Implemented by the host. The index is 0 for metric and 1 for inch.
     */
    public interface OnUnitChangeListener {
        void onUnitChanged(int index);
    }

    private ProductManager.OnProductInfoListener productInfoListener = new ProductManager.OnProductInfoListener() {
        @Override
        public void onGetProductInfo(boolean typeValid, boolean featureValid) {
            // Visibility is updated only when both type and feature info are valid; otherwise the
            // current state is kept.
            if (!featureValid || !typeValid) {
                return;
            }

            if (ProductManager.getInstance().isFeatureSupported(104)) {
                videoCacheLayout.setVisibility(View.VISIBLE);
            } else {
                videoCacheLayout.setVisibility(View.GONE);
            }
            if(ProductManager.getInstance().isFeatureSupported(502)){
                gimbalCalibrateLayout.setVisibility(View.VISIBLE);
            }else{
                gimbalCalibrateLayout.setVisibility(View.GONE);
            }
        }
    };

    // deletes the files below the given path; directories are kept
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory can't be listed, and the walk then stops
            // for that branch.
            if (files == null) return;
            for (int i = 0; i < files.length; ++i) {
                deleteRecursively(files[i]);
            }
        } else if (file.exists()) {
            file.delete();
        }
    }

    private BroadcastReceiver storageStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // camStatus 1 locks the cache controls, 0 unlocks them, and other values change
            // nothing. A missing remainSpace extra shows as 0.00GB.
            switch (action) {
                case "remainSpace":
                    double remainSpace = intent.getDoubleExtra("remainSpace", 0);
                    updateRemainingSpace(remainSpace);
                    break;
                case "camStatus":
                    int state = intent.getIntExtra("camStatus", 0);
                    switch (state) {
                        case 1:
                            lockVideoCacheSettings();
                            break;
                        case 0:
                            enableVideoCacheSwitch();
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void updateCapacityOptions(){
        // Options smaller than what the cache already holds are disabled, and options larger than
        // total storage are hidden. For example, 5.5 in use leaves 8, 16 and 32 enabled, and 29.12
        // of storage hides only the 32 option.
        float totalCapacity = getTotalStorageGb();

        double cacheSize = VideoCacheRecorder.getPathSize(VideoCacheRecorder.tempDir,4) + VideoCacheRecorder.getPathSize(VideoCacheRecorder.videoCacheDir,4);
        // The thresholds match the option sizes. A cache above 16 leaves only 32 selectable, and
        // one under 2 leaves all five enabled.
        if(cacheSize < 2){
            setCapacityOptionsEnabled(true,true,true,true,true);
        }else if(cacheSize > 16){
            setCapacityOptionsEnabled(false,false,false,false,true);

        }else if(cacheSize > 8){
            setCapacityOptionsEnabled(false,false,false,true,true);

        }else if(cacheSize > 4){
            setCapacityOptionsEnabled(false,false,true,true,true);

        }else if(cacheSize > 2){
            setCapacityOptionsEnabled(false,true,true,true,true);

        }

        // 0 means the storage size could not be parsed, so hiding is skipped. A size of more than
        // 32 keeps every option visible.
        if(totalCapacity == 0){
            return;
        }else if(totalCapacity > 32){

        }else if(totalCapacity > 16){
            capacity32GbText.setVisibility(View.GONE);
        }else if(totalCapacity > 8){
            capacity32GbText.setVisibility(View.GONE);
            capacity16GbText.setVisibility(View.GONE);

        }else if(totalCapacity > 4){
            capacity32GbText.setVisibility(View.GONE);
            capacity16GbText.setVisibility(View.GONE);
            capacity8GbText.setVisibility(View.GONE);
        }
    }

    private void selectCacheCapacity(TextView targetSizeText,int capacity){
        // The chosen option's text replaces the capacity text, the value is saved and remaining
        // space is worked out again against the new limit. For example, 16 with 9.5 in use shows
        // 6.50GB.
        cacheCapacityText.setText(targetSizeText.getText().toString());
        cacheCapacityText.setVisibility(View.VISIBLE);
        PreferenceUtils.saveInt(getContext(),"video_cache_max_capacity",capacity);
        capacityChooser.setVisibility(View.GONE);

        double tempDirSize = VideoCacheRecorder.getPathSize(VideoCacheRecorder.tempDir,4);
        double videoCacheDirSize = VideoCacheRecorder.getPathSize(VideoCacheRecorder.videoCacheDir,4);
        double remaining = capacity - (tempDirSize + videoCacheDirSize);
        updateRemainingSpace(remaining);

    }

    private void updateCapacityTextState(TextView textView,boolean isEnabled){
        // There are three looks. The enabled option whose text equals the current capacity text is
        // dark, disabled options are gray20, and other enabled options are white. The match is by
        // exact text.
        if(cacheCapacityText.getText().toString().equals(textView.getText().toString()) && isEnabled){
            textView.setEnabled(true);
            textView.setTextColor(getResources().getColor(R.color.app_color_dark));

        }else{
            if(!isEnabled){
                textView.setEnabled(false);
                textView.setTextColor(getResources().getColor(R.color.gray20));

            }else{
                textView.setEnabled(true);
                textView.setTextColor(getResources().getColor(R.color.white));

            }
        }
    }

    private void setCapacityOptionsEnabled(boolean is2GbActive,boolean is4GbActive,boolean is8GbActive,boolean is16GbActive,boolean is32GbActive){
        // Applies the five flags in size order: 2, 4, 8, 16, 32.
        updateCapacityTextState(capacity2GbText,is2GbActive);
        updateCapacityTextState(capacity4GbText,is4GbActive);
        updateCapacityTextState(capacity8GbText,is8GbActive);
        updateCapacityTextState(capacity16GbText,is16GbActive);
        updateCapacityTextState(capacity32GbText,is32GbActive);
    }

    private void updateRemainingSpace(double remainingSpace){
        String space = null;
        // A negative value, meaning the cache is larger than the limit, shows as 0.00. Other
        // values are rounded to two decimals, for example 2.456 becomes 2.46, then GB is appended
        // and placed into the cache_remaining_space format.
        if(remainingSpace < 0){
            space = "0.00";
        }else{
            space = String.format("%.2f",remainingSpace);
        }

        String content = String.format(getResources().getString(R.string.cache_remaining_space),space+"GB");
        cacheRemainingText.setText(content);
    }

    private float getTotalStorageGb(){
        File totalFile = Environment.getDataDirectory();
        StatFs fs = new StatFs(totalFile.getPath());
        // getBlockSize and getBlockCount return int, so the first is widened to long before
        // multiplying, which keeps large sizes from overflowing.
        long size = (long) fs.getBlockSize() * fs.getBlockCount();
        // formatFileSize gives text such as 29.12 GB, and parseGbValue keeps only its digits and
        // dots.
        String totalCapacityString = Formatter.formatFileSize(getContext(), size);
        totalCapacityString = totalCapacityString.trim();
        return parseGbValue(totalCapacityString);
    }

    private float parseGbValue(String value){
        StringBuilder builder = new StringBuilder();
        int length = value.length();
        for(int i = 0;i < length;i ++){
            // Every character other than a digit or a dot is dropped, so 29.12 GB becomes 29.12.
            // Text with no digits or dots gives 0.
            if((value.charAt(i) >= '0' && value.charAt(i) <= '9') || value.charAt(i) == '.'){
                builder.append(value.charAt(i));
            }
        }
        if(!TextUtils.isEmpty(builder.toString())){
            return Float.valueOf(builder.toString());
        }
        return 0;
    }

    private void clearVideoCache() {
        // Deletes the files in both cache directories only after confirmation, then works out
        // remaining space again from the saved limit and the sizes left.
        final MessageDialog dialog = new MessageDialog(getContext());
        dialog.setDialogCancelable(false);
        dialog.setMessageRes(R.string.clean_video_cache);
        dialog.setPositiveButton(getResources().getString(R.string.app_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File videoCacheFile = new File(VideoCacheRecorder.videoCacheDir);
                if(videoCacheFile.exists()){
                    deleteRecursively(videoCacheFile);
                }

                File tempCacheFile = new File(VideoCacheRecorder.tempDir);
                if(tempCacheFile.exists()){
                    deleteRecursively(tempCacheFile);
                }
                TipsList.postTip(getString(R.string.clean_video_cache_finish), 4);
                double remaining = PreferenceUtils.loadInt(getContext(),"video_cache_max_capacity") - (VideoCacheRecorder.getPathSize(VideoCacheRecorder.tempDir,4) + VideoCacheRecorder.getPathSize(VideoCacheRecorder.videoCacheDir,4));
                updateRemainingSpace(remaining);
                dialog.dismissDialog();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
            }
        });
    }

    private void enableVideoCacheSwitch(){
        // Unlocked state. The switch takes input, and the overlay layout is disabled so the tip
        // listener from lockVideoCacheSettings gets no clicks. The clean button and switch
        // listeners are replaced on each call.
        videoCacheSwitch.setEnabled(true);
        cacheSwitchLayout.setEnabled(false);

        cleanCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearVideoCache();
            }
        });
        // Toggling the switch saves is_video_cache_open and enables or greys the capacity text to
        // match.
        videoCacheSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.saveBoolean(getActivity(),"is_video_cache_open",true);
                cacheCapacityText.setEnabled(true);
                cacheCapacityText.setTextColor(getResources().getColor(R.color.app_color_dark));

            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.saveBoolean(getActivity(),"is_video_cache_open",false);
                cacheCapacityText.setEnabled(false);
                cacheCapacityText.setTextColor(getResources().getColor(R.color.app_theme_disable_state_color));
            }
        });
    }

    private void lockVideoCacheSettings(){
        // Locked state while the recorder is enabled. The switch is disabled, and the enabled
        // overlay shows a tip on tap instead. The clean button is pointed at a message, so the
        // cache can't be cleared from this screen until enableVideoCacheSwitch runs.
        videoCacheSwitch.setEnabled(false);
        cacheSwitchLayout.setEnabled(true);
        cacheSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsList.postInfo(getResources().getString(R.string.video_cache_capturing_open_swith_message));
            }
        });

        cleanCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsList.postInfo(getResources().getString(R.string.video_cache_capturing_clear_message));
            }
        });
    }
}
