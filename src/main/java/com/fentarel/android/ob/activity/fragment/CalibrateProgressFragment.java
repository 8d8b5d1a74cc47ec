/*
 * Drives a controller calibration screen. A Timer polls the drone service every 150 ms for raw
 * stick and wheel readings, and a Handler carries each reading to its own thread, where it is
 * scaled to 0–200 with 100 as center and drawn on paired up/down progress bars. While
 * UsbControllerHelper reports ready, each axis also records the distinct values it has seen, and
 * the Next button turns on once all five axes have changed at least twice and been recorded below
 * center. Button clicks and dialogs schedule one-shot timer tasks that enable, disable or switch
 * remote control. The helper's status callbacks come back as handler messages 4, 5 and 6, which
 * show the completed state, leave the screen, or push the completion fragment, and local
 * connection broadcasts can also pop the screen, either at once or on the next resume.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.command.ShortArrayQueryCommand;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.JoystickCurves;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds five parallel sets of per-axis state: value, last value, sample count, flags, sample list,
 * max and min. The handler updates these on its thread; the poll response callback writes only the
 * raw reading fields.
 */
public class CalibrateProgressFragment extends BaseFragment {
    /**
     * Used as the back stack entry name when showProgressFragment adds a new instance; the
     * fragment is looked up by the literal tag string elsewhere.
     */
    public static String TAG = "CalibrateProgressFragment";
    //left wheel
    private TextView  leftWheelLeftText;
    private TextView  leftWheelRightText;
    private ProgressBar  leftWheelLeftBar;
    private ProgressBar  leftWheelRightBar;
    //up and down
    private TextView  topRockerValueText;
    private ProgressBar  topRockerUpBar;
    private ProgressBar  topRockerDownBar;
    private  TextView  bottomRockerValueText;
    //left and right
    private TextView  leftRockerValueText;
    private ProgressBar  leftRockerLeftBar;
    private ProgressBar  leftRockerRightBar;
    private TextView  rightRockerValueText;
    //up and down
    private TextView rightTopRockerValueText;
    private ProgressBar rightTopRockerUpBar;
    private ProgressBar rightTopRockerDownBar;
    private TextView rightBottomRockerValueText;
    //left and right
    private TextView rightLeftRockerValueText;
    private ProgressBar rightLeftRockerLeftBar;
    private ProgressBar rightLeftRockerRightBar;
    private TextView rightRightRockerValueText;
    //complete state
    private TextView nextHintText;
    private Button nextButton;

    /**
     * Shared by the repeating poll task and every one-shot CalibrationStepTask. It is created in
     * initViews and cancelled and set to null in onDestroyView, which is why the schedule calls
     * from dialogs and the receiver check it for null first.
     */
    private Timer pollTimer;
    private MessageDialog confirmDialog;
    /**
     * Set when a connected-device broadcast arrives. The receiver is only registered between
     * onResume and onPause, so the pop it asks for happens at the following onResume.
     */
    private boolean popPending;
    /**
     * Latest scaled readings on the 0 to 200 scale, with 100 as center, truncated from the double
     * that toRatio returns; written only while handling message 1.
     */
    private int topRockerValue;
    private int leftRockerValue;
    private int rightTopValue;
    private int rightLeftValue;
    private int leftWheelValue;
    /**
     * Besides naming steps, stepOne, stepFour, stepFive and stepSix are the message codes the
     * handler tests. The listener sends 4, 5 and 6 as literals, so those literals must stay equal
     * to these constants.
     */
    private final int stepOne = 1, stepTwo = 2, stepThree = 3, stepFour = 4, stepFive = 5, stepSix = 6;
    /**
     * Codes for CalibrationStepTask: stepStart enables remote control, stepMiddle disables it and
     * stepNone switches control.
     */
    private final int stepStart = 1,stepMiddle = 2,stepNone = 0;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; all view updates driven by polling and status callbacks pass through it.
     */
    private final ProgressHandler handler = new ProgressHandler(this);
    /**
     * Raw readings from the last successful poll, in the device's own units; written in the
     * response callback and read when message 1 is handled.
     */
    private int rawTopRocker = 0;
    private  int rawLeftRocker = 0;
    private  int rawLeftWheel = 0;
    private  int rawRightTopRocker = 0;
    private  int rawRightLeftRocker = 0;

    /**
     * Handles the boolean values for when a rocker is calibrated.
     */
    private int lastTopRockerValue = 0;
    /**
     * A sample count grows only when a reading differs from the previous recorded one, so a stick
     * held still adds nothing; two changes mark the axis calibrated.
     */
    private int topRockerSampleCount = 0;
    private int lastLeftRockerValue = 0;
    private int leftRockerSampleCount = 0;
    private boolean leftRockerCalibrated = false;
    private int lastRightTopValue = 0;
    private int rightTopSampleCount = 0;
    private boolean rightTopCalibrated = false;
    private int lastRightLeftValue = 0;
    private int rightLeftSampleCount = 0;
    private boolean rightLeftCalibrated = false;
    private int lastLeftWheelValue = 0;
    private int leftWheelSampleCount = 0;
    private boolean leftWheelCalibrated = false;
    private boolean topRockerCalibrated = false;

    /**
     * Every changed reading per axis since the last reset; max and min are recomputed from the
     * whole list on each change.
     */
    private List<Integer> topRockerValues = new ArrayList<Integer>();
    private List<Integer> leftRockerValues = new ArrayList<Integer>();
    private List<Integer> rightTopValues = new ArrayList<Integer>();
    private List<Integer> rightLeftValues = new ArrayList<Integer>();
    private List<Integer> leftWheelValues = new ArrayList<Integer>();

    /**
     * Extremes recorded while calibrating, on the 0–200 scale. onClick needs each one below 10 or
     * above 190 to switch control without asking. resetCalibration does not zero them.
     */
    private int topRockerMax = 0;
    private int topRockerMin = 0;
    private int leftRockerMax = 0;
    private int leftRockerMin = 0;
    private int rightTopMax = 0;
    private int rightTopMin = 0;
    private int rightLeftMax = 0;
    private int rightLeftMin = 0;
    private int leftWheelMax = 0;
    private int leftWheelMin = 0;

    /**
     * Keeps track if a rocker reached an extreme and if each rocker went below center.
     */
    private boolean extremeReached = false;
    /**
     * A min flag is set only when an axis records a change, from its second change on, while its
     * value is below 100; Next stays disabled until all five flags are set.
     */
    private boolean leftWheelMinReached = false;
    private boolean topRockerMinReached = false;
    private boolean leftRockerMinReached = false;
    private boolean rightTopMinReached = false;
    private boolean rightLeftMinReached = false;

    /**
     * Set when the close button was pressed, so that the settings screen is closed instead of
     * going back when remote control gets disabled.
     */
    private boolean exitRequested = false;

    /**
     * Each callback only posts a handler message (4, 5 or 6), so the view work it triggers runs on
     * the handler's thread whatever thread calls it.
     */
    private final UsbControllerHelper.RemoteControllerListener controllerListener = new UsbControllerHelper.RemoteControllerListener() {

        @Override
        public void onControlEnabled() {
            super.onControlEnabled();
            handler.sendEmptyMessage(4);
        }

        @Override
        public void onControlDisabled() {
            super.onControlDisabled();
            handler.sendEmptyMessage(5);
        }

        @Override
        public void onControlSwitched() {
            super.onControlSwitched();
            handler.sendEmptyMessage(6);
        }
    };



    public static CalibrateProgressFragment newInstance() {
        CalibrateProgressFragment fragment = new CalibrateProgressFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);
        return fragment;
    }
    @Override
    protected void initLayout() {
        inflateLayout(R.layout.calibration_second_layout);

    }
    @Override
    protected void initViews() {
        // Created only if missing; onDestroyView sets it to null, so a recreated view gets a fresh
        // timer.
        if (pollTimer == null) {
            pollTimer = new Timer();
        }
        bindViews();
        startPolling();

        // Show the completed state if the controller is already ready.
        if (UsbControllerHelper.getInstance().isReady()) {
            nextButton.setText(R.string.settings_rocker_calibration_completed);
            nextButton.setBackground(getResources().getDrawable(R.drawable.calibrate_complete_shape));
            // In ready state only enableNextIfCalibrated turns the button back on.
            nextButton.setEnabled(false);
            nextHintText.setText(R.string.settings_rocker_calibration_completed_note);
        }
    }
    private void bindViews(){
        leftWheelLeftText = (TextView) findView(R.id.tv_leftWheel_left);
        leftWheelRightText = (TextView) findView(R.id.tv_leftWheel_right);
        leftWheelLeftBar = (ProgressBar) findView(R.id.pro_leftWheel_left);
        leftWheelRightBar = (ProgressBar) findView(R.id.pro_leftWheel_right);
        topRockerValueText = (TextView) findView(R.id.tv_topRocker_value);
        topRockerUpBar = (ProgressBar) findView(R.id.pro_topRocker);
        topRockerDownBar = (ProgressBar) findView(R.id.pro_bottomRocker);
        bottomRockerValueText = (TextView) findView(R.id.tv_bottomRocker_value);
        leftRockerValueText = (TextView) findView(R.id.tv_leftRocker_value);
        leftRockerLeftBar = (ProgressBar) findView(R.id.pro_leftRocker);
        leftRockerRightBar = (ProgressBar) findView(R.id.pro_rightRocker);
        rightRockerValueText = (TextView) findView(R.id.tv_rightRocker_value);
        rightTopRockerValueText = (TextView) findView(R.id.tv_right_topRocker_value);
        rightTopRockerUpBar = (ProgressBar) findView(R.id.pro_right_topRocker);
        rightTopRockerDownBar = (ProgressBar) findView(R.id.pro_right_bottomRocker);
        rightBottomRockerValueText = (TextView) findView(R.id.tv_right_bottomRocker_value);
        rightLeftRockerValueText = (TextView) findView(R.id.tv_right_leftRocker_value);
        rightLeftRockerLeftBar = (ProgressBar) findView(R.id.pro_right_leftRocker);
        rightLeftRockerRightBar = (ProgressBar) findView(R.id.pro_right_rightRocker);
        rightRightRockerValueText = (TextView) findView(R.id.tv_right_rightRocker_value);
        nextHintText = (TextView) findView(R.id.tv_center_next);
        nextButton = (Button) findView(R.id.btn_calibration_next);

    }

    /**
     * Runs the poll task at a fixed rate, first after 10 ms and then every 150 ms, until the timer
     * is cancelled. If the fragment is not attached, nothing is scheduled and no readings arrive.
     */
    private void startPolling() {
        if (isAdded()) {
            pollTimer.scheduleAtFixedRate(new StickPollTask(), 10, 150);
        }
    }

    @Override
    protected void bindListeners() {
        // The fragment's own onClick handles Next, close and back; the status listener added here
        // is removed again in onDestroyView.
        nextButton.setOnClickListener(this);
        findView(R.id.ibtn_calibrate_close).setOnClickListener(this);
        findView(R.id.iv_calibrate_back).setOnClickListener(this);
        UsbControllerHelper.getInstance().addStatusListener(controllerListener);
    }
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        // Registered here and unregistered in onPause, so connection broadcasts are handled only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, filter);

        // Carries out a pop requested by an earlier connected-device broadcast, then clears the
        // request.
        if (popPending) {
            if (getFragmentManager() != null) getFragmentManager().popBackStack();
            popPending = false;
        }
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER".equals(action)) {
                // A disconnect is ignored unless the helper is ready. In that case any open
                // confirm dialog is closed, the screen is popped and the host is refreshed with 2.
                if (UsbControllerHelper.getInstance().isReady()) {
                    if (confirmDialog != null) {
                        confirmDialog.dismiss();
                    }
                    if (getFragmentManager() != null) getFragmentManager().popBackStack();
                    // Assumes the host activity is a HomePageActivity; the cast throws
                    // ClassCastException for any other host.
                    if (getActivity() != null){
                        ((HomePageActivity)getActivity()).refreshCalibration(2);
                        ((HomePageActivity)getActivity()).refreshSystemSettings();
                    }

                }
            } else if ("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE".equals(action)) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                // The pop is deferred to the next onResume, while remote control is disabled from
                // the timer thread 10 ms later.
                popPending = true;
                if (null != pollTimer) {
                    pollTimer.schedule(new CalibrationStepTask(stepMiddle),10);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
    }

    /**
     * Needs a calibrated flag and a below-center flag on all five axes. It never disables the
     * button; that is left to initViews, resetCalibration and message 4.
     */
    private void enableNextIfCalibrated() {
        if (topRockerCalibrated && topRockerMinReached && rightTopCalibrated && rightTopMinReached
                && leftRockerCalibrated && leftRockerMinReached && rightLeftCalibrated && rightLeftMinReached
                && leftWheelCalibrated && leftWheelMinReached) {
            nextButton.setBackground(getResources().getDrawable(R.drawable.shape_dark_green_rect));
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_calibration_next) {
            if (UsbControllerHelper.getInstance().isReady()) {
                // While calibrating, every axis's recorded maximum and minimum must each lie within
                // 10 of an end. If so, control is switched at once. Otherwise the user chooses between
                // restarting through resetCalibration and switching control anyway.
                if (isNearLimit(topRockerMax) && isNearLimit(leftRockerMax)
                        && isNearLimit(rightTopMax) && isNearLimit(rightLeftMax)
                        && isNearLimit(leftWheelMax)
                        && isNearLimit(topRockerMin) && isNearLimit(leftRockerMin)
                        && isNearLimit(rightTopMin) && isNearLimit(rightLeftMin)
                        && isNearLimit(leftWheelMin)) {
                    // Switches control from the timer thread after 10 ms.
                    pollTimer.schedule(new CalibrationStepTask(stepNone),10);
                } else {
                    // Positive button clears the recorded ranges to start over. Negative button
                    // switches control despite the ranges, first pushing a new progress screen if
                    // this one is hidden.
                    confirmDialog = new MessageDialog(getContext());
                    confirmDialog.setMessageRes(R.string.settings_rocker_completed_note);
                    confirmDialog.setPositiveButton(
                            getResources().getString(R.string.settings_rocker_calibrate_again),
                            view -> {
                                resetCalibration();
                                confirmDialog.dismiss();
                            }
                    );
                    confirmDialog.setNegativeButton(
                            getResources().getString(R.string.settings_rocker_repeat_calibrate),
                            view -> {
                                // If this fragment is hidden, a new progress screen is pushed
                                // first over the fragment tagged ControllerCalibrateFragment.
                                if (!isVisible()) {
                                    showProgressFragment();
                                }
                                if (null != pollTimer) pollTimer.schedule(new CalibrationStepTask(stepNone),10);
                                confirmDialog.dismiss();
                            }
                    );

                }
            } else {
                // Outside ready state, Next first checks whether any axis reads outside 95..105
                // inclusive, for example a stick resting at 110. If so, the user is warned and may
                // continue anyway.
                if (isNearCenter(topRockerValue)
                        || isNearCenter(leftRockerValue)
                        || isNearCenter(rightTopValue)
                        || isNearCenter(rightLeftValue)
                        || isNearCenter(leftWheelValue)) {

                    MessageDialog dialog = new MessageDialog(getContext());
                    dialog.setMessageRes(R.string.settings_rocker_calibration_next_warning);
                    dialog.setPositiveButton(
                            getResources().getString(R.string.settings_rocker_calibration_continue),
                            view -> onContinueClicked(dialog, view)
                    );
                    dialog.setNegativeButton(
                            getResources().getString(R.string.settings_rocker_calibration_leave),
                            view -> onLeaveClicked(dialog, view)
                    );
                } else {
                    // All axes lie within 95..105, so remote control is enabled from the timer
                    // thread after 10 ms.
                    pollTimer.schedule(new CalibrationStepTask(stepStart), 10);
                }
            }
        } else if (v.getId() == R.id.ibtn_calibrate_close || v.getId() == R.id.iv_calibrate_back) {
            // In ready state both close and back ask before disabling remote control. Only close
            // sets exitRequested, which message 5 uses to close the whole settings screen instead
            // of popping one level.
            if (UsbControllerHelper.getInstance().isReady()) {
                if (v.getId() == R.id.ibtn_calibrate_close) {
                    exitRequested = true;
                }
                MessageDialog dialog = new MessageDialog(getContext());
                dialog.setMessageRes(R.string.settings_rocker_cancel_calibrate);
                dialog.setPositiveButton(
                        getResources().getString(R.string.app_confirm),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!isVisible()) {
                                    showProgressFragment();
                                }
                                // Disables remote control 10 ms later on the timer thread.
                                if (null != pollTimer) pollTimer.schedule(new CalibrationStepTask(stepMiddle), 10);
                                dialog.dismiss();
                            }
                        }
                );
                dialog.setNegativeButton(
                        getResources().getString(R.string.app_cancel),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Cancelling drops the close request, so a later message 5 only
                                // pops this screen.
                                exitRequested = false;
                                dialog.dismiss();
                            }
                        }
                );
            } else if (v.getId() == R.id.iv_calibrate_back) {
                // Not ready: back just pops. Close stores 1 under "setting tab num", refreshes the
                // host with 1 and closes settings through it.
                if (getFragmentManager() != null) getFragmentManager().popBackStack();
            } else if (v.getId() == R.id.ibtn_calibrate_close) {
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).refreshCalibration(1);
                    PreferenceUtils.putInt("setting tab num", 1);
                    ((HomePageActivity)getActivity()).closeSettingsFragment();
                }
            }
        }
    }

    /**
     * Continue button of the off-center warning: the same enabling step as a direct Next with all
     * axes centered, after pushing a new progress screen if this one is hidden.
     */
    private void onContinueClicked(MessageDialog dialog, View view) {
        if (!isVisible()) {
            showProgressFragment();
        }
        if (null != pollTimer) pollTimer.schedule(new CalibrationStepTask(stepStart), 10);
        dialog.dismiss();
    }

    /**
     * Only dismisses the warning, leaving remote control as it was.
     */
    private static void onLeaveClicked(MessageDialog dialog, View view) {
        dialog.dismiss();
    }
    /**
     * Clears flags, counts, sample lists and the exit request, and disables Next. The max, min and
     * last-value fields are kept: max and min are recomputed from the emptied list at the next
     * recorded change, and a reading equal to the kept last value is not recorded.
     */
    private void resetCalibration() {
        topRockerCalibrated = false;
        leftRockerCalibrated = false;
        rightTopCalibrated = false;
        rightLeftCalibrated = false;
        leftWheelCalibrated = false;
        leftWheelMinReached = false;
        topRockerMinReached = false;
        leftRockerMinReached = false;
        rightTopMinReached = false;
        rightLeftMinReached = false;
        topRockerSampleCount = 0;
        leftRockerSampleCount = 0;
        rightTopSampleCount = 0;
        rightLeftSampleCount = 0;
        leftWheelSampleCount = 0;
        exitRequested = false;
        topRockerValues.clear();
        leftRockerValues.clear();
        rightTopValues.clear();
        rightLeftValues.clear();
        leftWheelValues.clear();
        extremeReached = false;
        nextButton.setBackground(getResources().getDrawable(R.drawable.calibrate_complete_shape));
        nextButton.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer stops polling and any pending step tasks. Clearing the handler
        // drops readings already posted, so none of them reach views that are gone.
        super.onDestroyView();
        if (null != pollTimer) {
            pollTimer.cancel();
            pollTimer = null;
        }
        UsbControllerHelper.getInstance().removeStatusListener(controllerListener);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Empty and without a super call, so the inherited save behaviour is skipped and nothing is
     * put in the bundle here.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    /**
     * Each run sends one query. The response copies curve1 entries 0–3 into the four stick raw
     * fields and curve2 entry 0 into the wheel, then posts message 1; a null result or context
     * skips that reading.
     */
    private class StickPollTask extends TimerTask {
        @Override
        public void run() {
            DroneClient.getInstance().sendRequest(new ShortArrayQueryCommand(), new ResponseHandler<Result<JoystickCurves>>() {

                @Override
                public void onSuccess(Result<JoystickCurves> result) {
                    super.onSuccess(result);
                    if (result == null) return;

                    JoystickCurves curves = result.getContext();

                    if (null != curves) {
                        // Expects at least four entries; a shorter array throws here inside the
                        // callback.
                        int[] rawValues = curves.getCurve1();
                        rawTopRocker = rawValues[0];
                        rawLeftRocker = rawValues[1];
                        rawRightTopRocker = rawValues[2];
                        rawRightLeftRocker = rawValues[3];

                        int[] wheelValues = curves.getCurve2();
                        rawLeftWheel = wheelValues[0];

                        // Only a signal: the handler reads the raw fields when it runs, so a later
                        // response can overwrite them before they are drawn.
                        handler.sendEmptyMessage(1);
                    }
                }
            });
        }
    }
    /**
     * Records a wheel reading only when it differs from the last recorded one. Example from a
     * fresh start with readings 100, 100, 96: 100 differs from the initial 0 and gives count 1,
     * the repeated 100 is skipped, and 96 gives count 2, marks the wheel calibrated and, being
     * below 100, sets leftWheelMinReached.
     */
    private void recordFirstStickRange() {
        if (lastLeftWheelValue != leftWheelValue) {
            lastLeftWheelValue = leftWheelValue;
            leftWheelValues.addAll(Arrays.asList(lastLeftWheelValue));

            leftWheelMax = Collections.max(leftWheelValues);
            leftWheelMin = Collections.min(leftWheelValues);
            leftWheelSampleCount += 1;

            if (leftWheelSampleCount >= 2) {
                leftWheelCalibrated = true;
                if (leftWheelValue < 100) {
                    leftWheelMinReached = true;
                }
            }
        }
    }
    /**
     * Same steps on rightLeftValue. A first change that happens to be below 100 does not set the
     * min flag, because the flag is only checked from the second change on.
     */
    private void recordSecondStickRange() {
        if (lastRightLeftValue != rightLeftValue) {
            lastRightLeftValue = rightLeftValue;
            rightLeftValues.addAll(Arrays.asList(lastRightLeftValue));

            rightLeftMax = Collections.max(rightLeftValues);
            rightLeftMin = Collections.min(rightLeftValues);
            rightLeftSampleCount += 1;

            if (rightLeftSampleCount >= 2) {
                rightLeftCalibrated = true;
                if (rightLeftValue < 100) {
                    rightLeftMinReached = true;
                }
            }
        }
    }

    /**
     * Same steps on rightTopValue. Max and min are recomputed over the whole list on every change,
     * so the work grows with the number of recorded changes.
     */
    private void recordThirdStickRange() {
        if (lastRightTopValue != rightTopValue) {
            lastRightTopValue = rightTopValue;
            rightTopValues.addAll(Arrays.asList(lastRightTopValue));

            rightTopMax = Collections.max(rightTopValues);
            rightTopMin = Collections.min(rightTopValues);
            rightTopSampleCount += 1;

            if (rightTopSampleCount >= 2) {
                rightTopCalibrated = true;
                if (rightTopValue < 100) {
                    rightTopMinReached = true;
                }
            }
        }
    }

    /**
     * Same steps on leftRockerValue.
     */
    private void recordFourthStickRange() {
        if (lastLeftRockerValue != leftRockerValue) {
            lastLeftRockerValue = leftRockerValue;
            leftRockerValues.addAll(Arrays.asList(lastLeftRockerValue));

            leftRockerMax = Collections.max(leftRockerValues);
            leftRockerMin = Collections.min(leftRockerValues);
            leftRockerSampleCount += 1;

            if (leftRockerSampleCount >= 2) {
                leftRockerCalibrated = true;
                if (leftRockerValue < 100) {
                    leftRockerMinReached = true;
                }
            }
        }
    }

    /**
     * Unlike the other four, max and min are computed only from the second change on, so after a
     * single change topRockerMax and topRockerMin still hold their previous values.
     */
    private void recordFifthStickRange() {
        if (lastTopRockerValue != topRockerValue) {
            lastTopRockerValue = topRockerValue;
            topRockerValues.addAll(Arrays.asList(lastTopRockerValue));
            topRockerSampleCount += 1;

            if (topRockerSampleCount >= 2) {
                topRockerCalibrated = true;
                topRockerMax = Collections.max(topRockerValues);
                topRockerMin = Collections.min(topRockerValues);
                if (topRockerValue < 100) {
                    topRockerMinReached = true;
                }
            }
        }
    }
    /**
     * Draws the widest recorded travel rather than the live value, overwriting what
     * updateWheelBars drew earlier in the same message. Example: max 196 and min 4 show 96% up and
     * 96% down. A max of 100 or less, or a min of 100 or more, leaves that side as updateWheelBars
     * drew it.
     */
    private void updateStickBars(boolean isCalibrated, final ProgressBar upProBar, final ProgressBar downProBar,
                                 final int maxValue, final int minValue, final TextView upTextView,
                                 final TextView downTextView) {
        if (isCalibrated) {
            if (maxValue > 100) {
                int upProgress = maxValue - 100;
                upProBar.setProgress(upProgress);
                upTextView.setText(upProgress + "%");
            }
            if (minValue < 100) {
                int downProgress = 100 - minValue;
                downProBar.setProgress(downProgress);
                downTextView.setText(downProgress + "%");
            }

            // extremeReached is one flag for all axes, so once any axis reaches an end, every
            // calibrated axis colours each of its ends that has passed 190 or gone below 10.
            if (extremeReached) {
                if (maxValue > 190) {
                    upTextView.setTextColor(getResources().getColor(R.color.app_color));
                }
                if (minValue < 10) {
                    downTextView.setTextColor(getResources().getColor(R.color.app_color));
                }
            }
        }
    }
    /**
     * Maps a raw reading onto 0–200. Model 2, used for sticks, spans 500..3500 when ready and
     * 0..4095 otherwise. Model 3, used for the wheel, spans 1300..2700 when ready and 683..3414
     * otherwise. Any other model gives 0. Example: model 2, ready, raw 2000 gives 1500/3000 = 0.5,
     * which returns 100.0.
     */
    private double toRatio(int rawValue, int minMaxModel) {
        double tmp;
        // Clamping example: model 2, ready, raw 400 gives -0.033, clamped to 0, so the result is
        // 0.
        if (minMaxModel == 2) {
            if (UsbControllerHelper.getInstance().isReady()) {
                tmp = (rawValue - 500.0) / 3000.0;
            } else {
                tmp = (rawValue - 0.0) / 4095.0;
            }
        }                 else if (minMaxModel == 3) {

            if (UsbControllerHelper.getInstance().isReady()) {
                tmp = (rawValue - 1300.0) / 1400.0;
            } else {
                tmp = (rawValue - 683.0) / 2731.0;
            }
        }
        else {
            tmp = 0.0;
        }
        // Clamp to the range 0 to 1.
        if (tmp > 1) tmp = 1.0;
        else if (tmp < 0) tmp = 0.0;

        // Round up to two decimals and scale to the range 0 to 200.
        BigDecimal bd = new BigDecimal(tmp);
        // RoundingMode.UP works on the exact binary value and raises any remainder. Example: model
        // 2, not ready, raw 2048 gives 0.50012…, rounded to 0.51, returning 102.0. Model 3, not
        // ready, raw 2048 gives 1365/2731 = 0.4998…, rounded to 0.50, returning 100.0.
        BigDecimal bdRound = bd.setScale(2, RoundingMode.UP);
        double result = bdRound.doubleValue();
        return 200.0 * result;
    }
    /**
     * Draws the live value. Above 100 only the up bar fills, with value-100; otherwise only the
     * down bar fills, with 100-value. The idle side's text gets the default string. Example: 130
     * shows 30% up and 0 down; exactly 100 shows a down text of 0%.
     */
    private void updateWheelBars(int value, ProgressBar upProBar, ProgressBar downProBar, TextView upTextView,
                                 TextView downTextView){
        if (value > 100) {
            int progress = value - 100;
            upProBar.setProgress(progress);
            downProBar.setProgress(0);
            upTextView.setText(String.valueOf(progress) + "%");

            downTextView.setText(R.string.settings_rocker_calibration_defValue);

            // In ready state, colours come from updateStickColors for all five axes, not only this
            // one, so each call recolours every axis. Outside ready state, a side more than 5 off
            // center uses the serious colour.
            if (UsbControllerHelper.getInstance().isReady()) {
                updateStickColors(topRockerCalibrated, topRockerValueText, bottomRockerValueText, topRockerValue);
                updateStickColors(leftRockerCalibrated, leftRockerValueText, rightRockerValueText, leftRockerValue);
                updateStickColors(rightTopCalibrated, rightTopRockerValueText, rightBottomRockerValueText,
                        rightTopValue);
                updateStickColors(rightLeftCalibrated, rightLeftRockerValueText, rightRightRockerValueText,
                        rightLeftValue);
                updateStickColors(leftWheelCalibrated, leftWheelRightText, leftWheelLeftText,
                    leftWheelValue);
            } else {
                if (progress > 5){
                    upTextView.setTextColor(getResources().getColor(R.color.app_color_serious));
                } else {
                    upTextView.setTextColor(getResources().getColor(R.color.app_color));
                }
                downTextView.setTextColor(getResources().getColor(R.color.app_color));
            }
        }else{
            int progress = 100 - value;
            downProBar.setProgress(progress);
            upProBar.setProgress(0);
            upTextView.setText(R.string.settings_rocker_calibration_defValue);
            downTextView.setText(String.valueOf(progress) + "%");
            if (UsbControllerHelper.getInstance().isReady()) {
                updateStickColors(topRockerCalibrated, topRockerValueText, bottomRockerValueText, topRockerValue);
                updateStickColors(leftRockerCalibrated, leftRockerValueText, rightRockerValueText, leftRockerValue);
                updateStickColors(rightTopCalibrated, rightTopRockerValueText, rightBottomRockerValueText,
                        rightTopValue);
                updateStickColors(rightLeftCalibrated, rightLeftRockerValueText, rightRightRockerValueText,
                        rightLeftValue);
                updateStickColors(leftWheelCalibrated, leftWheelRightText, leftWheelLeftText,
                        leftWheelValue);
            } else {
                if (progress >5){
                    downTextView.setTextColor(getResources().getColor(R.color.app_color_serious));
                }else{
                    downTextView.setTextColor(getResources().getColor(R.color.app_color));
                }
                upTextView.setTextColor(getResources().getColor(R.color.app_color));
            }
        }
    }
    /**
     * Colours by the live value of a calibrated axis. At 100 or above, the top text gets app_color
     * past 190 and extremeReached is set, otherwise the serious colour. Below 100, the bottom text
     * gets app_color under 10 and extremeReached is set, otherwise the serious colour.
     * Uncalibrated axes get the stroke colour on both texts.
     */
    private void updateStickColors(boolean isCalibrated, TextView topTextView,
                                   TextView bottomTextView, int value) {
        if (isCalibrated) {
            if (value >= 100) {
                if (value > 190) {
                    topTextView.setTextColor(getResources().getColor(R.color.app_color));
                    extremeReached = true;
                } else {
                    topTextView.setTextColor(getResources().getColor(R.color.app_color_serious));
                }
            } else if (value < 100) {
                if (value < 10) {
                    bottomTextView.setTextColor(getResources().getColor(R.color.app_color));
                    extremeReached = true;
                } else {
                    bottomTextView.setTextColor(getResources().getColor(R.color.app_color_serious));
                }
            }
        } else {
            topTextView.setTextColor(getResources().getColor(R.color.drone_select_connect_click_bg_stroke));
            bottomTextView.setTextColor(getResources().getColor(R.color.drone_select_connect_click_bg_stroke));
        }
    }

    /**
     * Public; pops the back stack when a fragment manager is available.
     */
    public void refresh() {
        if (getFragmentManager() != null) getFragmentManager().popBackStack();
    }

    /**
     * Hides the fragment tagged ControllerCalibrateFragment and adds a new
     * CalibrateProgressFragment over it, under the back stack name TAG. getActivity() must be
     * non-null when this runs.
     */
    private void showProgressFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment cf = getActivity().getSupportFragmentManager().findFragmentByTag("ControllerCalibrateFragment");
        ft.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
        ft.hide(cf).add(R.id.ota_fragment_container, CalibrateProgressFragment.newInstance(), "CalibrateProgressFragment");
        ft.addToBackStack(TAG);
        ft.commit();

    }
    /**
     * True when the value is outside 95..105 inclusive: 94 and 106 give true, and 95 through 105
     * give false.
     */
    private boolean isNearCenter(int value) {
        return value > 105 || value < 95;
    }
    /**
     * True outside 10..190 inclusive: 191 and 9 give true, while 190 and 10 give false.
     */
    private boolean isNearLimit(int value) {
        return value > 190 || value < 10;
    }

    /**
     * One-shot task run on the timer thread, so the helper calls happen off the handler's thread.
     * Each step checks isAdded at run time, since the fragment may have been removed during the 10
     * ms delay.
     */
    private class CalibrationStepTask extends TimerTask {
        private int step;

        CalibrationStepTask(int step) {
            this.step = step;
        }

        @Override
        public void run() {
            if (this.step == stepStart) {
                if (isAdded())
                    UsbControllerHelper.getInstance().enableRemoteControl();
            } else if (this.step == stepMiddle) {
                if (isAdded())
                    UsbControllerHelper.getInstance().disableRemoteControl();
            } else if(this.step == stepNone){
                if (isAdded())
                    UsbControllerHelper.getInstance().switchControl();
            }
        }
    }
    /**
     * Runs on the looper of the constructing thread. The weak reference is only checked on entry,
     * and the body then works on the enclosing fragment's fields.
     */
    private class ProgressHandler extends Handler {
        private WeakReference<CalibrateProgressFragment> activityRef;

        ProgressHandler(CalibrateProgressFragment activity) {
            this.activityRef = new WeakReference<CalibrateProgressFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages once the fragment is detached, such as readings posted just before
            // removal.
            if (activityRef.get() == null || !isAdded()) {
                return;
            }
            if (msg.what == stepOne) {
                // Message 1 starts here. The green background set first is replaced by
                // calibrate_complete_shape below whenever the helper is ready.
                nextButton.setBackground(getResources().getDrawable(R.drawable.shape_dark_green_rect));

                double top_rocker = toRatio(rawTopRocker, 2);
                double left_rocker = toRatio(rawLeftRocker, 2);
                double right_top_rocker = toRatio(rawRightTopRocker, 2);
                double right_left_rocker = toRatio(rawRightLeftRocker, 2);
                double left_wheel = toRatio(rawLeftWheel, 3);
                // The int cast truncates; toRatio never returns a negative value, so the results
                // lie in 0..200.
                topRockerValue =  (int)top_rocker;
                leftRockerValue =  (int)left_rocker;
                rightTopValue =  (int)right_top_rocker;
                rightLeftValue =  (int)right_left_rocker;
                leftWheelValue =  (int)left_wheel;
                //set RockerTextViewValue;
                updateWheelBars(topRockerValue, topRockerUpBar, topRockerDownBar, topRockerValueText,bottomRockerValueText);
                updateWheelBars(leftRockerValue,leftRockerLeftBar,leftRockerRightBar,leftRockerValueText,rightRockerValueText);
                updateWheelBars(rightTopValue,rightTopRockerUpBar,rightTopRockerDownBar,rightTopRockerValueText,rightBottomRockerValueText);
                updateWheelBars(rightLeftValue,rightLeftRockerLeftBar,rightLeftRockerRightBar,rightLeftRockerValueText,rightRightRockerValueText);
                // The wheel passes its right bar and text as the up side, so values above 100 fill
                // the right bar.
                updateWheelBars(leftWheelValue,leftWheelRightBar,leftWheelLeftBar,leftWheelRightText,leftWheelLeftText);

                if (UsbControllerHelper.getInstance().isReady()) {
                    nextButton.setBackground(getResources().getDrawable(R.drawable.calibrate_complete_shape));
                    // Recording must come before updateStickBars so the bars use this reading's
                    // max and min. The updateWheelBars calls above ran with the calibrated flags
                    // from the previous reading.
                    recordFifthStickRange();
                    recordFourthStickRange();
                    recordThirdStickRange();
                    recordSecondStickRange();
                    recordFirstStickRange();

                    updateStickBars(topRockerCalibrated, topRockerUpBar, topRockerDownBar, topRockerMax,topRockerMin,
                            topRockerValueText, bottomRockerValueText);
                    updateStickBars(leftRockerCalibrated, leftRockerLeftBar, leftRockerRightBar, leftRockerMax,leftRockerMin,
                            leftRockerValueText, rightRockerValueText);
                    updateStickBars(rightTopCalibrated, rightTopRockerUpBar, rightTopRockerDownBar, rightTopMax,rightTopMin,
                            rightTopRockerValueText, rightBottomRockerValueText);
                    updateStickBars(rightLeftCalibrated, rightLeftRockerLeftBar, rightLeftRockerRightBar, rightLeftMax,rightLeftMin,
                            rightLeftRockerValueText, rightRightRockerValueText);
                    updateStickBars(leftWheelCalibrated, leftWheelRightBar, leftWheelLeftBar, leftWheelMax,leftWheelMin,
                            leftWheelRightText, leftWheelLeftText);
                    enableNextIfCalibrated();

                }
            } else if (msg.what == stepFour) {
                // Message 4, sent when control is enabled: shows the completed texts and, in ready
                // state, disables Next until enableNextIfCalibrated sees every axis move.
                nextHintText.setText(R.string.settings_rocker_calibration_completed_note);
                nextButton.setText(R.string.settings_rocker_calibration_completed);
                nextButton.setBackground(getResources().getDrawable(R.drawable.calibrate_complete_shape));
                if (UsbControllerHelper.getInstance().isReady()) {
                    nextButton.setBackground(getResources().getDrawable(R.drawable.calibrate_complete_shape));
                    nextButton.setEnabled(false);
                }
            }
            else if (msg.what == stepFive) {
                // Set only by the close button, and cleared by resetCalibration or by cancelling.
                if (exitRequested) {
                    // Message 5 after the close button: stores 1 under "setting tab num",
                    // refreshes the host with 1 and closes the settings screen.
                    PreferenceUtils.putInt("setting tab num", 1);
                    if (getActivity() != null) {
                        ((HomePageActivity)getActivity()).refreshCalibration(1);
                        ((HomePageActivity)getActivity()).closeSettingsFragment();
                    }
                } else {
                    // Otherwise pops back one screen. An IllegalStateException from the pop is
                    // swallowed and the screen stays.
                    try {
                        if (getFragmentManager() != null) getFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                    }
                }
            } else if(msg.what == stepSix){
                // Message 6, sent when control is switched: hides the fragment tagged
                // CalibrateProgressFragment and pushes CalibrateCompleteFragment under its own
                // back stack name. Nothing happens if no fragment has that tag.
                if (getActivity() != null) {
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("CalibrateProgressFragment");
                    if (fragment != null) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
                        ft.hide(fragment).add(R.id.ota_fragment_container, CalibrateCompleteFragment.newInstance(), "CalibrateCompleteFragment");
                        ft.addToBackStack("CalibrateCompleteFragment");
                        ft.commit();
                    }
                }
            }
        }
    }
}
