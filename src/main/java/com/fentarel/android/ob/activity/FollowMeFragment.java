/*
 * Runs the visual follow screen: entering it puts the camera into visual mode, shrinks 4K video,
 * attaches a draggable target box over the preview and starts a 30 ms timer that streams the
 * tracked target's normalized position to the drone. Camera callbacks write the latest target
 * under trackLock, and the scheduler thread reads a snapshot from there. Start and stop requests
 * go out through RequestRouter, and their replies, target updates and drone state changes come
 * back as messages to FollowHandler, which updates the box, buttons and recording. startFollow
 * runs from initViews, and stopFollow undoes it from onDestroyView, restoring the saved video size
 * and camera mode.
 */
package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.adapter.TrackModeAdapter;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.entity.TrackModeInfo;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.util.IntHolder;
import com.fentarel.android.ob.view.RectView;
import com.fentarel.android.ob.view.SlidingRelativeLayout;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.AltitudeRequest;
import com.fentarel.android.sdk.command.HeightRequest;
import com.fentarel.android.sdk.command.WaypointCommand;
import com.fentarel.android.sdk.net.RequestRouter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollowMeFragment extends BaseFragment implements Observer {

    /**
     * Static, so it is shared by every instance. It is set when an event bus stop is sent and
     * cleared by handleTrackResult, so repeated stop events send only one request.
     */
    private static boolean trackPending;
    private static final String TAG = "FollowMeFragment";

    private static final int DEFAULT_TRACK_MODE_1 = 1;
    private static final int DEFAULT_TRACK_MODE_2 = 2;
    private static final int DEFAULT_TRACK_MODE_3 = 3;

    private static final int HANDLE_START_TRACK_MODE = 0;
    private static final int HANDLE_STOP_TRACK_MODE = 1;
    private static final int HANDLE_CAMERA_STATE_CHANGED = 2;
    private static final int HANDLE_DRONE_MODE_CHANGED = 4;

    private static final int HANDLE_EVENT_STOP_TRACK_TASK = 20;
    private static final int HANDLE_EVENT_HIDE_SETTING_MENU = 21;
    private static final int HANDLE_EVENT_SHOW_SETTING_MENU = 22;

    /**
     * These tracking fields are written by cameraStateListener and read by TrackSendTask on the
     * scheduler thread, so access them only inside synchronized(trackLock).
     */
    private int quality = 0;
    private int followType;
    private int trackingFlag = 0;
    /**
     * Time of the first timer tick, which fixes the zero point of the time sent with each tracking
     * command.
     */
    private long lastTickMillis = 0;
    /**
     * Holds the frame rate read by applyVideoSize. It is passed back to setVideoSize when
     * stopFollow restores the original size.
     */
    private int cameraMode = 60;
    /**
     * Camera mode seen on entry. A value of 0 means follow switched the camera to mode 1, so
     * stopFollow switches it back to 0.
     */
    private int visualMode = 0;

    private TextView modeText;
    private ImageView modeIcon;
    private ImageView stopIcon;
    private RectView rectView;
    private RecyclerView trackModeList;

    private CameraManager camera;
    private AltitudeRequest startTrackRequest;
    private HeightRequest stopTrackRequest;
    private ScheduledExecutorService trackScheduler;

    private float trackArea;
    private float scaleX, scaleY, centerX, centerY;
    private final Object trackLock = new Object();
    private SlidingRelativeLayout rootContainer;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the fragment, so every message below is handled there.
     */
    private Handler handler = new FollowHandler(this);
    private TrackModeAdapter trackModeAdapter;
    /**
     * Video size saved before any switch away from 4K, or null until applyVideoSize has run.
     */
    private CameraManager.Size originalSize;
    private boolean use2p7kSize;
    private boolean recording = false;
    /**
     * Counts failed size switches. onError retries only while it is below 2, and a success resets
     * it to 0.
     */
    private int retryCount = 0;

    private CameraManager.ChangeListener closeListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {

            // Closes the follow UI as soon as the camera reports it is not ready, through the same
            // broadcast that a failed mode switch sends.
            if (!camera.isReady()) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.fentarel.android.action.CLOSE_FOLLOW_ME_UI"));
            }
        }
    };

    private RectView.BoxListener rectBoxListener = new RectView.BoxListener() {
        @Override
        public void onButtonClick() {
            // The start button stays disabled until handleTrackResult re-enables it, so it cannot
            // send a second start request while one is outstanding.
            startTrack(followType);
            rectView.setStartBtnEnable(false);
        }

        @Override
        public void onBoxChanged(int left, int top, int right, int bottom) {
            // Box edges are passed to the camera as given, in the box view's coordinates.
            camera.setTrackParam(left, top, right, bottom);
        }
    };

    public static FollowMeFragment newInstance(int mode) {

        FollowMeFragment fragment = new FollowMeFragment();
        Bundle args = new Bundle();
        // onActivityCreated reads this key back and falls back to mode 1 when it is absent.
        args.putInt("visual_follow_key", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {

            followType = args.getInt("visual_follow_key", DEFAULT_TRACK_MODE_1);
            // Refreshes the mode icon and text only when arguments exist. Without arguments
            // followType stays at its Java default of 0 and no case in updateModeView matches.
            updateModeView();
        }
        initTrackModes();

    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_follow_me);
    }

    @Override
    protected void initViews() {

        rootContainer = (SlidingRelativeLayout) findView(R.id.rootContainer);
        modeText = (TextView) findView(R.id.tv_track_mode);
        modeIcon = (ImageView) findView(R.id.iv_track_mode);
        stopIcon = (ImageView) findView(R.id.iv_stop_task);
        rectView = new RectView(getContext());

        camera = CameraManager.getInstance();
        // The two listeners added here are removed in onDestroyView. Otherwise the CameraManager
        // singleton would keep calling into a destroyed fragment.
        camera.addTrackTargetListener(cameraStateListener);
        camera.addStateListener(closeListener);
        rectView.setOnBoxStateListener(rectBoxListener);
        startFollow();
    }

    @Override
    protected void bindListeners() {

        stopIcon.setOnClickListener(this);
        findView(R.id.rl_switch_track_mode).setOnClickListener(this);
        // Any touch on the root hides the mode list. It returns false so the touch is not consumed
        // and still reaches the views below.
        findView(R.id.rootContainer).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideTrackModeList();
                return false;
            }
        });

        // The guard prevents a second registration if views are rebuilt. Unregistration happens in
        // onDestroy, not in onDestroyView.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_stop_task:
                // The stop icon is disabled until handleTrackResult re-enables it after the reply.
                stopTrack(followType);
                stopIcon.setEnabled(false);
                break;
            case R.id.rl_switch_track_mode:
                if (trackModeList.getVisibility() == View.VISIBLE) {
                    hideTrackModeList();
                } else {
                    showTrackModeList();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        camera.removeTrackTargetListener(cameraStateListener);
        camera.removeStateListener(closeListener);
        // stopFollow still needs camera and rectView, so it runs after the listeners are detached
        // but before the view references are gone.
        stopFollow();
        // This stops an auto-started recording whenever status is 1, even if the recording flag
        // was never set by startRecording.
        if (camera.isAutoRecordOn() && camera.getRecordStatus() == 1) {
            camera.stopRecord(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        if (observable instanceof DroneState) {
            // Observer callbacks are moved onto the handler's thread, where handleCameraStatus
            // reads the current drone state.
            handler.obtainMessage(HANDLE_DRONE_MODE_CHANGED).sendToTarget();
        }
    }

    public int getFollowType() {
        return followType;
    }

    private void initTrackModes() {

        // The list order is general (type 2), lock (type 1), then parallel (type 3). The parallel
        // entry is added only when the product reports feature 311.
        ArrayList<TrackModeInfo> trackModeInfo = new ArrayList<>();
        TrackModeInfo modeInfo1 = new TrackModeInfo();
        modeInfo1.setName(getString(R.string.drone_mode_general_follow));
        modeInfo1.setIconRes(R.mipmap.ic_general_follow_unselected);
        modeInfo1.setSelectedIconRes(R.mipmap.ic_general_follow_selected);
        modeInfo1.setVisualFollowType(DEFAULT_TRACK_MODE_2);

        TrackModeInfo modeInfo2 = new TrackModeInfo();
        modeInfo2.setName(getString(R.string.drone_mode_lock_follow));
        modeInfo2.setIconRes(R.mipmap.ic_lock_follow_unselected);
        modeInfo2.setSelectedIconRes(R.mipmap.ic_lock_follow_selected);
        modeInfo2.setVisualFollowType(DEFAULT_TRACK_MODE_1);

        trackModeInfo.add(modeInfo1);
        trackModeInfo.add(modeInfo2);

        ProductManager productManager = ProductManager.getInstance();
        if (productManager.isFeatureSupported(311)) {
            TrackModeInfo modeInfo3 = new TrackModeInfo();
            modeInfo3.setName(getString(R.string.drone_mode_parallel_follow));
            modeInfo3.setIconRes(R.mipmap.ic_parallel_follow_unselected);
            modeInfo3.setSelectedIconRes(R.mipmap.ic_parallel_follow_selected);
            modeInfo3.setVisualFollowType(DEFAULT_TRACK_MODE_3);
            trackModeInfo.add(modeInfo3);
        }

        trackModeList = (RecyclerView) findView(R.id.lv_track_mode);
        trackModeAdapter = new TrackModeAdapter(this, trackModeInfo);
        trackModeList.setAdapter(trackModeAdapter);
        // The adapter receives this fragment, and picking a row goes through onTrackModeSelected.
        trackModeAdapter.setModeClickListener(info -> onTrackModeSelected(info));
    }

    private void onTrackModeSelected(TrackModeInfo info) {

        followType = info.getVisualFollowType();
        updateModeView();
        hideTrackModeList();
        // If the box is already tracking, a new start request is sent with the new type. Otherwise
        // the choice is only shown until the user presses start.
        if (rectView.isTracking()) {
            startTrack(followType);
        }
    }

    private void showTrackModeList() {

        if (trackModeList == null) return;
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_pop_right2left_show);
        trackModeList.startAnimation(animation);
        trackModeList.setVisibility(View.VISIBLE);
    }

    private void hideTrackModeList() {

        if (trackModeList != null && trackModeList.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_pop_right2left_dismiss);
            trackModeList.startAnimation(animation);
            // Redraws the rows before hiding them, so the list is current the next time it is
            // shown.
            trackModeAdapter.notifyDataSetChanged();
            trackModeList.setVisibility(View.GONE);
        }
    }

    private void updateModeView() {

        // A followType outside 1 to 3 leaves the icon and text as they were.
        switch (followType) {
            case DEFAULT_TRACK_MODE_1:
                modeIcon.setImageResource(R.mipmap.ic_lock_follow_selected);
                modeText.setText(getString(R.string.drone_mode_lock_follow));
                break;
            case DEFAULT_TRACK_MODE_2:
                modeIcon.setImageResource(R.mipmap.ic_general_follow_selected);
                modeText.setText(getString(R.string.drone_mode_general_follow));
                break;
            case DEFAULT_TRACK_MODE_3:
                modeIcon.setImageResource(R.mipmap.ic_parallel_follow_selected);
                modeText.setText(getString(R.string.drone_mode_parallel_follow));
                break;
        }
    }

    private void setRectViewAttached(boolean attach) {

        // With no activity attached, nothing is added or removed.
        if (getActivity() != null) {

            FrameLayout rectViewContainer = (FrameLayout) getActivity().findViewById(R.id.rect_view_container);
            if (attach) {
                rectViewContainer.addView(rectView);
            } else {
                rectViewContainer.removeView(rectView);
            }
        }
    }

    private void startFollow() {

        // enterVisualMode may finish asynchronously. The box and timer start at once, without
        // waiting for the camera mode or size switch.
        enterVisualMode();
        setRectViewAttached(true);
        rectView.reset();
        // startTrackTimer keeps only one scheduler, so calling it again does not add a second
        // sender.
        startTrackTimer();
    }

    private void stopFollow() {

        setRectViewAttached(false);
        camera.setVisualTrackOn(false);
        stopTrackTimer();

        // The cast requires the host activity to be HomePageActivity.
        if (getActivity() != null)
            ((HomePageActivity) getActivity()).watchRtspFlowStatus();

        // restore the video size that was active before visual follow started
        if (originalSize != null && originalSize != camera.getVideoSize()) {

            camera.setVideoSize(originalSize, cameraMode, new CameraManager.ResultCallback() {

                @Override
                public void onSuccess() {

                    // Mode 0 on entry means follow switched the camera into mode 1, so restoring
                    // the size also restores mode 0.
                    if (visualMode == 0) {
                        camera.setCameraMode(0, null);
                    }
                    // When the camera was already in mode 1, only a tip is posted, and only when
                    // the restored size is 4K.
                    if (visualMode == 1
                            && originalSize.width == 3840
                            && originalSize.height == 2160) {
                        TipsList.postTip(getResourceString(R.string.drone_tip_switch_original_video_size), 4);
                    }
                }

                @Override
                public void onError(int i) {
                    TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context, getResourceString(R.string.is_error_switch_cam_mode), i));
                }
            });
        } else if (visualMode == 0) {

            // The size was not changed, so only the mode is reset. This happens 400 ms later on a
            // Handler bound to the calling thread's looper.
            new Handler().postDelayed(() -> resetVisualMode(), 400);
        }
    }

    private void resetVisualMode() {
        camera.setCameraMode(0, null);
    }

    private void enterVisualMode() {

        visualMode = camera.getCameraMode();
        if (visualMode == 0) {
            // Switches to mode 1 first and applies the size only after the camera confirms. A
            // failure posts a tip and closes the follow UI.
            camera.setCameraMode(1, new CameraManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    applyVideoSize();
                }

                @Override
                public void onError(int i) {
                    TipsList.postInfo(getResourceString(R.string.drone_tip_unable_to_enter_visual_follow));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("com.fentarel.android.action.CLOSE_FOLLOW_ME_UI"));
                }
            });
        } else {
            applyVideoSize();
        }
    }

    private void applyVideoSize() {

        // The original size and frame rate are saved on every call, including retries.
        camera.setVisualTrackOn(true);
        originalSize = camera.getVideoSize();
        cameraMode = camera.getVideoFps();
        // 4K video is switched down to 2.7K if supported, otherwise to 1080p
        if (originalSize.width == 3840 && originalSize.height == 2160) {
            //do nothing
        } else return;
        CameraManager.Size presetSize = new CameraManager.Size(2688, 1520);
        CameraManager.Size[] videoSizes = camera.getVideoSizes();
        // use2p7kSize ends true if any supported size equals 2688x1520, because the loop breaks
        // there. Otherwise the last iteration leaves it false. With an empty array it keeps its
        // previous value, which starts as false.
        for (int i = 0; i < videoSizes.length; i++) {
            if (presetSize.equals(videoSizes[i])) {
                use2p7kSize = true;
                break;
            } else {
                use2p7kSize = false;
            }
        }
        CameraManager.Size size = use2p7kSize ? new CameraManager.Size(2688, 1520) : new CameraManager.Size(1920, 1080);
        // The smaller size is always requested at 30 fps, whatever frame rate was saved.
        camera.setVideoSize(size, 30, new CameraManager.ResultCallback() {

            @Override
            public void onSuccess() {

                retryCount = 0;
                if (use2p7kSize) {
                    TipsList.postTip(getResourceString(R.string.drone_tip_switch_video_size_2p7k), 4);
                } else {
                    TipsList.postTip(getResourceString(R.string.drone_tip_switch_video_size), 4);
                }
            }

            @Override
            public void onError(int i) {
                // Failures are retried after 500 ms, at most twice. For example, retryCount 0
                // fails, then retry runs and sets it to 1; that fails, retry runs and sets it to
                // 2; a third failure stops.
                if (retryCount < 2) {
                    new Handler().postDelayed(() -> retry(), 500);
                }
            }

            private void retry() {
                applyVideoSize();
                retryCount++;
            }
        });
    }

    private void startRecording() {

        // Recording starts only when auto record is on. The recording flag marks that this
        // fragment started it, and stopRecording checks that flag.
        if (camera.isAutoRecordOn()) {
            camera.startRecord(new CameraManager.ResultCallback() {

                @Override
                public void onSuccess() {
                    recording = true;
                }

                @Override
                public void onError(int i) {
                }
            });
        }
    }

    private void stopRecording() {

        if (camera.isAutoRecordOn()
                && camera.getRecordStatus() == 1
                && recording) {

            camera.stopRecord(new CameraManager.ResultCallback() {

                @Override
                public void onSuccess() {
                    recording = false;
                }

                @Override
                public void onError(int i) {

                    // Error reporting is posted to the handler so the tip is shown on the
                    // handler's thread, not the camera callback's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (i == CameraManager.ERROR_TIMEOUT) {

                                TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_stop_record), getResourceString(R.string.is_error_time_out)));
                            } else {
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context, getResourceString(R.string.is_error_stop_record), i));
                            }
                        }
                    });
                }
            });
        }
    }

    private void startTrackTimer() {
        if (trackScheduler == null) {
            // The task first runs 50 ms after scheduling and then every 30 ms on its own thread,
            // until stopTrackTimer shuts the executor down.
            trackScheduler = Executors.newSingleThreadScheduledExecutor();
            trackScheduler.scheduleAtFixedRate(new TrackSendTask(), 50, 30, TimeUnit.MILLISECONDS);
        }
    }

    private void stopTrackTimer() {

        if (trackScheduler != null) {
            // shutdown stops future runs, but a run already in progress may still finish and send
            // one more command.
            trackScheduler.shutdown();
            trackScheduler = null;
        }
    }

    private void sendVisualTracking(long time, float trackArea, float scaleX, float scaleY, float centerX, float centerY, float relCenterX, float relCenterY, int targetQuality) {
        WaypointCommand command = new WaypointCommand(time, trackArea, scaleX, scaleY, centerX, centerY, relCenterX, relCenterY, targetQuality);
        // Dispatched without a reply message, so the result of each tracking command is ignored.
        RequestRouter.dispatch(context, command, null);
        SdkLog.info(TAG, "sendVisualTrackingRequest:x=" + centerX + " y:" + centerY);
    }

    private class TrackSendTask implements Runnable {

        @Override
        public void run() {

            long nowTicks = System.currentTimeMillis();
            // The zero point is reset on the first tick, or if the wall clock has moved back
            // before it, so the elapsed time is never negative.
            if (lastTickMillis == 0 || lastTickMillis > nowTicks) {
                lastTickMillis = nowTicks;
            }
            // Elapsed milliseconds since the first tick. Multiplied by 1000 below, it is sent in
            // microseconds, for example 90 ms is sent as 90000.
            long millis = nowTicks - lastTickMillis;

            float area, sx, sy, cx, cy;
            int flag, q;
            // Copies all fields under the lock so one command never mixes values from two camera
            // updates.
            synchronized (trackLock) {
                area = trackArea;
                sx = scaleX;
                sy = scaleY;
                cx = centerX;
                cy = centerY;
                flag = trackingFlag;
                q = quality;
            }

            // A positive flag means a target is being tracked. Otherwise the size fields go out as
            // zero and the last centre is kept. The relative centre is always 0.5, 0.5.
            if (flag > 0) {
                sendVisualTracking(1000 * millis, area, sx, sy, cx, cy, 0.5f, 0.5f, q);
            } else {
                sendVisualTracking(1000 * millis, area, 0.0f, 0.0f, cx, cy, 0.5f, 0.5f, q);
            }
        }
    }

    private void startTrack(int followType) {

        // Replacing the field matters because the reply handler reads the error code from
        // whichever request this field holds when the reply arrives.
        if (startTrackRequest != null) startTrackRequest = null;
        startTrackRequest = new AltitudeRequest(followType);
        RequestRouter.dispatch(context, startTrackRequest, handler.obtainMessage(HANDLE_START_TRACK_MODE));
    }

    private void stopTrack(int followType) {

        if (stopTrackRequest != null) stopTrackRequest = null;
        stopTrackRequest = new HeightRequest(followType);
        RequestRouter.dispatch(context, stopTrackRequest, handler.obtainMessage(HANDLE_STOP_TRACK_MODE));
    }

    /**
     * Runs on the camera's callback thread. It updates the shared fields that TrackSendTask reads,
     * then hands the raw pixel box to the handler for drawing.
     */
    CameraManager.ChangeListener cameraStateListener = new CameraManager.ChangeListener() {

        @Override
        public void onChange() {

            CameraManager.Size mainSize = camera.getMainSize();
            CameraManager.TrackingTarget trackingTarget = camera.getTrackTarget();

            synchronized (trackLock) {
                // Values are normalized to the main stream size. For example, a 40x30 target at
                // (100, 50) in 1600x900 gives scale 0.025 x 0.0333, area 0.000833 and centre
                // (120/1600, 65/900) = (0.075, 0.0722).
                scaleX = trackingTarget.width / (float) mainSize.width;
                scaleY = trackingTarget.height / (float) mainSize.height;

                trackArea = scaleX * scaleY;
                centerX = (trackingTarget.x + trackingTarget.width * .5f) / (float) mainSize.width;
                centerY = (trackingTarget.y + trackingTarget.height * .5f) / (float) mainSize.height;
                quality = trackingTarget.quality;
                trackingFlag = trackingTarget.trackingFlag;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("x", trackingTarget.x);
            bundle.putInt("y", trackingTarget.y);
            bundle.putInt("width", trackingTarget.width);
            bundle.putInt("height", trackingTarget.height);
            bundle.putInt("quality", trackingTarget.quality);
            Message msg = handler.obtainMessage(HANDLE_CAMERA_STATE_CHANGED);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    };

    private static void handleTrackData(Message message, FollowMeFragment fragment) {

        CameraManager.Size mainSize = fragment.camera.getMainSize();
        CameraManager.Size previewSize = fragment.camera.getPreviewSize();

        Bundle bundle = message.getData();
        // Missing keys read as 0, so an empty bundle draws a zero-size box at the origin.
        int trackX = bundle.getInt("x", 0);
        int trackY = bundle.getInt("y", 0);
        int trackWidth = bundle.getInt("width", 0);
        int trackHeight = bundle.getInt("height", 0);
        int quality = bundle.getInt("quality", 0);

        // The target is in pixels of the main stream, which fills the box's view: it is scaled by
        // the view size over the main size. For example, (100, 50, 40x30) in 1600x900 drawn on
        // 800x450 gives (50, 25, 70, 40).
        float scaleX = fragment.rectView.getWidth() / (float) mainSize.width;
        float scaleY = fragment.rectView.getHeight() / (float) mainSize.height;
        // Casting to int truncates each edge, so a box can be up to a pixel smaller than the exact
        // scaled size.
        int rectLeft = (int) (trackX * scaleX);
        int rectTop = (int) (trackY * scaleY);
        int rectRight = (int) (rectLeft + trackWidth * scaleX);
        int rectBottom = (int) (rectTop + trackHeight * scaleY);
        fragment.rectView.updateBox(rectLeft, rectTop, rectRight, rectBottom, quality);

        FragmentActivity activity = fragment.getActivity();
        // A quality of -1 exits the advanced mode on the home page and posts the exited-visual-follow
        // tip.
        if (quality == -1 && null != activity && activity instanceof HomePageActivity) {
            ((HomePageActivity) activity).exitAdvancedMode();
            TipsList.postInfo(fragment.getResourceString(R.string.drone_tip_exited_visual_follow));

        }
        SdkLog.info(TAG, "=============accept data============\n" +
                "视频坐标: x:" + trackX + " y:" + trackY + " width:" + trackWidth + " height:" + trackHeight + " quality:" + quality + "\n" +
                "缩放比例: mScaleX:" + scaleX + " mScaleY:" + scaleY + " videoW:" + previewSize.width + " videoH:" + previewSize.height + "\n" +
                "屏幕坐标: rectLeft:" + rectLeft + " rectTop:" + rectTop + " rectRight:" + rectRight + " rectBottom:" + rectBottom);
    }

    private static void handleTrackResult(FollowMeFragment fragment, Message message, boolean turnOn, int code, int errMsg) {

        Bundle data = message.getData();
        // Only 200 counts as a delivered reply. The request's own code must then be 0 or 5 for the
        // change to apply. Other results, apart from a timeout, post nothing.
        int result = data.getInt("resultCode");
        if (result == 200) {

            if (code == 0 || code == 5) {
                // On success the box's tracking state follows the request type. Start shows the
                // stop icon and begins recording; stop reverses both.
                fragment.rectView.setTracking(turnOn);
                if (turnOn) {
                    fragment.stopIcon.setVisibility(View.VISIBLE);
                    fragment.modeText.setVisibility(View.GONE);
                    fragment.startRecording();
                } else {
                    fragment.stopIcon.setVisibility(View.GONE);
                    fragment.modeText.setVisibility(View.VISIBLE);
                    fragment.stopRecording();
                }
            } else {
                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(fragment.context, fragment.getString(errMsg), code));
            }
        } else if (result == CameraManager.ERROR_TIMEOUT) {
            TipsList.postInfo(String.format("%s,%s", fragment.getString(errMsg), fragment.getString(R.string.is_error_time_out)));
        }

        // Every path through this method re-enables both buttons and clears the pending flag, so a
        // failed request never leaves the controls disabled.
        trackPending = false;
        fragment.stopIcon.setEnabled(true);
        fragment.rectView.setStartBtnEnable(true);
    }

    private static void handleCameraStatus(FollowMeFragment fragment) {
        // Both values are read from the DroneState singleton when the message is handled, not when
        // the observer was called.
        int status = DroneState.getInstance().getFlightMode();
        int mode = DroneState.getInstance().getWorkStatus();
        // Task mode 10 (no task, as the other modes read it) closes the follow UI.
        if (status == 10) {
            LocalBroadcastManager.getInstance(fragment.context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_FOLLOW_ME_UI"));
            return;
        }

        switch (mode) {
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventPosting(IntHolder holder) {
        switch (holder.value) {
            case HANDLE_EVENT_STOP_TRACK_TASK:
                // Only one stop request goes out until its reply clears trackPending in
                // handleTrackResult.
                if (!trackPending) {
                    trackPending = true;
                    stopTrack(followType);
                }
                break;
            case HANDLE_EVENT_HIDE_SETTING_MENU:
                rootContainer.setVisibility(View.GONE);
                break;
            case HANDLE_EVENT_SHOW_SETTING_MENU:
                rootContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private static class FollowHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a destroyed fragment alive. Messages
         * that arrive after it has been collected are dropped.
         */
        WeakReference<FollowMeFragment> fragmentRef;

        FollowHandler(FollowMeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            FollowMeFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (message.what) {
                case HANDLE_START_TRACK_MODE:

                    // The error code is taken from the request object the fragment holds now,
                    // which is the most recently dispatched one.
                    handleTrackResult(fragment, message, true, fragment.startTrackRequest.getErrorCode(), R.string.is_error_start_track);
                    break;
                case HANDLE_STOP_TRACK_MODE:

                    handleTrackResult(fragment, message, false, fragment.stopTrackRequest.getErrorCode(), R.string.is_error_stop_track);
                    break;
                case HANDLE_CAMERA_STATE_CHANGED:

                    handleTrackData(message, fragment);
                    break;
                case HANDLE_DRONE_MODE_CHANGED:
                    handleCameraStatus(fragment);
                    break;
            }
        }
    }
}
