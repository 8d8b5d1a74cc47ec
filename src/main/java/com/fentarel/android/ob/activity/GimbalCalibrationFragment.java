/*
 * Runs a gimbal calibration screen. A button click checks the device link and landed state, then
 * dispatches a GimbalCalibrationRequest whose reply, through the Handler, only marks the run as
 * started. Progress and outcome arrive separately as local broadcasts. The receiver turns them
 * into a progress bar that never moves backwards, a failure view (through Handler message 2) or a
 * success view. The static calibrating flag and calibrationDone decide what the back icon and the
 * main button do: back is ignored mid-run, and after success the button closes the screen. The
 * receiver is registered in bindListeners and unregistered on success or in onDestroy.
 */
package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.util.PlaceholderUtils;
import com.fentarel.android.ob.view.DisTouchSeekBar;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.GimbalCalibrationRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import org.greenrobot.eventbus.EventBus;

public class GimbalCalibrationFragment extends BaseFragment {
    private ImageView calibrateImage;
    private Button calibrateButton;
    private TextView calibrateText, calibrateNote, progressText;
    private RelativeLayout seekBarContainer;
    /**
     * Static, so every instance shares one value and other classes can read it. It is set true
     * only when the start request replies with resultCode 200, and cleared on failure, at 100%
     * progress and in onDestroy.
     */
    public static boolean calibrating = false;
    /**
     * Becomes true only at 100% progress. From then on the main button closes the screen instead
     * of starting another run.
     */
    private boolean calibrationDone = false;
    private DisTouchSeekBar progressBar;
    private int seekBarWidth;
    private int progressLeft;
    /**
     * Highest progress seen in the current run; -1 means none yet, so the first report of 0 or
     * more replaces it. It is reset to -1 when a run fails or completes.
     */
    private int lastProgress = -1;

    /**
     * Runs on the thread that created the fragment. Message 1 carries the reply to the start
     * request dispatched from onClick; message 2 is sent by the receiver when a run fails.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int resultCode = msg.getData().getInt("resultCode");
                    // Only the reply status is checked here. The progress view is switched on by
                    // the first progress broadcast, not by this reply.
                    if (resultCode == 200) {
                        calibrating = true;
                    }
                    break;
                case 2:
                    lastProgress = -1;
                    calibrating = false;

                    // The failure message is queued, so it may be handled after the fragment is
                    // detached. getResources below needs an attached fragment, so the views are
                    // updated only while isAdded is true, while the two fields above are reset
                    // either way.
                    if (isAdded()) {
                        Log.i("Calibrate", "Calibrate timeout");
                        seekBarContainer.setVisibility(View.GONE);
                        calibrateImage.setImageResource(R.drawable.ic_calibrate_fail);
                        calibrateText.setVisibility(View.GONE);
                        // The button comes back with retry text. Because calibrationDone is still
                        // false, clicking it dispatches a new request.
                        calibrateButton.setVisibility(View.VISIBLE);
                        calibrateButton.setText(R.string.gimbal_calibraion_again_btn);
                        calibrateButton.setBackgroundResource(R.drawable.shape_sign_in_bg);
                        calibrateNote.setText(R.string.gimbal_calibration_failed_tip);
                        calibrateNote.setTextColor(getResources().getColor(R.color.app_color_serious));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static GimbalCalibrationFragment newInstance() {
        GimbalCalibrationFragment fragment = new GimbalCalibrationFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_gimbal_calibration);
    }

    @Override
    protected void initViews() {
        calibrateButton = (Button) findView(R.id.btn_start_calibration);
        calibrateText = (TextView) findView(R.id.tv_calibrate_text);
        progressBar = (DisTouchSeekBar) findView(R.id.pro_calibrate_pro);
        calibrateImage = (ImageView) findView(R.id.iv_calibrate_pic);
        calibrateNote = (TextView) findView(R.id.tv_calibrate_note);
        progressText = (TextView) findView(R.id.tv_progress_text);
        seekBarContainer = (RelativeLayout) findView(R.id.rl_seek_bar);
        progressText.setText(R.string.settings_rocker_calibration_defValue);
    }

    @Override
    protected void bindListeners() {
        registerProgressReceiver();
        calibrateButton.setOnClickListener(this);
        findView(R.id.iv_gim_calibrate_back).setOnClickListener(this);
        // Both layout listeners remove themselves on their first call, so seekBarWidth and
        // progressLeft keep the values from the first layout pass only; until then both are 0.
        progressBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                progressBar.removeOnLayoutChangeListener(this);
                seekBarWidth = progressBar.getWidth();
            }
        });
        progressText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                progressText.removeOnLayoutChangeListener(this);
                progressLeft = progressText.getLeft();
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The label's left margin is its first-layout left plus the progress share of the
                // bar width. Multiplying before dividing keeps integer precision: progressLeft 40,
                // seekBarWidth 600 and i 50 give 40 + 30000 / 100 = 340.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // move the percentage label along with the progress
                params.leftMargin = progressLeft + seekBarWidth * i / 100;
                progressText.setLayoutParams(params);
                progressText.setText(i + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    private void registerProgressReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.ACTION_MSG_ID_GIMBAL_CALIBRATE_PROGRESS");
        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, filter);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_start_calibration:
                if (DeviceHelper.getInstance().isConnected()) {
                    int link = DeviceHelper.getInstance().getLandedState();
                    // Calibration starts only when getLandedState returns 1. Any other value shows
                    // the flying tip and sends nothing.
                    if (link != 1) {
                        TipsList.postInfo(getResources().getString(R.string.flying_cannot_calibrate));
                        return;
                    }
                    // After a successful run the same button is the exit: it pops this fragment
                    // and refreshes the hosting HomePageActivity's settings.
                    if (calibrationDone) {
                        if (getActivity() instanceof HomePageActivity) {
                            getActivity().getSupportFragmentManager().popBackStack();
                            ((HomePageActivity) getActivity()).refreshSystemSettings();
                        }
                        return;
                    }
                    if (!UsbControllerHelper.getInstance().isConnected() && DeviceHelper.getInstance().isConnected()) {   //connected, but not through the USB controller
                        EventBus.getDefault().post(new PlaceholderUtils());
                    }
                    calibrateNote.setTextColor(getResources().getColor(R.color.white));
                    calibrateNote.setText(R.string.gimbal_start_calibration_info_title);
                    GimbalCalibrationRequest statusReq = new GimbalCalibrationRequest();
                    // The reply reaches handler as message 1, with "resultCode" in its data.
                    RequestRouter.dispatch(context, statusReq, handler.obtainMessage(1));
                } else if (calibrationDone) {
                    if (getActivity() instanceof HomePageActivity) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        ((HomePageActivity) getActivity()).refreshSystemSettings();
                    }
                } else {
                    TipsList.postInfo(getResources().getString(R.string.gimbal_calibrate_fail));
                }
                break;
            case R.id.iv_gim_calibrate_back:
                // Back is ignored while calibrating is true, that is, from a 200 reply until
                // failure, success or onDestroy.
                if (calibrating) return;
                if (getActivity() instanceof HomePageActivity) {
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((HomePageActivity) getActivity()).refreshSystemSettings();
                }
                break;
        }
    }

    /**
     * Listens for the single progress action. Every non-null extras bundle first switches the
     * screen to the in-progress view, even one then ignored for progress above 100.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.fentarel.android.action.ACTION_MSG_ID_GIMBAL_CALIBRATE_PROGRESS":
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            calibrateButton.setVisibility(View.GONE);
                            calibrateText.setVisibility(View.VISIBLE);
                            seekBarContainer.setVisibility(View.VISIBLE);
                            calibrateImage.setImageResource(R.drawable.ic_calibrate_ing);
                            int progress = bundle.getInt("gimbal_calibrate_progress");
                            int calibrateResult = bundle.getInt("gimbal_calibrate_result_value");
                            // Out-of-range progress returns after the view switch but before the
                            // bar update, the failure check and the success check.
                            if (progress > 100) return;
                            Log.i("Calibrate", "progress==" + progress + ",calibrateResult=" + calibrateResult);
                            if (lastProgress < progress) {
                                lastProgress = progress;
                            }
                            // After the update above, lastProgress is never below progress, so the
                            // bar shows the running maximum: reports of 30 then 20 leave it at 30.
                            progress = lastProgress > progress ? lastProgress : progress;
                            progressBar.setProgress(progress);
                            // Result values 4 and 2 end the run through Handler message 2,
                            // whatever the progress.
                            if (calibrateResult == 4 || calibrateResult == 2) {
                                handler.sendEmptyMessage(2);
                            } else {
                                // Exactly 100 completes the run. The receiver unregisters itself
                                // here, so no later broadcast can change the success view.
                                if (progress == 100) {
                                    lastProgress = -1;
                                    seekBarContainer.setVisibility(View.INVISIBLE);
                                    calibrateImage.setImageResource(R.drawable.ic_calibrate_success);
                                    calibrateText.setVisibility(View.GONE);
                                    calibrateButton.setVisibility(View.VISIBLE);
                                    calibrateButton.setBackgroundResource(R.drawable.shape_dark_green_rect);
                                    calibrateButton.setText(R.string.calibration_geo_success_button);
                                    calibrateNote.setText(R.string.gimbal_calibraion_success_tip);
                                    calibrating = false;
                                    calibrationDone = true;
                                    LocalBroadcastManager.getInstance(GimbalCalibrationFragment.this.context).unregisterReceiver(progressReceiver);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This covers runs that never finished. Clearing calibrating keeps the static flag from
        // carrying over to the next instance.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);
        calibrating = false;
    }
}
