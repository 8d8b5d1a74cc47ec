/*
 * Shows a cinema-mode screen whose root layout swallows every touch, offers a help button that
 * opens a guide fragment, and turns cinema mode off when a local broadcast asks for it. Once the
 * host activity exists it broadcasts an enter-status action. The ACTION_DISABLE_CINEMA_MODE
 * receiver lives from initViews to onDestroyView and sends a ToggleCommand through RequestRouter
 * with a message from CinemaModeHandler. That handler reads the result code from the message and
 * the return code from the cinemaRequest field, then either broadcasts CLOSE_CINEMA_MODE_UI or
 * posts an error tip.
 */
package com.fentarel.android.ob.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CinemaModeGuideFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.ToggleCommand;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

import java.lang.ref.WeakReference;

public class CinemaModeFragment extends BaseFragment {
    private RelativeLayout cinemaLayout;
    private Button helpButton;
    /**
     * The command sent last. The handler reads its return code when a reply arrives, so sending a
     * new command replaces the one whose reply may still be pending.
     */
    private ToggleCommand cinemaRequest;
    private CinemaModeHandler handler = new CinemaModeHandler(this);

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_cinema_mode);
    }

    @Override
    protected void initViews() {
        cinemaLayout = (RelativeLayout) findView(R.id.rl_cinema_mode);
        helpButton = (Button) findView(R.id.bt_help_tips);
        // consumeTouch returns true, so every touch on this layout is consumed and none reaches
        // the views behind it.
        cinemaLayout.setOnTouchListener((view, motionEvent) -> consumeTouch(view, motionEvent));

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        registerDisableReceiver();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells local listeners that cinema mode has been entered, once the host activity has been
        // created.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_ENTER_CINEMA_MODE_CAMERA_STATUS"));
    }

    @Override
    protected void bindListeners() {
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.bt_help_tips:
                // The next step casts getActivity() to HomePageActivity, so this fragment must be
                // hosted there; taps are ignored unless isActivityAlive reports the host alive.
                if (!isActivityAlive()) return;
                ((HomePageActivity) getActivity())
                        .showFragment(CinemaModeGuideFragment.newInstance(false),
                                R.id.top_container,
                                R.animator.slide_vertical_bottom_in,
                                R.animator.slide_vertical_bottom_out,
                                "",
                                true);
                break;
        }
    }

    /**
     * Holds the fragment only weakly, so a queued message does not keep it reachable; once the
     * fragment is collected, messages are dropped at the null check.
     */
    private static class CinemaModeHandler extends Handler {
        WeakReference<CinemaModeFragment> activityRef;

        CinemaModeHandler(CinemaModeFragment cinemaFrag) {
            activityRef = new WeakReference<>(cinemaFrag);
        }

        @Override
        public void handleMessage(Message msg) {
            CinemaModeFragment activity = activityRef.get();
            if (activity == null) return;
            super.handleMessage(msg);
            // Result codes other than 200 and ERROR_TIMEOUT fall through both branches of each
            // case and do nothing.
            int resultCode = msg.getData().getInt("resultCode");
            switch (msg.what) {
                case 100: // open cinema mode
                    if (resultCode == 200) {
                        int returnCode = activity.cinemaRequest.getReturnCode();
                        // Return codes 0 and 0x05 both count as success. Any other code, such as
                        // 3, closes the cinema UI and shows the enable-failed text formatted with
                        // that code.
                        if (returnCode != 0 && returnCode != 0x05) {
                            LocalBroadcastManager.getInstance(activity.context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_CINEMA_MODE_UI"));
                            TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(activity.context, activity.getResourceString(R.string.is_error_enable_cinema_mode_failed), activity.cinemaRequest.getReturnCode()));
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        // A timeout also counts as a failed enable, so the UI is closed and the
                        // tip joins the failure and timeout strings with a comma.
                        LocalBroadcastManager.getInstance(activity.context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_CINEMA_MODE_UI"));
                        TipsList.postInfo(String.format("%s,%s", activity.getResourceString(R.string.is_error_enable_cinema_mode_failed), activity.getResourceString(R.string.is_error_time_out)));
                    }
                    break;
                case 200: // close cinema mode
                    if (resultCode == 200 && activity.cinemaRequest != null) {
                        int returnCode = activity.cinemaRequest.getReturnCode();
                        // For a close request, success is what closes the UI. A failed close
                        // leaves the UI open and only posts a tip.
                        if (returnCode == 0 || returnCode == 0x05) {
                            LocalBroadcastManager.getInstance(activity.context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_CINEMA_MODE_UI"));
                        } else {
                            TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(activity.context, activity.getResourceString(R.string.is_error_disable_cinema_mode_failed), activity.cinemaRequest.getReturnCode()));
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        // A timeout while closing leaves the cinema UI in place.
                        TipsList.postInfo(String.format("%s,%s", activity.getResourceString(R.string.is_error_disable_cinema_mode_failed), activity.getResourceString(R.string.is_error_time_out)));
                    }
                    break;
            }

        }
    }

    // open or close cinema mode camera
    private void sendCinemaRequest(boolean status) {
        if (cinemaRequest != null) cinemaRequest = null;
        cinemaRequest = new ToggleCommand(status);
        // Message what 100 marks an enable request and 200 a disable request, matching the
        // handler's two cases.
        RequestRouter.dispatch(getActivity(), cinemaRequest, handler.obtainMessage(status ? 100 : 200));
    }

    private void registerDisableReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.ACTION_DISABLE_CINEMA_MODE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disableReceiver, filter);
    }

    private BroadcastReceiver disableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.fentarel.android.action.ACTION_DISABLE_CINEMA_MODE":
                    // This is the only caller of sendCinemaRequest in this class, and it always
                    // asks to disable.
                    sendCinemaRequest(false);
                    break;
            }
        }
    };

    private void unregisterDisableReceiver() {
        if (disableReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disableReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterDisableReceiver();
        // With the field cleared, a close reply that arrives later skips the return-code branch of
        // case 200.
        if (cinemaRequest != null) cinemaRequest = null;
    }

    private static boolean consumeTouch(View ignoredView, MotionEvent ignoredMotionEvent) {
        return true;
    }
}
