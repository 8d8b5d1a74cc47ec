/*
 * Shows a journey panel whose distance and speed come from two seek bars, and keeps its start/stop
 * controls in step with replies and with drone state. A click sends a start or stop request
 * through RequestRouter with a reply message from RequestHandler. That handler reads the result
 * and execute codes, then sets the idle or running look, starts or checks camera recording, and
 * locks or unlocks the host's gimbal view. DroneState notifications reach update, which posts
 * message 4 to StateHandler so the view changes run on that handler's thread. The text button's
 * background and the simple button's image are shared state: onClick reads them to choose start or
 * stop, so showIdleState and showRunningState must always set both together.
 */
package com.fentarel.android.ob.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.JourneyGuideFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.event.StatusNotifier;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.UnitConverter2;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.MyTextView;
import com.fentarel.android.ob.view.NumberSeekBar;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.DualIntRequest;
import com.fentarel.android.sdk.command.SpeedRequest;
import com.fentarel.android.sdk.command.JourneyModeRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that update can react to DroneState changes and StatusNotifier unit
 * changes. The click and seek bar listeners are wired in bindListeners.
 */
public class JourneyFragment extends BaseFragment implements Observer {

    private Button foldMenuButton;
    private Button helpTipsButton;
    private MyTextView startJourneyButton;

    private NumberSeekBar distanceSeekBar;
    private NumberSeekBar speedSeekBar;
    private NumberSeekBar flyingAngleSeekBar;

    private TextView debugText;
    /**
     * Metres sent with each start or stop request. DistanceSeekListener rewrites it as progress +
     * 10, so it keeps 30 only until the bar first reports a change.
     */
    private int distance = 30;
    /**
     * Sent with each request; SpeedSeekListener rewrites it as progress + 1.
     */
    private int speed = 3;
    /**
     * Receives the reply messages for dispatched requests: what 0 for start, 1 for stop, 2 for the
     * status request.
     */
    private RequestHandler requestHandler = new RequestHandler(this);

    /**
     * Each request is kept in a field because RequestHandler reads its getExecuteCode only when
     * the reply arrives; a new click replaces the stored object.
     */
    private DualIntRequest startRequest;
    private SpeedRequest stopRequest;
    private JourneyModeRequest statusRequest;

    /**
     * Last DroneState.getState value seen by StateHandler, or -1 before the first state message;
     * onDestroyView compares it with 10.
     */
    private int journeyState = -1;
    /**
     * Set false by StateHandler on journey status 2 and true on 3 or 4. While false, showIdleState
     * labels the button "continue" rather than "start", and status 1 keeps the distance bar
     * locked.
     */
    private boolean isRunning = true;

    private LinearLayout simpleContainer;
    private LinearLayout detailContainer;
    private ImageButton unfoldButton;
    private MyImageButton startActionButton;
    private TextView minDistanceUnit;
    private TextView maxDistanceUnit;
    private TextView minSpeedUnit;
    private TextView maxSpeedUnit;

    /**
     * Receives message 4, posted by update for each DroneState notification.
     */
    private Handler stateHandler = new StateHandler(this);

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_journey);
    }

    @Override
    protected void initViews() {
        foldMenuButton = (Button) findView(R.id.bt_fold_menu);
        helpTipsButton = (Button) findView(R.id.bt_help_tips);

        distanceSeekBar = (NumberSeekBar) findView(R.id.sb_distance);
        speedSeekBar = (NumberSeekBar) findView(R.id.sb_speed);
        flyingAngleSeekBar = (NumberSeekBar) findView(R.id.sb_flying_angle);

        debugText = (TextView) findView(R.id.tv_debug);
        startActionButton = (MyImageButton) findView(R.id.ib_start_journey_action);

        simpleContainer = (LinearLayout) findView(R.id.ll_simple_container);
        detailContainer = (LinearLayout) findView(R.id.ll_detail_container);
        unfoldButton = (ImageButton) findView(R.id.ib_unfold_journey);
        startJourneyButton = (MyTextView) findView(R.id.bt_start_journey_action);
        minDistanceUnit = (TextView) findView(R.id.tv_min_distance_unit);
        maxDistanceUnit = (TextView) findView(R.id.tv_max_distance_unit);
        minSpeedUnit = (TextView) findView(R.id.tv_min_speed_unit);
        maxSpeedUnit = (TextView) findView(R.id.tv_max_speed_unit);
    }

    @Override
    protected void bindListeners() {
        foldMenuButton.setOnClickListener(this);
        helpTipsButton.setOnClickListener(this);
        startJourneyButton.setOnClickListener(this);
        unfoldButton.setOnClickListener(this);
        startActionButton.setOnClickListener(this);

        distanceSeekBar.setOnSeekBarChangeListener(new DistanceSeekListener());
        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener());
        flyingAngleSeekBar.setOnSeekBarChangeListener(new FlyingAngleSeekListener());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity exists, so the views found in initViews can be set before the
        // first click.
        resetControls();
    }

    /**
     * Resets the text button to the start background, and the simple start to the start image,
     * because onClick reads them to choose between a start and a stop request.
     */
    private void resetControls() {
        startJourneyButton.setBackgroundResource(R.drawable.btn_common_selector);
        startActionButton.setImageResource(R.drawable.btn_start_running_selector);
        // Unit mode defaults to 0 when the preference is unset; updateUnits then shows the metric
        // labels.
        int unit = PreferenceUtils.getInt("unite_setting_mode_key", 0);
        updateUnits(unit);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_fold_menu:
                // Each branch checks isActivityAlive so no request or fragment change starts while
                // the host is gone.
                if (isActivityAlive()) {
                    showSimplePanel();
                }
                break;
            case R.id.bt_help_tips:
                // The cast requires the host to be HomePageActivity; under any other activity it
                // throws ClassCastException.
                if (isActivityAlive()) {
                    ((HomePageActivity)getActivity()).showFragment(JourneyGuideFragment.newInstance(false),
                            R.id.top_container,
                            R.animator.slide_vertical_bottom_in,
                            R.animator.slide_vertical_bottom_out,
                            "", true);
                }
                break;
            case R.id.bt_start_journey_action:
                if (isActivityAlive()) {
                    // The common selector background is set only by resetControls and
                    // showIdleState, so it means "idle, send start". Any other background sends
                    // stop.
                    int buttonRes = startJourneyButton.getBackgroundResource();
                    if (buttonRes == R.drawable.btn_common_selector) {
                        sendStartRequest(distance, speed);
                    } else {
                        sendStopRequest(distance, speed);
                    }
                    // Shows the wait state until the reply. RequestHandler re-enables both buttons
                    // at the end of cases 0 and 1, whatever the result code.
                    startJourneyButton.setBackgroundResource(R.mipmap.ic_disable_bg);
                    startJourneyButton.setText(R.string.action_wait);
                    startJourneyButton.setEnabled(false);
                }
                break;
            case R.id.ib_start_journey_action:
                if (isActivityAlive()) {
                    // Same choice as the text button: the start image means idle, and any other
                    // image sends stop.
                    int imgButtonRes = startActionButton.getImageResource();
                    if (imgButtonRes == R.drawable.btn_start_running_selector) {
                        sendStartRequest(distance, speed);
                    } else {
                        sendStopRequest(distance, speed);
                    }
                    // Only this button is disabled here; RequestHandler re-enables both when the
                    // reply comes back.
                    startActionButton.setEnabled(false);
                }
                break;
            case R.id.ib_unfold_journey:
                if (isActivityAlive()) {
                    showDetailPanel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the request for RequestHandler and tags the reply message with what 0.
     */
    private void sendStartRequest(int distance, int speed) {
        startRequest = new DualIntRequest(distance, speed);
        RequestRouter.dispatch(this.context, startRequest, requestHandler.obtainMessage(0));
    }

    /**
     * Uses the same distance and speed as the start path, and tags the reply with what 1.
     */
    private void sendStopRequest(int distance, int speed) {
        stopRequest = new SpeedRequest(distance, speed);
        RequestRouter.dispatch(this.context, stopRequest, requestHandler.obtainMessage(1));
    }

    /**
     * Starts camera recording; both the failure code and success are ignored, so a failed start
     * shows nothing.
     */
    private void registerCallback() {
        CameraManager.getInstance().startRecording(new CameraManager.ResultCallback() {
            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Stops camera recording and reports only a failure, as a tip; success is silent.
     */
    private void registerErrorCallback() {
        CameraManager.getInstance().stopRecording(new CameraManager.ResultCallback() {
            @Override
            public void onFailure(final int code) {
                // Posting to requestHandler runs the TipsList and resource calls on the handler's
                // thread rather than the camera callback's thread.
                requestHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 80002: the request timed out
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_stop_record),
                                    getResourceString(R.string.is_error_time_out)));
                        } else {
                            // Any code other than the timeout is turned into text by
                            // ErrorMessageFormatter, under the stop-record heading.
                            TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                    getResourceString(R.string.is_error_stop_record),
                                    code));
                        }
                    }
                });

            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Stops recording with no callback, so any failure goes unreported.
     */
    private void clearCallback(boolean error) {
        CameraManager.getInstance().stopRecording(null);
    }

    /**
     * Sets the camera mode and starts recording only after the mode change succeeds, so recording
     * never starts in the old mode.
     */
    private void switchCameraMode(int cameraMode) {
        CameraManager.getInstance().setCameraMode(cameraMode, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                registerCallback();
            }

            @Override
            public void onFailure(final int code) {
                requestHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A timeout gets the switch-mode message plus the timeout text; any other
                        // code gets the plain message, without the code.
                        if (code == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_switch_cam_mode),
                                    getResourceString(R.string.is_error_time_out)));
                        } else {
                            TipsList.postInfo(getResourceString(R.string.is_error_switch_cam_mode));
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the idle look, which makes the next click send a start request. It is synchronized with
     * showRunningState, which shares the same views.
     */
    private synchronized void showIdleState() {
        if (isRunning) {
            startJourneyButton.setText(R.string.action_start);
            // If previous state is running, then we need register error callback to check is error happened when recording.
            if (startJourneyButton.getBackgroundResource() == R.drawable.btn_pause_action_selector) {
                // The stop-record check is registered only when auto record is on, the card has
                // nonzero capacity and the record status is nonzero.
                if (CameraManager.getInstance().isAutoRecordOn() &&
                        CameraManager.getInstance().getTotalCapacity() != 0 &&
                        CameraManager.getInstance().getRecordStatus() != 0) {
                    registerErrorCallback();
                }
            }
        } else {
            startJourneyButton.setText(R.string.action_continue);
        }
        // Both controls are reset together so that the two onClick branches agree on sending a
        // start next.
        startJourneyButton.setBackgroundResource(R.drawable.btn_common_selector);
        startJourneyButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_start, 0, 0, 0);
        startActionButton.setImageResource(R.drawable.btn_start_running_selector);
    }

    /**
     * Sets the pause background and stop image; onClick treats both as "send stop".
     */
    private synchronized void showRunningState() {
        startJourneyButton.setText(R.string.action_pause);
        startJourneyButton.setBackgroundResource(R.drawable.btn_pause_action_selector);
        startJourneyButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_pause, 0, 0, 0);
        startActionButton.setImageResource(R.drawable.btn_stop_running_selector);
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the fragment alive; once it is
     * collected, replies are dropped.
     */
    private static class RequestHandler extends Handler {
        WeakReference<JourneyFragment> activity;

        RequestHandler(JourneyFragment activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            JourneyFragment journeyFragment = this.activity.get();
            if (journeyFragment != null) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                // Only 200 and CameraManager.ERROR_TIMEOUT are acted on. Any other result code
                // just re-enables the buttons, leaving the look the click gave them.
                int resultCode = data.getInt("resultCode");
                switch (msg.what) {
                    case 0:
                        if (resultCode == 200) {
                            // The execute code comes from the stored request object, not from the
                            // message bundle.
                            int code = journeyFragment.startRequest.getExecuteCode();
                            // 0 and 5 are the accepted execution codes
                            if (code == 0 || code == 5) {
                                // On acceptance with auto record on: a zero total capacity only
                                // posts the no-SD-card tip; camera mode 0 is switched to 1, which
                                // then starts recording; otherwise recording starts unless the
                                // record status is already 1.
                                journeyFragment.showRunningState();
                                if (CameraManager.getInstance().isAutoRecordOn()) {
                                    if (CameraManager.getInstance().getTotalCapacity() == 0) {
                                        TipsList.postInfo(journeyFragment.getResourceString(R.string.drone_state_no_sd_card));
                                    } else if (CameraManager.getInstance().getCameraMode() == 0) {
                                        journeyFragment.switchCameraMode(1);
                                    } else {
                                        if (CameraManager.getInstance().getRecordStatus() != 1) {
                                            journeyFragment.registerCallback();
                                        }
                                    }
                                }
                                // The gimbal stays locked while a journey runs; each stop reply
                                // and onDestroyView unlock it.
                                journeyFragment.setGimbalEnabled(false);

                            } else {
                                // A rejected start returns to idle and shows the formatted error
                                // with the execute code.
                                journeyFragment.showIdleState();
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(journeyFragment.context,
                                        journeyFragment.getResourceString(R.string.is_error_start_journey),
                                        journeyFragment.startRequest.getExecuteCode()));
                            }
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                            // On a timeout the panel returns to idle so the user can try the start
                            // again.
                            journeyFragment.showIdleState();
                            TipsList.postInfo(String.format("%s,%s", journeyFragment.getResourceString(R.string.is_error_start_journey),
                                    journeyFragment.getResourceString(R.string.is_error_time_out)));
                        }
                        // Runs for every start reply, after the look has been set, so the next
                        // click reads the updated background and image.
                        journeyFragment.startJourneyButton.setEnabled(true);
                        journeyFragment.startActionButton.setEnabled(true);
                        break;
                    case 1:
                        if (resultCode == 200) {
                            // Same codes as the start reply, with the meaning flipped: acceptance
                            // goes idle, and rejection or timeout stays running.
                            int code = journeyFragment.stopRequest.getExecuteCode();
                            if (code == 0 || code == 5) {
                                // After the stop is accepted, and under the same auto-record,
                                // capacity and status checks as showIdleState, the stop-record
                                // check is registered.
                                journeyFragment.showIdleState();
                                if (CameraManager.getInstance().isAutoRecordOn()) {
                                    if (CameraManager.getInstance().getTotalCapacity() != 0 &&
                                            CameraManager.getInstance().getRecordStatus() != 0) {
                                        journeyFragment.registerErrorCallback();
                                    }
                                }
                            } else {
                                journeyFragment.showRunningState();
                                TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(journeyFragment.context,
                                        journeyFragment.getResourceString(R.string.is_error_stop_journey),
                                        journeyFragment.stopRequest.getExecuteCode()));
                            }
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                            journeyFragment.showRunningState();
                            TipsList.postInfo(String.format("%s,%s", journeyFragment.getResourceString(R.string.is_error_stop_journey),
                                    journeyFragment.getResourceString(R.string.is_error_time_out)));
                        }
                        journeyFragment.startJourneyButton.setEnabled(true);
                        journeyFragment.startActionButton.setEnabled(true);
                        // The gimbal is unlocked on every stop reply, including rejection and
                        // timeout.
                        journeyFragment.setGimbalEnabled(true);
                        break;
                    case 2:
                        if (resultCode == 200) {
                            // The status reply sends the close broadcast only for a 200 reply
                            // whose execute code is neither 0 nor 5.
                            int code = journeyFragment.statusRequest.getExecuteCode();
                            if (code != 0 && code != 5) {
                                // This local broadcast goes only to receivers in this app process.
                                LocalBroadcastManager.getInstance(journeyFragment.context)
                                        .sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_JOURNEY_UI"));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Static with a weak reference, like RequestHandler; it applies DroneState snapshots to the
     * controls.
     */
    private static class StateHandler extends Handler {
        WeakReference<JourneyFragment> activity;

        StateHandler(JourneyFragment activity) {
            this.activity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            JourneyFragment journeyFragment = this.activity.get();
            if (journeyFragment != null) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                data.getInt("resultCode");
                if (msg.what == 4) {
                    DroneState.getInstance().isConnected();
                    DroneState.getInstance().getBattery();
                    DroneState.getInstance().getGcsState();
                    DroneState.getInstance().getOrientation();
                    DroneState.getInstance().getAltitude();
                    DroneState.getInstance().getCameraStatus();
                    DroneState.getInstance().getBatteryStatus();
                    // The state is stored in journeyState before the check below, so onDestroyView
                    // still sees 10 after the early return.
                    int state = DroneState.getInstance().getState();
                    int journeyStatus = DroneState.getInstance().getJourneyStatus();
                    journeyFragment.journeyState = state;
                    // State 10 sends the close broadcast and returns, leaving the buttons and bars
                    // as they were.
                    if (state == 10) {
                        LocalBroadcastManager.getInstance(journeyFragment.context)
                                .sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_JOURNEY_UI"));
                        return;
                    }
                    // Status 2 shows the running look and locks both bars. Statuses 3 and 4 clear
                    // the paused flag and unlock both bars. Status 1 shows idle and locks only the
                    // distance bar when isRunning is false. Any other status changes nothing.
                    switch (journeyStatus) {
                        case 1:
                            // After a status 2 has set isRunning false, a status 1 keeps the
                            // distance bar locked but lets the speed bar change, and showIdleState
                            // then labels the button "continue".
                            if (journeyFragment.isRunning) {
                                journeyFragment.distanceSeekBar.setEnabled(true);
                                journeyFragment.speedSeekBar.setEnabled(true);
                            } else {
                                journeyFragment.distanceSeekBar.setEnabled(false);
                                journeyFragment.speedSeekBar.setEnabled(true);
                            }
                            journeyFragment.showIdleState();
                            break;
                        case 2:
                            journeyFragment.isRunning = false;
                            journeyFragment.distanceSeekBar.setEnabled(false);
                            journeyFragment.speedSeekBar.setEnabled(false);
                            journeyFragment.showRunningState();
                            break;
                        case 3:
                        case 4:
                            journeyFragment.isRunning = true;
                            journeyFragment.distanceSeekBar.setEnabled(true);
                            journeyFragment.speedSeekBar.setEnabled(true);
                            journeyFragment.showIdleState();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof DroneState) {
            stateHandler.obtainMessage(4).sendToTarget();
        } else if (observable instanceof StatusNotifier) {
            // The data is unboxed to int; a null payload throws NullPointerException, and a
            // non-Integer payload throws ClassCastException.
            updateUnits((int)data);
        }
    }

    /**
     * Maps progress to metres with an offset of 10: progress 0 gives 10 and progress 80 gives 90,
     * the ends shown by the updateUnits labels.
     */
    private class DistanceSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so changes made in code also update the distance.
            distance = progress + 10;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Maps progress to speed with an offset of 1: progress 0 gives 1 and progress 4 gives 5,
     * matching the min and max speed labels.
     */
    private class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            speed = progress + 1;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class FlyingAngleSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Slides the detail panel right by its own width, then slides the simple panel in from its own
     * width. Each step takes 250 ms, so the swap takes 500 ms.
     */
    private void showSimplePanel() {
        // Widths are read when the method is called; a panel that has not been laid out has width
        // 0 and does not move.
        ObjectAnimator hideAnimation = ObjectAnimator.ofFloat(detailContainer,
                "translationX",
                0,
                detailContainer.getWidth());
        hideAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE keeps the detail panel's layout space while it is off screen, and the
                // panel takes no touches.
                detailContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setDuration(250);

        ObjectAnimator showAnimation = ObjectAnimator.ofFloat(simpleContainer,
                "translationX",
                simpleContainer.getWidth(),
                0);
        showAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible as its slide begins, after the detail panel has finished leaving,
                // so the two never overlap on screen.
                simpleContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnimation.setDuration(250);

        AnimatorSet animatorSet = new AnimatorSet();
        // Played in sequence rather than together, so the hide ends before the show starts.
        animatorSet.playSequentially(hideAnimation, showAnimation);
        animatorSet.start();
    }

    /**
     * Mirrors showSimplePanel: the simple panel slides out by its width, then the detail panel
     * slides back in to translation 0.
     */
    private void showDetailPanel() {
        ObjectAnimator hideAnimation = ObjectAnimator.ofFloat(simpleContainer,
                "translationX",
                0,
                simpleContainer.getWidth());
        hideAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only when its slide ends, so it stays visible while moving off screen.
                simpleContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setDuration(250);

        ObjectAnimator showAnimation = ObjectAnimator.ofFloat(detailContainer,
                "translationX",
                detailContainer.getWidth(),
                0);
        showAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at the start of its slide so it is seen coming in from the right.
                detailContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnimation.setDuration(250);

        AnimatorSet animatorSet = new AnimatorSet();
        // The sequence ensures the two panels never slide at the same time.
        animatorSet.playSequentially(hideAnimation, showAnimation);
        animatorSet.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unlocks the gimbal so the host's control is not left disabled after this view goes away
        // mid-journey.
        setGimbalEnabled(true);
        if (CameraManager.getInstance().isAutoRecordOn()) {
            // With auto record on, recording is stopped when the last journey status was 2
            // (isRunning false) or the drone state was 10.
            if (!isRunning || journeyState == 10) {
                clearCallback(true);
            }
        }
    }

    /**
     * Mode 0 takes the metric labels from resources. Mode 1 converts the ends 10 and 90 m and 1
     * and 5 m/s with metersToFeet and prints them with %d. Any other mode leaves all labels
     * unchanged.
     */
    private void updateUnits(int unit) {
        switch (unit) {
            case 0:
                minDistanceUnit.setText(getResourceString(R.string.param_distance_min));
                maxDistanceUnit.setText(getResourceString(R.string.param_distance_max));
                minSpeedUnit.setText(getResourceString(R.string.param_speed_min));
                maxSpeedUnit.setText(getResourceString(R.string.param_speed_max));
                // The seek bars get the mode and unit text, so they can show their own values in
                // the chosen unit.
                distanceSeekBar.setDisplayFormat(0, getResourceString(R.string.unit_m));
                speedSeekBar.setDisplayFormat(0, getResourceString(R.string.unit_m_s));
                break;
            case 1:
                minDistanceUnit.setText(String.format(Locale.getDefault(), "%d%s",
                        UnitConverter2.metersToFeet(10), getResourceString(R.string.unit_ft)));
                maxDistanceUnit.setText(String.format(Locale.getDefault(), "%d%s",
                        UnitConverter2.metersToFeet(90), getResourceString(R.string.unit_ft)));
                minSpeedUnit.setText(String.format(Locale.getDefault(), "%d%s",
                        UnitConverter2.metersToFeet(1), getResourceString(R.string.unit_ft_s)));
                maxSpeedUnit.setText(String.format(Locale.getDefault(), "%d%s",
                        UnitConverter2.metersToFeet(5), getResourceString(R.string.unit_ft_s)));
                distanceSeekBar.setDisplayFormat(1, getResourceString(R.string.unit_ft));
                speedSeekBar.setDisplayFormat(1, getResourceString(R.string.unit_ft_s));
                break;
            default:
                break;
        }
    }

    /**
     * Enables or disables the gimbal pitch view of the hosting activity.
     */
    private void setGimbalEnabled(boolean enabled) {
        if (isActivityAlive()) {
            // Searched in the activity's view tree, because the gimbal view is not part of this
            // fragment's layout.
            View gimbal = getActivity().findViewById(R.id.pv_gimbal_seekbar);
            // A host layout without this id is skipped. A view with this id that is not a
            // GimbalPitchView throws ClassCastException.
            if (gimbal != null) {
                ((GimbalPitchView)gimbal).setEnable(enabled);
            }
        }
    }
}
