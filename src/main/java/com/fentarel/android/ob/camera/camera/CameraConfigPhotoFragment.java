/*
 * Shows the camera's current photo or video settings as labelled rows and opens a settings page
 * for each row when it is tapped. onViewCreated binds the views, then initSettings registers
 * change listeners on cameraSdk; each listener posts a refresh through handler, and the refresh
 * reads values back from cameraSdk and writes them into the TextViews. The camera mode picks which
 * ViewSwitcher child is shown and whether the photo or the video rows are refreshed. A tap hides
 * the visible config page, adds a sub-page on the back stack and starts a 400 ms click lock.
 * onDestroyView removes the same twelve listeners that initSettings added and drops pending
 * handler work.
 */
package com.fentarel.android.ob.camera.camera;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.Arrays;

/**
 * The fragment is its own click listener for every selection row, so onClick tells the rows apart
 * by view id.
 */
public class CameraConfigPhotoFragment extends CameraBaseFragment implements View.OnClickListener {
    /**
     * Child 0 holds the photo rows and child 1 the video rows; updateModeDisplay picks between
     * them from the camera mode.
     */
    private ViewSwitcher modeSwitcher;
    /**
     * Square bounds of the size_20 dimension, built once in initSettings; getScaledDrawable needs
     * it before any icon can be set.
     */
    private Rect iconBounds;
    private CameraManager.ChangeListener shootModeListener;
    private TextView photoModeText;
    private TextView photoFormatText;
    private TextView whiteBalanceText;
    private TextView exposureMeteringText;
    private TextView filterText;
    private TextView videoFilterText;
    private TextView videoFormatText;
    private TextView videoWhiteBalanceText;
    private TextView videoExposureMeteringText;
    private TextView photoRatioText;
    private TextView photoQualityText;
    private TextView photoFileFormatText;
    private TextView videoSizeText;
    private LinearLayout videoSizeLayout;
    private LinearLayout videoFormatLayout;
    private TextView videoSizeTitleText;
    private TextView videoFormatTitleText;
    /**
     * Set by startNavigationLock and cleared by releaseNavigationLock or onDestroyView; while it
     * is true, onClick returns at once.
     */
    private boolean clickLocked = false;


    public CameraConfigPhotoFragment() {
    }

    /**
     * The listeners are kept in fields so that the same instances passed to the add calls in
     * initSettings can be passed to the remove calls in onDestroyView. Each one only posts a
     * refresh through handler instead of touching views from the calling thread.
     */
    private CameraManager.ChangeListener videoControlsListener = () -> handler.post(
            CameraConfigPhotoFragment.this::updateVideoControls);
    private CameraManager.ChangeListener captureModeListener = () -> {
        postRefreshMode();
    };

    private void postRefreshMode() {
        handler.post(CameraConfigPhotoFragment.this::refreshMode);
    }

    /**
     * The posted refresh re-reads the camera mode, so it redraws the photo or the video rows as a
     * whole rather than a single label.
     */
    private CameraManager.ChangeListener photoFormatListener
            = () -> {
                postPhotoFormatUpdate();
            };

    private void postPhotoFormatUpdate() {
        handler.post(CameraConfigPhotoFragment.this::refreshPhotoFormat);
    }

    private void refreshPhotoFormat() {
        updateDisplayForMode(cameraSdk.getCameraMode());
    }

    /**
     * A white balance change posts updatePhotoModeViews, which redraws every photo row, including
     * the white balance icons.
     */
    private CameraManager.ChangeListener whiteBalanceListener =  () -> postPhotoModeViews();

    private void postPhotoModeViews() {
        handler.post(CameraConfigPhotoFragment.this::updatePhotoModeViews);
    }
    /**
     * An exposure change posts updateVideoModeViews, which redraws every video row, including both
     * metering labels.
     */
    private CameraManager.ChangeListener exposureListener =  () -> postVideoModeViews();

    private void postVideoModeViews() {
        handler.post(CameraConfigPhotoFragment.this::updateVideoModeViews);
    }

    private CameraManager.ChangeListener filterListener = () -> postWhiteBalanceViews();

    private void postWhiteBalanceViews() {
        handler.post(CameraConfigPhotoFragment.this::updateWhiteBalanceViews);
    }

    /**
     * Photo ratio and photo quality changes post the metering and filter refreshes; the posted
     * method, not the listener's name, decides which labels get redrawn.
     */
    private CameraManager.ChangeListener photoRatioListener = () -> postMeteringViews();

    private void postMeteringViews() {
        handler.post(CameraConfigPhotoFragment.this::updateMeteringViews);
    }

    private CameraManager.ChangeListener photoQualityListener = () -> postFilterViews();

    private void postFilterViews() {
        handler.post(CameraConfigPhotoFragment.this::updateFilterViews);
    }

    private void updateFilterViews() {
        updateFilterText();
        updateVideoFilterText();
    }

    /**
     * The last three listeners all post updatePhotoSettingTexts, which rewrites the ratio, quality
     * and file format labels together.
     */
    private CameraManager.ChangeListener photoFileFormatListener = () -> postPhotoRatioTexts();

    private void postPhotoRatioTexts() {
        handler.post(CameraConfigPhotoFragment.this::updatePhotoSettingTexts);
    }

    private CameraManager.ChangeListener videoSizeListener = () -> postPhotoQualityTexts();

    private void postPhotoQualityTexts() {
        handler.post(CameraConfigPhotoFragment.this::updatePhotoSettingTexts);
    }

    private CameraManager.ChangeListener videoFormatListener = () -> postPhotoFileFormatTexts();

    private void postPhotoFileFormatTexts() {
        handler.post(CameraConfigPhotoFragment.this::updatePhotoSettingTexts);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The base class result is discarded; this fragment always inflates its own layout without
        // attaching it to container.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater
                .inflate(R.layout.fragment_cam_config_photo, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first because initSettings ends by filling the views it looks up.
        bindViews(view);
        initSettings();
    }

    @SuppressWarnings("ConstantConditions")
    private void bindViews(View rootView) {
        rootView.findViewById(R.id.layout_selection_white_balance).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_exposure_metering).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_photo_format).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_filter).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_photo_mode).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_video_mode).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_video_format).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_video_white_balance).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_video_exposure_metering).setOnClickListener(this);
        rootView.findViewById(R.id.layout_video_selection_filter).setOnClickListener(this);

        rootView.findViewById(R.id.layout_selection_photo_ratio).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_photo_quality).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_photo_file_format).setOnClickListener(this);
        rootView.findViewById(R.id.layout_selection_video_size).setOnClickListener(this);

        photoModeText = rootView.findViewById(R.id.tv_cam_photomode);
        photoFormatText = rootView.findViewById(R.id.tv_cam_photoformat);
        whiteBalanceText = rootView.findViewById(R.id.tv_cam_white_balance);
        exposureMeteringText = rootView.findViewById(R.id.tv_cam_exposure_metering);
        filterText = rootView.findViewById(R.id.tv_cam_filter);
        videoFilterText = rootView.findViewById(R.id.tv_cam_video_filter);
        videoFormatText = rootView.findViewById(R.id.tv_cam_video_format);
        videoWhiteBalanceText = rootView.findViewById(R.id.tv_cam_video_white_balance);
        videoExposureMeteringText = rootView.findViewById(R.id.tv_cam_video_exposure_metering);

        photoRatioText = rootView.findViewById(R.id.tv_cam_photo_ratio);
        photoQualityText = rootView.findViewById(R.id.tv_cam_photo_quality);
        photoFileFormatText = rootView.findViewById(R.id.tv_cam_photo_file_format);
        videoSizeText = rootView.findViewById(R.id.tv_cam_video_size);


        videoSizeTitleText = rootView.findViewById(R.id.tv_cam_title_video_size);
        videoFormatTitleText = rootView.findViewById(R.id.tv_cam_title_videoformat);

        modeSwitcher = rootView.findViewById(R.id.vs_mode);
        videoSizeLayout = rootView.findViewById(R.id.layout_selection_video_size);
        videoFormatLayout = rootView.findViewById(R.id.layout_selection_video_format);
    }

    private void initSettings() {
        // The icon bounds are set before any listener is registered, so a refresh posted early
        // already finds iconBounds ready.
        int size = getResources().getDimensionPixelSize(R.dimen.size_20);
        iconBounds = new Rect(0, 0, size, size);
        // The shoot mode listener re-runs updateModeDisplay, so unlike the other listeners it can
        // also switch the ViewSwitcher page.
        shootModeListener = () -> postShootModeRefresh();

        cameraSdk.addShootModeListener(shootModeListener);
        cameraSdk.addRecordStatusListener(videoControlsListener);
        cameraSdk.addCaptureModeListener(captureModeListener);
        cameraSdk.addPhotoFormatListener(photoFormatListener);
        cameraSdk.addWhiteBalanceListener(whiteBalanceListener);
        cameraSdk.addExposureListener(exposureListener);
        cameraSdk.addFilterListener(filterListener);
        cameraSdk.addPhotoRatioListener(photoRatioListener);
        cameraSdk.addPhotoQualityListener(photoQualityListener);
        cameraSdk.addPhotoFileFormatListener(photoFileFormatListener);
        cameraSdk.addVideoSizeListener(videoSizeListener);
        cameraSdk.addVideoFormatListener(videoFormatListener);
        // After registration, the current mode and record status are drawn once, because the
        // listeners only fire on later changes.
        updateModeDisplay(cameraSdk.getCameraMode());
        setVideoControlsEnabled(cameraSdk.getRecordStatus());
    }

    private void refreshShootMode() {
        updateModeDisplay(cameraSdk.getCameraMode());
    }

    private void postShootModeRefresh() {
        handler.post(CameraConfigPhotoFragment.this::refreshShootMode);
    }

    // Video size and format can't be changed while recording status is 1.
    private void setVideoControlsEnabled(int recordStatus) {
        // Any status other than 1 re-enables the rows. Both the clickable layouts and their title
        // texts are toggled so that the titles also show the disabled state.
        if (recordStatus != 1) {
            videoFormatLayout.setEnabled(true);
            videoSizeLayout.setEnabled(true);
            videoFormatTitleText.setEnabled(true);
            videoSizeTitleText.setEnabled(true);
        } else {
            videoFormatLayout.setEnabled(false);
            videoSizeLayout.setEnabled(false);
            videoFormatTitleText.setEnabled(false);
            videoSizeTitleText.setEnabled(false);
        }

    }
    private void updateVideoControls() {
        setVideoControlsEnabled(cameraSdk.getRecordStatus());
    }


    /**
     * For example, camera mode 0 shows switcher child 0 and refreshes the photo rows; mode 1, or
     * any other non-zero value, shows child 1 and refreshes the video rows.
     */
    private void updateModeDisplay(int cameraMode) {
        // Switch mode display
        //noinspection ConstantConditions
        if (cameraMode == 0) {
            modeSwitcher.setDisplayedChild(0);
        } else {
            modeSwitcher.setDisplayedChild(1);
        }

        // Update capture mode settings
        updateDisplayForMode(cameraMode);
    }

    private void updateDisplayForMode(int cameraMode) {
        // Returns before any resource lookup when the fragment has no context, since getResources
        // on a detached fragment throws IllegalStateException.
        if (getContext() == null) return;
        if (cameraMode == 0) {
            updatePhotoModeViews();
        } else {
            updateVideoModeViews();
        }
    }

    private void updatePhotoModeViews() {
        // Capture mode
        if (!cameraSdk.isReady()) {
            // When the camera is not ready, every label is blanked rather than left showing stale
            // values; clearTexts runs before any getter on cameraSdk is called.
            clearTexts();
            return;
        }
        int captureMode = cameraSdk.getCaptureMode();
        switch (captureMode) {
            case 0:
                // Capture modes 0, 17 and 18 only set the right-hand icon and leave the existing
                // text unchanged.
                photoModeText.setCompoundDrawables(null, null,
                        getScaledDrawable(R.drawable.ic_cam_photo_mode_noraml), null);
                break;
            case 2: {
                photoModeText.setText(null);
                // The interval is truncated to an int and located by binary search in the flicker
                // list, so that list must be sorted ascending. The index found, 0 to 3, picks the
                // 2s, 5s, 10s or 20s icon; a value not in the list gives a negative index, and the
                // previous icon stays.
                int intervalTime = (int) cameraSdk.getIntervalTimes();
                switch (Arrays.binarySearch(cameraSdk.getFlickerList(), intervalTime)) {
                    case 0:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_time_lapse_2s_white_small), null);
                        break;
                    case 1:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_time_lapse_5s_white_small), null);
                        break;
                    case 2:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_time_lapse_10s_white_small), null);
                        break;
                    case 3:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_time_lapse_20s_white_small), null);
                        break;
                }
            }
            break;
            case 3: {
                photoModeText.setText(null);
                final int focus = cameraSdk.getLapseCount();
                // Same lookup for the lapse count in the focus list: index 0, 1 or 2 picks the 3s,
                // 5s or 7s continuous shooting icon, and a missing value leaves the icon
                // unchanged.
                switch (Arrays.binarySearch(cameraSdk.getFocusList(), focus)) {
                    case 0:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_camera_take_photo_continues_shooting_3s_white_small), null);
                        break;
                    case 1:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_camera_take_photo_continues_shooting_5s_white_small), null);
                        break;
                    case 2:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_camera_take_photo_continues_shooting_7s_white_small), null);
                        break;
                }
            }
            break;
            case 17:
                photoModeText.setCompoundDrawables(null, null,
                        getScaledDrawable(R.drawable.ic_cam_photo_mode_face_normal), null);
                break;
            case 18:
                photoModeText.setCompoundDrawables(null, null,
                        getScaledDrawable(R.drawable.ic_cam_photo_mode_gesture_normal), null);
                break;
            case 19: {
                photoModeText.setText(null);
                // The pending value is matched directly rather than by list index: 2, 5, 10, 15
                // and 20 each pick the countdown icon with the same number, and any other value
                // keeps the previous icon.
                switch (cameraSdk.getPendingValue()) {
                    case 2:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_cam_count_2s_white_small), null);
                        break;
                    case 5:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_cam_count_5s_white_small), null);
                        break;
                    case 10:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_cam_count_10s_white_small), null);
                        break;
                    case 15:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_cam_count_15s_white_small), null);
                        break;
                    case 20:
                        photoModeText.setCompoundDrawables(null, null,
                                getScaledDrawable(R.drawable.ic_cam_count_20s_white_small), null);
                        break;
                }
            }
            break;
            // Any other capture mode drops the icon and shows a name from photoGestureName
            // instead; a null name clears the text.
            default:
                photoModeText.setCompoundDrawables(null, null, null, null);
                photoModeText.setText(photoGestureName(captureMode));
                break;
        }
        // The format row shows the photo ratio name, the same value that updatePhotoSettingTexts
        // later writes into the ratio row.
        int photoFormat = cameraSdk.getPhotoRatio();
        photoFormatText.setText(photoRatioName(photoFormat));


        // The shared rows are refreshed last, so a photo refresh also rewrites the white balance,
        // metering, filter and photo setting labels.
        updateWhiteBalanceViews();
        updateMeteringViews();
        updateFilterText();
        updatePhotoSettingTexts();
    }

    private Drawable getScaledDrawable(@DrawableRes int icon) {
        // Returns null when detached, which setCompoundDrawables takes as no icon.
        if (getContext() == null) return null;
        // Each call loads a fresh Drawable and gives it the shared iconBounds; without bounds, a
        // compound drawable set through setCompoundDrawables would not be drawn at any size.
        Drawable drawable = getResources().getDrawable(icon);
        if (drawable != null) {
            drawable.setBounds(iconBounds);
        }
        return drawable;
    }

    private void updateVideoModeViews() {
        if (!cameraSdk.isReady()) {
            clearTexts();
            return;
        }
        final CameraManager.Size size = cameraSdk.getVideoSize();
        // The video size label comes from formatResolution and the format label from
        // videoFormatName, which returns null, and so clears the text, for any code other than 0
        // or 1.
        videoSizeText.setText(formatResolution(size));
        videoFormatText.setText(videoFormatName(cameraSdk.getCameraFormat()));
        updateWhiteBalanceViews();
        updateMeteringViews();
        updateVideoFilterText();

    }

    private void refreshMode() {
        updateDisplayForMode(cameraSdk.getCameraMode());
    }

    /**
     * The white balance rows hold only an icon, so they are cleared by removing the compound
     * drawables; every other row is cleared through its text.
     */
    private void clearTexts() {
        photoModeText.setText(null);
        photoFormatText.setText(null);
        whiteBalanceText.setCompoundDrawables(null, null, null, null);
        videoWhiteBalanceText.setCompoundDrawables(null, null, null, null);
        exposureMeteringText.setText(null);
        videoExposureMeteringText.setText(null);
        filterText.setText(null);
        photoRatioText.setText(null);
        photoQualityText.setText(null);
        photoFileFormatText.setText(null);
        videoSizeText.setText(null);
        videoFormatText.setText(null);
        videoFilterText.setText(null);
    }

    private void updateWhiteBalanceViews() {
        // -1 marks an unmapped mode; resource ids are positive, so the check below skips the
        // update and the previously shown icon stays.
        int drawableRes = -1;
        switch (cameraSdk.getWbMode()) {
            case 0:
                drawableRes = R.drawable.ic_cam_wb_auto;
                break;
            case 1:
                drawableRes = R.drawable.ic_cam_wb_incandescentlamp;
                break;
            case 2:
                drawableRes = R.drawable.ic_cam_wb_sunrise;
                break;
            case 4:
                drawableRes = R.drawable.ic_cam_wb_sun;
                break;
            case 5:
                drawableRes = R.drawable.ic_cam_wb_cloudy;
                break;
            case 6:
                drawableRes = R.drawable.ic_cam_wb_sun_light;
                break;
            case 7:
                drawableRes = R.drawable.ic_cam_wb_fluorescentlamp;
                break;
            case 99:
                drawableRes = R.drawable.ic_cam_wb_lock;
                break;
        }
        // Two separate Drawable instances are loaded, one for the photo row and one for the video
        // row, each with its own bounds of size_20 by size_20, set as the left-hand icon.
        if (drawableRes > 0) {
            int size = getResources().getDimensionPixelSize(R.dimen.size_20);
            Drawable drawable = getResources().getDrawable(drawableRes);
            drawable.setBounds(0, 0, size, size);
            whiteBalanceText.setCompoundDrawables(drawable, null, null, null);
            Drawable videoDrawable = getResources().getDrawable(drawableRes);
            videoDrawable.setBounds(0, 0, size, size);
            videoWhiteBalanceText.setCompoundDrawables(videoDrawable, null, null, null);
        }
    }

    private void updateMeteringViews() {
        // Focus mode 0, 1 and 2 map to the center, average and spot metering strings, written to
        // both the photo and the video label; other values leave both unchanged.
        switch (cameraSdk.getFocusMode()) {
            case 0:
                exposureMeteringText.setText(R.string.str_center_metering);
                videoExposureMeteringText.setText(R.string.str_center_metering);
                break;
            case 1:
                exposureMeteringText.setText(R.string.str_average_metering);
                videoExposureMeteringText.setText(R.string.str_average_metering);
                break;
            case 2:
                exposureMeteringText.setText(R.string.str_spot_metering);
                videoExposureMeteringText.setText(R.string.str_spot_metering);
                break;
        }
    }

    private void updateFilterText() {

        // The filter label is chosen from getMeteringMode: 0, 1, 2, 3, 5 and 6 are mapped, and any
        // other value, 4 included, keeps the current text.
        switch (cameraSdk.getMeteringMode()) {
            case 0:
                filterText.setText(R.string.camera_setting_filter_normal);
                break;
            case 1:
                filterText.setText(R.string.camera_setting_filter_gorgeous);
                break;
            case 2:
                filterText.setText(R.string.camera_setting_filter_original);
                break;
            case 3:
                filterText.setText(R.string.camera_setting_filter_night);
                break;
            case 5:
                filterText.setText(R.string.camera_setting_filter_colorful);
                break;
            case 6:
                filterText.setText(R.string.camera_setting_filter_soft);
                break;
        }
    }
    private void updateVideoFilterText() {

        // Same mapping as updateFilterText, written to the video filter label instead.
        switch (cameraSdk.getMeteringMode()) {
            case 0:
                videoFilterText.setText(R.string.camera_setting_filter_normal);
                break;
            case 1:
                videoFilterText.setText(R.string.camera_setting_filter_gorgeous);
                break;
            case 2:
                videoFilterText.setText(R.string.camera_setting_filter_original);
                break;
            case 3:
                videoFilterText.setText(R.string.camera_setting_filter_night);
                break;
            case 5:
                videoFilterText.setText(R.string.camera_setting_filter_colorful);
                break;
            case 6:
                videoFilterText.setText(R.string.camera_setting_filter_soft);
                break;
        }
    }

    /**
     * For example, quality 2, ratio 3 and format 1 show the high-quality string, "16:9" and "RAW";
     * an unmapped code yields null and clears that label.
     */
    private void updatePhotoSettingTexts() {
        int quality = cameraSdk.getPhotoQuality();
        int ratio = cameraSdk.getPhotoRatio();
        int fileFormat = cameraSdk.getPhotoFormat();
        photoRatioText.setText(photoRatioName(ratio));
        photoQualityText.setText(photoQualityName(quality));
        photoFileFormatText.setText(photoFileFormatName(fileFormat));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The views are refreshed each time the fragment resumes so that they show the values
        // cameraSdk holds at that moment.
        updateDisplayForMode(cameraSdk.getCameraMode());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible triggers a refresh; hiding does nothing.
        if (!hidden) {
            updateDisplayForMode(cameraSdk.getCameraMode());
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) return;

        // Drops taps that come within 400 ms of the last one that got past the checks below.
        if (clickLocked) return;

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The config panel is looked up in the activity's fragment manager by its simple class
        // name, which must match the tag it was added with.
        Fragment configPanel = getActivity().getSupportFragmentManager().findFragmentByTag(CameraConfigPanelFragment.class.getSimpleName());

        // Hide the settings page currently shown inside the root config fragment, or this one if it is absent
        Fragment fragment;
        if (configPanel == null) {
            fragment = this;
        } else {
            // With the panel present, the page in its fl_cam_config_content container is the one
            // hidden, not this fragment.
            fragment = configPanel.getFragmentManager().findFragmentById(R.id.fl_cam_config_content);
        }

        // Returning here comes before startNavigationLock, so an empty container does not lock
        // clicks.
        if(fragment==null){
            return;
        }
        int id = v.getId();
        // The enter and exit animations are also used as the pop animations, so going back plays
        // the same slide pair.
        transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out,
                R.anim.left_slide_in, R.anim.right_slide_out);
        if (id == R.id.layout_selection_photo_mode) {
            // Each branch hides the current page and adds the sub-page under the tag "config_page"
            // with a back stack entry, so popping the stack removes the sub-page and shows the
            // hidden page again.
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new PhotoModeFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_white_balance) {
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new WhiteBalanceFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_exposure_metering) {
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new MeteringFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_photo_format) {
            // The format row opens the video format page without arguments in camera mode 1 and
            // the photo format page in any other mode.
            if (cameraSdk.getCameraMode() == 1) {
                transaction.hide(fragment).add(R.id.fl_cam_config_page, new VideoFormatFragment(),
                        "config_page").addToBackStack(null);
                transaction.commit();
            } else {
                transaction.hide(fragment).add(R.id.fl_cam_config_page, new PhotoFormatFragment(),
                        "config_page").addToBackStack(null);
                transaction.commit();
            }
        } else if (id == R.id.layout_selection_filter) {
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new CameraFilterFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_video_mode) {
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new VideoRecordModeFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_video_format) {
            VideoFormatFragment subPage = new VideoFormatFragment();
            Bundle bundle = new Bundle();
            // type_key 1 opens the video format page for the format; the video size row below
            // passes 0 to the same page.
            bundle.putInt("type_key", 1);
            subPage.setArguments(bundle);
            transaction.hide(fragment).add(R.id.fl_cam_config_page, subPage,
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_video_white_balance) {
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new WhiteBalanceFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_video_exposure_metering) {
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new MeteringFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();

        } else if (id == R.id.layout_video_selection_filter) {
            transaction.hide(fragment).add(R.id.fl_cam_config_page, new CameraFilterFragment(),
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_photo_ratio) {
            // The ratio, quality and file format rows share one page class and pass type 1, 2 or 3
            // to select what it edits.
            PhotoFormatItemFragment subPage = new PhotoFormatItemFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            subPage.setArguments(bundle);
            transaction.hide(fragment).add(R.id.fl_cam_config_page, subPage,
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_photo_quality) {
            PhotoFormatItemFragment subPage = new PhotoFormatItemFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 2);
            subPage.setArguments(bundle);
            transaction.hide(fragment).add(R.id.fl_cam_config_page, subPage,
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_photo_file_format) {
            PhotoFormatItemFragment subPage = new PhotoFormatItemFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            subPage.setArguments(bundle);
            transaction.hide(fragment).add(R.id.fl_cam_config_page, subPage,
                    "config_page").addToBackStack(null);
            transaction.commit();
        } else if (id == R.id.layout_selection_video_size) {
            VideoFormatFragment subPage = new VideoFormatFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type_key", 0);
            subPage.setArguments(bundle);
            transaction.hide(fragment).add(R.id.fl_cam_config_page, subPage,
                    "config_page").addToBackStack(null);
            transaction.commit();
        }

        // Reached for any clicked view once a page could be hidden, even if no branch matched the
        // id.
        startNavigationLock();
    }

    // Ignores further clicks for 400 ms so a page can't be opened twice.
    private void startNavigationLock() {
        clickLocked = true;
        // The release is posted through handler 400 ms later, so clicks stay ignored until then.
        handler.postDelayed(CameraConfigPhotoFragment.this::releaseNavigationLock, 400);
    }

    private void releaseNavigationLock() {
        clickLocked = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cameraSdk.removeShootModeListener(shootModeListener);
        cameraSdk.removeRecordStatusListener(videoControlsListener);
        cameraSdk.removeCaptureModeListener(captureModeListener);
        cameraSdk.removePhotoFormatListener(photoFormatListener);
        cameraSdk.removeWhiteBalanceListener(whiteBalanceListener);
        cameraSdk.removeExposureListener(exposureListener);
        cameraSdk.removeFilterListener(filterListener);
        cameraSdk.removePhotoRatioListener(photoRatioListener);
        cameraSdk.removePhotoQualityListener(photoQualityListener);
        cameraSdk.removePhotoFileFormatListener(photoFileFormatListener);
        cameraSdk.removeVideoSizeListener(videoSizeListener);
        cameraSdk.removeVideoFormatListener(videoFormatListener);
        // Passing null removes every pending callback and message, the navigation lock release
        // included.
        handler.removeCallbacksAndMessages(null);
        // The lock is reset here because its pending release was just removed and would otherwise
        // never run.
        clickLocked = false;
    }

    private String formatResolution(CameraManager.Size size) {
        if (size == null) {
            return "";
        }
        // Known sizes get a label; for example 1920 x 1080 gives "FHD 1080P", and both 2688 x 1520
        // and 2704 x 1520 give "UHD 2.7K".
        if (size.width == 3840 && size.height == 2160) {
            return "UHD 4K";
        } else if (size.width == 1920 && size.height == 1080) {
            return "FHD 1080P";
        } else if (size.width == 1280 && size.height == 720) {
            return "HD 720P";
        } else if (size.width == 2688 && size.height == 1520) {
            return "UHD 2.7K";
        } else if (size.width == 2704 && size.height == 1520) {
            return "UHD 2.7K";
        } else {
            // Any other size falls back to width and height, so 2560 x 1440 gives "2560X1440"; a
            // null size gives an empty string.
            return size.width + "X" + size.height;
        }
    }

    /**
     * Codes 3 to 0 map from the highest to the lowest quality string; any other code returns null.
     */
    private String photoQualityName(int k) {
        switch (k) {
            case 3:
                return getString(R.string.camera_setting_photo_quality_super);
            case 2:
                return getString(R.string.camera_setting_photo_quality_high);
            case 1:
                return getString(R.string.camera_setting_photo_quality_normal);
            case 0:
                return getString(R.string.camera_setting_photo_quality_low);
            default:
                return null;
        }
    }

    /**
     * Returns a string only for 0, 17 and 18, and null for every other capture mode.
     */
    private String photoGestureName(int k) {
        switch (k) {
            case 17: {
                return getString(R.string.str_photo_gesture_smile);
            }
            case 18: { 
                return getString(R.string.str_photo_gesture);
            }
            case 0:
                return getString(R.string.str_photo_gesture_normal);
            default:
                return null;
        }
    }

    /**
     * 0 gives "MOV" and 1 gives "MP4"; any other code returns null.
     */
    private String videoFormatName(int f) {
        switch (f) {
            case 0:
                return "MOV";
            case 1:
                return "MP4";
            default:
                return null;
        }
    }

    /**
     * 1, 2 and 3 give "3:2", "4:3" and "16:9"; any other code, 0 included, returns null.
     */
    private String photoRatioName(int i) {
        switch (i) {
            case 1:
                return "3:2";
            case 2:
                return "4:3";
            case 3:
                return "16:9";
            default:
                return null;
        }
    }

    /**
     * 0, 1 and 2 give "JPG", "RAW" and "JPG+DNG"; any other code returns null.
     */
    private String photoFileFormatName(int i) {
        switch (i) {
            case 0:
                return "JPG";
            case 1:
                return "RAW";
            case 2:
                return "JPG+DNG";
            default:
                return null;
        }
    }

}
