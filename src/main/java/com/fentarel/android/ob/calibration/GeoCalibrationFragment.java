/*
 * Shows a compass calibration flow in a container: a start card, then step cards with a step
 * indicator, then a success card or a failure card. The start button first checks that the
 * secondary device is connected and that DeviceHelper does not report armed. It then creates a
 * CalibrationMonitor and hands it a main-thread Handler. Messages on that Handler drive every card
 * change: what 1 is progress, 2 is success and 3 is failure with the reason in arg1. A local
 * broadcast receiver runs a 15 second countdown on remote disconnect, which reports failure reason
 * 2 unless a connect broadcast cancels it; the back and close buttons act only while
 * CalibrationStateHelper reports idle.
 */
package com.fentarel.android.ob.calibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.transition.ChangeBounds;
import android.support.transition.Fade;
import android.support.transition.Slide;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.fragment.FactorySettingsFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.TipsList;

import java.util.Timer;
import java.util.TimerTask;

public class GeoCalibrationFragment extends android.support.v4.app.Fragment {

    private ViewGroup container;
    private Handler messageHandler;
    /**
     * Created in onViewCreated and handed to FactorySettingsFragment.openFactorySettings when the
     * start card's image is clicked.
     */
    private FactorySettingsFragment helpFragment;
    /**
     * Replaced by a new monitor on each start or retry; onStop and onStart use whichever one was
     * created last.
     */
    private CalibrationMonitor calibrationTask;
    private Timer timeoutTimer;
    private TimerTask timeoutTask;
    /**
     * Set by onStop only when a monitor exists and the state is not idle; onStart clears it after
     * reporting the failure.
     */
    private boolean stoppedWhileCalibrating;


    /**
     * Wires a button that opens this fragment. The button stays disabled from the click until a
     * GeoCalibrationFragment is destroyed, so repeated clicks cannot stack several copies.
     */
    public static void bindOpenButton(View openButton, final FragmentActivity activity, final int containerId) {
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setEnabled(false);
                // Registered before the transaction is committed so the new fragment's destruction
                // is seen. The false flag limits it to fragments of the activity's own manager. It
                // unregisters itself on the first destroy, so each click leaves no callback
                // behind.
                activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {

                        if (f instanceof GeoCalibrationFragment) {
                            v.setEnabled(true);
                            fm.unregisterFragmentLifecycleCallbacks(this);
                        }
                    }
                }, false);

                GeoCalibrationFragment geomaFragment = new GeoCalibrationFragment();
                android.support.v4.app.FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                // The four animations are, in order, enter, exit, pop-enter and pop-exit, so
                // popping the back stack slides the screen back the other way.
                transaction.setCustomAnimations(R.animator.slide_horizontal_right_in,
                        R.animator.slide_horizontal_left_out, R.animator.slide_horizontal_left_in,
                        R.animator.slide_horizontal_right_out);

                if (!geomaFragment.isAdded()) {
                    transaction.add(containerId, geomaFragment, "GeomagneticFragment")
                            .addToBackStack("GeomagneticFragment").commit();
                }
                ((HomePageActivity) activity).refreshSystemSettingsIfShown();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calibration_geo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The help fragment must exist before initContent builds the start card, whose image click
        // opens it.
        helpFragment = new FactorySettingsFragment();
        bindNavButtons(view);
        initContent(view);
        setInteractive(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume; it is only removed in onDestroy or after a success or
        // failure message.
        registerRemoteReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending Handler messages are dropped so no queued card change runs against a destroyed
        // view hierarchy.
        setInteractive(false);

        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(remoteReceiver);
    }

    private void registerRemoteReceiver() {
        // A receiver still registered from an earlier resume is dropped first, so each broadcast
        // reaches it once.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(remoteReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(remoteReceiver, filter);
    }

    private void initContent(final View view) {
        container = view.findViewById(R.id.view_container);

        /**
         * 状态管理
         */
        messageHandler = new Handler(Looper.getMainLooper()) {

            // Counts the standing steps (arg1 5 messages). It starts at 1, is incremented after
            // each one and is reset to 1 by retry; createStepView only accepts 1 to 3.
            int stepNumber = 1;

            @Override
            public void handleMessage(Message msg) {

                // Progress messages keep the card at child 0 and the step indicator at child 1;
                // success and failure clear both.
                switch (msg.what) {
                    case 1:
                        TransitionSet transition = new TransitionSet();
                        transition.addTransition(new Fade(Fade.IN));
                        transition.addTransition(new Slide(Gravity.RIGHT));
                        TransitionManager.beginDelayedTransition(container, transition);

                        switch (msg.arg1) {
                            case 1:
                            case 2:
                            case 3:
                                // Only the card at index 0 is swapped, so an indicator at index 1
                                // survives; with no context the old card is removed and nothing
                                // replaces it.
                                container.removeViewAt(0);
                                if (getContext() != null) {
                                    container.addView(GeoCalibrationViews.createCompassStepView(msg.arg1, getContext()), 0);
                                }
                                break;
                            case 4:
                                // arg1 4 changes no card and only moves the indicator to step 4.
                                if (container.getChildAt(1) instanceof StepIndicatorView) {
                                    ((StepIndicatorView) container.getChildAt(1)).setCurrentStep(msg.arg1);
                                }
                                break;
                            case 5:
                                // The first standing step finds no indicator, so the container is
                                // cleared (removing the previous card) and the indicator is added
                                // at index 1; later steps just swap the card.
                                if (container.getChildAt(1) instanceof StepIndicatorView) {
                                    container.removeViewAt(0);
                                    if (getContext() != null) {
                                        container.addView(GeoCalibrationViews.createStepView(stepNumber, getContext()), 0);
                                    }
                                } else {
                                    container.removeAllViews();
                                    if (getContext() != null) {
                                        container.addView(GeoCalibrationViews.createStepView(stepNumber, getContext()), 0);
                                    }
                                    StepIndicatorView stepIndicatorView = GeoCalibrationViews.createStepIndicator(getContext());
                                    container.addView(stepIndicatorView, 1);
                                }

                                // Worked example: the first arg1 5 shows standing card 1, sets the
                                // indicator to 1 and leaves stepNumber at 2, so the next one shows
                                // card 2.
                                if (container.getChildAt(1) instanceof StepIndicatorView) {
                                    ((StepIndicatorView) container.getChildAt(1)).setCurrentStep(stepNumber);
                                }
                                stepNumber++;
                                break;
                        }
                        break;
                    case 2:
                        TransitionManager.beginDelayedTransition(container);

                        container.removeAllViews();
                        if (getContext() != null) {
                            container.addView(GeoCalibrationViews.createSuccessView(getContext(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Resets the stored settings tab to 0 before closing the
                                    // settings screen, the same as the close button does.
                                    PreferenceUtils.putInt("setting tab num", 0);
                                    if (getActivity() != null) {
                                        ((HomePageActivity) getActivity()).closeSettingsFragment();
                                    }
                                }
                            }));
                        }

                        // With the receiver gone, a disconnect after success starts no countdown.
                        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(remoteReceiver);
                        break;
                    case 3:
                        transition = new TransitionSet();
                        transition.addTransition(new Fade(Fade.IN));
                        transition.addTransition(new ChangeBounds());
                        TransitionManager.beginDelayedTransition(container, transition);

                        container.removeAllViews();

                        // The reason indexes three-element arrays in createFailView, so it must be
                        // 0, 1 or 2; onStart sends 0 and the disconnect timeout sends 2.
                        int reason = msg.arg1;
                        if (getContext() != null) {
                            container.addView(GeoCalibrationViews.createFailView(reason, getContext(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The retry button is disabled so the running attempt cannot
                                    // be started twice. The receiver is registered before start so
                                    // a disconnect during the new run is caught.
                                    v.setEnabled(false);
                                    calibrationTask = new CalibrationMonitor();
                                    calibrationTask.setHandler(messageHandler);
                                    stepNumber = 1;
                                    registerRemoteReceiver();
                                    calibrationTask.start();
                                }
                            }));
                        }
                        // After a failure the receiver is removed as well; it is registered again
                        // by retry or onResume.
                        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(remoteReceiver);
                        break;
                }
            }
        };

        if (getContext() != null) {
            container.addView(GeoCalibrationViews.createStartView(getContext(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On either failed check only a tip is posted, and the button stays enabled
                    // for another try.
                    if (!DeviceConnectMonitor.getInstance().getSecondaryConnected()) {
                        TipsList.postInfo(v.getContext().getString(R.string.calibration_geo_fail_hint_3));
                        return;
                    } else if (DeviceHelper.getInstance().isArmed()) {
                        TipsList.postInfo(v.getContext().getString(R.string.calibration_geo_fail_hint_4));
                        return;
                    }

                    calibrationTask = new CalibrationMonitor();
                    calibrationTask.setHandler(messageHandler);

                    // Disabled only after both checks pass, so a rejected click leaves the card
                    // usable.
                    v.setEnabled(false);

                    calibrationTask.start();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FactorySettingsFragment.openFactorySettings(GeoCalibrationFragment.this, helpFragment);
                }
            }));
        }
    }

    /**
     * Back and close share one listener that ignores clicks unless CalibrationStateHelper reports
     * idle. Back pops this fragment and refreshes the settings list; close resets the stored tab
     * to 0 and closes settings.
     */
    private void bindNavButtons(final View view) {
        View backButton = view.findViewById(R.id.back_button);
        View closeButton = view.findViewById(R.id.close_button);
        View.OnClickListener navClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.back_button) {
                    if (CalibrationStateHelper.isIdle()) {
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                        if (getActivity() != null) {
                            ((HomePageActivity) getActivity()).refreshSystemSettings();
                        }
                    }
                } else if (id == R.id.close_button) {
                    if (CalibrationStateHelper.isIdle() && getActivity() != null) {
                        PreferenceUtils.putInt("setting tab num", 0);
                        ((HomePageActivity) getActivity()).closeSettingsFragment();
                    }
                }
            }
        };
        closeButton.setOnClickListener(navClickListener);
        backButton.setOnClickListener(navClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The calibration onStop cancelled is reported failed on return, so retry can start it
        // again.
        if (stoppedWhileCalibrating) {
            stoppedWhileCalibrating = false;
            // The Handler is attached again before the failure is sent. Reason 0 selects the first
            // fail text and image.
            calibrationTask.setHandler(messageHandler);
            CalibrationMonitor.sendFailed(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the handler from a running monitor so its messages stop reaching this fragment
        // once stopped; the detach cancels the calibration on the drone. onStart attaches it
        // again.
        if (calibrationTask != null && !CalibrationStateHelper.isIdle()) {
            // Does nothing when the state is idle, so onStart then reports no failure.
            calibrationTask.setHandler(null);
            stoppedWhileCalibrating = true;
        }
    }

    void setInteractive(boolean interactive) {
    }

    /**
     * Cleared and re-registered on each resume, and removed after success, failure and onDestroy.
     */
    private BroadcastReceiver remoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                    //开启15s倒计时
                    // A countdown left from an earlier disconnect is cancelled first, so the
                    // reconnect cancels the only one running.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    // A cancelled Timer cannot schedule again, so each disconnect creates a fresh
                    // one.
                    timeoutTimer = new Timer();
                    timeoutTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread. Reason 2 picks
                            // calibration_geo_fail_hint_3, the same text the start button posts
                            // when the secondary device is not connected.
                            CalibrationMonitor.sendFailed(2);
                        }
                    };
                    // 15000 ms, so the link has 15 seconds to return.
                    timeoutTimer.schedule(timeoutTask, 15000L);
                    break;
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                    //关闭倒计时
                    if (timeoutTimer != null && timeoutTask != null) {

                        // Cancelling both discards the pending timeout; a later disconnect starts
                        // a new countdown.
                        timeoutTimer.cancel();
                        timeoutTask.cancel();
                    }
                    break;
            }
        }
    };
}
