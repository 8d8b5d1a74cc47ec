/*
 * Drives the camera screen: two video views, a status strip for ISO, shutter, EV, white balance,
 * capacity and zoom, a histogram, grid and metering overlays, and a take-photo curtain.
 * CameraManager change listeners read the current camera values and post the view updates through
 * the Handler made in init. StorageManager listeners raise or dismiss storage alerts, retrying
 * every 200 ms until an alert is shown. Local broadcasts start or stop video playback, and
 * EventBus events switch overlays and photo modes. The remote controller's right wheel is modelled
 * by two step counters: advanceRightWheelStep moves the highlight, saveRightWheelSetting stores
 * the step in preferences, and cycleSetting reads that stored choice to step a camera value.
 */
package com.fentarel.android.ob.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.PhotoModeGuideFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.camera.camera.CameraSettingItem;
import com.fentarel.android.ob.camera.camera.CameraVideoView;
import com.fentarel.android.ob.camera.camera.view.CameraIndicator;
import com.fentarel.android.ob.camera.camera.view.GridBaseLineView;
import com.fentarel.android.ob.camera.camera.view.HistogramView;
import com.fentarel.android.ob.camera.camera.view.TakePhotoOverlay;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.FullScreenHelper;
import com.fentarel.android.ob.device.StorageManager;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.ResetControllerSettingsEvent;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.set.DigitalZoomRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment owns the listener objects it registers, and it keeps them in fields so the same
 * instances can be removed later. Most value listeners post to handler, so init must have run
 * before any of them fires.
 */
public class CameraFragment extends BaseFragment  {
    /**
     * Tag passed to every Log.d call in the fragment.
     */
    private final String logTag = "CameraFragment";
    /**
     * Sentinel -1. It is the default for preference reads when a key is missing, the result of
     * findSwitchTarget that means no target, and the marker for empty slots in the white balance
     * wheel order.
     */
    private final int invalidValue = -1;

    /**
     * Main and thermal streams are started and stopped together wherever playback changes.
     */
    private CameraVideoView mainVideoView;
    private CameraVideoView thermalVideoView;
    /**
     * Each icon is switched between an "attr" drawable and a "selected" drawable to mark the item
     * that the right wheel adjusts.
     */
    private ImageView isoIcon;
    private ImageView shutterIcon;
    private ImageView evIcon;
    private ImageView wbIcon;

    /**
     * Text views filled by the value listeners. Their colour also follows the wheel selection:
     * app_color when selected, white otherwise.
     */
    private TextView isoText;
    private TextView zoomText;
    private TextView shutterText;
    private TextView evText;
    private TextView wbText;
    /**
     * Shows "free G/total G", or only a no-SD-card icon when the total capacity is zero.
     */
    private TextView capacityText;

    /**
     * Shown or hidden from isHistogramEnabled, and fed with data by histogramDataListener.
     */
    private HistogramView histogramView;

    /**
     * Visible only when the grid state is 1.
     */
    private GridBaseLineView gridLineView;

    /**
     * Reports touched points, which are forwarded to setMeteringPoint. Its grid visibility follows
     * the center point state.
     */
    private CameraIndicator lightMeteringIndicator;

    /**
     * Holds zoomText, and the whole row is hidden when zoom is unsupported or not positive.
     */
    private LinearLayout zoomLayout;

    /**
     * Covers the preview while the photo state is 1.
     */
    private RelativeLayout takePhotoCurtain;
    /**
     * Runs the self-timer countdown and draws face or gesture regions.
     */
    private TakePhotoOverlay takePhotoOverlay;

    /**
     * Singleton instance, assigned in init.
     */
    private CameraManager cameraManager;
    /**
     * Created in init on the thread that runs initViews. Listener callbacks post their view work
     * here, and onDestroyView clears its queue.
     */
    private Handler handler;

    /**
     * Set in onViewCreated and used by layoutListener to read the width, and to remove that
     * listener again.
     */
    private  View rootView;
    private LinearLayout statusContainer;
    /**
     * Colours resolved once in init and reused for wheel highlighting and for tinting white
     * balance icons.
     */
    private int accentColor;
    private int whiteColor;
    /**
     * Wheel step in exposure mode 0: 1 nothing selected, 2 EV, 3 white balance.
     * saveRightWheelSetting resets it to 0 after step 3.
     */
    private int wheelStepPrimary;
    /**
     * Wheel step in exposure mode 1: 1 nothing selected, 2 ISO, 3 shutter, 4 white balance.
     * saveRightWheelSetting resets it to 0 after step 4.
     */
    private int wheelStepSecondary;
    /**
     * False after init and set true by wheelResetListener. While true, step 1 of the wheel posts
     * no "nothing selected" notice.
     */
    private boolean hasModeChanged;

    /**
     * Read from DeviceHelper in init and then kept current by statusReceiver. Playback is started
     * in lifecycle methods only when it is true.
     */
    private boolean isDroneConnected;
    /**
     * Read from UsbControllerHelper in init and updated by the remote-controller broadcasts.
     */
    private boolean isUsbOn;

    /**
     * Last measured root width. Zero means that no width has been recorded yet, so the first
     * layout only records it.
     */
    private int lastRootWidth;

    /**
     * Both are created lazily in onActivityCreated. A re-created view reuses the same instances,
     * and onDestroy removes them.
     */
    private CameraManager.ChangeListener histogramModeListener;
    private CameraManager.ChangeListener histogramDataListener;


    /**
     * Kept in fields so the same instances can be passed to the remove calls in onDestroyView.
     */
    private StorageManager.OnChangeListener droneStateListener = () -> onDroneStateChanged();
    private StorageManager.OnChangeListener remoteStateListener = () -> onRemoteStateChanged();

    /**
     * Acts only when StorageManager.onStop() is true. checkDroneState tests the multi-storage
     * condition and repeats the onStop check.
     */
    private void onDroneStateChanged() {
        if (!StorageManager.getInstance().onStop()) {
            return;
        }
        checkDroneState();
    }

    /**
     * A result of -1 from findSwitchTarget means there is nothing to offer, so no alert is
     * checked.
     */
    private void onRemoteStateChanged() {
        if (StorageManager.getInstance().findSwitchTarget() == invalidValue) {
            return;
        }
        checkRemoteState();
    }

    /**
     * Inflates the camera layout, which every findView call in the init methods depends on.
     */
    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_camera);
    }

    /**
     * init runs first so that cameraManager and handler exist. The later steps look up every view
     * field, so any method that touches a view depends on this having run.
     */
    @Override
    protected void initViews() {
        init();
        initVideoViews();
        initStatusViews();
        initOverlayViews();
        initHistogramView();
    }

    /**
     * The EventBus registration is guarded because registering the same subscriber twice throws.
     * zoomListener is called once at the end so the zoom row matches the current value without
     * waiting for a change.
     */
    @Override
    protected void bindListeners() {
        lightMeteringIndicator.setOnMeteringListener(new CameraIndicator.OnMeteringListener() {
            @Override
            public void onMetering(float x, float y) {
                // The float touch coordinates are truncated to int. Both callbacks are empty, so a
                // failed metering request leaves no trace here.
                cameraManager.setMeteringPoint((int) x, (int) y, new CameraManager.ResultCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int error) {
                    }
                });
            }
        });
        // modeListener registers or removes the per-value listeners on connection changes.
        // onResume also calls it directly.
        cameraManager.addConnectionListener(modeListener);
        // The receiver is registered only if an activity is attached. onDestroy unregisters it
        // under the same check.
        registerStatusReceiver();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // wheelResetListener advances and saves the wheel step each time the exposure mode
        // changes.
        cameraManager.addExposureModeListener(wheelResetListener);
        cameraManager.addPhotoStateListener(curtainListener);
        cameraManager.addZoomListener(zoomListener);
        zoomListener.onChange();
    }

    /**
     * Restores the wheel highlight from the saved right-wheel key, but only when the device is
     * connected, USB is on and the custom key preference is 5. It also hooks up the layout
     * listener and the face or gesture listener for the current photo mode.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(logTag, "onViewCreated, update view, isDroneConnected is " + isDroneConnected + ", ");
        rootView = view;

        // With the key missing, the -1 default fails the check against 5, so no highlight is
        // restored.
        if (isDroneConnected && isUsbOn
                && PreferenceUtils.getInt("controller custom key", invalidValue) == 5) {
            // Keys 2 to 5 match what saveRightWheelSetting writes: 2 ISO, 3 shutter, 4 EV, 5 white
            // balance. Key 1 (nothing selected) and -1 fall to default and leave the normal icons.
            switch (PreferenceUtils.getInt("controller wheel right key", invalidValue)) {
                case 2:

                    isoIcon.setImageResource(R.drawable.ic_cam_selected_iso);
                    isoText.setTextColor(getResources().getColor(R.color.app_color));
                    break;
                case 3:

                    shutterIcon.setImageResource(R.drawable.ic_cam_selected_shutter);
                    shutterText.setTextColor(getResources().getColor(R.color.app_color));
                    break;
                case 4:

                    evIcon.setImageResource(R.drawable.ic_cam_selected_ev);
                    evText.setTextColor(getResources().getColor(R.color.app_color));
                    break;
                case 5:

                    wbIcon.setImageResource(R.drawable.ic_cam_selected_wb);
                    wbText.setTextColor(getResources().getColor(R.color.app_color));
                    break;
                default:

            }
        }
        // layoutListener needs rootView, which is set just above. onDestroyView removes the
        // listener again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // 18: gesture detection, 17: face detection
        if (cameraManager.getPhotoMode() == 18) {
            // takePhotoListener is shared by both detection modes. It passes the photo mode on, so
            // the overlay can tell them apart.
            cameraManager.addGestureDetectionListener(takePhotoListener);
        } else if (cameraManager.getPhotoMode() == 17) {
            cameraManager.addFaceDetectionListener(takePhotoListener);
        }
    }

    /**
     * Starts playback if a device is connected, and subscribes to histogram changes. It also sets
     * the histogram, center point and grid overlays from the current camera values, so they are
     * right before any change arrives.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isDroneConnected) {

            mainVideoView.startPlayback();
            thermalVideoView.startPlayback();
        }


        // The null checks keep one instance per fragment across view re-creation, so removing them
        // in onDestroy matches what was added.
        if (histogramModeListener == null) {
            histogramModeListener = () -> onHistogramModeChanged();
        }
        if (histogramDataListener == null) {
            histogramDataListener = () -> onHistogramDataChanged();
        }
        cameraManager.addHistogramModeListener(histogramModeListener);
        cameraManager.addHistogramDataListener(histogramDataListener);

        // The initial state comes from the current value. After this, histogramModeListener reacts
        // to changes.
        if (cameraManager.isHistogramEnabled()) {
            histogramView.show();
        } else {
            histogramView.hide();
        }


        // Booleans are converted to the 1/0 states that the setters and the EventBus items use.
        setCenterPointState(cameraManager.isCenterPointEnabled() ? 1 : 0);
        setGridLineState(cameraManager.isGridLineEnabled() ? 1 : 0);
    }

    /**
     * The show or hide is posted through histogramView.post rather than run in the listener call,
     * like the other view updates that go through handler.
     */
    private void onHistogramModeChanged() {
        if (cameraManager.isHistogramEnabled()) {
            histogramView.post(() -> showHistogram());
        } else {
            histogramView.post(() -> hideHistogram());
        }
    }

    private void showHistogram() {
        histogramView.show();

    }

    private void hideHistogram() {
        histogramView.hide();
    }

    /**
     * Unlike the mode change, the data is passed to setData directly inside the listener call,
     * without posting.
     */
    private void onHistogramDataChanged() {
        histogramView.setData(cameraManager.getHistogramData());
    }

    /**
     * Stops both streams only when a device is connected, which mirrors the start in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");

        if (isDroneConnected) {

            mainVideoView.stopPlayback();
            thermalVideoView.stopPlayback();
        }
    }

    /**
     * modeListener.onChange either refreshes all status values and registers their listeners, or
     * unregisters them and resets the texts to the default string.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        modeListener.onChange();
        if (isDroneConnected) {

            mainVideoView.startPlayback();
            thermalVideoView.startPlayback();
        }
    }

    /**
     * Sets the shared state the rest of the fragment relies on. It adds the storage listeners and
     * checks the SD card state once at start, since the listener reacts only to later changes.
     */
    private void init() {
        cameraManager = CameraManager.getInstance();
        // new Handler() binds to the looper of the thread running initViews, and all posted status
        // updates run there.
        handler = new Handler();
        // Resolved once here. advanceRightWheelStep and the white balance code use these fields
        // instead of reading the resources again.
        accentColor = getResources().getColor(R.color.app_color);
        whiteColor = getResources().getColor(R.color.white);

        hasModeChanged = false;
        lastRootWidth = 0;
        // Snapshots of the connection state. statusReceiver updates them afterwards.
        isDroneConnected = DeviceHelper.getInstance().isConnected();
        isUsbOn = UsbControllerHelper.getInstance().isConnected();

        // The same listener instances are removed in onDestroyView.
        StorageManager.getInstance().addSdCardFullListener(droneStateListener, false);
        StorageManager.getInstance().addStorageStateListener(remoteStateListener, true);
        checkDroneState();
        Log.d(logTag, "afert init, isDroneConnected is " + isDroneConnected + ", isUsbOn is " + isUsbOn);
    }

    /**
     * Shows the SD card insert alert when storage is multi-storage, onStop is true and the SD card
     * has status 2 with a positive total capacity. If the camera state is 0 and the alert could
     * not be shown, it retries after 200 ms. Otherwise it dismisses the alert.
     */
    private void checkDroneState() {
        if (!StorageManager.getInstance().isMultiStorage()) {
            return;
        }

        // When onStop is false, nothing is shown or dismissed.
        if (StorageManager.getInstance().onStop()) {
            StorageManager.StorageInfo storageInfo = StorageManager.getInstance().getSdCardStorage();
            // A null storage info, another status or a zero capacity all take the dismiss branch.
            if (storageInfo != null && storageInfo.getStatus() == 2 && storageInfo.getTotalCapability() > 0) {
                // retry until the dialog could be shown
                if (CameraManager.getInstance().getCameraState() == 0
                        && !StorageManager.getInstance().showSdCardInsertAlert(getActivity(), result -> onPendingResult(result))) {
                    // The retry repeats every 200 ms while the conditions hold and the show keeps
                    // failing. onDestroyView cancels pending retries by clearing handler.
                    handler.postDelayed(() -> checkDroneState(), 200);
                }
            } else {
                StorageManager.getInstance().dismissSdCardAlert();
            }
        }
    }

    /**
     * Shows the storage-full alert only when the camera is connected and its free capacity is
     * exactly 0. Otherwise it dismisses the alert and stops. A failed show is retried after 200
     * ms.
     */
    private void checkRemoteState() {
        // The condition is checked again on every retry, so freeing space or disconnecting ends
        // the retry loop by dismissing the alert.
        if (CameraManager.getInstance().getFreeCapacity() != 0 || !CameraManager.getInstance().isConnected()) {
            StorageManager.getInstance().dismissStorageFullAlert();
            return;
        }

        // retry until the dialog could be shown
        if (!StorageManager.getInstance().showStorageFullAlert(getActivity(), StorageManager.getInstance().findSwitchTarget(), result -> onGuideDismissed(result))) {
            handler.postDelayed(() -> checkRemoteState(), 200);
        }
    }

    /**
     * Result callbacks for the two alerts. Both ignore the result.
     */
    private static void onPendingResult(int result) {
    }

    private static void onGuideDismissed(int result) {
    }

    /**
     * The main and thermal views are the same type, told apart by setMainVideoView.
     */
    private void initVideoViews() {
        mainVideoView = (CameraVideoView) findView(R.id.vv_media);
        mainVideoView.setMainVideoView(true);
        thermalVideoView = (CameraVideoView) findView(R.id.vv_thermal);
        thermalVideoView.setMainVideoView(false);
    }

    /**
     * Finds the status strip views. The view ids must exist in fragment_camera, or the casts fail.
     */
    private void initStatusViews() {
        isoIcon = (ImageView) findView(R.id.iv_cam_iso);
        shutterIcon = (ImageView) findView(R.id.iv_cam_shutter);
        evIcon = (ImageView) findView(R.id.iv_cam_ev);
        wbIcon = (ImageView) findView(R.id.iv_cam_white_balance);

        isoText = (TextView) findView(R.id.tv_cam_status_iso);
        zoomText = (TextView) findView(R.id.tv_cam_status_zoom);
        zoomLayout = (LinearLayout) findView(R.id.ll_zoom);
        shutterText = (TextView) findView(R.id.tv_cam_status_shutter);
        evText = (TextView) findView(R.id.tv_cam_status_ev);
        wbText = (TextView) findView(R.id.tv_cam_status_wb);
        capacityText = (TextView) findView(R.id.tv_cam_status_capacity);

        // The curtain is toggled only by curtainListener.
        takePhotoCurtain = (RelativeLayout) findView(R.id.rl_take_photo_curtain);

        statusContainer = (LinearLayout) findView(R.id.ll_cam_status_container);
    }

    private void initOverlayViews() {
        gridLineView = (GridBaseLineView) findView(R.id.camera_grid_line);
        lightMeteringIndicator = (CameraIndicator) findView(R.id.ci_light_metering);
        takePhotoOverlay = (TakePhotoOverlay) findView(R.id.overlay_takephoto);
    }

    private void initHistogramView() {
        histogramView = (HistogramView) findView(R.id.view_cam_histogramview);
    }

    /**
     * Shows the status bar when the root gets wider and full screen is off, and hides it when the
     * root gets narrower. For example, widths 1080, then 1920, then 1080 record 1080 first, show
     * the bar at 1920 and hide it at 1080.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Global layout fires often. Equal widths return early, so only real width changes
            // toggle the bar.
            int currentWidth = rootView.getWidth();
            if (lastRootWidth == currentWidth) {
                return;
            }
            // The first non-zero width is only recorded, because there is nothing to compare it
            // with yet.
            if (lastRootWidth == 0) {
                lastRootWidth = currentWidth;
                return;
            }

            // With full screen on, the bar is hidden even when the width grows.
            if (lastRootWidth <= currentWidth && !FullScreenHelper.isFullScreen()) {
                showStatusBar();
            } else {
                hideStatusBar();
            }

            lastRootWidth = currentWidth;
        }
    };

    /**
     * FullScreenHelper.resetView is called on the container before each visibility change, in both
     * directions.
     */
    private void showStatusBar() {
        FullScreenHelper.resetView(statusContainer);
        statusContainer.setVisibility(View.VISIBLE);
    }

    private void hideStatusBar() {
        FullScreenHelper.resetView(statusContainer);
        statusContainer.setVisibility(View.GONE);
    }

    /**
     * Listens for remote-controller and remote-device connection changes and for the self-timer
     * command. It uses LocalBroadcastManager, so only broadcasts sent inside the app arrive.
     */
    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();


        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("action_cmd_takeselfia");
        // Without an attached activity, the receiver is not registered.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, intentFilter);
            Log.d(logTag, "registerStatusReceiver");
        }
    }

    /**
     * Keeps isDroneConnected and isUsbOn in step with the broadcasts, and starts or stops
     * playback. An empty or null action is ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTag, "mStatusReceiver action is : " + action);
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":

                    // A device connection starts playback directly, whatever the USB state.
                    isDroneConnected = true;
                    mainVideoView.startPlayback();
                    thermalVideoView.startPlayback();
                    break;
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":

                    isDroneConnected = false;
                    mainVideoView.stopPlayback();
                    thermalVideoView.stopPlayback();
                    break;
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                    // A controller connection starts playback only when a device is already
                    // connected and USB was off before. A repeated connect while isUsbOn is
                    // already true starts nothing.
                    if (isDroneConnected) {
                        if (!isUsbOn) {
                            mainVideoView.startPlayback();
                            thermalVideoView.startPlayback();
                        }
                    }

                    isUsbOn = true;
                    break;
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":

                    // A controller disconnect only clears the flag. Playback keeps running.
                    isUsbOn = false;
                    break;
                case "action_cmd_takeselfia":
                    // Starts the overlay countdown with 10.
                    takePhotoOverlay.startCountdown(10);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Zoom changes are posted to handler, so updateZoomView runs on handler's thread.
     */
    private void postZoomUpdate() {
        handler.post(() -> updateZoomView());
    }

    /**
     * The zoom value is in hundredths: 250 shows "2.5" and 100 shows "1.0". The row is shown only
     * when feature 117 is supported and the zoom is positive.
     */
    private void updateZoomView() {
        int zoom = cameraManager.getZoom();
        // 117: product type with zoom support
        if (ProductManager.getInstance().isFeatureSupported(117)) {
            if (zoom > 0) {
                zoomLayout.setVisibility(View.VISIBLE);
                // The division by 100.0f is in float, so 250 gives 2.5 and not the integer 2.
                zoomText.setText(String.valueOf(zoom / 100.0f));
            } else {
                zoomLayout.setVisibility(View.GONE);
            }
        } else {
            zoomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * No view in this fragment is handled here. The click goes only to BaseFragment.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * On connect, each value listener is called once to fill its text and then registered for
     * changes. On disconnect, the listeners are removed and the texts are reset through handler.
     */
    CameraManager.ChangeListener modeListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            if (cameraManager.isConnected()) {

                // These direct calls post their updates to handler, so the texts change on
                // handler's thread, not inside this callback.
                capacityListener.onChange();
                isoListener.onChange();
                shutterListener.onChange();
                evListener.onChange();
                wbListener.onChange();

                cameraManager.addCapacityListener(capacityListener);
                cameraManager.addIsoListener(isoListener);
                cameraManager.addShutterSpeedListener(shutterListener);
                cameraManager.addExposureValueListener(evListener);
                cameraManager.addWhiteBalanceListener(wbListener);
            } else {

                // The remove calls here are paired with the add calls in the connected branch.
                // onDestroy removes the same listeners again.
                cameraManager.removeCapacityListener(capacityListener);
                cameraManager.removeIsoListener(isoListener);
                cameraManager.removeShutterSpeedListener(shutterListener);
                cameraManager.removeExposureValueListener(evListener);
                cameraManager.removeWhiteBalanceListener(wbListener);

                // Posted so the reset runs on handler's thread, like the value updates it
                // replaces.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetStatusTexts();
                    }
                });
            }
        }
    };

    /**
     * Puts the default string back into every status text. The compound drawables are cleared on
     * white balance and capacity so no icon stays next to the default text.
     */
    private void resetStatusTexts() {
        isoText.setText(R.string.app_default_value);
        shutterText.setText(R.string.app_default_value);
        evText.setText(R.string.app_default_value);
        wbText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        wbText.setText(R.string.app_default_value);
        capacityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        capacityText.setText(R.string.app_default_value);
    }

    /**
     * Photo state 1 shows the curtain, and states 2 and 0 hide it. Any other state leaves it as it
     * is. The state is read when notified, and only the visibility change is posted.
     */
    CameraManager.ChangeListener curtainListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            if (cameraManager.getPhotoState() == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        takePhotoCurtain.setVisibility(View.VISIBLE);
                    }
                });
            } else if (cameraManager.getPhotoState() == 2
                    || cameraManager.getPhotoState() == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        takePhotoCurtain.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    /**
     * Formats free and total capacity with one decimal, for example free 12.34 and total 29.8 give
     * "12.3 G/29.8 G" in the default locale. The text turns to the serious colour when free space
     * is not positive.
     */
    CameraManager.ChangeListener capacityListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The runnable may run after the fragment has lost its context. It returns
                    // early then, because getResources would fail.
                    if (getContext() == null) {
                        return;
                    }

                    // A total of exactly 0.0F is taken as no storage: only the no-SD-card icon
                    // shows, with empty text.
                    if (cameraManager.getTotalCapacity() == 0.0F) {
                        capacityText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_cam_attr_no_sdcard, 0, 0, 0);
                        capacityText.setText("");
                    } else {
                        capacityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        capacityText.setText(String.format(Locale.getDefault(), "%.1f G/%.1f G", cameraManager.getFreeCapacity(), cameraManager.getTotalCapacity()));
                        // Free capacity of 0 or less uses app_color_serious, anything above 0 uses
                        // white.
                        capacityText.setTextColor(getResources().getColor(cameraManager.getFreeCapacity() > 0 ? R.color.white : R.color.app_color_serious));
                    }
                }
            });
        }
    };

    /**
     * Routes zoom changes through postZoomUpdate, so view changes run on handler's thread.
     */
    private CameraManager.ChangeListener zoomListener = () -> postZoomUpdate();

    /**
     * The ISO is read inside the runnable, so it shows the value at run time, not at notification
     * time.
     */
    CameraManager.ChangeListener isoListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isoText.setText(String.valueOf(cameraManager.getIso()));
                }
            });
        }
    };

    /**
     * A whole-second speed shows only its numerator, for example 2/1 shows "2". Other speeds show
     * a fraction, for example 1/500 shows "1/500". Locale.US keeps ASCII digits.
     */
    CameraManager.ChangeListener shutterListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shutterValueString;
                    if (cameraManager.getShutterSpeed().denominator == 1) {

                        shutterValueString = String.format(Locale.US, "%d", cameraManager.getShutterSpeed().numerator);
                    } else {

                        // getShutterSpeed is called for each part. If it changes between the
                        // calls, the parts can come from different readings.
                        shutterValueString = String.format(Locale.US, "%d/%d", cameraManager.getShutterSpeed().numerator, cameraManager.getShutterSpeed().denominator);
                    }
                    shutterText.setText(shutterValueString);
                }
            });
        }
    };

    /**
     * EV is shown as a decimal with one place in the default locale, for example -2/3 shows "-0.7"
     * and 1/1 shows "1.0".
     */
    CameraManager.ChangeListener evListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Multiplying by 1.0D makes the division floating point, so -2/3 gives -0.666…
                    // rather than 0. A zero denominator yields infinity or NaN instead of
                    // throwing.
                    double dEv = 1.0D * cameraManager.getExposureValue().numerator / cameraManager.getExposureValue().denominator;
                    evText.setText(String.format(Locale.getDefault(), "%.1f", dEv));
                }
            });
        }
    };

    /**
     * Replaces the white balance text with its icon for the listed values and clears the text.
     * Values not listed, such as 6, leave the current icon and text as they are.
     */
    CameraManager.ChangeListener wbListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            // The value picks the case when notified, but getWhiteBalanceIcon reads the white
            // balance again when the runnable runs.
            int value = cameraManager.getWhiteBalance();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setCompoundDrawables uses the bounds that getWhiteBalanceIcon sets. A null
                    // icon removes the left drawable.
                    switch (value) {
                        case 0: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        case 1: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        case 2: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        // getWhiteBalanceIcon has no icon for 3, so this case removes the icon and
                        // leaves the text empty.
                        case 3: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        case 4: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        case 5: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        case 7: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        case 99: {
                            wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                            wbText.setText(null);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Runs when the exposure mode changes. It zeroes both counters, and then advanceRightWheelStep reseeds
     * them from the saved key and advances one step. For example, saved key 4 in mode 0 seeds
     * primary 2 and advances to 3, so white balance is selected and key 5 is saved.
     */
    CameraManager.ChangeListener wheelResetListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // hasModeChanged is never set back to false, so after the first mode change
                    // step 1 no longer posts the "nothing selected" notice.
                    hasModeChanged = true;
                    wheelStepSecondary = 0;
                    wheelStepPrimary = 0;
                    advanceRightWheelStep();
                    saveRightWheelSetting();
                }
            });
        }
    };

    /**
     * Registered for gesture or face detection by onViewCreated or by a photo mode event. It
     * redraws the regions in the overlay for the current photo mode.
     */
    private CameraManager.ChangeListener takePhotoListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The regions and the mode are both read when the runnable runs, so they match
                    // each other.
                    CameraManager.FaceRegion[] mFaceRegions = cameraManager.getFaceRegions();
                    takePhotoOverlay.showFaceRegions(mFaceRegions, cameraManager.getPhotoMode());
                }
            });
        }
    };

    /**
     * Removes the layout, storage, connection and zoom listeners, which touch views or rootView.
     * Value, histogram and photo listeners stay registered until onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending posts, including the 200 ms alert retries, before the listeners are
        // removed. The queue is cleared again after the removals.
        handler.removeCallbacksAndMessages(null);

        // Uses the rootView saved in onViewCreated, so the listener comes off the same tree it was
        // added to.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        StorageManager.getInstance().removeSdCardFullListener(droneStateListener);
        StorageManager.getInstance().removeStorageStateListener(remoteStateListener);
        cameraManager.removeConnectionListener(modeListener);
        cameraManager.removeZoomListener(zoomListener);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases the rest of the registrations and stops both streams without checking the
     * connection flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();



        // The listeners added in bindListeners, onActivityCreated, onViewCreated and on a photo
        // mode event that onDestroyView does not remove are removed here.
        cameraManager.removePhotoStateListener(curtainListener);
        cameraManager.removeCapacityListener(capacityListener);
        cameraManager.removeIsoListener(isoListener);
        cameraManager.removeShutterSpeedListener(shutterListener);
        cameraManager.removeExposureValueListener(evListener);
        cameraManager.removeWhiteBalanceListener(wbListener);
        cameraManager.removeHistogramDataListener(histogramDataListener);
        cameraManager.removeHistogramModeListener(histogramModeListener);
        cameraManager.removeExposureModeListener(wheelResetListener);
        cameraManager.removeGestureDetectionListener(takePhotoListener);
        cameraManager.removeFaceDetectionListener(takePhotoListener);

        // The guard matches the one in bindListeners, because unregistering a subscriber that is
        // not registered is pointless.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        }
        // Both streams are stopped here whatever isDroneConnected says, while onPause stops them
        // only when connected.
        mainVideoView.stopPlayback();
        thermalVideoView.stopPlayback();
    }

    /**
     * State 1 shows the metering grid and 0 hides it. Any other value leaves it unchanged.
     */
    private void setCenterPointState(int currentState) {
        switch (currentState) {
            case 0:
                lightMeteringIndicator.setGridVisible(false);
                break;
            case 1:
                lightMeteringIndicator.setGridVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * Only state 1 shows the grid. Every other value, including -1, hides it, unlike
     * setCenterPointState, which ignores unknown values.
     */
    private void setGridLineState(int currentState) {
        if (currentState == 1) {
            gridLineView.setVisibility(View.VISIBLE);

        } else {
            gridLineView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN. Labels name the setting: center point
     * and grid toggle overlays, and "action_take_photo" switches the photo mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventPosting(CameraSettingItem item) {
        switch (item.label) {
            case "camera_center_point":
                setCenterPointState(item.value);
                break;
            case "action_take_photo":
                // Value 0 selects gesture detection (mode 18) and 1 selects face detection (mode
                // 17). Each adds takePhotoListener, shows the guide or sets the mode, and
                // refreshes the capture button.
                switch (item.value) {
                    case 0:
                        cameraManager.addGestureDetectionListener(takePhotoListener);
                        showPhotoModeGuide(18);
                        refreshOperationPanel();
                        break;
                    case 1:
                        cameraManager.addFaceDetectionListener(takePhotoListener);
                        showPhotoModeGuide(17);
                        refreshOperationPanel();
                        break;
                    default:
                        break;
                }
                break;
            case "camera_grid_on":
                setGridLineState(item.value);
                break;
            default:
                break;

        }
    }

    /**
     * Finds the operation panel fragment by its container id and asks it to update the capture
     * button. Nothing happens if there is no fragment manager or no panel.
     */
    private void refreshOperationPanel() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            CameraOperationPanelFragment mCameraOperationPanelFragment = (CameraOperationPanelFragment) fragmentManager.findFragmentById(R.id.camera_operation_fragment);
            if (mCameraOperationPanelFragment != null) {
                mCameraOperationPanelFragment.updateCaptureButton();
            }
        }
    }

    /**
     * Shows the guide for face (17) or gesture (18) mode while its preference, which defaults to
     * true, allows it. Otherwise the photo mode is set directly. Other types do nothing, and
     * nothing runs without a context.
     */
    private void showPhotoModeGuide(int type) {
        if (getContext() == null) {
            return;
        }
        switch (type) {
            case 17:
                if (com.fentarel.android.module.startpage.util.PreferenceUtils.loadBooleanWithDefault(getContext(), "show_guide_face_detected", true)) {
                    replaceFragment(R.id.top_container, PhotoModeGuideFragment.newInstance(type), R.anim.left_slide_in, R.anim.left_slide_out, "");
                } else {
                    // Sets the mode without showing the guide, passing false and two nulls.
                    cameraManager.setPhotoMode(17, false, null, null);
                }
                break;
            case 18:
                if (com.fentarel.android.module.startpage.util.PreferenceUtils.loadBooleanWithDefault(getContext(), "show_guide_gesture_detected", true)) {
                    replaceFragment(R.id.top_container, PhotoModeGuideFragment.newInstance(type), R.anim.left_slide_in, R.anim.right_slide_out, "");
                } else {
                    cameraManager.setPhotoMode(18, false, null, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the container's content with an animated transaction and no back stack entry. The
     * enter and exit animations are reused for pop enter and pop exit.
     */
    private void replaceFragment(int containerResId, Fragment fragment, int enterAnimation, int exitAnimation, String tag) {

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation, enterAnimation, exitAnimation);
        // An empty tag replaces without a tag, so "" as passed by showPhotoModeGuide adds the
        // fragment untagged.
        if (TextUtils.isEmpty(tag)) {
            fragmentTransaction.replace(containerResId, fragment);
        } else {
            fragmentTransaction.replace(containerResId, fragment, tag);
        }
        fragmentTransaction.commit();
    }

    /**
     * Clears every wheel highlight back to the normal icons and white text. It changes neither the
     * step counters nor the stored preferences, so the next wheel advance still starts from the
     * saved key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetControllerSettingsEvent(ResetControllerSettingsEvent event) {
        isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);

        isoText.setTextColor(getResources().getColor(R.color.white));

        shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);

        shutterText.setTextColor(getResources().getColor(R.color.white));

        wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);

        wbText.setTextColor(getResources().getColor(R.color.white));

        evIcon.setImageResource(R.drawable.ic_cam_attr_ev);

        evText.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Seeds the counters from the saved key and then advances the counter for the current exposure
     * mode. For example, in mode 1 key 2 seeds 2 and advances to 3 (shutter), key 3 goes to 4
     * (white balance) and key 5 zeroes both counters and goes to 1 (nothing selected).
     */
    public void advanceRightWheelStep() {
        // Key 1 and a missing key (-1) leave the counters as they are, so the advance continues
        // from their in-memory values.
        switch (PreferenceUtils.getInt("controller wheel right key", invalidValue)) {
            case 2:
                wheelStepSecondary = 2;
                break;
            case 3:
                wheelStepSecondary = 3;
                break;
            case 4:
                wheelStepPrimary = 2;
                break;
            case 5:
                wheelStepSecondary = 0;
                wheelStepPrimary = 0;
                break;
            default:
                break;
        }
        // Exposure modes other than 0 and 1 change nothing here.
        if (cameraManager.getExposureMode() == 0) {
            wheelStepPrimary++;
            // Step 1 clears every highlight, so that the later steps only have to switch the item
            // before and the item after.
            if (wheelStepPrimary == 1) {
                wbText.setTextColor(whiteColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);

                isoText.setTextColor(getResources().getColor(R.color.white));
                isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);

                shutterText.setTextColor(getResources().getColor(R.color.white));
                shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);

                evText.setTextColor(getResources().getColor(R.color.white));
                evIcon.setImageResource(R.drawable.ic_cam_attr_ev);
                // The notice for nothing selected is posted only until the first exposure mode
                // change.
                if (!hasModeChanged) {
                    TipsList.postNotice(getResources().getString(R.string.settings_rc_right_wheel_no), TipsList.NoticeType.FentarelNoticeRCRightWheel);
                }

            } else if (wheelStepPrimary == 2) {

                evIcon.setImageResource(R.drawable.ic_cam_selected_ev);
                shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);
                evText.setTextColor(getResources().getColor(R.color.app_color));
                shutterText.setTextColor(getResources().getColor(R.color.white));
                TipsList.postNotice(getResources().getString(R.string.settings_rc_right_wheel_ev), TipsList.NoticeType.FentarelNoticeRCRightWheel);
            } else if (wheelStepPrimary == 3) {

                wbIcon.setImageResource(R.drawable.ic_cam_selected_wb);
                evIcon.setImageResource(R.drawable.ic_cam_attr_ev);
                wbText.setTextColor(accentColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(accentColor), null, null, null);
                evText.setTextColor(getResources().getColor(R.color.white));
                TipsList.postNotice(getResources().getString(R.string.settings_rc_right_wheel_white), TipsList.NoticeType.FentarelNoticeRCRightWheel);
            }
        } else if (cameraManager.getExposureMode() == 1) {
            // A counter value past the last step matches no branch, so the view stays as it was.
            // saveRightWheelSetting resets the counter after the last step to avoid this.
            wheelStepSecondary++;
            if (wheelStepSecondary == 1) {
                // In mode 1, step 1 also clears the selected property right away, before
                // saveRightWheelSetting writes it again.
                PreferenceUtils.putInt("camera general config", 0);
                wbText.setTextColor(whiteColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);

                isoText.setTextColor(getResources().getColor(R.color.white));
                isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);

                evText.setTextColor(getResources().getColor(R.color.white));
                evIcon.setImageResource(R.drawable.ic_cam_attr_ev);
                if (!hasModeChanged) {
                    TipsList.postNotice(getResources().getString(R.string.settings_rc_right_wheel_no), TipsList.NoticeType.FentarelNoticeRCRightWheel);
                }
            } else if (wheelStepSecondary == 2) {

                isoIcon.setImageResource(R.drawable.ic_cam_selected_iso);
                wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);
                isoText.setTextColor(getResources().getColor(R.color.app_color));
                wbText.setTextColor(whiteColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                TipsList.postNotice(getResources().getString(R.string.settings_rc_right_wheel_iso), TipsList.NoticeType.FentarelNoticeRCRightWheel);
            } else if (wheelStepSecondary == 3) {

                shutterIcon.setImageResource(R.drawable.ic_cam_selected_shutter);
                isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);
                shutterText.setTextColor(getResources().getColor(R.color.app_color));
                isoText.setTextColor(getResources().getColor(R.color.white));
                TipsList.postNotice(getResources().getString(R.string.settings_rc_right_wheel_Shutter), TipsList.NoticeType.FentarelNoticeRCRightWheel);
            } else if (wheelStepSecondary == 4) {

                wbIcon.setImageResource(R.drawable.ic_cam_selected_wb);
                shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);
                wbText.setTextColor(accentColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(accentColor), null, null, null);
                shutterText.setTextColor(getResources().getColor(R.color.white));
                TipsList.postNotice(getResources().getString(R.string.settings_rc_right_wheel_white), TipsList.NoticeType.FentarelNoticeRCRightWheel);
            }
        }
    }

    /**
     * Saves the step reached by advanceRightWheelStep into two preferences. "camera general config" picks
     * what cycleSetting adjusts: 0 none, 1 ISO, 2 shutter, 3 EV, 4 white balance. "controller
     * wheel right key" stores the step id from 1 to 5, which onViewCreated and advanceRightWheelStep read
     * back. This must run after advanceRightWheelStep, because it reads the counters that advanceRightWheelStep just
     * advanced.
     */
    public void saveRightWheelSetting() {
        if (cameraManager.getExposureMode() == 0) {
            if (wheelStepPrimary == 1) {
                PreferenceUtils.putInt("camera general config", 0);
                PreferenceUtils.putInt("controller wheel right key", 1);
            } else if (wheelStepPrimary == 2) {
                PreferenceUtils.putInt("camera general config", 3);
                PreferenceUtils.putInt("controller wheel right key", 4);
            } else if (wheelStepPrimary == 3) {
                PreferenceUtils.putInt("camera general config", 4);
                PreferenceUtils.putInt("controller wheel right key", 5);
                // Reset after the last step, so the next advance wraps to step 1.
                wheelStepPrimary = 0;
            }
        } else if (cameraManager.getExposureMode() == 1) {
            if (wheelStepSecondary == 1) {
                PreferenceUtils.putInt("camera general config", 0);
                PreferenceUtils.putInt("controller wheel right key", 1);

            } else if (wheelStepSecondary == 2) {
                PreferenceUtils.putInt("camera general config", 1);
                PreferenceUtils.putInt("controller wheel right key", 2);
            } else if (wheelStepSecondary == 3) {
                PreferenceUtils.putInt("camera general config", 2);
                PreferenceUtils.putInt("controller wheel right key", 3);

            } else if (wheelStepSecondary == 4) {
                PreferenceUtils.putInt("camera general config", 4);
                PreferenceUtils.putInt("controller wheel right key", 5);
                // Same wrap as in mode 0, with 4 as the last step.
                wheelStepSecondary = 0;
            }
        }
        // Posts the stored key to the host, which is cast to HomePageActivity, so this needs that
        // activity as host. If no step matched, the key posted is the one stored before.
        if (getActivity() != null) {

            ((HomePageActivity) getActivity()).postEvent(PreferenceUtils.getInt("controller wheel right key", invalidValue));
        }
    }

    /**
     * Steps the camera value selected by "camera general config": action 1 moves forward and
     * action 0 moves back. ISO and shutter are used only in exposure mode 1, and EV only in mode
     * 0. These three clamp at the list ends, while white balance wraps around.
     */
    public void cycleSetting(int action) {
        int currentProperty = PreferenceUtils.getInt("camera general config", invalidValue);
        switch (currentProperty) {
            case 1:
                if (cameraManager.getExposureMode() == 1) {
                    int[] supportISOs = cameraManager.getSupportedIsos();
                    // Finds the current ISO in the supported list. If it is not there, nothing is
                    // set. For example, with [100, 200, 400] and current 400, action 1 sets
                    // nothing and action 0 sets 200.
                    for (int i = 0; i < supportISOs.length; i++) {
                        if (cameraManager.getIso() == supportISOs[i]) {
                            // The break right after the forward step makes sure a forward action
                            // never falls through into the backward check.
                            if (action == 1) {
                                if (i < supportISOs.length - 1) {
                                    cameraManager.setIso(supportISOs[i + 1], null);
                                }
                                break;
                            }
                            if (action == 0 && i > 0) {
                                cameraManager.setIso(supportISOs[i - 1], null);
                            }
                            break;
                        }
                    }
                }
                break;
            case 2:
                if (cameraManager.getExposureMode() == 1) {
                    // Matches the current speed with equals against the supported speeds, then
                    // steps to a neighbour with the same clamping as ISO.
                    CameraManager.ShutterSpeed[] supportShutterSpeeds = cameraManager.getSupportedShutterSpeeds();
                    for (int i = 0; i < supportShutterSpeeds.length; i++) {
                        if (cameraManager.getShutterSpeed().equals(supportShutterSpeeds[i])) {
                            if (action == 1) {
                                if (i < supportShutterSpeeds.length - 1) {
                                    cameraManager.setShutterSpeed(supportShutterSpeeds[i + 1], null);
                                }
                                break;
                            }
                            if (action == 0 && i > 0) {
                                cameraManager.setShutterSpeed(supportShutterSpeeds[i - 1], null);
                            }
                            break;
                        }
                    }
                }
                break;
            case 3:
                // EV is stepped only in exposure mode 0, with the same clamping as ISO.
                if (cameraManager.getExposureMode() == 0) {
                    CameraManager.ExposureValue[] supportEvs = cameraManager.getSupportedExposureValues();
                    for (int i = 0; i < supportEvs.length; i++) {
                        if (cameraManager.getExposureValue().equals(supportEvs[i])) {
                            if (action == 1) {
                                if (i < supportEvs.length - 1) {
                                    cameraManager.setExposureValue(supportEvs[i + 1], null);
                                }
                                break;
                            }
                            if (action == 0 && i > 0) {
                                cameraManager.setExposureValue(supportEvs[i - 1], null);
                            }
                            break;
                        }
                    }
                }
                break;
            // White balance has no exposure mode check and is stepped in either mode.
            case 4:
                // The supported white balances are copied into a fixed wheel order by value: 0
                // goes to slot 0, 4 to slot 1, 5 to slot 2, 7 to slot 3, 1 to slot 4, 99 to slot 5
                // and 2 to slot 6. Slots that nothing fills and unlisted values are dropped, so
                // the array keeps only the supported values in wheel order.
                int[] supportWBs = cameraManager.getSupportedWhiteBalances();
                // reorder the supported white balances into the wheel order
                int[] whiteBalances = new int[7];
                // Every slot starts at -1, so a slot that no supported value fills is dropped by
                // compactWheelOrder.
                Arrays.fill(whiteBalances, invalidValue);
                for (int i = 0; i < supportWBs.length; i++) {
                    switch (supportWBs[i]) {
                        case 0:
                            whiteBalances[0] = supportWBs[i];
                            break;
                        case 1:
                            whiteBalances[4] = supportWBs[i];
                            break;
                        case 2:
                            whiteBalances[6] = supportWBs[i];
                            break;
                        case 7:
                            whiteBalances[3] = supportWBs[i];
                            break;
                        case 4:
                            whiteBalances[1] = supportWBs[i];
                            break;
                        case 5:
                            whiteBalances[2] = supportWBs[i];
                            break;
                        case 99:
                            whiteBalances[5] = supportWBs[i];
                            break;
                        default:
                            break;
                    }
                }
                // For example, supported [0, 1, 4] fill slots [0, 4, -1, -1, 1, -1, -1], which
                // compact to [0, 4, 1]. From 1, action 1 then wraps to 0. An empty supported list
                // gives an empty array and nothing is set.
                whiteBalances = compactWheelOrder(whiteBalances);
                // The current white balance is looked up in the reordered array, and only the
                // first match is used. Action 1 moves forward and wraps, so with 7 entries index 6
                // goes to index 0. Action 0 moves back one index, and at index 0 it goes to index
                // length - 1, which is 6 for 7 entries. If the current value is not in the array,
                // nothing is set.
                for (int i = 0; i < whiteBalances.length; i++) {
                    if (cameraManager.getWhiteBalance() == whiteBalances[i]) {
                        if (action == 1) {
                            cameraManager.setWhiteBalance(whiteBalances[(i + 1) % whiteBalances.length], null);
                        } else if (action == 0) {
                            if (i > 0) {
                                cameraManager.setWhiteBalance(whiteBalances[(i - 1) % whiteBalances.length], null);
                            } else {
                                cameraManager.setWhiteBalance(whiteBalances[whiteBalances.length - 1], null);
                            }
                        }
                        break;
                    }
                }
                break;
            // Key 5 sends start or stop requests only when the camera is connected and feature 117
            // is supported.
            case 5:
                if (CameraManager.getInstance().isConnected() && ProductManager.getInstance().isFeatureSupported(117)) {
                    if (action == 1) {
                        startRecording();
                    } else if (action == 0) {
                        stopRecording();
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Copies the non-sentinel entries forward in their order and trims the result to their count.
     * For example, [0, -1, 5] becomes [0, 5], and all -1 gives an empty array.
     */
    private int[] compactWheelOrder(int[] slots) {
        int count = 0;
        int[] result = new int[slots.length];
        for (int slot : slots) {
            if (slot != invalidValue) {
                result[count++] = slot;
            }
        }
        // Arrays.copyOf cuts off the unused tail that the -1 entries left behind.
        return Arrays.copyOf(result, count);
    }

    /**
     * Dispatches a DigitalZoomRequest with true through RequestRouter. The reply target is message
     * 0 obtained from handler.
     */
    private void startRecording() {
        RequestRouter.dispatch(MyApplication.getInstance(), new DigitalZoomRequest(true),
                handler.obtainMessage(0));
    }

    /**
     * Same dispatch as startRecording, but with false.
     */
    private void stopRecording() {
        RequestRouter.dispatch(MyApplication.getInstance(), new DigitalZoomRequest(false),
                handler.obtainMessage(0));
    }

    /**
     * Sets the highlight directly from an external selection, and also sets the counters to the
     * step numbers advanceRightWheelStep uses. That way the next wheel advance continues from the
     * highlighted item. For example, action 1 shows ISO and sets secondary to 2. Action 4 shows
     * white balance and zeroes both counters, because that is the last step.
     */
    public void updateWheelSelection(int action) {
        switch (action) {
            // Action 0 clears every highlight and leaves the step counters as they are.
            case 0:
                wbText.setTextColor(whiteColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);
                isoText.setTextColor(getResources().getColor(R.color.white));
                isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);
                shutterText.setTextColor(getResources().getColor(R.color.white));
                shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);
                evText.setTextColor(getResources().getColor(R.color.white));
                evIcon.setImageResource(R.drawable.ic_cam_attr_ev);
                break;
            case 1:
                wheelStepSecondary = 2;
                shutterText.setTextColor(getResources().getColor(R.color.white));
                shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);
                isoIcon.setImageResource(R.drawable.ic_cam_selected_iso);
                isoText.setTextColor(getResources().getColor(R.color.app_color));
                wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);
                wbText.setTextColor(whiteColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                evText.setTextColor(getResources().getColor(R.color.white));
                evIcon.setImageResource(R.drawable.ic_cam_attr_ev);
                break;
            case 2:
                wheelStepSecondary = 3;
                shutterIcon.setImageResource(R.drawable.ic_cam_selected_shutter);
                isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);
                shutterText.setTextColor(getResources().getColor(R.color.app_color));
                isoText.setTextColor(getResources().getColor(R.color.white));
                evText.setTextColor(getResources().getColor(R.color.white));
                evIcon.setImageResource(R.drawable.ic_cam_attr_ev);
                wbText.setTextColor(whiteColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);
                break;
            case 3:
                // EV is step 2 of exposure mode 0, so the primary counter continues from there.
                wheelStepPrimary = 2;
                evIcon.setImageResource(R.drawable.ic_cam_selected_ev);
                evText.setTextColor(getResources().getColor(R.color.app_color));
                isoText.setTextColor(getResources().getColor(R.color.white));
                isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);
                shutterText.setTextColor(getResources().getColor(R.color.white));
                shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);
                wbText.setTextColor(whiteColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(whiteColor), null, null, null);
                wbIcon.setImageResource(R.drawable.ic_cam_attr_wb_auto);
                break;
            case 4:
                wheelStepPrimary = 0;
                wheelStepSecondary = 0;
                wbIcon.setImageResource(R.drawable.ic_cam_selected_wb);
                wbText.setTextColor(accentColor);
                wbText.setCompoundDrawables(getWhiteBalanceIcon(accentColor), null, null, null);
                isoText.setTextColor(getResources().getColor(R.color.white));
                isoIcon.setImageResource(R.drawable.ic_cam_attr_iso);
                shutterText.setTextColor(getResources().getColor(R.color.white));
                shutterIcon.setImageResource(R.drawable.ic_cam_attr_shutter);
                evText.setTextColor(getResources().getColor(R.color.white));
                evIcon.setImageResource(R.drawable.ic_cam_attr_ev);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the icon for the current white balance, sized to the size_14 dimension and tinted
     * with the given colour. It returns null for values without an icon (such as 3) or when the
     * fragment is not added, since getResources needs an attached fragment.
     */
    private Drawable getWhiteBalanceIcon(@ColorInt int color) {
        int drawableRes;
        switch (cameraManager.getWhiteBalance()) {
            case 0:
                drawableRes = R.drawable.ic_cam_wb_auto;
                break;
            case 4:
                drawableRes = R.drawable.ic_cam_wb_sun;
                break;
            case 5:
                drawableRes = R.drawable.ic_cam_wb_cloudy;
                break;
            case 2:
                drawableRes = R.drawable.ic_cam_wb_sunrise;
                break;
            case 1:
                drawableRes = R.drawable.ic_cam_wb_incandescentlamp;
                break;
            case 7:
                drawableRes = R.drawable.ic_cam_wb_fluorescentlamp;
                break;
            case 99:
                drawableRes = R.drawable.ic_cam_wb_lock;
                break;
            // 6 has an icon here, though the white balance wheel order in cycleSetting has no slot
            // for it.
            case 6:
                drawableRes = R.drawable.ic_cam_wb_sun_light;
                break;
            // -1 fails the positive check below, because resource ids are positive, so unknown
            // values give null.
            default:
                drawableRes = -1;
                break;
        }

        if (isAdded() && drawableRes > 0) {
            int size = getResources().getDimensionPixelSize(R.dimen.size_14);
            Drawable drawable = getResources().getDrawable(drawableRes);

            drawable.setBounds(0, 0, size, size);
            // SRC_IN paints the colour inside the drawable's shape, so the icon takes the colour
            // fully: white normally, accent when white balance is selected.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return drawable;
        } else {
            return null;
        }
    }
}
