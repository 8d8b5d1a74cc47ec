/*
 * Fragment for setting up an orbit around a point and starting, pausing or continuing it: seek
 * bars and radio buttons fill the radius, speed and direction fields, and two start controls (a
 * detailed text button and a compact image button) share one click path. A fresh start runs three
 * requests in a row, each answered on CommandResultHandler: read telemetry (what 3), save and
 * upload it as a waypoint (what 2), then send the start command (what 0). Observer updates from
 * DroneState and StatusNotifier are posted to StatusHandler, which refreshes the readouts and the
 * button state on the handler's thread. The start and stop choice rests on the current button
 * background or image, so the show*State methods and the request handlers must keep those in step.
 */
package com.fentarel.android.ob.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.WaypointStorage;
import com.fentarel.android.ob.activity.fragment.OribitPoiGuideFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.event.StatusNotifier;
import com.fentarel.android.ob.map.model.MapLocation;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.UnitConverter;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.MyTextView;
import com.fentarel.android.ob.view.NumberSeekBar;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.AttitudeRequest;
import com.fentarel.android.sdk.command.QuadValueRequestB;
import com.fentarel.android.sdk.command.SensorConfigRequest;
import com.fentarel.android.sdk.command.TelemetryResponse;
import com.fentarel.android.sdk.command.WaypointRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class OribitPoiSettingsFragment extends BaseFragment implements Observer {
    /**
     * Orbit radius sent with start and stop; begins at 5 to match RadiusSeekListener, where
     * progress 0 maps to 5.
     */
    private int radius = 5;
    /**
     * Orbit speed sent with start and stop; begins at 1 above progress 0, as SpeedSeekListener
     * computes progress + 1, so the initial 3 matches progress 2.
     */
    private int speed = 3;
    /**
     * 1 for left and 0 for right, as set by RotateGroupListener; starts at 1 to agree with
     * resetControls checking the left button.
     */
    private int rotateDirection = 1;
    /**
     * Nothing in this class assigns it, so start and stop always send 0 here.
     */
    private int heightOffset = 0;
    private Button helpButton;
    private Button foldMenuButton;
    private RadioGroup rotateGroup;
    private RadioButton leftRotateButton;
    private RadioButton rightRotateButton;
    private NumberSeekBar speedSeekBar;
    private NumberSeekBar radiusSeekBar;
    private MyTextView startOrbitButton;
    private TextView radiusText;
    private TextView speedText;
    private ImageView directionImage;
    private LinearLayout runningContainer;
    private LinearLayout preparingContainer;
    private LinearLayout detailContainer;
    private LinearLayout simpleContainer;
    private ImageButton unfoldPoiButton;
    private MyImageButton startOrbitImageButton;
    private TextView minRadiusUnitText;
    private TextView maxRadiusUnitText;
    private TextView radiusUnitText;
    private TextView minSpeedUnitText;
    private TextView maxSpeedUnitText;
    private TextView speedUnitText;

    /**
     * Receives request results by message code: 0 start, 1 stop, 2 waypoint upload, 3 telemetry
     * read; built at field init, so it handles messages on the Looper of the thread that
     * constructs the fragment.
     */
    private CommandResultHandler commandHandler = new CommandResultHandler(this);
    /**
     * Each request is kept in a field so that the handler can read its return code after dispatch
     * answers with a message.
     */
    private QuadValueRequestB startRequest;
    private AttitudeRequest stopRequest;
    private WaypointRequest waypointRequest;
    private TelemetryResponse centerRequest;
    private SensorConfigRequest closeRequest;

    /**
     * Last state value read from DroneState, or -1 before any status arrives; onDestroyView tests
     * it for 10.
     */
    private int lastState = -1;
    /**
     * When true, a start tap sends the start command directly and skips the telemetry and waypoint
     * steps; StatusHandler sets it on status 2 and reads it on status 1 to pick the continue
     * layout over the start one.
     */
    private boolean paused = false;

    /**
     * Separate from commandHandler so observer updates (message 4 and unit posts) do not share
     * codes with request results.
     */
    private Handler statusHandler = new StatusHandler(this);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        resetControls();
    }

    /**
     * Puts both start controls into their "start" look and applies the saved unit mode, where a
     * missing preference gives 0 (metric).
     */
    private void resetControls() {
        leftRotateButton.setChecked(true);
        // onClick reads this background, and the simple start's image, to choose start or stop, so
        // they must begin as btn_common_selector and btn_start_running_selector for the first tap
        // to start.
        startOrbitButton.setBackgroundResource(R.drawable.btn_common_selector);
        startOrbitImageButton.setImageResource(R.drawable.btn_start_running_selector);

        int unit = PreferenceUtils.getInt("unite_setting_mode_key", 0);
        updateUnits(unit);
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_oribit_poi_set_argus);
    }

    @Override
    protected void initViews() {
        helpButton = (Button) findView(R.id.bt_help_tips);
        foldMenuButton = (Button) findView(R.id.bt_fold_menu);

        rotateGroup = (RadioGroup) findView(R.id.rg_rotate_group);
        leftRotateButton = (RadioButton) findView(R.id.rb_left_rotate);
        rightRotateButton = (RadioButton) findView(R.id.rb_right_rotate);

        speedSeekBar = (NumberSeekBar) findView(R.id.sb_flying_speed);
        radiusSeekBar = (NumberSeekBar) findView(R.id.sb_radius);

        startOrbitButton = (MyTextView) findView(R.id.bt_start_orbit_action);

        radiusText = (TextView) findView(R.id.tv_radius);
        speedText = (TextView) findView(R.id.tv_flying_speed);

        directionImage = (ImageView) findView(R.id.iv_oribit_direction);

        runningContainer = (LinearLayout) findView(R.id.ll_running_container);
        preparingContainer = (LinearLayout) findView(R.id.ll_preparing_container);

        detailContainer = (LinearLayout) findView(R.id.ll_detail_container);
        simpleContainer = (LinearLayout) findView(R.id.ll_simple_container);
        unfoldPoiButton = (ImageButton) findView(R.id.ib_unfold_poi);
        startOrbitImageButton = (MyImageButton) findView(R.id.ib_start_oribit_action);

        minRadiusUnitText = (TextView) findView(R.id.tv_min_radius_unit);
        maxRadiusUnitText = (TextView) findView(R.id.tv_max_radius_unit);
        radiusUnitText = (TextView) findView(R.id.tv_radius_unit);
        minSpeedUnitText = (TextView) findView(R.id.tv_min_speed_unit);
        maxSpeedUnitText = (TextView) findView(R.id.tv_max_speed_unit);
        speedUnitText = (TextView) findView(R.id.tv_speed_unit);
    }

    @Override
    protected void bindListeners() {
        helpButton.setOnClickListener(this);
        foldMenuButton.setOnClickListener(this);
        startOrbitButton.setOnClickListener(this);

        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener());
        radiusSeekBar.setOnSeekBarChangeListener(new RadiusSeekListener());

        rotateGroup.setOnCheckedChangeListener(new RotateGroupListener());

        unfoldPoiButton.setOnClickListener(this);
        startOrbitImageButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.bt_fold_menu:
                if (isActivityAlive()) {
                    // isActivityAlive guards every case so that no animation or fragment change
                    // runs while the activity is going away.
                    foldDetailPanel();
                }
                break;
            case R.id.bt_help_tips:
                if (isActivityAlive()) {
                    ((HomePageActivity) getActivity())
                            .showFragment(OribitPoiGuideFragment.newInstance(false),
                                    R.id.top_container,
                                    R.animator.slide_vertical_bottom_in,
                                    R.animator.slide_vertical_bottom_out,
                                    "",
                                    true);
                }
                break;
            case R.id.bt_start_orbit_action:
                if (isActivityAlive()) {
                    // The background doubles as state: btn_common_selector is set by
                    // showStartState and showContinueState, so either of those means a start tap;
                    // btn_pause_action_selector or the waiting background means stop.
                    if (startOrbitButton.getBackgroundResource() == R.drawable.btn_common_selector) {
                        if (paused) {
                            startOrbit(radius, speed, rotateDirection, heightOffset);
                        } else {
                            requestCenter();
                        }
                    } else {
                        stopOrbit(radius, speed, rotateDirection, heightOffset);
                    }

                    // Disabled to block a second request while one is in flight; the handler cases
                    // re-enable it when the chain ends or fails.
                    startOrbitButton.setEnabled(false);

                    startOrbitButton.setText(R.string.action_wait);
                    // This background is replaced only when a show*State method runs; until then
                    // the check above no longer matches btn_common_selector.
                    startOrbitButton.setBackgroundResource(R.mipmap.ic_disable_bg);
                }
                break;
            case R.id.ib_start_oribit_action:
                if (isActivityAlive()) {
                    // Same start or stop choice as the text button, read from the image instead:
                    // btn_start_running_selector comes from showStartState and showContinueState,
                    // btn_stop_running_selector from showPauseState.
                    if (startOrbitImageButton.getImageResource() ==
                            R.drawable.btn_start_running_selector) {
                        if (paused) {
                            startOrbit(radius, speed, rotateDirection, heightOffset);
                        } else {
                            requestCenter();
                        }
                    } else {
                        stopOrbit(radius, speed, rotateDirection, heightOffset);
                    }

                    // Only the image button is disabled here; its image stays as it was until a
                    // result changes the state.
                    startOrbitImageButton.setEnabled(false);
                }
                break;
            case R.id.ib_unfold_poi:
                if (isActivityAlive()) {
                    unfoldDetailPanel();
                }
                break;
        }
    }

    private class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress 0 to speed 1, so progress 4 gives speed 5.
            speed = progress + 1;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress 0 to radius 5, so progress 10 gives radius 15.
            radius = progress + 5;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class RotateGroupListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            // Ids not in this switch leave rotateDirection unchanged.
            switch (checkedId) {
                case R.id.rb_left_rotate:
                    rotateDirection = 1;
                    break;
                case R.id.rb_right_rotate:
                    rotateDirection = 0;
                    break;
            }
        }
    }

    private void startOrbit(int radius, int speed, int rotateDirection, int heightOffset) {
        // The result comes back to commandHandler as message 0, where the return code is read from
        // this same request object.
        startRequest = new QuadValueRequestB(radius, speed, rotateDirection, heightOffset);
        RequestRouter.dispatch(context, startRequest, commandHandler.obtainMessage(0));
    }

    private void stopOrbit(int radius, int speed, int rotateDirection, int heightOffset) {
        // Stop carries the same four values as start; its result comes back as message 1.
        stopRequest = new AttitudeRequest(radius, speed, rotateDirection, heightOffset);
        RequestRouter.dispatch(context, stopRequest, commandHandler.obtainMessage(1));
    }

    private void uploadWaypoints() {
        // Reads the location saved by case 3 of CommandResultHandler, so this must run after that
        // save.
        MapLocation location = WaypointStorage.loadWaypoint(context);

        // Adds 255 to the stored roll before narrowing to short; a roll of 10 gives 265, and
        // values past 32767 wrap when cast.
        int waypointIndex = location.getRoll() + 255;

        // Passes the nine stored location values to the request in this order; the request's
        // argument order must match.
        waypointRequest = new WaypointRequest(location.getLatitude(),
                                              location.getLongitude(),
                                              location.getAccuracy(),
                                              location.getHeading(),
                                              location.getTilt(),
                                              location.getZoom(),
                                              location.getBearing(),
                                              location.getPitch(),
                                              (short) waypointIndex);
        // Result arrives as message 2, whose success starts the orbit.
        RequestRouter.dispatch(context, waypointRequest, commandHandler.obtainMessage(2));
    }

    private void requestCenter() {
        // First step of a fresh start; its result arrives as message 3, which saves the telemetry
        // and then uploads the waypoint.
        centerRequest = new TelemetryResponse();
        RequestRouter.dispatch(context, centerRequest,
                               commandHandler.obtainMessage(3));
    }

    private void registerCallback() {
        // Sets a result callback that ignores both outcomes; onDestroyView sets it back to null.
        CameraManager.getInstance().setResultCallback(new CameraManager.ResultCallback() {
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onSuccess() {
                //do nothing
            }
        });
    }

    private void registerRecordErrorListener() {
        // Camera callbacks may arrive on another thread, so the tip is posted onto commandHandler
        // before touching resources.
        CameraManager.getInstance().setRecordErrorCallback(new CameraManager.ResultCallback() {
            @Override
            public void onError(final int errorCode) {
                commandHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Error code 80002 adds the timeout text after the stop-record message;
                        // any other code shows the stop-record message alone.
                        if (errorCode == 80002) {
                            TipsList.postInfo(String.format("%s,%s",
                                                            getResourceString(R.string.is_error_stop_record),
                                                            getResourceString(R.string.is_error_time_out)));
                        } else {
                            TipsList.postInfo(getResourceString(R.string.is_error_stop_record));
                        }
                    }
                });
            }

            @Override
            public void onSuccess() {
                //do nothing
            }
        });
    }

    /**
     * Removes the record error callback regardless of the flag passed in.
     */
    private void clearCallback(boolean recordListerner) {
        CameraManager.getInstance().setRecordErrorCallback(null);
    }

    private void switchCameraMode(int mode) {
        // Switches the camera mode and, on success, installs the result callback; errors are
        // posted to commandHandler and shown as tips.
        CameraManager.getInstance().setCameraMode(mode, new CameraManager.ResultCallback() {
            @Override
            public void onError(final int errorCode) {

                commandHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // A timeout appends the timeout text after the switch-mode message; other
                        // errors show only the switch-mode message.
                        if (errorCode == CameraManager.ERROR_TIMEOUT) {
                            TipsList.postInfo(String.format("%s,%s",
                                                            getResourceString(R.string.is_error_switch_cam_mode),
                                                            getResourceString(R.string.is_error_time_out)));
                        } else {
                            TipsList.postInfo(getResourceString(R.string.is_error_switch_cam_mode));
                        }
                    }
                });
            }

            @Override
            public void onSuccess() {
                registerCallback();
            }
        });
    }

    /**
     * Idle look: text, background and image all say start, so the next tap on either control
     * begins a fresh start; settings stay visible and the running panel is hidden.
     */
    private synchronized void showStartState() {
        startOrbitButton.setText(R.string.action_start);
        startOrbitButton.setBackgroundResource(R.drawable.btn_common_selector);
        startOrbitButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_start, 0, 0, 0);

        startOrbitImageButton.setImageResource(R.drawable.btn_start_running_selector);

        preparingContainer.setVisibility(View.VISIBLE);
        runningContainer.setVisibility(View.GONE);
    }

    /**
     * Running look: the pause background and stop image make the next tap on either control send
     * stop.
     */
    private synchronized void showPauseState() {
        startOrbitButton.setText(R.string.action_pause);
        startOrbitButton.setBackgroundResource(R.drawable.btn_pause_action_selector);
        startOrbitButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_pause, 0, 0, 0);

        startOrbitImageButton.setImageResource(R.drawable.btn_stop_running_selector);

        preparingContainer.setVisibility(View.GONE);
        runningContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Stopped mid-orbit look: start background and image again, so the next tap starts, but the
     * running panel stays shown instead of the settings.
     */
    private synchronized void showContinueState() {
        startOrbitButton.setText(R.string.action_continue);
        startOrbitButton.setBackgroundResource(R.drawable.btn_common_selector);
        startOrbitButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_continue, 0, 0, 0);

        startOrbitImageButton.setImageResource(R.drawable.btn_start_running_selector);

        runningContainer.setVisibility(View.VISIBLE);
        preparingContainer.setVisibility(View.GONE);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof DroneState) {
            // Message 4 makes StatusHandler read a fresh snapshot from DroneState rather than
            // carrying the values in the message.
            statusHandler.obtainMessage(4).sendToTarget();
        } else if (o instanceof StatusNotifier) {
            final int mode = (int) arg;
            statusHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateUnits(mode);
                }
            });
        }
    }

    /**
     * A static nested class holding only a weak reference, so a pending message does not keep the
     * fragment alive; messages that arrive after it is collected are dropped.
     */
    private static class CommandResultHandler extends Handler {
        WeakReference<OribitPoiSettingsFragment> fragmentRef;

        CommandResultHandler(OribitPoiSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OribitPoiSettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                super.handleMessage(msg);
                Bundle data = msg.getData();
                // A missing key reads as 0, which matches neither 200 nor a timeout, so such a
                // message only re-enables the buttons.
                int resultCode = data.getInt("resultCode");

                // Every case except 5 re-enables both start buttons at its end, unless it has
                // sent the next request of the start sequence.
                switch (msg.what) {
                    case 0:
                        // 200 means the request completed; the command's own return code then
                        // decides, with 0 and 5 both treated as success.
                        if (resultCode == 200) {
                            int orbitPoiResult = fragment.startRequest.getReturnCode();

                            if (orbitPoiResult == 0 || orbitPoiResult == 5) {
                                // The orbit is running, so both controls switch to the stop
                                // action.
                                fragment.showPauseState();

                                // With auto-record on, recording needs a card: zero capacity shows
                                // a tip; camera mode 0 is first switched to 1; otherwise the
                                // result callback is set unless the record status is already 1.
                                if (CameraManager.getInstance().isAutoRecordOn()) {
                                    if (CameraManager.getInstance().getTotalCapacity() == 0) {
                                        TipsList.postInfo(fragment.getResourceString(R.string.drone_state_no_sd_card));
                                    } else {
                                        if (CameraManager.getInstance().getCameraMode() == 0) {
                                            fragment.switchCameraMode(1);
                                        } else {
                                            if (CameraManager.getInstance().getRecordStatus() != 1) {
                                                fragment.registerCallback();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The start command was rejected, so the controls return to the
                                // idle look and the error text includes the return code.
                                fragment.showStartState();
                                TipsList.postInfo(ErrorMessageFormatter.
                                        formatErrorMessage(fragment.context,
                                                           fragment.getResourceString(R.string.is_error_start_oribit_poi),
                                                           fragment.startRequest.getReturnCode()));
                            }
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                            // Timeout uses the same idle look with the timeout text; other non-200
                            // codes change nothing but the enabled flags below.
                            fragment.showStartState();
                            TipsList.postInfo(String.format("%s,%s",
                                                            fragment.getResourceString(R.string.is_error_start_oribit_poi),
                                                            fragment.getResourceString(R.string.is_error_time_out)));
                        }

                        fragment.startOrbitButton.setEnabled(true);
                        fragment.startOrbitImageButton.setEnabled(true);
                        break;
                    case 1:
                        if (resultCode == 200) {
                            int orbitPoiResult = fragment.stopRequest.getReturnCode();

                            // A successful stop leaves the running panel visible in the continue
                            // look.
                            if (orbitPoiResult == 0 || orbitPoiResult == 5) {
                                fragment.showContinueState();

                                // When auto-record is on and a card is present, a record status
                                // other than 0 installs the listener that reports a failed stop of
                                // recording.
                                if (CameraManager.getInstance().isAutoRecordOn() && CameraManager.getInstance().getTotalCapacity() != 0) {
                                    if (CameraManager.getInstance().getRecordStatus() != 0) {
                                        fragment.registerRecordErrorListener();
                                    }
                                }
                            } else {
                                // Stop rejected or timed out: the controls stay on the stop action
                                // so the user can try again.
                                fragment.showPauseState();
                                TipsList.postInfo(ErrorMessageFormatter.
                                        formatErrorMessage(fragment.context,
                                                           fragment.getResourceString(R.string.is_error_stop_oribit_poi),
                                                           fragment.stopRequest.getReturnCode()));
                            }
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                            fragment.showPauseState();
                            TipsList.postInfo(String.format("%s,%s",
                                                            fragment.getResourceString(R.string.is_error_stop_oribit_poi),
                                                            fragment.getResourceString(R.string.is_error_time_out)));
                        }

                        fragment.startOrbitButton.setEnabled(true);
                        fragment.startOrbitImageButton.setEnabled(true);
                        break;
                    case 2:
                        if (resultCode == 200) {
                            // Waypoint upload counts as success on return code 1, unlike the 0 or
                            // 5 of the other commands.
                            if (fragment.waypointRequest.getReturnCode() == 1) {
                                // Next step of the start chain; this break skips the re-enable
                                // below, so the buttons stay disabled until message 0 arrives.
                                fragment.startOrbit(fragment.radius,
                                                    fragment.speed,
                                                    fragment.rotateDirection,
                                                    fragment.heightOffset);
                                break;
                            } else {
                                // Failure anywhere in the chain returns to the idle look and
                                // re-enables the buttons, so the user restarts from telemetry.
                                fragment.showStartState();
                                TipsList.postInfo(ErrorMessageFormatter.
                                        formatErrorMessage(fragment.context,
                                                           fragment.getResourceString(R.string.is_error_upload_waypoint),
                                                           fragment.waypointRequest.getReturnCode()));
                            }
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                            fragment.showStartState();
                            TipsList.postInfo(String.format("%s,%s",
                                                            fragment.getResourceString(R.string.is_error_upload_waypoint),
                                                            fragment.getResourceString(R.string.is_error_time_out)));
                        }

                        fragment.startOrbitButton.setEnabled(true);
                        fragment.startOrbitImageButton.setEnabled(true);
                        break;
                    case 3:
                        if (resultCode == 200) {
                            // Telemetry read counts as success only on return code 0.
                            if (fragment.centerRequest.getReturnCode() == 0) {
                                float roll = fragment.centerRequest.getRoll();
                                float pitch = fragment.centerRequest.getPitch();
                                float yaw = fragment.centerRequest.getYaw();
                                float thrust = fragment.centerRequest.getThrust();
                                float accelX = fragment.centerRequest.getAccelX();
                                float accelY = fragment.centerRequest.getAccelY();
                                float accelZ = fragment.centerRequest.getAccelZ();

                                short gpsStatus = fragment.centerRequest.getGpsStatus();
                                short sampleCount = fragment.centerRequest.getSampleCount();

                                // Builds the stored location from the nine telemetry values in
                                // this order; uploadWaypoints reads it back through
                                // WaypointStorage.
                                MapLocation location = new MapLocation(roll, pitch, yaw, thrust, accelX, accelY,
                                                                       accelZ, gpsStatus, sampleCount);
                                WaypointStorage.saveWaypoint(fragment.context, location);

                                // This break also skips the re-enable, as the chain continues with
                                // the waypoint upload.
                                fragment.uploadWaypoints();
                                break;
                            } else {
                                fragment.showStartState();
                                TipsList.postInfo(ErrorMessageFormatter.
                                        formatErrorMessage(fragment.context,
                                                           fragment.getResourceString(R.string.is_error_get_center_coordinate),
                                                           fragment.centerRequest.getReturnCode()));
                            }
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                            fragment.showStartState();
                            TipsList.postInfo(String.format("%s,%s",
                                                            fragment.getResourceString(R.string.is_error_get_center_coordinate),
                                                            fragment.getResourceString(R.string.is_error_time_out)));
                        }

                        fragment.startOrbitButton.setEnabled(true);
                        fragment.startOrbitImageButton.setEnabled(true);
                        break;
                    case 4:

                        if (resultCode == 200) {
                            // Reads the stop request's return code: 0 or 5 returns to the idle
                            // look and any other code keeps the running look.
                            int orbitPoiResult = fragment.stopRequest.getReturnCode();

                            if (orbitPoiResult == 0 || orbitPoiResult == 5) {
                                fragment.showStartState();
                            } else {
                                fragment.showPauseState();
                            }
                        } else if (resultCode == 80002) {
                            fragment.showPauseState();
                            TipsList.postInfo(String.format("%s,%s",
                                                            fragment.getResourceString(R.string.is_error_end_oribit_poi),
                                                            fragment.getResourceString(R.string.is_error_time_out)));

                        }

                        fragment.startOrbitButton.setEnabled(true);
                        fragment.startOrbitImageButton.setEnabled(true);
                        break;
                    case 5:
                        // Unlike the other cases, this one does not touch the buttons; a return
                        // code other than 0 or 5 asks the host, by local broadcast, to close the
                        // orbit UI.
                        if (resultCode == 200) {
                            int closeResult = fragment.closeRequest.getReturnCode();
                            if (closeResult != 0 && closeResult != 5) {

                                LocalBroadcastManager.
                                        getInstance(fragment.context).
                                        sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_ORIBIT_POI_UI"));
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs observer work on its own Looper thread and holds the fragment weakly, like
     * CommandResultHandler.
     */
    private static class StatusHandler extends Handler {
        WeakReference<OribitPoiSettingsFragment> fragmentRef;

        StatusHandler(OribitPoiSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OribitPoiSettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 4:
                        // All values are read from the DroneState singleton when the message is
                        // handled, not when update was called.
                        float radius = DroneState.getInstance().getRadius();
                        float offset = DroneState.getInstance().getHeightOffset();
                        float centerRadius = DroneState.getInstance().getCenterRadius();
                        float direction = DroneState.getInstance().getDirection();
                        float speed = DroneState.getInstance().getSpeed();
                        float speedLimit = DroneState.getInstance().getSpeedLimit();
                        float altLimit = DroneState.getInstance().getAltitudeOffset();
                        int state = DroneState.getInstance().getState();
                        int status = DroneState.getInstance().getStatus();

                        fragment.lastState = state;
                        // State 10 closes the orbit UI by local broadcast and skips every view
                        // update below.
                        if (state == 10) {
                            LocalBroadcastManager.
                                    getInstance(fragment.context).
                                    sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_ORIBIT_POI_UI"));
                        } else {
                            // Mode 0 shows the values as read and mode 1 runs both through
                            // metersToFeet; any other mode leaves the text unchanged.
                            int mode = PreferenceUtils.getInt("unite_setting_mode_key", 0);
                            switch (mode) {
                                case 0:
                                    fragment.radiusText.setText(String.format(Locale.getDefault(), "%.1f", radius));
                                    fragment.speedText.setText(String.format(Locale.getDefault(), "%.1f", speed));
                                    break;
                                case 1:
                                    fragment.radiusText.setText(String.format(Locale.getDefault(), "%.1f", UnitConverter.metersToFeet(radius)));
                                    fragment.speedText.setText(String.format(Locale.getDefault(), "%.1f", UnitConverter.metersToFeet(speed)));
                                    break;
                            }

                            // The float direction is truncated to int, so 0.9 reads as 0 (right);
                            // values other than 0 and 1 leave the image as it was.
                            switch ((int) direction) {
                                case 0: // right rotate
                                    fragment.directionImage.setImageResource(R.mipmap.ic_right_rotate_pressed);
                                    break;
                                case 1: // left rotate
                                    fragment.directionImage.setImageResource(R.mipmap.ic_left_rotate_pressed);
                                    break;
                            }

                            // Status 1 shows start or continue depending on paused; 2 marks the
                            // orbit as paused and shows the stop action; 3 and 4 show continue;
                            // others leave the buttons unchanged.
                            switch (status) {
                                case 1:
                                    if (fragment.paused) {
                                        fragment.showContinueState();
                                    } else {
                                        fragment.showStartState();
                                    }
                                    break;
                                case 2:
                                    fragment.paused = true;
                                    fragment.showPauseState();
                                    break;
                                case 3:
                                case 4:
                                    fragment.showContinueState();
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        CameraManager.getInstance().setResultCallback(null);

        // The record error callback is cleared only with auto-record on and either the paused flag
        // set or last state 10.
        if (CameraManager.getInstance().isAutoRecordOn()) {
            if (paused || lastState == 10) {
                clearCallback(true);
            }
        }
    }

    /**
     * Slides the detail panel right by its own width, then slides the compact panel in from the
     * right; the widths are read now, so an unmeasured view with width 0 does not move.
     */
    private void foldDetailPanel() {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(detailContainer,
                                                      "translationX",
                                                      0f,
                                                      detailContainer.getWidth());
        anim1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only after the slide ends so it stays visible while moving; INVISIBLE
                // keeps its layout space and so its width for the unfold.
                detailContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim1.setInterpolator(new AccelerateDecelerateInterpolator());
        anim1.setDuration(250);

        ObjectAnimator anim3 = ObjectAnimator.ofFloat(simpleContainer,
                                                      "translationX",
                                                      simpleContainer.getWidth(),
                                                      0f);
        anim3.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible when its slide begins, as it may still be INVISIBLE from an earlier
                // unfold.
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
        anim3.setInterpolator(new AccelerateDecelerateInterpolator());
        anim3.setDuration(250);

        AnimatorSet set = new AnimatorSet();
        // Run one after the other, 250 ms each, so the whole fold takes 500 ms.
        set.playSequentially(anim1, anim3);
        set.start();
    }

    /**
     * Mirror of foldDetailPanel: the compact panel slides out to the right, then the detail panel
     * slides back in to zero offset.
     */
    private void unfoldDetailPanel() {
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(simpleContainer,
                                                      "translationX",
                                                      0f,
                                                      simpleContainer.getWidth());
        anim2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden after its slide so that the detail panel alone takes the space.
                simpleContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim2.setInterpolator(new AccelerateDecelerateInterpolator());
        anim2.setDuration(250);

        ObjectAnimator anim4 = ObjectAnimator.ofFloat(detailContainer,
                                                      "translationX",
                                                      detailContainer.getWidth(),
                                                      0f);
        anim4.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Shown when its slide starts, undoing the INVISIBLE set by foldDetailPanel.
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
        anim4.setInterpolator(new AccelerateDecelerateInterpolator());
        anim4.setDuration(250);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(anim2, anim4);
        set.start();
    }

    /**
     * Sets the unit labels and seek bar display format for mode 0 (metric) or mode 1 (feet); any
     * other mode leaves the current labels in place.
     */
    private void updateUnits(int mode) {
        switch (mode) {
            case 0:
                // Metric bounds come from resource strings, so they must agree with the ranges the
                // seek listeners compute.
                minRadiusUnitText.setText(getResourceString(R.string.param_radius_min));
                maxRadiusUnitText.setText(getResourceString(R.string.param_radius_max));
                radiusUnitText.setText(getResourceString(R.string.unit_m));
                minSpeedUnitText.setText(getResourceString(R.string.param_speed_min));
                maxSpeedUnitText.setText(getResourceString(R.string.param_speed_max));
                speedUnitText.setText(getResourceString(R.string.unit_m_s));

                radiusSeekBar.setDisplayFormat(0, getResourceString(R.string.unit_m));
                speedSeekBar.setDisplayFormat(0, getResourceString(R.string.unit_m_s));
                break;
            case 1:
                // Feet bounds are computed from the metric limits of 5 and 90 for radius and 1 and
                // 5 for speed; %d needs an integral value, so these metersToFeet calls must return
                // an integer type.
                minRadiusUnitText.setText(String.format(Locale.getDefault(),
                                                        "%d%s",
                                                        UnitConverter.metersToFeet(5),
                                                        getResourceString(R.string.unit_ft)));
                maxRadiusUnitText.setText(String.format(Locale.getDefault(),
                                                        "%d%s",
                                                        UnitConverter.metersToFeet(90),
                                                        getResourceString(R.string.unit_ft)));
                radiusUnitText.setText(getResourceString(R.string.unit_ft));
                minSpeedUnitText.setText(String.format(Locale.getDefault(),
                                                       "%d%s",
                                                       UnitConverter.metersToFeet(1),
                                                       getResourceString(R.string.unit_ft)));
                maxSpeedUnitText.setText(String.format(Locale.getDefault(),
                                                       "%d%s",
                                                       UnitConverter.metersToFeet(5),
                                                       getResourceString(R.string.unit_ft)));
                // Speed is shown in feet per second, matching the metersToFeet conversion
                // StatusHandler applies to speed in mode 1.
                speedUnitText.setText(getResourceString(R.string.unit_ft_s));

                radiusSeekBar.setDisplayFormat(1, getResourceString(R.string.unit_ft));
                speedSeekBar.setDisplayFormat(1, getResourceString(R.string.unit_ft_s));
                break;
        }
    }
}
