/*
 * Drives the on-screen camera control panel: the capture/record button and its spinning
 * background, the photo/video switch, the record timer with its blinking indicator, the gimbal
 * pitch slider, the gallery button and a toggle that slides in a camera settings panel. State
 * reaches it three ways: CameraManager change listeners that read camera values and post UI work
 * through a Handler, local broadcasts about remote-device connection, gimbal pitch and one-movie
 * or cinema mode, and SensorListener callbacks from the SensorParamController it creates with
 * itself. The cached fields connected, recordState, camMode and recordTimeSeconds are shared by
 * these paths and fed to updateCameraStatus, while updateCaptureButton re-reads CameraManager on
 * every call. The listeners and receiver rely on the Handler, touch rect, controller and animator
 * built in initState, and onDestroyView undoes every registration made in bindListeners,
 * onViewCreated and initState.
 */
package com.fentarel.android.ob.activity.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.GalleryActivity;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.remote.SensorListener;
import com.fentarel.android.ob.activity.remote.SensorParamController;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.camera.camera.CameraConfigPanelFragment;
import com.fentarel.android.ob.camera.camera.view.TakePhotoOverlay;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.AppVersion;
import com.fentarel.android.ob.util.ArgbEvaluator;
import com.fentarel.android.ob.util.DurationFormatter;
import com.fentarel.android.ob.util.IntHolder;
import com.fentarel.android.ob.util.PlaceholderUtils;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.IndicatorView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.drone.property.LoggingData;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Passing itself to SensorParamController is how this fragment receives onControllerChanged,
 * onWriteError, onReadError and onStateChanged.
 */
public class CameraOperationPanelFragment extends BaseFragment implements SensorListener {

    /**
     * The host activity, cast in onAttach; it receives every gimbal pitch value the panel produces
     * through onProgress and is cleared in onDetach.
     */
    private CallbackHolder.ProgressListener callback;
    /**
     * Pitch reported on camera connection and on the reset event, and compared with the stick
     * sender's aux value in updateGimbalPitch to decide whether the slider follows the drone.
     */
    private final int defaultGimbalPitch = 1248;
    /**
     * 1 while the TakePhotoOverlay countdown runs and 0 otherwise; the countdown callbacks set it,
     * the capture click reads it to cancel, and updateCaptureButton reads it for capture mode 19.
     */
    private int overlayState = 0;
    private RelativeLayout controlContainer;
    private ImageButton switchCamModeButton;
    private ImageButton captureButton;
    private IndicatorView recordIndicator;
    private TextView recordTimeView;
    private ToggleButton camSettingsButton;
    private ImageButton galleryButton;
    /**
     * Filled after layout by setupTouchDelegate with the settings toggle's hit rect grown on each
     * side; it serves both as the TouchDelegate bounds and as the area isOutsideTouch lets
     * through.
     */
    private Rect touchRect;
    private CameraConfigPanelFragment camSettingsFragment;
    private ImageView captureBackground;
    /**
     * Set by delayedStopTask and consumed by the exit-one-movie broadcast, which then stops a
     * recording that is still running.
     */
    private boolean pendingStop;
    private BroadcastReceiver statusReceiver;
    private SensorParamController panelController;
    private ValueAnimator blinkAnimator;
    /**
     * Cached camera values, refreshed by the listeners and the connect broadcast and handed to
     * updateCameraStatus together.
     */
    private long recordTimeSeconds;
    private int recordState;
    private int photoState;
    private int camMode;
    /**
     * Last pitch sent to the activity, from either the slider or a camera connection.
     */
    private int gimbalPitch;
    private boolean connected;
    private GimbalPitchView gimbalPitchView;
    private Handler handler;
    /**
     * Registered as the storage listener, so SD card changes rerun refreshCaptureState through the
     * Handler.
     */
    private CameraManager.ChangeListener suspendListener = () -> postRefresh();

    /**
     * Registered as the connection listener; it refreshes all four cached values, resets the pitch
     * to the default and reports it, then redraws status and button on the Handler.
     */
    private CameraManager.ChangeListener cameraConnectListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            connected = CameraManager.getInstance().isReady();
            recordState = CameraManager.getInstance().getRecordStatus();
            camMode = CameraManager.getInstance().getCameraMode();
            recordTimeSeconds = CameraManager.getInstance().getRecordTime();
            gimbalPitch = defaultGimbalPitch;
            // Runs on the thread that delivered the change, not through the Handler, so the
            // activity gets the reset pitch before the UI redraw is queued.
            callback.onProgress(gimbalPitch);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateCameraStatus(connected, recordState, camMode, recordTimeSeconds);
                    updateCaptureButton();
                }
            });
        }
    };

    /**
     * Registered as the capture status listener; status 0 re-enables the mode switch and 1
     * disables it, while other statuses only redraw the button, and setCaptureEnabled can still
     * force the switch off.
     */
    private CameraManager.ChangeListener photoModeListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            photoState = CameraManager.getInstance().getCaptureStatus();
            camMode = CameraManager.getInstance().getCameraMode();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateCaptureButton();
                    switch (photoState) {
                        case 0:
                            setCaptureEnabled(true);
                            break;
                        case 1:
                            setCaptureEnabled(false);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Registered as the record time listener; for example 75 seconds becomes 75000 ms before
     * formatting, since DurationFormatter takes milliseconds here.
     */
    private CameraManager.ChangeListener timeLapseListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            recordTimeSeconds = CameraManager.getInstance().getRecordTime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recordTimeView.setText(DurationFormatter.formatDuration(recordTimeSeconds * 1000L));
                }
            });
        }
    };

    /**
     * Registered as the visual track listener; the tracking flag itself, 1 or 0, is passed to
     * setCaptureMode as the new capture mode, and the mode switch is locked while tracking is on.
     */
    private CameraManager.ChangeListener countdownListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            recordTimeSeconds = CameraManager.getInstance().getRecordTime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int track = CameraManager.getInstance().isVisualTrackOn() ? 1 : 0;
                    CameraManager.getInstance().setCaptureMode(track, null, null, null);
                    if (track == 1) {
                        setCaptureEnabled(false);
                    } else {
                        setCaptureEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * Registered as the shot count listener, so each count change reruns updateCountdown.
     */
    private CameraManager.ChangeListener timeoutListener = () -> postCaptureUpdate();

    /**
     * Registered as the continuous action listener; a change can alter both the button icon and
     * whether the countdown text shows.
     */
    private CameraManager.ChangeListener captureRefreshListener = () -> postStatusUpdate();

    /**
     * Registered as the capture mode listener; it re-enables the switch and redraws the button,
     * then sets capture mode 3 when 17 is reported, 2 when 18 is reported, and 0 again when 0 is
     * reported, leaving other modes alone.
     */
    private CameraManager.ChangeListener busyListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            recordTimeSeconds = CameraManager.getInstance().getRecordTime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setCaptureEnabled still forces the switch off while tracking is on or the
                    // capture mode is 17 or 18, so this only takes effect in other modes.
                    setCaptureEnabled(true);
                    updateCaptureButton();
                    int capture = CameraManager.getInstance().getCaptureMode();
                    if (capture != 0) {
                        switch (capture) {
                            case 17:
                                // If setting the mode triggers this listener again, the new value
                                // 3 falls into the default branch and no further call is made; the
                                // same holds for 2 below.
                                CameraManager.getInstance().setCaptureMode(3, null, null, null);
                                break;
                            case 18:
                                CameraManager.getInstance().setCaptureMode(2, null, null, null);
                                break;
                            default:
                                break;
                        }
                    } else {
                        CameraManager.getInstance().setCaptureMode(0, null, null, null);
                    }
                }
            });
        }
    };

    private void postRefresh() {
        handler.post(() -> refreshCaptureState());
    }

    /**
     * Caches whether an SD card is inserted and has space, redraws the capture button only when
     * that answer changes, and always pushes the cached camera status.
     */
    private void refreshCaptureState() {
        boolean hasCapture =
                CameraManager.getInstance().isSdCardInserted()
                        && CameraManager.getInstance().getSdCardRemaining() > 0;
        // For example, pulling the card flips the value from true to false, so the button is
        // redrawn disabled; a later storage event with the same answer skips the redraw.
        if (hasGimbalTilt != hasCapture) {
            hasGimbalTilt = hasCapture;
            updateCaptureButton();
        }
        updateCameraStatus(connected, recordState, camMode, recordTimeSeconds);
    }

    /**
     * Last SD-card availability seen by refreshCaptureState; it starts false, so the first report
     * of an inserted card with space triggers a button redraw.
     */
    private boolean hasGimbalTilt;
    /**
     * Product info listener that lets the gimbal source flag be refreshed once product details are
     * known.
     */
    private ProductManager.OnProductInfoListener stateListener = (ready,
            supported) -> applyGimbalFlag(ready, supported);

    /**
     * Handles the capture, gallery and mode-switch buttons; the early return keeps the activity
     * casts and broadcasts below from running on a detached fragment.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            int id = view.getId();
            if (id == R.id.ib_capture) {
                // Camera mode 1 makes the button a record toggle; while OneMovieFragment is shown,
                // start and stop go out as local broadcasts instead of calling the camera here.
                if (CameraManager.getInstance().getCameraMode() == 1) {
                    if (CameraManager.getInstance().getRecordStatus() == 0) {
                        if (isOneMovieShown()) {
                            LocalBroadcastManager.getInstance(getActivity())
                                    .sendBroadcast(new Intent("com.fentarel.android.action.START_ONE_MOVIE"));
                        } else {
                            startOneMovie();
                        }
                    } else if (isOneMovieShown()) {
                        LocalBroadcastManager.getInstance(getActivity())
                                .sendBroadcast(new Intent("com.fentarel.android.action.STOP_ONE_MOVIE"));
                    } else {
                        stopOneMovie();
                    }
                } else if (CameraManager.getInstance().getCaptureMode() == 19) {
                    TakePhotoOverlay overlay = getTakePhotoOverlay();
                    if (overlay != null) {
                        if (overlayState == 1) {
                            overlay.cancelCountdown();
                            return;
                        }
                        // The camera's pending value is the countdown argument, and the start and
                        // end callbacks keep overlayState and the button icon in step with the
                        // overlay.
                        overlay.startCountdown(CameraManager.getInstance().getPendingValue(),
                                new TakePhotoOverlay.CountdownListener() {
                                    @Override
                                    public void onCountdownStart() {
                                        overlayState = 1;
                                        updateCaptureButton();
                                    }

                                    @Override
                                    public void onCountdownEnd() {
                                        overlayState = 0;
                                        updateCaptureButton();
                                    }
                                });
                    }
                } else if (CameraManager.getInstance().getContinuousAction() == 1) {
                    CameraManager.getInstance().stopCapture();
                } else {
                    CameraManager.getInstance().takePhoto((CameraManager.CaptureCallback) null);
                }
            } else if (id == R.id.ib_gallery) {
                // Opening the gallery is refused while the camera is ready and recording, and
                // without write storage permission; each case posts a tip and returns.
                if (CameraManager.getInstance().getRecordStatus() == 1
                        && CameraManager.getInstance().isReady()) {
                    TipsList.postInfo(getResourceString(
                            R.string.drone_gallery_camera_capturing_or_recording_warning));
                    return;
                }
                if (ContextCompat.checkSelfPermission(context,
                        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    TipsList.postInfo(getResourceString(R.string.permission_request_write_storage));
                    return;
                }
                ((HomePageActivity) getActivity()).dispatchIdleTouch();
                ((HomePageActivity) getActivity()).disableRockers();
                // Before leaving, touch is set idle and the rockers disabled so no control input
                // stays active while the gallery is in front.
                startActivity(new Intent(context, GalleryActivity.class));
                // The activity is checked again after startActivity before unregistering the RTSP
                // listener.
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).unregisterRtspListener();
                }
                if (CameraManager.getInstance().isVisualTrackOn()) {
                    // With visual tracking on, an IntHolder carrying 20 is posted on the EventBus
                    // for other subscribers to act on.
                    EventBus.getDefault().post(new IntHolder(20));
                }
            } else if (id == R.id.ib_switch_cam_mode) {
                // Camera mode 1 becomes 0 and any other mode becomes 1; the switch is disabled
                // until a later status change re-enables it, and only a failure re-enables it
                // here.
                int mode = CameraManager.getInstance().getCameraMode() == 1 ? 0 : 1;
                setCaptureEnabled(false);
                CameraManager.getInstance().setCameraMode(mode, new CameraManager.ResultCallback() {
                    @Override
                    public void onFailure(int error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setCaptureEnabled(true);
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }
    };

    /**
     * Forwards every slider value to the activity and keeps it as the current pitch.
     */
    private GimbalPitchView.OnSeekChangeListener gimbalSeekListener = new GimbalPitchView.OnSeekChangeListener() {
        @Override
        public void onValueChanged(int value) {
            gimbalPitch = value;
            callback.onProgress(gimbalPitch);
        }
    };

    /**
     * Selects which broadcast drives the pitch slider: when true the mount orientation message
     * does, when false the logging data message does; it is read at construction and refreshed by
     * applyGimbalFlag.
     */
    private boolean gimbalFromDrone = ProductManager.getInstance().isFeatureSupported(501);

    /**
     * Only a ready, supported product re-reads feature 501; any other report keeps the previous
     * flag.
     */
    private void applyGimbalFlag(boolean ready, boolean supported) {
        if (ready && supported) {
            gimbalFromDrone = ProductManager.getInstance().isFeatureSupported(501);
        }
    }

    private void postCaptureUpdate() {
        handler.post(() -> updateCountdown());
    }

    private void postStatusUpdate() {
        handler.post(() -> onStatusUpdated());
    }

    /**
     * Redraws the button before the countdown so both reflect the same continuous action state.
     */
    private void onStatusUpdated() {
        updateCaptureButton();
        updateCountdown();
    }

    /**
     * Shows the camera's shooting mode value as a plain number in the record time view only for
     * camera mode 0, capture mode 2, continuous action 1 and a positive value; for example 0, 2, 1
     * and 4 shows 4, and any other mix clears and hides the view.
     */
    private void updateCountdown() {
        int mode = CameraManager.getInstance().getCameraMode();
        int capture = CameraManager.getInstance().getCaptureMode();
        int action = CameraManager.getInstance().getContinuousAction();
        int remain = CameraManager.getInstance().getShootingMode();
        if (mode == 0 && capture == 2 && action == 1 && remain > 0) {
            recordTimeView.setText(String.valueOf(remain));
            recordTimeView.setVisibility(View.VISIBLE);
        } else {
            recordTimeView.setText(null);
            recordTimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the settings panel once, passing the vertical centre of the toggle on screen; a
     * toggle at y 300 with height 80 gives 340. An added but hidden panel is shown synchronously,
     * while a panel not yet added is either adopted from the same tag, so no duplicate is added,
     * or added with an asynchronous commit.
     */
    private void showCamSettings() {
        FragmentManager fm = getFragmentManager();
        if (getActivity() == null || null == fm) {
            return;
        }
        // The transaction is begun before the branches, and the animations apply to whichever show
        // or add is committed.
        FragmentTransaction ft = fm.beginTransaction();
        if (null == camSettingsFragment) {
            camSettingsFragment = new CameraConfigPanelFragment();
            int[] location = new int[2];
            camSettingsButton.getLocationOnScreen(location);
            int y = location[1] + camSettingsButton.getHeight() / 2;
            Bundle bundle = new Bundle();
            bundle.putInt("key_indocator_line_position",
                    y);
            camSettingsFragment.setArguments(bundle);
        }
        ft.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out, R.anim.left_slide_in,
                R.anim.right_slide_out);
        if (camSettingsFragment.isAdded()) {
            if (camSettingsFragment.isHidden()) {
                ((HomePageActivity) getActivity()).removeFragment(
                        fm.findFragmentByTag("DroneAdvancedFragment"),
                        R.animator.slide_horizontal_left_in,
                        R.animator.slide_horizontal_left_out);
                ft.show(camSettingsFragment).commitNow();
            }
        } else {
            Fragment existingPanel = fm.findFragmentByTag(CameraConfigPanelFragment.class.getSimpleName());
            if (null == existingPanel) {
                ((HomePageActivity) getActivity()).removeFragment(
                        fm.findFragmentByTag("DroneAdvancedFragment"),
                        R.animator.slide_horizontal_left_in,
                        R.animator.slide_horizontal_left_out);
                ft.add(R.id.fl_cam_settings_container, camSettingsFragment,
                        CameraConfigPanelFragment.class.getSimpleName()).commit();
            } else {
                camSettingsFragment = (CameraConfigPanelFragment) existingPanel;
            }
        }

    }

    /**
     * The cast throws ClassCastException if the host activity does not implement ProgressListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (CallbackHolder.ProgressListener) activity;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_camera_operation_panel);

    }

    /**
     * initState needs the views found here, so the lookups must come first.
     */
    @Override
    protected void initViews() {
        controlContainer = (RelativeLayout) findView(R.id.rl_cam_control_container);
        switchCamModeButton = (ImageButton) findView(R.id.ib_switch_cam_mode);
        captureButton = (ImageButton) findView(R.id.ib_capture);
        recordIndicator = (IndicatorView) findView(R.id.iv_record_indicator);
        recordTimeView = (TextView) findView(R.id.tv_record_time);
        camSettingsButton = (ToggleButton) findView(R.id.ib_cam_settings);
        galleryButton = (ImageButton) findView(R.id.ib_gallery);
        gimbalPitchView = (GimbalPitchView) findView(R.id.pv_gimbal_seekbar);
        captureBackground = (ImageView) findView(R.id.ib_capture_bg);
        initState();

    }

    /**
     * The settings toggle also gets clickListener, which has no branch for its id; opening the
     * panel is driven by the checked-change listener set in initState.
     */
    @Override
    protected void bindListeners() {
        switchCamModeButton.setOnClickListener(clickListener);
        captureButton.setOnClickListener(clickListener);
        camSettingsButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        gimbalPitchView.setOnSeekChangeListener(gimbalSeekListener);
        // Returning true consumes touches outside touchRect so the container does not handle them,
        // while touches inside return false and go on to normal handling and the settings
        // TouchDelegate.
        controlContainer.setOnTouchListener((v, event) -> isOutsideTouch(v, event));

        registerStatusReceiver();
        registerCameraListeners();
    }

    private boolean isOutsideTouch(View v, MotionEvent event) {
        // touchRect is empty until the posted layout runnable fills it, and an empty Rect contains
        // no point, so every touch is consumed before then.
        return !touchRect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Pushes the cached status once so the freshly created views match the camera, and registers
     * on the EventBus only when not registered already, since registering twice would throw.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("CameraOpFragment", "onViewCreated, update view");
        updateCameraStatus(connected, recordState, camMode, recordTimeSeconds);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Delivered on the main thread; it reports the default pitch and recentres the slider without
     * changing gimbalPitch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetGimbalViewEvent(PlaceholderUtils actionEvent) {
        callback.onProgress(defaultGimbalPitch);
        gimbalPitchView.resetThumb();
    }

    /**
     * Clearing the Handler drops queued redraws, the delayed stop task and the one-second checks
     * so none of them runs against a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ProductManager.getInstance().removeProductInfoListener(stateListener);
        handler.removeCallbacksAndMessages(null);
        panelController.release();
        blinkAnimator.cancel();
        unregisterStatusReceiver();
        unregisterCameraListeners();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * The Handler, touch rect and controller are created before any listener is registered, and
     * the cached camera values are read once so the first redraws have data.
     */
    private void initState() {
        handler = new Handler();
        touchRect = new Rect();
        // The delegate size is a pixel margin added to each side of the settings toggle's hit
        // area.
        int touchDelegateSize = getResources().getDimensionPixelSize(
                R.dimen.camera_setting_touch_delegate_size);
        setupTouchDelegate(touchDelegateSize);
        panelController = new SensorParamController(this);
        connected = CameraManager.getInstance().isReady();
        recordState = CameraManager.getInstance().getRecordStatus();
        camMode = CameraManager.getInstance().getCameraMode();
        photoState = CameraManager.getInstance().getCaptureStatus();
        recordTimeSeconds = CameraManager.getInstance().getRecordTime();
        camSettingsButton.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onSettingsToggled(buttonView, isChecked));
        initBlinkAnimator();
        ProductManager.getInstance().addProductInfoListener(stateListener);
        updateCaptureButton();
    }

    /**
     * A checked toggle while disconnected fires the listener again with false; that pass calls
     * setChecked(false) on an already unchecked button, which does not fire again, so the
     * recursion stops after one step.
     */
    private void onSettingsToggled(CompoundButton buttonView, boolean isChecked) {
        // The panel's wheels are built from the camera's ranges, so it opens only with a camera.
        if (isChecked && connected) {
            showCamSettings();
        } else {
            buttonView.setChecked(false);
            hideCamSettings();
        }
    }

    /**
     * Builds the record indicator's endless blink between two ARGB colours, using ofArgb where
     * available and the app's ArgbEvaluator otherwise.
     */
    private void initBlinkAnimator() {
        if (AppVersion.isLollipopOrLater()) {
            blinkAnimator = ValueAnimator.ofArgb(0xFF333333, 0xFFF44336);
        } else {
            blinkAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0xFF333333, 0xFFF44336);
        }
        // Each direction lasts 650 ms and REVERSE plays it back, so one full blink takes 1300 ms.
        blinkAnimator.setDuration(650);
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                recordIndicator.setColor(animatedValue);
            }
        });
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.start();

        // ValueAnimator.pause and resume exist from KitKat on; there the blink starts paused until
        // recording begins, while on older versions it keeps running whenever the indicator is
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            blinkAnimator.pause();
        }
    }

    /**
     * Governs only the photo/video switch, not the capture button; visual tracking or capture mode
     * 17 or 18 forces it off whatever is asked. For example, enabling with tracking off, capture
     * mode 0 and camera mode 1 gives an enabled switch with the video icon.
     */
    private void setCaptureEnabled(boolean enabled) {
        CameraManager cameraManager = CameraManager.getInstance();
        if (cameraManager.isVisualTrackOn() || cameraManager.getCaptureMode() == 17 || cameraManager.getCaptureMode() == 18) {
            enabled = false;
        }
        switchCamModeButton.setEnabled(enabled);
        if (enabled) {
            // Camera mode 0 picks the capture icons and every other mode the video icons, in both
            // enabled and disabled looks.
            if (cameraManager.getCameraMode() == 0) {
                switchCamModeButton.setImageResource(R.drawable.btn_switch_capture_mode_selector);
            } else {
                switchCamModeButton.setImageResource(R.drawable.btn_switch_video_mode_selector);
            }
        } else {
            if (cameraManager.getCameraMode() == 0) {
                switchCamModeButton.setImageResource(R.mipmap.ic_switch_capture_disable);
            } else {
                switchCamModeButton.setImageResource(R.mipmap.ic_switch_video_disable);
            }
        }
    }

    /**
     * Applies camera status to the slider, switch, indicator and timer, and sends a local
     * "camStatus" broadcast whose extra is 1 while recording and 0 when idle in video mode or
     * disconnected. Record status 0 in photo mode and status 2 send it with no extra, and any
     * other status changes nothing but the slider.
     */
    private void updateCameraStatus(boolean connected, int recordStatus, int mode,
            long recordTimeSeconds) {
        Intent intent = new Intent("camStatus");
        if (connected) {
            // With a USB controller connected the slider only mirrors the drone and is disabled;
            // otherwise it is recentred and enabled.
            if (UsbControllerHelper.getInstance().isConnected()) {
                gimbalPitchView.setEnable(false);
            } else {
                gimbalPitchView.resetThumb();
                gimbalPitchView.setEnable(true);
            }
            switch (recordStatus) {
                case 0:
                    setCaptureEnabled(true);
                    if (1 == mode) {
                        recordIndicator.setVisibility(View.GONE);
                        recordTimeView.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            blinkAnimator.pause();
                        }

                        intent.putExtra("camStatus", 0);
                    }
                    break;
                case 1:
                    setCaptureEnabled(false);
                    recordIndicator.setVisibility(View.VISIBLE);
                    recordTimeView.setVisibility(View.VISIBLE);
                    // Seconds become milliseconds in long arithmetic; 3661 seconds gives 3661000
                    // ms.
                    recordTimeView.setText(DurationFormatter.formatDuration(recordTimeSeconds * 1000));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        blinkAnimator.resume();
                    }
                    intent.putExtra("camStatus", 1);
                    break;
                case 2:
                    setCaptureEnabled(false);
                    break;
            }
        } else {
            hideRecordUi();
            intent.putExtra("camStatus", 0);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void setupTouchDelegate(final int touchDelegateSize) {
        // Posting waits for layout, since before it the toggle's hit rect is empty.
        controlContainer.post(new Runnable() {
            @Override
            public void run() {
                camSettingsButton.getHitRect(touchRect);
                // For example, a hit rect of 100, 20, 160, 80 with a size of 24 becomes 76, -4,
                // 184, 104.
                touchRect.left -= touchDelegateSize;
                touchRect.top -= touchDelegateSize;
                touchRect.right += touchDelegateSize;
                touchRect.bottom += touchDelegateSize;
                TouchDelegate touchDelegate = new TouchDelegate(touchRect, camSettingsButton);
                // The delegate is installed only when the toggle's parent is a View, since only a
                // View can hold one.
                if (View.class.isInstance(camSettingsButton.getParent())) {
                    ((View) camSettingsButton.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    /**
     * Disconnected look: switch off, indicator and timer hidden, slider disabled.
     */
    private void hideRecordUi() {
        setCaptureEnabled(false);
        recordIndicator.setVisibility(View.GONE);
        recordTimeView.setVisibility(View.GONE);
        gimbalPitchView.setEnable(false);
    }

    /**
     * Handles the ten local broadcasts listed in getIntentFilter; onReceive runs on the main
     * thread, as LocalBroadcastManager delivers there, so it updates views directly.
     */
    private void registerStatusReceiver() {
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                switch (action) {
                    // Losing the remote device hides the record UI and removes any gesture suspend
                    // panel, since 0 takes the hide branch.
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                        hideRecordUi();
                        showSuspendFragment(0);
                        break;
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                        connected = CameraManager.getInstance().isReady();
                        recordState = CameraManager.getInstance().getRecordStatus();
                        camMode = CameraManager.getInstance().getCameraMode();
                        recordTimeSeconds = CameraManager.getInstance().getRecordTime();
                        updateCameraStatus(connected, recordState, camMode, recordTimeSeconds);
                        break;
                    // The pitch from this message drives the slider only when gimbalFromDrone is
                    // true.
                    case "com.fentarel.android.action.MSG_ID_MOUNT_ORIENTATION":
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            float gimbalPitch = bundle.getFloat("drone_data_gimbal_pitch");

                            if (gimbalFromDrone) {
                                updateGimbalPitch(gimbalPitch);
                            }
                        }

                        break;
                    // Here the pitch comes from LoggingData.getSignalStrength and drives the
                    // slider only when gimbalFromDrone is false.
                    case "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA":
                        LoggingData loggingData = intent.getParcelableExtra(
                                "drone_data_logging_data_gimbal_pitch");
                        if (loggingData == null) {
                            break;
                        }
                        float loggingGimbalPitch = loggingData.getSignalStrength();
                        if (!gimbalFromDrone) {
                            updateGimbalPitch(loggingGimbalPitch);
                        }

                        // Only the first logging message after entering one-movie mode schedules
                        // the stop task, since the flag is cleared here; at -90 or below it runs
                        // after 1 s, otherwise after 3.5 s, and removeCallbacks keeps a single
                        // copy queued.
                        if (oneMovieStarting && isOneMovieShown()) {
                            oneMovieStarting = false;
                            handler.removeCallbacks(delayedStopTask);
                            if (loggingGimbalPitch <= -90) {
                                handler.postDelayed(delayedStopTask, 1000);
                            } else {
                                handler.postDelayed(delayedStopTask, 3500);
                            }
                        }
                        break;
                    case "com.fentarel.android.action.ACTION_ENTER_ONE_MOVIE_CAMERA_STATUS":
                        // Marks a one-movie start as pending, which enterCinemaMode and the
                        // logging message both read.
                        oneMovieStarting = true;
                        enterCinemaMode();
                        break;
                    case "com.fentarel.android.action.ACTION_EXIT_ONE_MOVIE_CAMERA_STATUS":
                        // The exiting flag silences scheduleCaptureEnable, and a pending stop task
                        // is cancelled before the status redraw.
                        oneMovieExiting = true;
                        handler.removeCallbacks(delayedStopTask);
                        updateCameraStatus(connected, recordState, camMode, recordTimeSeconds);
                        // A stop flagged by delayedStopTask is carried out here, and only if the
                        // camera is still recording.
                        if (pendingStop) {
                            pendingStop = false;
                            if (CameraManager.getInstance().getRecordStatus() == 1) {
                                stopOneMovie();
                            }
                        }
                        updateCaptureButton();
                        break;
                    case "com.fentarel.android.action.ACTION_START_ONE_MOVIE_CAMERA_STATUS":

                        startOneMovie();
                        break;
                    case "com.fentarel.android.action.ACTION_STOP_ONE_MOVIE_CAMERA_STATUS":
                        // The exiting flag is cleared first so the stop's success path can run
                        // scheduleCaptureEnable.
                        oneMovieExiting = false;
                        stopOneMovie();
                        break;
                    case "com.fentarel.android.action.ACTION_ENTER_CINEMA_MODE_CAMERA_STATUS":
                        enterCinemaMode();
                        break;
                    case "exitFullScreen":
                        scheduleCaptureEnable();
                        break;
                }
            }
        };
        // Registered on the activity's LocalBroadcastManager; unregisterStatusReceiver must use
        // the same instance for the removal to match.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver,
                getIntentFilter());
        Log.d("CameraOpFragment", "registerStatusReceiver");
    }

    private IntentFilter getIntentFilter() {
        // Every action here has a case in the receiver's switch, and an action added to one must
        // be added to the other.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA");
        intentFilter.addAction("com.fentarel.android.action.ACTION_START_ONE_MOVIE_CAMERA_STATUS");
        intentFilter.addAction("com.fentarel.android.action.ACTION_STOP_ONE_MOVIE_CAMERA_STATUS");
        intentFilter.addAction("com.fentarel.android.action.ACTION_ENTER_ONE_MOVIE_CAMERA_STATUS");
        intentFilter.addAction("com.fentarel.android.action.ACTION_EXIT_ONE_MOVIE_CAMERA_STATUS");
        intentFilter.addAction("com.fentarel.android.action.ACTION_ENTER_CINEMA_MODE_CAMERA_STATUS");
        intentFilter.addAction("exitFullScreen");
        intentFilter.addAction("com.fentarel.android.action.MSG_ID_MOUNT_ORIENTATION");
        return intentFilter;
    }

    private void unregisterStatusReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
    }

    /**
     * These pairings decide which event each field handles, whatever its name; for example
     * camModeListener gets record status changes and timeListener camera mode changes.
     * unregisterCameraListeners must mirror all eleven pairs.
     */
    private void registerCameraListeners() {
        CameraManager.getInstance().addConnectionListener(cameraConnectListener);
        CameraManager.getInstance().addCaptureStatusListener(photoModeListener);
        CameraManager.getInstance().addRecordStatusListener(camModeListener);
        CameraManager.getInstance().addCameraStatusListener(modeListener);
        CameraManager.getInstance().addCameraModeListener(timeListener);
        CameraManager.getInstance().addRecordTimeListener(timeLapseListener);
        CameraManager.getInstance().addVisualTrackListener(countdownListener);
        CameraManager.getInstance().addCaptureModeListener(busyListener);
        CameraManager.getInstance().addStorageListener(suspendListener);
        CameraManager.getInstance().addShotCountListener(timeoutListener);
        CameraManager.getInstance().addContinuousActionListener(captureRefreshListener);
    }

    private void unregisterCameraListeners() {
        CameraManager.getInstance().removeConnectionListener(cameraConnectListener);
        CameraManager.getInstance().removeCaptureStatusListener(photoModeListener);
        CameraManager.getInstance().removeRecordStatusListener(camModeListener);
        CameraManager.getInstance().removeCameraStatusListener(modeListener);
        CameraManager.getInstance().removeCameraModeListener(timeListener);
        CameraManager.getInstance().removeRecordTimeListener(timeLapseListener);
        CameraManager.getInstance().removeVisualTrackListener(countdownListener);
        CameraManager.getInstance().removeCaptureModeListener(busyListener);
        CameraManager.getInstance().removeStorageListener(suspendListener);
        CameraManager.getInstance().removeShotCountListener(timeoutListener);
        CameraManager.getInstance().removeContinuousActionListener(captureRefreshListener);
    }

    /**
     * Finds the overlay in the activity's layout; null when detached or when the layout has no
     * such view.
     */
    private TakePhotoOverlay getTakePhotoOverlay() {
        Activity activity = getActivity();
        if (activity != null) {
            return (TakePhotoOverlay) activity.findViewById(R.id.overlay_takephoto);
        }
        return null;
    }

    /**
     * A USB controller makes the slider mirror the pitch always; an open one-movie screen disables
     * it and mirrors; otherwise the slider takes the pitch once, and only when the stick sender's
     * aux value differs from the default pitch.
     */
    private void updateGimbalPitch(float value) {
        if (UsbControllerHelper.getInstance().isConnected()) {
            gimbalPitchView.setValue(value);
        } else if (isOneMovieShown()) {
            gimbalPitchView.setEnable(false);
            gimbalPitchView.setValue(value);
        } else {
            if (DeviceHelper.getInstance().getStickSender().getAux()
                    != defaultGimbalPitch) {
                gimbalPitchView.setValueOnce(value, true);
            }
        }
    }

    /**
     * Registered as the camera status listener; it refreshes all cached values and redraws both
     * the button and the status.
     */
    private CameraManager.ChangeListener modeListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            connected = CameraManager.getInstance().isReady();
            recordState = CameraManager.getInstance().getRecordStatus();
            camMode = CameraManager.getInstance().getCameraMode();
            recordTimeSeconds = CameraManager.getInstance().getRecordTime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateCaptureButton();
                    updateCameraStatus(connected, recordState, camMode, recordTimeSeconds);
                }
            });
        }
    };
    /**
     * Registered as the camera mode listener; it only caches the mode and redraws the button.
     */
    private CameraManager.ChangeListener timeListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            camMode = CameraManager.getInstance().getCameraMode();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateCaptureButton();
                }
            });
        }
    };
    /**
     * Registered as the record status listener; photo mode just enables the switch, and video mode
     * shows the idle look for status 0 or the recording look with timer and blink for status 1,
     * leaving other statuses alone.
     */
    private CameraManager.ChangeListener camModeListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            camMode = CameraManager.getInstance().getCameraMode();
            recordState = CameraManager.getInstance().getRecordStatus();
            recordTimeSeconds = CameraManager.getInstance().getRecordTime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateCaptureButton();
                    switch (camMode) {
                        case 0:
                            setCaptureEnabled(true);
                            break;
                        case 1:
                            if (recordState == 0) {
                                setCaptureEnabled(true);
                                recordIndicator.setVisibility(View.GONE);
                                recordTimeView.setVisibility(View.GONE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    blinkAnimator.pause();
                                }
                            } else if (recordState == 1) {
                                setCaptureEnabled(false);
                                recordIndicator.setVisibility(View.VISIBLE);
                                recordTimeView.setVisibility(View.VISIBLE);
                                recordTimeView.setText(DurationFormatter.formatDuration(recordTimeSeconds * 1000L));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    blinkAnimator.resume();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };
    /**
     * True from the exit-one-movie broadcast until the stop broadcast; while set,
     * scheduleCaptureEnable does nothing.
     */
    private boolean oneMovieExiting;
    /**
     * True from the enter-one-movie broadcast until the first logging message schedules the stop
     * task; while set, entering cinema mode also disables capture.
     */
    private boolean oneMovieStarting;

    /**
     * Both results are ignored, so the UI changes only when the record status listener reports the
     * new state.
     */
    private void startOneMovie() {
        CameraManager.getInstance().startRecord(new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int error) {
            }
        });
    }

    /**
     * Marks the stop as pending and locks the switch; the recording itself is stopped later by the
     * exit broadcast.
     */
    private Runnable delayedStopTask = new Runnable() {
        @Override
        public void run() {
            pendingStop = true;
            updateCaptureButton();
            setCaptureEnabled(false);
        }
    };

    /**
     * On success the status and button are redrawn on the Handler and the one-movie lock
     * rechecked; on failure only the button is redrawn.
     */
    private void stopOneMovie() {
        CameraManager.getInstance().stopRecord(new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateCameraStatus(connected, recordState, camMode, recordTimeSeconds);
                        scheduleCaptureEnable();
                        updateCaptureButton();
                    }
                });
            }

            // Helper within the callback so the failure path can post a button redraw.
            private void refreshButton() {
                updateCaptureButton();
            }

            @Override
            public void onFailure(int error) {
                handler.post(() -> refreshButton());

            }
        });
    }

    private boolean isOneMovieShown() {
        // Checks the one-movie screen by its fragment tag.
        return isFragmentShown("OneMovieFragment");
    }

    /**
     * Does nothing while exiting, when the one-movie screen is closed or while recording;
     * otherwise it locks the switch at once and again after 1 s if the screen is still open and
     * the switch was re-enabled meanwhile.
     */
    private void scheduleCaptureEnable() {
        if (oneMovieExiting) {
            return;
        }
        if (isOneMovieShown()) {
            if (CameraManager.getInstance().getRecordStatus() != 1) {
                setCaptureEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (oneMovieExiting) {
                            return;
                        }
                        // The check after 1 s catches a listener that re-enabled the switch while
                        // the one-movie screen stayed open.
                        if (isOneMovieShown() && switchCamModeButton.isEnabled()) {
                            setCaptureEnabled(false);
                            updateCaptureButton();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * From photo mode it switches to video, locking capture on success if a one-movie start is
     * pending; on failure it closes an open one-movie screen and posts an error tip. Any mode
     * other than 0 just locks capture when a start is pending.
     */
    private void enterCinemaMode() {
        final CameraManager manager = CameraManager.getInstance();
        if (manager.getCameraMode() == 0) {
            manager.setCameraMode(1, new CameraManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (oneMovieStarting) {
                                disableCapture();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final int error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isOneMovieShown()) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                        new Intent("com.fentarel.android.action.CLOSE_ONE_MOVIE_UI"));
                            }
                            // A timeout appends the time-out text after a comma to the switch
                            // error.
                            if (error == CameraManager.ERROR_TIMEOUT) {
                                TipsList.postInfo(
                                        String.format("%s,%s", getResourceString(
                                                R.string.is_error_switch_cam_mode),
                                                getResourceString(R.string.is_error_time_out)));
                            } else {
                                TipsList.postInfo(
                                        getResourceString(R.string.is_error_switch_cam_mode));
                            }
                        }
                    });
                }
            });
        } else if (oneMovieStarting) {
            disableCapture();
        }
    }

    /**
     * Locks the capture button as well as the switch; the next updateCaptureButton with a card
     * that has space enables the button again.
     */
    private void disableCapture() {
        captureButton.setEnabled(false);
        setCaptureEnabled(false);
    }

    /**
     * Controller changes arrive off the UI path and are posted to the Handler; on, the current
     * capture mode picks the suspend panel, and off removes it.
     */
    @Override
    public void onControllerChanged(boolean on) {
        handler.post(() -> updateSuspendState(on));
    }

    private void updateSuspendState(boolean on) {
        if (on) {
            showSuspendFragment(CameraManager.getInstance().getCaptureMode());
        } else {
            showSuspendFragment(0);
        }
    }

    /**
     * Posted to the Handler; refreshGimbalMode ignores it while the camera is not ready, then
     * passes which to showSuspendFragment, where only 17 or 18 shows a panel.
     */
    @Override
    public void onWriteError(final int which) {
        handler.post(() -> refreshGimbalMode(which));
    }

    private void refreshGimbalMode(int which) {
        if (!CameraManager.getInstance().isReady()) return;

        showSuspendFragment(which);
    }

    /**
     * Posted to the Handler; only which equal to 1 with a nonzero capture mode resets the capture
     * mode to 0.
     */
    @Override
    public void onReadError(final int which) {
        handler.post(() -> resetCameraMode(which));
    }

    /**
     * Static because it uses only the CameraManager singleton.
     */
    private static void resetCameraMode(int which) {
        if (which == 1 && CameraManager.getInstance().getCaptureMode() != 0) {
            CameraManager.getInstance().setCaptureMode(0, false, null,
                    null);
        }
    }

    /**
     * Capture modes 17 and 18 put a GestureSuspendFragment for that mode into the suspend
     * container; any other value removes it.
     */
    private void showSuspendFragment(int capture) {
        switch (capture) {
            case 17:
            case 18:
                showFragment(GestureSuspendFragment.newInstance(capture),
                        R.id.fl_suspend_container, R.animator.slide_horizontal_right_in,
                        R.animator.slide_horizontal_right_out,
                        GestureSuspendFragment.class.getSimpleName());
                break;
            default:
                hideFragment(GestureSuspendFragment.class.getSimpleName(),
                        R.animator.slide_horizontal_right_in,
                        R.animator.slide_horizontal_right_out);
                break;
        }
    }

    /**
     * A fragment already shown under the tag is left as is; replace drops whatever the container
     * holds, and the synchronous commit that allows state loss lets this run after state is saved,
     * then pending transactions are flushed too.
     */
    private void showFragment(Fragment fragment, int id, int enter, int exit, String tag) {
        if (isFragmentShown(tag)) {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enter, exit, enter, exit);
        transaction.replace(id, fragment, tag);
        transaction.commitNowAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Does nothing when no fragment has the tag or it is not added; the removal uses the exit
     * animation.
     */
    private void hideFragment(final String tag, final int enter, final int exit) {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enter, exit, enter, exit);
        transaction.remove(fragment);
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Public so other code can request a redraw; it reads mode, SD card, record, capture and
     * continuous state from CameraManager on each call rather than from the cached fields, and
     * only a card that is inserted with space remaining enables the button.
     */
    public void updateCaptureButton() {
        int mode = CameraManager.getInstance().getCameraMode();
        boolean inserted =
                CameraManager.getInstance().isSdCardInserted()
                        && CameraManager.getInstance().getSdCardRemaining() > 0;
        if (mode == 1) {
            setCaptureBackground(0);
            if (!inserted) {
                setCaptureIcon(R.drawable.btn_record_selector);
                captureButton.setEnabled(false);
                setCaptureSpinning(false);
            } else {
                captureButton.setEnabled(true);
                int state = CameraManager.getInstance().getRecordStatus();
                // Normal record visuals apply unless the one-movie screen is open and not
                // recording; open with status 0 gives the one-movie icon, open with status 1 gives
                // the recording icon.
                if (!isOneMovieShown() || CameraManager.getInstance().getRecordStatus()
                        == 1) {
                    switch (state) {
                        case 1:
                            setCaptureSpinning(true);
                            setCaptureIcon(R.mipmap.ic_recording_normal);
                            break;
                        case 0:
                            setCaptureSpinning(false);
                            setCaptureBgVisible(false);
                            setCaptureIcon(R.drawable.btn_record_selector);
                            break;
                        // Status 2 shows the background without changing the icon.
                        case 2:
                            setCaptureSpinning(false);
                            setCaptureBgVisible(true);
                            break;
                        default:
                            setCaptureSpinning(false);
                            setCaptureIcon(R.drawable.btn_record_selector);
                    }
                } else {
                    setCaptureIcon(R.drawable.btn_record_one_movie_selector);
                    setCaptureSpinning(false);
                }
            }

        } else {
            // Without a usable card the photo button is disabled with the plain capture icon.
            if (!inserted) {
                captureButton.setEnabled(false);
                setCaptureIcon(R.drawable.btn_capture_selector);
                setCaptureBgVisible(false);
                setCaptureSpinning(false);
                setCaptureBgVisible(false);
            } else {
                captureButton.setEnabled(true);
                int sub = CameraManager.getInstance().getCaptureMode();
                int state = CameraManager.getInstance().getCaptureStatus();
                if (sub == 3) {
                    setCaptureBgVisible(false);
                    setCaptureSpinning(false);
                    setCaptureBgVisible(false);
                    // The lapse count is looked up in the options, which binarySearch needs in
                    // ascending order; positions 0 to 2 pick an icon and a value not found gives a
                    // negative position, leaving the icon unchanged.
                    int sec = CameraManager.getInstance().getLapseCount();
                    int index = Arrays.binarySearch(CameraManager.getInstance().getLapseCountOptions(), sec);
                    // Capture status 1 means shooting is in progress, so the button is disabled
                    // and spins.
                    if (state == 1) {
                        setCaptureBackground(R.drawable.ic_capture_ing);
                        captureButton.setEnabled(false);
                        setCaptureSpinning(true);
                        setCaptureBgVisible(true);
                        switch (index) {
                            case 0:
                                setCaptureIcon(
                                        R.drawable.selector_bt_take_photo_continues_shooting_3s);
                                break;
                            case 1:
                                setCaptureIcon(R.drawable.selector_bt_take_photo_continues_shooting_5s);
                                break;
                            case 2:
                                setCaptureIcon(R.drawable.selector_bt_take_photo_continues_shooting_7s);
                                break;
                        }

                    } else {
                        setCaptureSpinning(false);
                        setCaptureBgVisible(false);
                        setCaptureBackground(R.drawable.btn_capture_selector);
                        captureButton.setEnabled(true);
                        switch (index) {
                            case 0:
                                setCaptureIcon(
                                        R.drawable.ic_camera_take_photo_continues_shooting_3s_selected);
                                break;
                            case 1:
                                setCaptureIcon(
                                        R.drawable.ic_camera_take_photo_continues_shooting_5s_selected);
                                break;
                            case 2:
                                setCaptureIcon(
                                        R.drawable.ic_camera_take_photo_continues_shooting_7s_selected);
                                break;
                        }
                    }

                } else if (sub == 2) {
                    // The interval value is cast to int and its position in the options, held in
                    // the variable named sec, picks one of four icons; continuous action 1 is the
                    // running look with spinning background.
                    int action = CameraManager.getInstance().getContinuousAction();
                    int index = (int) CameraManager.getInstance().getIntervalTimes();
                    int sec = Arrays.binarySearch(CameraManager.getInstance().getIntervalTimesOptions(), index);
                    if (action == 1) {
                        setCaptureBackground(R.drawable.ic_capture_ing);
                        setCaptureBgVisible(true);
                        setCaptureSpinning(true);
                        switch (sec) {
                            case 0:
                                setCaptureIcon(R.drawable.selector_bt_take_photo_time_lapse_2s);
                                break;
                            case 1:
                                setCaptureIcon(R.drawable.selector_bt_take_photo_time_lapse_5s);
                                break;
                            case 2:
                                setCaptureIcon(R.drawable.selector_bt_take_photo_time_lapse_10s);
                                break;
                            case 3:
                                setCaptureIcon(R.drawable.selector_bt_take_photo_time_lapse_20s);
                                break;
                        }
                    } else {
                        switch (sec) {
                            case 0:
                                setCaptureIcon(R.drawable.ic_time_lapse_2s_ing);
                                break;
                            case 1:
                                setCaptureIcon(R.drawable.ic_time_lapse_5s_ing);
                                break;
                            case 2:
                                setCaptureIcon(R.drawable.ic_time_lapse_10s_ing);
                                break;
                            case 3:
                                setCaptureIcon(R.drawable.ic_time_lapse_20s_ing);
                                break;
                        }
                        setCaptureBackground(R.drawable.btn_capture_selector);
                        setCaptureBgVisible(false);
                        setCaptureSpinning(false);
                        setCaptureBgVisible(false);
                    }
                } else if (sub == 19) {
                    // Capture mode 19 picks icons by the pending value; only 2, 5, 10, 15 and 20
                    // have icons, and any other value shows the plain capture icon.
                    int pending = CameraManager.getInstance().getPendingValue();
                    setCaptureBgVisible(true);
                    // While the overlay countdown runs, the button stays enabled so a tap can
                    // cancel it, unless capture status is 1.
                    if (overlayState == 1) {
                        setCaptureSpinning(false);
                        setCaptureBgVisible(false);
                        setCaptureBackground(R.mipmap.ic_capture_disable);
                        if (state == 1) {
                            captureButton.setEnabled(false);
                        } else {
                            captureButton.setEnabled(true);
                            switch (pending) {
                                case 2:
                                    setCaptureIcon(R.drawable.ic_cam_count_2s_down_ing);
                                    break;
                                case 5:
                                    setCaptureIcon(R.drawable.ic_cam_count_5s_down_ing);
                                    break;
                                case 10:
                                    setCaptureIcon(R.drawable.ic_cam_count_10s_down_ing);
                                    break;
                                case 15:
                                    setCaptureIcon(R.drawable.ic_cam_count_15s_down_ing);
                                    break;
                                case 20:
                                    setCaptureIcon(R.drawable.ic_cam_count_20s_down_ing);
                                    break;
                                default:
                                    setCaptureIcon(R.drawable.btn_capture_selector);
                                    break;
                            }
                        }
                    } else {
                        setCaptureSpinning(false);
                        setCaptureBgVisible(false);
                        if (state == 1) {
                            captureButton.setEnabled(false);
                            setCaptureBackground(R.drawable.ic_capture_ing);
                            setCaptureBgVisible(true);
                            setCaptureSpinning(true);
                            switch (pending) {
                                case 2:
                                    setCaptureIcon(R.drawable.ic_cam_count_2s_down_ing);
                                    break;
                                case 5:
                                    setCaptureIcon(R.drawable.ic_cam_count_5s_down_ing);
                                    break;
                                case 10:
                                    setCaptureIcon(R.drawable.ic_cam_count_10s_down_ing);
                                    break;
                                case 15:
                                    setCaptureIcon(R.drawable.ic_cam_count_15s_down_ing);
                                    break;
                                case 20:
                                    setCaptureIcon(R.drawable.ic_cam_count_20s_down_ing);
                                    break;
                                default:
                                    setCaptureIcon(R.drawable.btn_capture_selector);
                                    break;
                            }
                        } else {
                            setCaptureSpinning(false);
                            setCaptureBackground(R.drawable.btn_capture_selector);
                            captureButton.setEnabled(true);
                            switch (pending) {
                                case 2:
                                    setCaptureIcon(R.drawable.ic_cam_count_2s_down_normal);
                                    break;
                                case 5:
                                    setCaptureIcon(R.drawable.ic_cam_count_5s_down_normal);
                                    break;
                                case 10:
                                    setCaptureIcon(R.drawable.ic_cam_count_10s_down_normal);
                                    break;
                                case 15:
                                    setCaptureIcon(R.drawable.ic_cam_count_15s_down_normal);
                                    break;
                                case 20:
                                    setCaptureIcon(R.drawable.ic_cam_count_20s_down_normal);
                                    break;
                                default:
                                    setCaptureIcon(R.drawable.btn_capture_selector);
                                    break;
                            }
                        }
                    }

                } else {
                    // Any other capture mode clears the background; statuses 0, 2, 3 and -1 give
                    // the idle enabled look, 1 the busy disabled look, and unlisted statuses only
                    // reset the icon.
                    setCaptureBackground(0);
                    switch (state) {
                        case 0:
                        case 2:
                        case 3:
                        case -1:
                            setCaptureIcon(R.drawable.btn_capture_selector);
                            captureButton.setEnabled(true);
                            setCaptureBgVisible(false);
                            setCaptureSpinning(false);
                            break;
                        case 1:
                            setCaptureIcon(R.drawable.ic_capture_ing);
                            captureButton.setEnabled(false);
                            setCaptureBgVisible(true);
                            setCaptureSpinning(true);
                            break;
                        default:
                            setCaptureIcon(R.drawable.btn_capture_selector);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Guarded because the button is null before initViews.
     */
    private void setCaptureIcon(@DrawableRes int resId) {
        if (captureButton != null) {
            captureButton.setImageResource(resId);
        }
    }

    /**
     * An id of 0 removes the background.
     */
    private void setCaptureBackground(@DrawableRes int id) {
        if (captureButton != null) {
            captureButton.setBackgroundResource(id);
        }
    }

    /**
     * Skipped when the background view is missing, not attached or the fragment has no context;
     * starting reloads the rotation so it restarts, and stopping cancels whatever animation is
     * set.
     */
    private void setCaptureSpinning(boolean running) {
        if (null == captureBackground || !captureBackground.isAttachedToWindow()
                || null == getContext())
            return;

        if (running) {
            captureBackground.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_slow));
        } else {
            if (captureBackground.getAnimation() != null) {
                captureBackground.getAnimation().cancel();
            }

        }
    }

    private void setCaptureBgVisible(boolean isVisible) {
        if (captureBackground != null) {
            if (isVisible) {
                captureBackground.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's space, so the button does not shift.
                captureBackground.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * State changes from the controller are not acted on here.
     */
    @Override
    public void onStateChanged(int action) {

    }

    /**
     * Unchecking the toggle fires onSettingsToggled, which hides the panel; nothing happens while
     * this fragment is not visible or the activity is finishing.
     */
    public void closeCamSettings() {
        if (!isVisible()) return;

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        camSettingsButton.setChecked(false);
    }

    /**
     * Asks an added panel to hide its page; the panel fragment stays added here.
     */
    private void hideCamSettings() {
        if (null != camSettingsFragment && camSettingsFragment.isAdded()) {
            camSettingsFragment.hideConfigPage();
        }
    }
}
