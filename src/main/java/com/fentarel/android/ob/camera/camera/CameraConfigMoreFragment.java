/*
 * Builds the "more" camera settings page: toggle switches for grid, histogram, center point and
 * auto record, plus rows for anti-flicker, storage location, SD card and internal storage
 * formatting, and resetting camera parameters. onViewCreated runs bindViews and then initControls,
 * which seeds the switches from cameraSdk, wires their listeners and registers five change
 * listeners that post refreshes through handler. onDestroyView removes those listeners, clears
 * handler and unregisters the presenter. CameraMorePresenter reports storage mode and recording
 * state back through the CameraMoreView callbacks. Each row's enabled state is recomputed from
 * record status, total capacity and StorageManager card status whenever a listener or callback
 * fires.
 */
package com.fentarel.android.ob.camera.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.presenter.CameraMorePresenter;
import com.fentarel.android.ob.camera.camera.presenter.CameraMoreView;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.device.StorageManager;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as click listener for the selectable rows and as the presenter's view; cameraSdk and
 * handler, used throughout, are inherited members rather than fields declared here.
 */
public class CameraConfigMoreFragment extends CameraBaseFragment implements View.OnClickListener, CameraMoreView {
    /**
     * 抗闪烁文案
     */
    private TextView antiFlickerText;

    /**
     * Clickable row that opens the SD card format dialog; setFormatSdCardEnabled toggles it
     * together with formatSdCardText.
     */
    private LinearLayout formatSdCardLayout;

    /**
     * Reset row; its enabled state changes only through setResetEnabled, which also toggles
     * resetCameraText.
     */
    private LinearLayout resetParamsLayout;

    /**
     * Storage location row, shown only after onRecordingChanged reports true; clicking it opens
     * StorageChooseFragment as a sub-page.
     */
    private LinearLayout storageLocationLayout;

    /**
     * Internal storage format row; its visibility follows onRecordingChanged and clicking it opens
     * the internal storage format dialog.
     */
    private LinearLayout formatInnerCardLayout;

    private TextView formatSdCardText;
    private TextView resetCameraText;

    /**
     * Title text of the storage location row; onModeChanged overwrites it with the name
     * getStorageName returns for the current mode.
     */
    private TextView storageLocationTitleText;
    private TextView storageLocationValueText;
    private TextView formatInnerCardText;

    /**
     * Created in initControls, so it is null until onViewCreated has run; onDestroyView calls its
     * unregisterListeners.
     */
    private CameraMorePresenter presenter;

    /**
     * 各开关状态
     */
    SwitchIOS gridSwitch, histogramSwitch, centerPointSwitch, autoRecordSwitch;

    /**
     * Calls the base implementation, then returns a newly inflated fragment_cam_config_more layout
     * that is not attached to the container; view wiring waits for onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_config_more, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initControls reads the switches and layouts that bindViews assigns, so
        // swapping these calls would hit null fields.
        bindViews(view);
        initControls();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flicker label is re-read from cameraSdk on every resume rather than kept from an
        // earlier read.
        updateAntiFlickerText();
    }

    /**
     * Registers this fragment as click listener for four rows and looks up every view used later;
     * the internal format and storage location rows get their listeners in initControls instead.
     * The SD card format and reset rows are looked up twice, once for the listener and once for
     * the field.
     */
    private void bindViews(View view) {
        view.findViewById(R.id.layout_selection_center_point).setOnClickListener(this);
        view.findViewById(R.id.layout_selection_anti_flicker).setOnClickListener(this);
        view.findViewById(R.id.layout_selection_format_sd_card).setOnClickListener(this);
        view.findViewById(R.id.layout_selection_reset_camera_parameters).setOnClickListener(this);

        antiFlickerText = (TextView) view.findViewById(R.id.tv_camera_setting_anti_flicker);

        gridSwitch = (SwitchIOS) view.findViewById(R.id.sw_cam_grid);
        histogramSwitch = (SwitchIOS) view.findViewById(R.id.sw_cam_histogram);
        centerPointSwitch = (SwitchIOS) view.findViewById(R.id.sw_cam_center_point);
        autoRecordSwitch = (SwitchIOS) view.findViewById(R.id.sw_auto_record);

        formatSdCardLayout = (LinearLayout) view.findViewById(R.id.layout_selection_format_sd_card);

        resetParamsLayout = (LinearLayout) view.findViewById(R.id.layout_selection_reset_camera_parameters);

        storageLocationLayout = (LinearLayout) view.findViewById(R.id.layout_selection_storage_location);
        storageLocationValueText = (TextView) view.findViewById(R.id.tv_storage_location);

        formatInnerCardLayout = (LinearLayout) view.findViewById(R.id.layout_selection_format_inner_card);
        formatSdCardText = (TextView) view.findViewById(R.id.tv_format_sd_card);
        resetCameraText = (TextView) view.findViewById(R.id.tv_reset_camera);
        storageLocationTitleText = (TextView) view.findViewById(R.id.tv_camera_setting_storage_location);
        formatInnerCardText = (TextView) view.findViewById(R.id.tv_format_inner_card);

    }

    private void initControls() {
        // The presenter is handed this fragment as its CameraMoreView, so the view callbacks below
        // can be reached through it from here on.
        presenter = new CameraMorePresenter(this);

        formatInnerCardLayout.setOnClickListener(this);

        storageLocationLayout.setOnClickListener(this);

        // Switch states are seeded before any listener is attached, so these calls cannot echo
        // values back into cameraSdk or post EventBus events.
        gridSwitch.setState(cameraSdk.isGridOn());
        histogramSwitch.setState(cameraSdk.isHistogramOn());
        centerPointSwitch.setState(cameraSdk.isCenterPointOn());
        autoRecordSwitch.setState(cameraSdk.isAutoRecordOn());

        // Grid and center point toggles go through helpers that also post an EventBus
        // CameraSettingItem, while histogram and auto record write straight to cameraSdk.
        gridSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                onGridChanged(true);
            }

            @Override
            public void onSwitchedOff() {
                onGridChanged(false);
            }
        });

        histogramSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                cameraSdk.setHistogramOn(true);
            }

            @Override
            public void onSwitchedOff() {
                cameraSdk.setHistogramOn(false);
            }
        });

        centerPointSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                onCenterPointChanged(true);
            }

            @Override
            public void onSwitchedOff() {
                onCenterPointChanged(false);
            }
        });

        autoRecordSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                cameraSdk.setAutoRecordOn(true);
            }

            @Override
            public void onSwitchedOff() {
                cameraSdk.setAutoRecordOn(false);
            }
        });

        // Each of these listeners only posts work through handler. onDestroyView removes the same
        // five, so any listener added here must also be removed there.
        cameraSdk.addCameraModeListener(modeListener);
        cameraSdk.addRecordStatusListener(resetListener);
        cameraSdk.addCameraStateListener(storageListener);
        cameraSdk.addVisualTrackListener(recordListener);
        cameraSdk.addCapacityListener(formatListener);
        // Four calls here write the reset row's enabled state, so the last one decides: with
        // visual tracking on the row ends disabled, otherwise it is enabled unless record status
        // is 1. applyModeEnabled also sets the initial format and storage location rows.
        updateResetForRecording(cameraSdk.getRecordStatus() == 1);
        applyModeEnabled(cameraSdk.getRecordStatus());
        updateResetEnabled();
        updateResetForRecording(cameraSdk.isVisualTrackOn());
    }

    /**
     * 中心点开关切换
     */
    private void onCenterPointChanged(boolean state) {
        // Posts the new state as 1 or 0 under key camera_center_point before storing it in
        // cameraSdk, so subscribers are notified on every call whether or not the stored value
        // changes.
        if (state) {
            EventBus.getDefault().post(new CameraSettingItem("camera_center_point", 1));
        } else {
            EventBus.getDefault().post(new CameraSettingItem("camera_center_point", 0));
        }
        cameraSdk.setCenterPointOn(state);
    }

    /**
     * 网格开关切换
     */
    private void onGridChanged(boolean state) {
        if (state) {
            EventBus.getDefault().post(new CameraSettingItem("camera_grid_on", 1));
        } else {
            EventBus.getDefault().post(new CameraSettingItem("camera_grid_on", 0));
        }
        cameraSdk.setGridOn(state);
    }

    /**
     * 初始化抗闪烁
     */
    private void updateAntiFlickerText() {
        // Flicker modes 0, 1 and 2 map to the auto, 60 Hz and 50 Hz labels; any other value leaves
        // the previous text in place. When the camera is not ready the label is cleared.
        if (cameraSdk.isReady()) {
            switch (cameraSdk.getFlickerMode()) {
                case 0:
                    antiFlickerText.setText(R.string.str_auto);
                    break;
                case 1:
                    antiFlickerText.setText(R.string.str_60_hz);
                    break;
                case 2:
                    antiFlickerText.setText(R.string.str_50_hz);
                    break;
                default:
                    break;
            }
        } else {
            antiFlickerText.setText(null);
        }
    }

    /**
     * Returns true only when StorageManager gives an SD card entry whose status is 1 or 2; a null
     * entry or any other status counts as not ready.
     */
    private boolean isSdCardReady() {
        StorageManager.StorageInfo storageInfo = StorageManager.getInstance().getSdCardStorage();
        return storageInfo != null && (storageInfo.getStatus() == 2 || storageInfo.getStatus() == 1);
    }

    /**
     * Same rule as isSdCardReady, applied to the internal storage entry.
     */
    private boolean isInnerCardReady() {
        StorageManager.StorageInfo storageInfo = StorageManager.getInstance().getInternalStorage();
        return storageInfo != null && (storageInfo.getStatus() == 2 || storageInfo.getStatus() == 1);
    }

    /**
     * 更新复位按钮可用状态
     */
    private void updateResetEnabled() {
        // When the camera is ready, reset is allowed unless record status equals 1: status 0
        // enables the row and status 1 disables it. A camera that is not ready always disables it.
        if (cameraSdk.isReady()) {
            setResetEnabled(cameraSdk.getRecordStatus() != 1);
        } else {
            setResetEnabled(false);
        }
    }

    /**
     * Layout and text are toggled together so the row's look and clickability match; every reset
     * enable path in this class goes through here.
     */
    private void setResetEnabled(boolean enabled) {
        resetParamsLayout.setEnabled(enabled);
        resetCameraText.setEnabled(enabled);
    }

    /**
     * 设置内置存储卡格式化按钮可用
     */
    private void setFormatInnerCardEnabled(boolean enabled) {
        formatInnerCardLayout.setEnabled(enabled);
        formatInnerCardText.setEnabled(enabled);
    }

    private void setFormatSdCardEnabled(boolean enabled) {
        formatSdCardLayout.setEnabled(enabled);
        formatSdCardText.setEnabled(enabled);
    }

    /**
     * 设置存储位置可用
     */
    private void setStorageLocationEnabled(boolean enabled) {
        storageLocationLayout.setEnabled(enabled);
        storageLocationValueText.setEnabled(enabled);
    }

    /**
     * Returns without effect when detached. Both tip strings are resolved before the dialog is
     * built, so the callbacks below never call getString.
     */
    private void showFormatSdCardDialog() {
        if (null == getActivity()) {
            return;
        }

        final String success = getString(R.string.camera_setting_format_sd_card_success);
        final String failed = getString(R.string.camera_setting_format_sd_card_fail);
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.camera_setting_format_sd_card_title);
        dialog.setMessageRes(R.string.camera_setting_format_sd_card_content);
        dialog.setMessageGravity(Gravity.START);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.factory_settings_warning_confirmed), (view -> {
            // If the presenter reports recording, confirming hands mode 0 to presenter.setMode;
            // otherwise it calls cameraSdk.powerOn and posts the success or failure tip from that
            // callback. Either way the dialog is dismissed at once, without waiting for a result.
            if (presenter.isRecording()) {
                presenter.setMode(0);
            } else {
                cameraSdk.powerOn(new CameraManager.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        TipsList.postInfo(success);
                    }

                    @Override
                    public void onFailure(int i) {
                        TipsList.postInfo(failed);
                    }
                });
            }
            dialog.dismiss();
        }));

        dialog.setNegativeButton(getActivity().getResources().getString(R.string.app_cancel),
                (view) -> dialog.dismiss());
    }

    private void showFormatInnerCardDialog() {
        if (null == getActivity()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.str_format_inner_card);
        dialog.setMessageRes(R.string.camera_setting_format_internal_storage_content);
        dialog.setMessageGravity(Gravity.START);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.factory_settings_warning_confirmed), (view -> {
            // Confirming passes mode 3 to presenter.setMode; the internal storage result tips are
            // posted by onValueChanged when it is called with mode 3.
            presenter.setMode(3);
            dialog.dismiss();
        }));
        dialog.setNegativeButton(getActivity().getResources().getString(R.string.app_cancel),
                (view) -> dialog.dismiss());
    }

    private void showResetDialog() {
        if (null == getActivity()) {
            return;
        }

        final String success = getString(R.string.camera_setting_reset_camera_parameters_success);
        final String failed = getString(R.string.camera_setting_reset_camera_parameters_fail);

        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.camera_setting_reset_camera_settings_title);
        dialog.setMessageRes(R.string.camera_setting_reset_camera_settings_content);
        dialog.setMessageGravity(Gravity.START);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getActivity().getResources().getString(R.string.factory_settings_warning_confirmed),
                (view) -> {
                    // On success the four toggles are forced off in cameraSdk and each switch is
                    // re-read from it; grid and center point also go through their helpers so
                    // EventBus subscribers receive 0 values.
                    cameraSdk.resetCameraSettings(new CameraManager.ResultCallback() {
                        @Override
                        public void onSuccess() {
                            cameraSdk.setHistogramOn(false);
                            cameraSdk.setGridOn(false);
                            cameraSdk.setCenterPointOn(false);
                            cameraSdk.setAutoRecordOn(false);

                            gridSwitch.setState(cameraSdk.isGridOn());
                            onGridChanged(cameraSdk.isGridOn());

                            histogramSwitch.setState(cameraSdk.isHistogramOn());
                            centerPointSwitch.setState(cameraSdk.isCenterPointOn());
                            onCenterPointChanged(cameraSdk.isCenterPointOn());

                            autoRecordSwitch.setState(cameraSdk.isAutoRecordOn());

                            // StorageManager.onStop runs 800 ms later through handler; because
                            // onDestroyView clears handler, the stop is dropped if the view is
                            // destroyed first.
                            handler.postDelayed(() -> stopStorageManager(), 800);

                            TipsList.postInfo(success);
                        }

                        private void stopStorageManager() {
                            StorageManager.getInstance().onStop();
                        }

                        @Override
                        public void onFailure(int i) {
                            TipsList.postInfo(failed);
                        }
                    });

                    // The dialog closes as soon as the reset is started, before either callback
                    // runs.
                    dialog.dismiss();
                });
        dialog.setNegativeButton(getActivity().getResources().getString(R.string.app_cancel),
                (view) -> dialog.dismiss());
    }

    /**
     * Returns when detached. Only the anti-flicker and storage location rows open a sub-page; the
     * other rows open confirmation dialogs, and the transaction begun below is never committed for
     * them.
     */
    @Override
    public void onClick(View v) {
        if (null == getActivity()) {
            return;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When CameraConfigPanelFragment is present, the fragment to hide is the page it shows in
        // fl_cam_config_content; otherwise it is this fragment. If none is found, the click
        // does nothing.
        Fragment configFragment = getActivity().getSupportFragmentManager().findFragmentByTag(CameraConfigPanelFragment.class.getSimpleName());

        Fragment curFragment = configFragment == null ? this
                : configFragment.getFragmentManager().findFragmentById(R.id.fl_cam_config_content);

        if (curFragment == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.layout_selection_anti_flicker:    //抗闪烁
                // Hides the current page and adds AntiFlickerFragment into fl_cam_config_page with
                // slide animations; addToBackStack lets back navigation remove it and show the
                // hidden page again.
                ft.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out,
                        R.anim.left_slide_in, R.anim.right_slide_out);
                ft.hide(curFragment).add(R.id.fl_cam_config_page, new AntiFlickerFragment()).addToBackStack(null);
                ft.commit();
                break;

            case R.id.layout_selection_format_sd_card://格式化SD卡
                showFormatSdCardDialog();
                break;

            case R.id.layout_selection_reset_camera_parameters://重置相机参数
                showResetDialog();
                break;

            case R.id.layout_selection_format_inner_card:
                showFormatInnerCardDialog();
                break;

            case R.id.layout_selection_storage_location:
                // Same sub-page pattern as anti-flicker, opening StorageChooseFragment instead.
                ft.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out,
                        R.anim.left_slide_in, R.anim.right_slide_out);
                ft.hide(curFragment).add(R.id.fl_cam_config_page, new StorageChooseFragment()).addToBackStack(null);
                ft.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Re-reads the flicker label only when the page becomes hidden while the activity is still
     * alive; becoming visible does nothing here beyond the base class.
     */
    @Override
    protected void onVisibilityChanged(boolean show) {
        super.onVisibilityChanged(show);
        if (null != getActivity() && !getActivity().isFinishing() && !show) {//不可见状态
            updateAntiFlickerText();
        }
    }

    /**
     * Undoes initControls: removes the same five listener objects, drops pending handler work
     * including the delayed StorageManager stop, and unregisters the presenter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cameraSdk.removeCameraModeListener(modeListener);
        cameraSdk.removeRecordStatusListener(resetListener);
        cameraSdk.removeCameraStateListener(storageListener);
        cameraSdk.removeVisualTrackListener(recordListener);
        cameraSdk.removeCapacityListener(formatListener);
        handler.removeCallbacksAndMessages(null);
        presenter.unregisterListeners();
    }

    /**
     * True makes the storage location and internal format rows visible without changing their
     * enabled state; false disables both rows and then hides them.
     */
    @Override
    public void onRecordingChanged(boolean recording) {
        if (recording) {
            storageLocationLayout.setVisibility(View.VISIBLE);
            formatInnerCardLayout.setVisibility(View.VISIBLE);
        } else {
            setStorageLocationEnabled(false);
            setFormatInnerCardEnabled(false);

            formatInnerCardLayout.setVisibility(View.GONE);
            storageLocationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored unless StorageManager reports multiple storages and mode is not -1. Sets the storage
     * title from getStorageName, then posts a readiness check for mode 0 (SD card name) or mode 3
     * (internal storage name); any other mode only sets the title, which getStorageName makes
     * null.
     */
    @Override
    public void onModeChanged(int mode) {
        if (!StorageManager.getInstance().isMultiStorage()) {
            return;
        }

        if (mode == -1) {
            return;
        }

        storageLocationTitleText.setText(getStorageName(mode));
        switch (mode) {
            case 0:
                handler.post(() -> refreshSdCardEnabled());
                break;

            case 3:
                handler.post(() -> refreshInnerCardEnabled());
                break;

            default:
                break;
        }
    }

    /**
     * Enabled only when total capacity is above 0, record status is not 1 and the SD card is
     * ready; a capacity of 0, for example, disables it whatever the card status is.
     */
    private void refreshSdCardEnabled() {
        setFormatSdCardEnabled(cameraSdk.getTotalCapacity() > 0 && cameraSdk.getRecordStatus() != 1 && isSdCardReady());
    }

    private void refreshInnerCardEnabled() {
        setFormatInnerCardEnabled(cameraSdk.getTotalCapacity() > 0 && cameraSdk.getRecordStatus() != 1 && isInnerCardReady());
    }

    /**
     * Updates only the internal format row. Status 2 enables it unless mode equals the storage id
     * while record status is 1; statuses 0 and 1 disable it; any other status leaves it unchanged.
     * Example: status 2, mode 3, id 3 and record status 1 give disabled.
     */
    @Override
    public void onStorageChanged(StorageManager.StorageInfo storageInfo, int mode) {
        int status = storageInfo.getStatus();
        switch (status) {
            case 2:
                if (mode == storageInfo.getStorageId() && cameraSdk.getRecordStatus() == 1) {
                    setFormatInnerCardEnabled(false);
                } else {
                    setFormatInnerCardEnabled(true);
                }
                break;
            case 0:
            case 1:
                setFormatInnerCardEnabled(false);
                break;
        }
    }

    /**
     * Same decision as onStorageChanged but for the SD card row, except that status 2 outside that
     * case also requires available capability above 0.
     */
    @Override
    public void onStorageStatusChanged(StorageManager.StorageInfo storageInfo, int mode) {
        int status = storageInfo.getStatus();
        switch (status) {
            case 2:
                if (mode == storageInfo.getStorageId() && cameraSdk.getRecordStatus() == 1) {
                    setFormatSdCardEnabled(false);
                } else {
                    setFormatSdCardEnabled(storageInfo.getAvailableCapability() >0);
                }
                break;
            case 0:
            case 1:
                setFormatSdCardEnabled(false);
                break;
        }
    }

    private void onStorageIgnored(int storage) {

    }

    /**
     * Does nothing when detached. Mode 0 posts the SD card tips and mode 3 the internal storage
     * tips, with status 200 as the only value that yields the success tip; other modes post
     * nothing.
     */
    @Override
    public void onValueChanged(int mode, int status) {
        if (getContext() == null) {
            return;
        }
        switch (mode) {
            case 0:
                if (status == 200) {
                    TipsList.postInfo(getString(R.string.camera_setting_format_sd_card_success));
                } else {
                    TipsList.postInfo(getString(R.string.camera_setting_format_sd_card_fail));
                }
                break;
            case 3:
                if (status == 200) {
                    TipsList.postInfo(getString(R.string.camera_setting_format_internal_storage_success_tip));
                } else {
                    TipsList.postInfo(getString(R.string.camera_setting_format_internal_storage_failed_tip));
                }
        }
    }

    /**
     * Returns null when detached or for any mode other than 0 and 3.
     */
    private String getStorageName(int storage) {
        if (getContext() == null) {
            return null;
        }
        switch (storage) {
            case 0:
                return getString(R.string.str_sd_card);
            case 3:
                return getString(R.string.str_internal_storage);
        }
        return null;
    }

    /**
     * Each listener only schedules work on handler. Mode changes refresh the reset row, record
     * status changes re-apply applyModeEnabled, camera state changes refresh everything, visual
     * tracking changes refresh the reset row, and capacity changes refresh the format rows. These
     * instances must stay the same because onDestroyView removes them by reference.
     */
    private CameraManager.ChangeListener modeListener = () -> scheduleResetUpdate();
    private CameraManager.ChangeListener resetListener = () -> scheduleModeRefresh();
    private CameraManager.ChangeListener storageListener = () -> scheduleRefreshAll();
    private CameraManager.ChangeListener recordListener = () -> scheduleStorageRefresh();
    private CameraManager.ChangeListener formatListener = () -> scheduleFormatRefresh();

    private void scheduleResetUpdate() {
        handler.post(() -> refreshResetButtons());
    }

    /**
     * Passing record status == 1 means status 1 disables the row, and any other status re-checks
     * the same condition; the net result is enabled unless record status is 1.
     */
    private void refreshResetButtons() {
        updateResetForRecording(cameraSdk.getRecordStatus() == 1);
    }

    private void scheduleModeRefresh() {
        handler.post(() -> refreshEnabledForMode());
    }

    private void refreshEnabledForMode() {
        applyModeEnabled(cameraSdk.getRecordStatus());
    }

    private void scheduleRefreshAll() {
        handler.post(() -> refreshAllEnabled());
    }

    private void scheduleStorageRefresh() {
        handler.post(() -> refreshStorageLocation());
    }

    /**
     * Updates only the reset row: disabled while visual tracking is on, otherwise enabled unless
     * record status is 1.
     */
    private void refreshStorageLocation() {
        updateResetForRecording(cameraSdk.isVisualTrackOn());
    }

    private void scheduleFormatRefresh() {
        handler.post(() -> refreshFormatButtons());
    }

    /**
     * When the presenter is not recording, only the SD card row is updated, from capacity and
     * record status and without a readiness check. Otherwise the row for the presenter's mode, 0
     * or 3, is updated with the readiness check, and any other mode changes nothing.
     */
    private void refreshFormatButtons() {
        if (!presenter.isRecording()) {
            setFormatSdCardEnabled(cameraSdk.getTotalCapacity() > 0 && cameraSdk.getRecordStatus() != 1);
        } else {
            switch (presenter.getMode()) {
                case 0:
                    setFormatSdCardEnabled(cameraSdk.getTotalCapacity() > 0 && cameraSdk.getRecordStatus() != 1 && isSdCardReady());
                    break;

                case 3:
                    setFormatInnerCardEnabled(cameraSdk.getTotalCapacity() > 0 && cameraSdk.getRecordStatus() != 1 && isInnerCardReady());
                    break;
            }
        }
    }

    /**
     * A camera that is not ready disables all three storage rows. When it is ready, multi-storage
     * setups also require each card to be ready, while single-storage setups enable every row
     * whenever record status is not 1. Capacity is not checked on this path.
     */
    private void refreshAllEnabled() {
        updateAntiFlickerText();
        updateResetEnabled();

        if (cameraSdk.isReady()) {
            if (StorageManager.getInstance().isMultiStorage()) {
                setFormatSdCardEnabled(cameraSdk.getRecordStatus() != 1 && isSdCardReady());
                setFormatInnerCardEnabled(cameraSdk.getRecordStatus() != 1 && isInnerCardReady());
                setStorageLocationEnabled(cameraSdk.getRecordStatus() != 1);
            } else {
                setFormatSdCardEnabled(cameraSdk.getRecordStatus() != 1);
                setFormatInnerCardEnabled(cameraSdk.getRecordStatus() != 1);
                setStorageLocationEnabled(cameraSdk.getRecordStatus() != 1);
            }
        } else {
            setFormatSdCardEnabled(false);
            setFormatInnerCardEnabled(false);
            setStorageLocationEnabled(false);
        }
    }

    /**
     * Works from the record status passed in, so status 1 disables reset, storage location and
     * whichever format row applies. The storage location row is only touched while the presenter
     * reports recording.
     */
    private void applyModeEnabled(int status) {
        setResetEnabled(status != 1);

        if (presenter.isRecording()) {
            switch (presenter.getMode()) {
                case 0:
                    setFormatSdCardEnabled(cameraSdk.getTotalCapacity() > 0 && status != 1 && isSdCardReady());
                    break;

                case 3:
                    setFormatInnerCardEnabled(cameraSdk.getTotalCapacity() > 0 && status != 1 && isInnerCardReady());
                    break;
            }
            setStorageLocationEnabled(status != 1);
        } else {
            setFormatSdCardEnabled(cameraSdk.getTotalCapacity() > 0 && status != 1);
        }
    }

    /**
     * A true flag always disables reset; false falls back to the record status check, so the row
     * is enabled only when the flag is false and record status is not 1.
     */
    private void updateResetForRecording(boolean status) {
        if (status) {
            setResetEnabled(false);
        } else {
            setResetEnabled(cameraSdk.getRecordStatus() != 1);
        }
    }

}
