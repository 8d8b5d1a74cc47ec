/*
 * Runs a gimbal calibration from a factory settings screen and shows its progress as a percentage.
 * startCalibration checks that a device is connected and landed, disables the button and
 * dispatches a request whose result arrives on resultHandler as message 2. Progress and failure
 * status arrive separately through a local broadcast receiver that is registered in bindListeners
 * and unregistered in onDestroy. Both paths read calibrateRequest's state, which decides whether
 * progress is shown and whether a 200 result still counts as a failure. Each failure posts a tip
 * and calls resetCalibrateButton, which re-enables the button and clears the text.
 */
package com.fentarel.android.ob.activity.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.SingleIntRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

public class GimbalCalibrationFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backButton;
    private ImageView closeButton;
    private TextView stateMessage;
    private Button calibrateButton;
    /**
     * Stays null until the first start and is replaced on each start. The receiver checks it for
     * null, while the handler reads it only for message 2, which only startCalibration requests.
     */
    private SingleIntRequest calibrateRequest;

    @SuppressLint("HandlerLeak")
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The request's outcome is read from the message bundle under "resultCode"; if it is
            // absent, getInt gives 0, which matches neither branch below.
            Bundle bundle = msg.getData();
            int code = bundle.getInt("resultCode");
            // When the fragment is hidden, pending messages are dropped, but this message is still
            // handled below.
            if (!isVisible() && resultHandler != null) {
                resultHandler.removeCallbacksAndMessages(null);
            }
            switch (msg.what) {
                case 2:
                    // A 200 reply counts as success only while the request state is 0 or 5, the
                    // same two states in which the receiver shows progress. For example, state 3
                    // posts the failure tip and resets the button.
                    if (code == 200) {
                        int status = calibrateRequest.getState();
                        if (status != 0 && status != 5) {
                            TipsList.postInfo(getString(R.string.gimbal_calibration_failed_tip));
                            resetCalibrateButton();
                        }
                    } else if (code == CameraManager.ERROR_TIMEOUT) {
                        // The failure text and the timeout text are joined with a comma.
                        TipsList.postInfo(String.format("%s,%s",getString(R.string.gimbal_calibration_failed_tip), getString(R.string.is_error_time_out)));
                        resetCalibrateButton();
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null string throws, so actions without a name are dropped first.
            if (intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "com.fentarel.android.action.ACTION_MSG_ID_GIMBAL_CALIBRATE_PROGRESS":
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) return;

                    int status = bundle.getInt("gimbal_calibrate_result_value");
                    int progress = bundle.getInt("gimbal_calibrate_progress");
                    // Status 2 or 4 ends the attempt with the same failure-and-timeout text the
                    // handler uses.
                    if (status == 2 || status == 4) {
                        TipsList.postInfo(String.format("%s,%s",getString(R.string.gimbal_calibration_failed_tip), getString(R.string.is_error_time_out)));
                        resetCalibrateButton();
                        return;
                    }

                    // Values above 100 are ignored; anything up to 100 is processed below.
                    if (progress > 100) return;

                    // Progress is shown only after a request exists and its state is 0 or 5. For
                    // example, progress 40 disables the button and shows "40%".
                    if (calibrateRequest != null && (calibrateRequest.getState() == 0 || calibrateRequest.getState() == 5)) {
                        calibrateButton.setEnabled(false);
                        stateMessage.setText(String.valueOf(progress) + "%");
                    }

                    // At 100 the button is enabled again and "100%" stays on screen; it is not
                    // cleared.
                    if (progress == 100) {
                        calibrateButton.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_factory_settings_gimbal_calibration);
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
        // The receiver registered here is unregistered in onDestroy.
        registerProgressReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                goBack();
                break;
            case R.id.close_button:
                closeHomePage();
                break;
            case R.id.btn_calibration:
                startCalibration();
                break;
        }
    }

    private void goBack() {
        // getFragmentManager returns null once the fragment is detached, so the pop is skipped
        // then.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void closeHomePage() {
        // The cast requires the host to be HomePageActivity.
        if (getActivity() != null) {
            ((HomePageActivity) getActivity()).closeSettingsFragment();
        }
    }

    private void resetCalibrateButton() {
        calibrateButton.setEnabled(true);
        stateMessage.setText("");
    }

    private void startCalibration() {
        if (DeviceHelper.getInstance().isConnected()) {
            // calibration is only allowed while landed
            if (DeviceHelper.getInstance().getLandedState() != 1) {

                // Any landed state other than 1 stops here with a tip and leaves the button and
                // text unchanged.
                TipsList.postInfo(getResources().getString(R.string.flying_cannot_calibrate));

                return;

            }

            // Disabling the button and showing "0%" before dispatch means that every failure,
            // whether from the handler or the receiver, must go through resetCalibrateButton to
            // restore the screen.
            calibrateButton.setEnabled(false);
            stateMessage.setText("0%");
            if (calibrateRequest != null) {
                calibrateRequest = null;
            }
            // A fresh request object per attempt means the state that the handler and receiver
            // read belongs to the current attempt.
            calibrateRequest = new SingleIntRequest(2);
            RequestRouter.dispatch(getContext(), calibrateRequest,
                    resultHandler.obtainMessage(2));
        } else {
            TipsList.postInfo(getResources().getString(R.string.gimbal_calibrate_fail));
        }
    }

    private void registerProgressReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.ACTION_MSG_ID_GIMBAL_CALIBRATE_PROGRESS");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(progressReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing pending messages keeps handleMessage from touching views after destruction, and
        // unregistering stops further progress broadcasts.
        if (resultHandler != null) {
            resultHandler.removeCallbacksAndMessages(null);
        }
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);
        }
    }

}
