/*
 * Starts and stops a gyro calibration on the connected device and shows its text status lines on
 * screen. startGyroCalibration disables the button, subscribes calibrationTextListener to
 * telemetry text and sends a start command. Command outcomes and text lines both reach
 * resultHandler, which enables the button again when the start fails, times out or completes, or
 * when a text line reports the gyro finished or failed. While the button is disabled, back and
 * close ask for confirmation. Confirming sends a stop command and schedules a forced exit after
 * ten seconds, and either the stop outcome or that timer leaves the screen in the way
 * backAfterStop records.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.util.MavCommandSender;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.sdk.command.FixedValueRequestTwo;
import com.fentarel.android.sdk.command.LimitRequest;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;

public class GyroCalibrationFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backButton;
    private ImageView closeButton;
    private TextView stateMessage;
    private Button calibrateButton;

    /**
     * True means pop the back stack after stopping, false means close the settings page. onClick
     * sets it before showing the dialog, and exitCalibration reads it.
     */
    private boolean backAfterStop;

    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // When the fragment is hidden, pending messages such as the delayed exit are dropped,
            // but this message is still handled below.
            if (!isVisible() && resultHandler != null) {
                resultHandler.removeCallbacksAndMessages(null);
            }
            // 1-4: results of the start command, 5-8: results of the stop command
            switch (msg.what) {
                // Start outcomes 2 to 4 enable the button again. Success (1) has no case, so after
                // it the button stays disabled until a text line reports the end of calibration.
                case 2:
                    calibrateButton.setEnabled(true);
                    break;
                case 3:
                    calibrateButton.setEnabled(true);
                    break;
                case 4:
                    calibrateButton.setEnabled(true);
                    break;
                // Stop success, failure and timeout all enable the button and leave the screen;
                // stop completion (8) only enables it.
                case 5:
                    calibrateButton.setEnabled(true);
                    exitCalibration();
                    break;
                case 6:
                    calibrateButton.setEnabled(true);
                    exitCalibration();
                    break;
                case 7:
                    calibrateButton.setEnabled(true);
                    exitCalibration();
                    break;
                case 8:
                    calibrateButton.setEnabled(true);
                    break;
                // The button comes back only when the text contains one of the two gyro end
                // markers. Every line, those included, replaces the status text and makes it
                // visible.
                case MESSAGE_WHAT_TEXT:
                    String text = (String) msg.obj;
                    if (text.contains("[cal] calibration done: gyro") || text.contains("[cal] calibration failed: gyro")) {
                        calibrateButton.setEnabled(true);
                    }
                    stateMessage.setVisibility(View.VISIBLE);
                    stateMessage.setText(text);
                    break;
                case MESSAGE_WHAT_COMPLETE_EXIT:          // sent 10s after a stop was requested
                    // This timer leaves even when no stop outcome has arrived within ten seconds.
                    exitCalibration();
                    break;
            }
        }
    };

    /**
     * Text is handed over as a message so that all view updates happen on the handler's looper
     * thread rather than on the thread that delivers telemetry.
     */
    private TelemetryListener calibrationTextListener = new TelemetryListener() {
        @Override
        public void onText(int severity, String text) {
            Message msg = Message.obtain();
            msg.what = MESSAGE_WHAT_TEXT;
            msg.obj = text;
            resultHandler.sendMessage(msg);
        }
    };

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_factory_settings_gyro_calibration);
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) findView(R.id.back_button);
        closeButton = (ImageView) findView(R.id.close_button);
        stateMessage = (TextView) findView(R.id.tv_state_message);
        calibrateButton = (Button) findView(R.id.btn_calibration);
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        calibrateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // A disabled button means calibration is running, so leaving needs confirmation
                // and the chosen way out is stored for exitCalibration.
                if (calibrateButton.isEnabled()) {
                    goBack();
                } else {
                    backAfterStop = true;
                    showStopDialog();
                }
                break;
            case R.id.close_button:
                if (calibrateButton.isEnabled()) {
                    closeHomePage();
                } else {
                    backAfterStop = false;
                    showStopDialog();
                }
                break;
            case R.id.btn_calibration:
                startGyroCalibration();
                break;
        }
    }

    private void goBack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void closeHomePage() {
        if (getActivity() != null) {
            ((HomePageActivity) getActivity()).closeSettingsFragment();
        }
    }

    private void exitCalibration() {
        // Navigation happens only while visible, so late outcomes or the delayed exit do nothing
        // once the page is gone.
        if (isVisible()) {
            if (backAfterStop) {
                goBack();
            } else {
                closeHomePage();
            }
        }
    }

    private void showStopDialog() {
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.stop_gyro_calibrate_title);
        dialog.setMessageRes(R.string.stop_gyro_calibrate_message);
        // The dialog cannot be dismissed by back or by an outside tap, so the user has to pick
        // cancel or confirm.
        dialog.setCancelable(false);
        dialog.setNegativeButton(getResources().getString(R.string.app_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.app_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If calibration ended while the dialog was open, the screen is left directly and
                // no stop command is sent.
                if (calibrateButton.isEnabled()) {
                    exitCalibration();
                } else {
                    // The exit timer is scheduled before the stop command, 10 * 1000 = 10000 ms,
                    // so the screen is left even if the stop never reports back.
                    resultHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_COMPLETE_EXIT, 10 * 1000);
                    stopGyroCalibration();
                }
                dialog.dismiss();
            }
        });
    }

    private void startGyroCalibration() {
        calibrateButton.setEnabled(false);
        // The text listener is subscribed before the command is sent so status lines produced
        // right after the start are caught; it is removed in onDestroy.
        TelemetryDispatcher.getInstance().addListener(calibrationTextListener);
        FixedValueRequestTwo request = new FixedValueRequestTwo();
        // Success, failure, timeout and completion map to messages 1 to 4 for the handler above.
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object responses) {
                resultHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailed() {
                resultHandler.sendEmptyMessage(2);
            }

            @Override
            public void onTimeout() {
                resultHandler.sendEmptyMessage(3);
            }

            @Override
            public void onComplete() {
                resultHandler.sendEmptyMessage(4);
            }
        }, request);
    }

    private void stopGyroCalibration() {
        LimitRequest request = new LimitRequest();
        // Stop outcomes map to messages 5 to 8, which the handler uses to decide whether to leave.
        MavCommandSender.getInstance().send(new MavCommandSender.ResultCallback() {
            @Override
            public void onSuccess(Object responses) {
                resultHandler.sendEmptyMessage(5);
            }

            @Override
            public void onFailed() {
                resultHandler.sendEmptyMessage(6);
            }

            @Override
            public void onTimeout() {
                resultHandler.sendEmptyMessage(7);
            }

            @Override
            public void onComplete() {
                resultHandler.sendEmptyMessage(8);
            }
        }, request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (calibrationTextListener != null) {
            // Removing the listener stops text relays from posting to the handler of a destroyed
            // fragment.
            TelemetryDispatcher.getInstance().removeListener(calibrationTextListener);
        }
        if (resultHandler != null) {
            resultHandler.removeMessages(MESSAGE_WHAT_COMPLETE_EXIT);
            resultHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Text messages use 0 and the forced exit uses 10000, so neither collides with the command
     * outcome codes 1 to 8.
     */
    private static final int MESSAGE_WHAT_TEXT = 0;
    private static final int MESSAGE_WHAT_COMPLETE_EXIT = 10000;
}
