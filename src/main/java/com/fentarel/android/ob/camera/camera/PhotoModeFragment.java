/*
 * Shows the photo-mode settings: the normal, gesture and smile mode rows, and three radio groups
 * for interval, time-lapse and burst values. User picks go through onClick and onCheckedChanged.
 * These call setShootParams on cameraSdk, or post an EventBus event for the gesture and smile
 * rows. The camera's reply and any later capture-mode change are posted through handler to
 * updateModeSelection, which rebuilds every row and group from cameraSdk's current mode.
 * ProductManager feature flags decide whether the burst and time-lapse panels appear, and the
 * photo format decides whether the first time-lapse option is shown.
 */
package com.fentarel.android.ob.camera.camera;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.Arrays;

/**
 * @describe 拍照模式的设置
 */
public class PhotoModeFragment extends CameraBaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView gestureSmileText;
    private LinearLayout gestureSmileLayout;
    private TextView gestureText;
    private LinearLayout gestureLayout;
    private TextView gestureNormalText;
    private LinearLayout gestureNormalLayout;
    /**
     * Each radio group stays hidden (GONE) unless the current mode uses it or its label has just
     * been clicked; updateModeSelection hides all three before showing at most one.
     */
    private RadioGroup intervalGroup;
    private TextView countDownText;
    private LinearLayout burstLayout;
    private RadioGroup burstGroup;
    private TextView burstText;
    private LinearLayout timeLapseLayout;
    private RadioGroup timeLapseGroup;
    private TextView timeLapseText;
    /**
     * Square bounds, size_22 pixels on each side, that getIconDrawable puts on every row icon;
     * setCompoundDrawables draws a drawable at its own bounds, so icons without them would not
     * show at the intended size.
     */
    private Rect iconBounds;
    /**
     * Index 0 is the plain text color and index 1 the selected color; updateModeSelection reads
     * both, so they must be set before its first call.
     */
    private int[] colors;
    // 定时拍摄值
    private int[] intervalValues = new int[]{2, 5, 10, 15, 20};
    /**
     * The first time-lapse option, which updateTimeLapseVisibility shows or hides by photo format.
     */
    private RadioButton timeLapseZeroButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_photo_gesture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        initViews(view);
        // When the fragment is detached, this returns with only the views bound, so no click,
        // color or camera listeners are set.
        if (getContext() == null) return;

        int height = getResources().getDimensionPixelSize(R.dimen.size_22);
        iconBounds = new Rect(0, 0, height, height);
        gestureSmileLayout.setOnClickListener(this);
        gestureLayout.setOnClickListener(this);
        gestureNormalLayout.setOnClickListener(this);
        countDownText.setOnClickListener(this);
        timeLapseText.setOnClickListener(this);
        burstText.setOnClickListener(this);

        colors = new int[2];
        colors[0] = ContextCompat.getColor(getContext(), R.color.colorCamText);
        colors[1] = ContextCompat.getColor(getContext(), R.color.colorCamSelected);

        // colors and iconBounds are already set above, which updateModeSelection and
        // getIconDrawable need for this first draw.
        int currentMode = cameraSdk.getCaptureMode();
        updateModeSelection(currentMode);

        // Registered after the first draw; each is removed in onDestroyView so no callback reaches
        // views that no longer exist.
        cameraSdk.addCaptureModeListener(mSettingsListener);
        cameraSdk.addPhotoFormatListener(mModeListener);
        intervalGroup.setOnCheckedChangeListener(this);
        burstGroup.setOnCheckedChangeListener(this);
        timeLapseGroup.setOnCheckedChangeListener(this);
        //添加连拍、定时功能列表变更监听
        ProductManager.getInstance().addProductInfoListener(mFeatureStateListener);
        // Sub-panel visibility is set once here and again each time ProductManager reports that
        // product info is ready.
        updateSubPanels();

        updateTimeLapseVisibility();
    }

    /**
     * 照片格式为 2 时隐藏第一个定时选项
     */
    private void updateTimeLapseVisibility() {
        // Runs at set-up and after each photo-format change, via onGestureModeChanged; it changes
        // only visibility, so a check already on this button is kept.
        if (cameraSdk.getPhotoFormat() == 2) {
            timeLapseZeroButton.setVisibility(View.GONE);
        } else {
            timeLapseZeroButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds every view field used later; findViewById gives null for an id the layout lacks, and
     * later calls on that field would then throw.
     */
    private void initViews(View view) {
        gestureSmileLayout = view.findViewById(R.id.ll_gesture_smile);
        gestureSmileText = view.findViewById(R.id.tv_gesture_smile);
        gestureLayout = view.findViewById(R.id.ll_gesture);
        gestureText = view.findViewById(R.id.tv_gesture);
        gestureNormalLayout = view.findViewById(R.id.ll_gesture_normal);
        gestureNormalText = view.findViewById(R.id.tv_gesture_normal);

        intervalGroup = view.findViewById(R.id.rg_interval);
        countDownText = view.findViewById(R.id.tv_count_down);
        burstGroup = view.findViewById(R.id.rg_burst);
        burstText = view.findViewById(R.id.tv_burst);
        timeLapseGroup = view.findViewById(R.id.rg_time_lapse);
        timeLapseText = view.findViewById(R.id.tv_time_lapse);
        burstLayout = view.findViewById(R.id.ll_burst);
        timeLapseLayout = view.findViewById(R.id.ll_time_lapse);
        timeLapseZeroButton = view.findViewById(R.id.rb_time_lapse_0);
    }

    /**
     * Shows or hides the whole burst and time-lapse sections by feature flag, separately from the
     * radio groups inside them that updateModeSelection controls.
     */
    private void updateSubPanels() {
        if (isBurstEnabled()) {
            burstLayout.setVisibility(View.VISIBLE);

        } else {
            burstLayout.setVisibility(View.GONE);
        }
        if (isTimeLapseEnabled()) {
            timeLapseLayout.setVisibility(View.VISIBLE);
        } else {
            timeLapseLayout.setVisibility(View.GONE);
        }
    }


    /**
     * @return 连拍功能是否开启
     */
    private boolean isBurstEnabled() {
        return ProductManager.getInstance().isFeatureSupported(113);
    }

    /**
     * @return 定时功能是否开启
     */
    private boolean isTimeLapseEnabled() {
        return ProductManager.getInstance().isFeatureSupported(114);
    }

    /**
     * Redraws the whole panel from a capture-mode number: first everything is reset to unselected,
     * then the switch marks one mode. Modes 0, 18 and 17 highlight the normal, gesture and smile
     * rows. Modes 19, 2 and 3 select an interval, time-lapse or burst value and pass -1 to the
     * other two so they stay cleared. Any other mode leaves the reset state.
     */
    private void updateModeSelection(int currentMode) {
        if (getContext() == null) return;
        // The listeners are removed first because clearCheck and check below would otherwise fire
        // onCheckedChanged. That would send setShootParams back to the camera for a value that
        // only came from the camera.
        burstGroup.setOnCheckedChangeListener(null);
        timeLapseGroup.setOnCheckedChangeListener(null);
        intervalGroup.setOnCheckedChangeListener(null);

        gestureNormalText.setTextColor(colors[0]);
        gestureText.setTextColor(colors[0]);
        gestureSmileText.setTextColor(colors[0]);
        intervalGroup.setVisibility(View.GONE);
        timeLapseGroup.setVisibility(View.GONE);
        burstGroup.setVisibility(View.GONE);
        intervalGroup.clearCheck();
        timeLapseGroup.clearCheck();
        burstGroup.clearCheck();

        gestureNormalText.setCompoundDrawables(null, null,
                getIconDrawable(R.drawable.ic_cam_photo_mode_noraml), null);
        gestureText.setCompoundDrawables(null, null,
                getIconDrawable(R.drawable.ic_cam_photo_mode_gesture_normal), null);
        gestureSmileText.setCompoundDrawables(null, null,
                getIconDrawable(R.drawable.ic_cam_photo_mode_face_normal), null);
        countDownText.setCompoundDrawables(null, null,
                getIconDrawable(R.drawable.ic_cam_count_null_small), null);
        burstText.setCompoundDrawables(null, null,
                getIconDrawable(R.drawable.ic_camera_take_photo_continues_shooting_null_small), null);
        timeLapseText.setCompoundDrawables(null, null,
                getIconDrawable(R.drawable.ic_time_lapse_null_small), null);

        switch (currentMode) {
            case 0:
                gestureNormalText.setTextColor(colors[1]);
                gestureNormalText.setCompoundDrawables(null, null,
                        getIconDrawable(R.drawable.ic_cam_photo_mode_green), null);
                break;
            case 18:
                gestureText.setTextColor(colors[1]);
                gestureText.setCompoundDrawables(null, null,
                        getIconDrawable(R.drawable.ic_cam_photo_mode_gesture_green), null);

                break;
            case 17:
                gestureSmileText.setTextColor(colors[1]);
                gestureSmileText.setCompoundDrawables(null, null,
                        getIconDrawable(R.drawable.ic_cam_photo_mode_face_green), null);
                break;
            case 19:
                // The pending value is truncated to an int in updateIntervalSelection, so 10.0
                // selects rb_interval_2 and 7.0 matches nothing and hides the group.
                float currentInterval = (float) cameraSdk.getPendingValue();
                updateIntervalSelection(currentInterval);
                updateTimeLapseSelection(-1);
                updateBurstSelection(-1);
                break;
            case 2:
                int currentDelay = (int) cameraSdk.getIntervalTimes();
                updateTimeLapseSelection(currentDelay);
                updateIntervalSelection(-1f);
                updateBurstSelection(-1);
                break;
            case 3:
                int currentFocus = cameraSdk.getLapseCount();
                updateBurstSelection(currentFocus);
                updateTimeLapseSelection(-1);
                updateIntervalSelection(-1);
                break;
            default:
                break;
        }
        // Listeners are re-attached only after every programmatic check is done, so only user taps
        // reach onCheckedChanged.
        burstGroup.setOnCheckedChangeListener(this);
        timeLapseGroup.setOnCheckedChangeListener(this);
        intervalGroup.setOnCheckedChangeListener(this);
    }

    private void updateIntervalSelection(float currentInterval) {

        // binarySearch needs intervalValues in ascending order, which they are. Its index picks
        // the button: 15 gives index 3, so rb_interval_3 is checked with the 15s icon. A value not
        // in the array, such as the -1 that callers pass, gives a negative result and falls to
        // default.
        switch (Arrays.binarySearch(intervalValues, (int) currentInterval)) {

            case 0:
                intervalGroup.setVisibility(View.VISIBLE);
                intervalGroup.check(R.id.rb_interval_0);
                countDownText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_cam_count_2s_green_small), null);
                break;
            case 1:
                intervalGroup.setVisibility(View.VISIBLE);
                intervalGroup.check(R.id.rb_interval_1);
                countDownText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_cam_count_5s_green_small), null);
                break;
            case 2:
                intervalGroup.setVisibility(View.VISIBLE);
                intervalGroup.check(R.id.rb_interval_2);
                countDownText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_cam_count_10s_green_small), null);
                break;
            case 3:
                intervalGroup.setVisibility(View.VISIBLE);
                intervalGroup.check(R.id.rb_interval_3);
                countDownText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_cam_count_15s_green_small), null);
                break;
            case 4:
                intervalGroup.setVisibility(View.VISIBLE);
                intervalGroup.check(R.id.rb_interval_4);
                countDownText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_cam_count_20s_green_small), null);
                break;
            default:
                intervalGroup.setVisibility(View.GONE);
                intervalGroup.clearCheck();
                countDownText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_cam_count_null_small), null);
        }
    }

    private void updateBurstSelection(int currentFocus) {

        // getFocusList must be sorted ascending for binarySearch. Indexes 0 to 2 map to rb_burst_0
        // to rb_burst_2, and any value not found, including -1, falls to default, which hides and
        // clears the group.
        switch (Arrays.binarySearch(cameraSdk.getFocusList(), currentFocus)) {
            case 0:
                burstGroup.setVisibility(View.VISIBLE);
                burstGroup.check(R.id.rb_burst_0);
                burstText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_camera_take_photo_continues_shooting_3s_green_small), null);
                break;
            case 1:
                burstGroup.setVisibility(View.VISIBLE);
                burstGroup.check(R.id.rb_burst_1);
                burstText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_camera_take_photo_continues_shooting_5s_green_small), null);
                break;
            case 2:
                burstGroup.setVisibility(View.VISIBLE);
                burstGroup.check(R.id.rb_burst_2);
                burstText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_camera_take_photo_continues_shooting_7s_green_small), null);
                break;
            default:
                burstGroup.setVisibility(View.GONE);
                burstGroup.clearCheck();
                burstText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_camera_take_photo_continues_shooting_null_small), null);
        }
    }

    private void updateTimeLapseSelection(int currentDelay) {

        // getFlickerList must be sorted ascending for binarySearch. Indexes 0 to 3 map to
        // rb_time_lapse_0 to rb_time_lapse_3; a missing value falls to default.
        switch (Arrays.binarySearch(cameraSdk.getFlickerList(), currentDelay)) {

            case 0:
                timeLapseGroup.setVisibility(View.VISIBLE);
                timeLapseGroup.check(R.id.rb_time_lapse_0);
                timeLapseText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_time_lapse_2s_green_small), null);
                break;
            case 1:
                timeLapseGroup.setVisibility(View.VISIBLE);
                timeLapseGroup.check(R.id.rb_time_lapse_1);
                timeLapseText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_time_lapse_5s_green_small), null);
                break;
            case 2:
                timeLapseGroup.setVisibility(View.VISIBLE);
                timeLapseGroup.check(R.id.rb_time_lapse_2);
                timeLapseText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_time_lapse_10s_green_small), null);
                break;
            case 3:
                timeLapseGroup.setVisibility(View.VISIBLE);
                timeLapseGroup.check(R.id.rb_time_lapse_3);
                timeLapseText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_time_lapse_20s_green_small), null);
                break;
            default:
                timeLapseGroup.setVisibility(View.GONE);
                timeLapseGroup.clearCheck();
                timeLapseText.setCompoundDrawables(null, null, getIconDrawable(R.drawable.ic_time_lapse_null_small), null);
        }
    }

    /**
     * Returns null when detached, so the caller's setCompoundDrawables removes the right-hand icon
     * instead of throwing.
     */
    private Drawable getIconDrawable(@DrawableRes int resId) {
        if (getContext() == null) return null;
        Drawable drawable = getResources().getDrawable(resId);
        if (drawable != null) {
            drawable.setBounds(iconBounds);
        }
        return drawable;
    }

    /**
     * Mode 18 posts an action_take_photo item with value 0 and mode 17 posts one with value 1; any
     * other mode posts nothing.
     */
    private void sendTakePhotoEvent(int photoMode) {
        switch (photoMode) {
            case 18:
                org.greenrobot.eventbus.EventBus.getDefault().post(new CameraSettingItem("action_take_photo", 0));
                break;
            case 17:
                org.greenrobot.eventbus.EventBus.getDefault().post(new CameraSettingItem("action_take_photo", 1));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int mode;
        switch (v.getId()) {
            case R.id.ll_gesture_normal:
                // Only the normal row sets the capture mode directly, then closes the settings
                // panel; the gesture and smile rows below only post an event.
                setShootParams(0, 0);
                showOperationPanel();
                break;
            case R.id.ll_gesture:
                mode = 18;
                sendTakePhotoEvent(mode);
                break;
            case R.id.ll_gesture_smile:
                mode = 17;
                sendTakePhotoEvent(mode);
                break;
            default:
                break;
        }
        // Runs for every clicked view, so a mode row hides all three groups and a value label
        // opens its own group.
        updateSubOptionVisibility(v.getId());
    }

    /**
     * 显示模式对应的子选项
     *
     * @param id 当前选择的模式视图ID
     */
    private void updateSubOptionVisibility(@IdRes int id) {
        // Only changes which group is visible; no check or camera state changes here, so opening a
        // label's group does not select a value.
        switch (id) {
            case R.id.ll_gesture:
            case R.id.ll_gesture_normal:
            case R.id.ll_gesture_smile:
                intervalGroup.setVisibility(View.GONE);
                timeLapseGroup.setVisibility(View.GONE);
                burstGroup.setVisibility(View.GONE);
                break;
            case R.id.tv_count_down:
                intervalGroup.setVisibility(View.VISIBLE);
                timeLapseGroup.setVisibility(View.GONE);
                burstGroup.setVisibility(View.GONE);
                break;
            case R.id.tv_time_lapse:
                intervalGroup.setVisibility(View.GONE);
                timeLapseGroup.setVisibility(View.VISIBLE);
                burstGroup.setVisibility(View.GONE);
                break;
            case R.id.tv_burst:
                intervalGroup.setVisibility(View.GONE);
                timeLapseGroup.setVisibility(View.GONE);
                burstGroup.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 设置拍摄参数
     *
     * @param type  模式标识
     * @param value 模式值
     */
    private void setShootParams(int type, int value) {
        cameraSdk.setCaptureMode(
                type,
                value,
                false,
                null,
                new CameraManager.ResultCallback() {

                    // Reads the mode back from cameraSdk instead of trusting the requested one, so
                    // a refused request redraws the previous selection.
                    private void refreshMode() {
                        int currentMode = cameraSdk.getCaptureMode();
                        updateModeSelection(currentMode);
                    }

                    @Override
                    public void onSuccess() {
                        // Success and failure both refresh the panel; only success also calls
                        // onComplete, which does nothing.
                        onResult(0);
                        onComplete();
                    }

                    @Override
                    public void onFailure(int i) {
                        onResult(i);
                    }

                    public void onResult(int i) {
                        // The refresh is posted through handler rather than run inside the camera
                        // callback.
                        handler.post(this::refreshMode);
                    }

                    public void onComplete() {

                    }
                }
        );
    }

    /**
     * Closes the settings of the operation panel fragment, if one is attached at
     * camera_operation_fragment; nothing happens when there is no fragment manager or no such
     * fragment.
     */
    private void showOperationPanel() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            CameraOperationPanelFragment cameraOperationPanelFragment = (CameraOperationPanelFragment)
                    fm.findFragmentById(R.id.camera_operation_fragment);
            if (cameraOperationPanelFragment != null) {
                cameraOperationPanelFragment.closeCamSettings();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches each registration in initView; removing fewer would leave callbacks that act on
        // this destroyed view.
        cameraSdk.removeCaptureModeListener(mSettingsListener);
        cameraSdk.removePhotoFormatListener(mModeListener);
        //移除功能列表变更监听
        ProductManager.getInstance().removeProductInfoListener(mFeatureStateListener);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each button sends a value taken by index: burst from getFocusList, interval from
        // intervalValues, time-lapse from getFlickerList. For example, rb_interval_2 sends mode 19
        // with 10. getFocusList needs at least 3 entries and getFlickerList at least 4, or the
        // lookup throws. A cleared group reports -1 and reaches default.
        switch (checkedId) {
            case R.id.rb_burst_0:
                int focus = cameraSdk.getFocusList()[0];
                setShootParams(3, focus);
                break;
            case R.id.rb_burst_1:
                focus = cameraSdk.getFocusList()[1];
                setShootParams(3, focus);
                break;
            case R.id.rb_burst_2:
                focus = cameraSdk.getFocusList()[2];
                setShootParams(3, focus);
                break;
            case R.id.rb_interval_0:
                setShootParams(19, intervalValues[0]);
                break;
            case R.id.rb_interval_1:
                setShootParams(19, intervalValues[1]);
                break;
            case R.id.rb_interval_2:
                setShootParams(19, intervalValues[2]);
                break;
            case R.id.rb_interval_3:
                setShootParams(19, intervalValues[3]);
                break;
            case R.id.rb_interval_4:
                setShootParams(19, intervalValues[4]);
                break;
            case R.id.rb_time_lapse_0:
                int time = cameraSdk.getFlickerList()[0];
                setShootParams(2, time);
                break;
            case R.id.rb_time_lapse_1:
                time = cameraSdk.getFlickerList()[1];
                setShootParams(2, time);
                break;
            case R.id.rb_time_lapse_2:
                time = cameraSdk.getFlickerList()[2];
                setShootParams(2, time);
                break;
            case R.id.rb_time_lapse_3:
                time = cameraSdk.getFlickerList()[3];
                setShootParams(2, time);
                break;
            default:
                break;
        }
    }

    /**
     * Fires on every capture-mode change, including ones made by setShootParams, and rebuilds the
     * panel through handler.
     */
    private CameraManager.ChangeListener mSettingsListener = this::onShootingChanged;

    private void onShootingChanged() {
        handler.post(this::refreshPhotoMode);
    }

    private void refreshPhotoMode() {
        updateModeSelection(cameraSdk.getCaptureMode());
    }

    /**
     * Kept in a field so onDestroyView can remove the same listener instance it added.
     */
    private ProductManager.OnProductInfoListener mFeatureStateListener = this::onCameraStateChanged;

    private void onCameraStateChanged(boolean ready, boolean lost) {
        // Only a ready report re-runs updateSubPanels; the lost flag is not used.
        if (ready) {
            updateSubPanels();
        }
    }

    /**
     * Registered as the photo-format listener; each change re-checks whether the first time-lapse
     * option is shown.
     */
    private CameraManager.ChangeListener mModeListener = this::onGestureModeChanged;

    private void onGestureModeChanged() {
        handler.post(this::updateTimeLapseVisibility);
    }
}
