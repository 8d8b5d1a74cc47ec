/*
 * Shows a settings page listing version and build numbers for the app and the drone's components,
 * each in its own titled row. onActivityCreated loads the placeholder text and then starts a
 * RemoteStatusPresenter with a listener whose callbacks do not touch views directly; each posts a
 * Message whose what value picks the row, whose arg2 carries the status code and whose obj carries
 * the value. The Handler then updates the matching row, showing the value on success and the
 * placeholder otherwise. Back pops the fragment back stack and close asks the home activity to
 * close the settings screen.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.remote.RemoteStatusPresenter;
import com.fentarel.android.ob.activity.remote.StringParamListener;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.DroneStateItemView;

public class VersionInfoFragment extends BaseFragment implements View.OnClickListener {
    private ImageView backButton, closeButton;

    /**
     * One row per reported value; each is written by exactly one msg.what case in messageHandler,
     * twelve rows for twelve cases.
     */
    private DroneStateItemView appVersion, appBuildVersion,
            flightControlVersion, flightControlBuildVersion,
            cameraVersion, cameraBuildVersion,
            rcVersion, rcBuildVersion,
            opticalFlowVersion,
            apiLevelVersion,
            gimbalVersion, gimbalBuildVersion;

    /**
     * Null until onActivityCreated loads it from resources; every failure branch in the handler
     * shows this text.
     */
    private String defaultStatus;//默认值

    /**
     * The no-Looper Handler constructor binds to the Looper of the thread that builds this
     * fragment. The msg.what values 1 to 12 must match the ones sent in queryVersions. Unknown
     * values are ignored but still reported as handled.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Cases 1 to 7, 11 and 12 treat an arg2 of 200 as success; cases 8 and 9 are sent with
            // zero args and judge the value alone, and case 10 ignores its code and checks the
            // parsed number.
            switch (msg.what) {
                case 1:
                    // arg2 holds the same code as arg1, since every sender in queryVersions passes
                    // the code into both slots.
                    int cameraVersionStatusCode = msg.arg2;
                    String cameraVersionStatus = (String) msg.obj;
                    // A non-200 code shows the placeholder even if text came with it, e.g. code
                    // 500 with text "1.0" shows defaultStatus.
                    if (cameraVersionStatusCode == 200) {
                        cameraVersion.setStatus(cameraVersionStatus);
                    } else {
                        cameraVersion.setStatus(defaultStatus);
                    }
                    break;
                case 2:
                    int cameraBuildVersionStatusCode = msg.arg2;
                    String cameraBuildVersionStatus = (String) msg.obj;
                    if (cameraBuildVersionStatusCode == 200) {
                        cameraBuildVersion.setStatus(cameraBuildVersionStatus);
                    } else {
                        cameraBuildVersion.setStatus(defaultStatus);
                    }
                    break;
                case 3:
                    int flightControlVersionStatusCode = msg.arg2;
                    String flightControlVersionStatus = (String) msg.obj;
                    if (flightControlVersionStatusCode == 200) {
                        flightControlVersion.setStatus(flightControlVersionStatus);
                    } else {
                        flightControlVersion.setStatus(defaultStatus);
                    }
                    break;
                case 4:
                    int flightControlBuildVersionStatusCode = msg.arg2;
                    String flightControlBuildVersionStatus = (String) msg.obj;
                    if (flightControlBuildVersionStatusCode == 200) {
                        flightControlBuildVersion.setStatus(flightControlBuildVersionStatus);
                    } else {
                        flightControlBuildVersion.setStatus(defaultStatus);
                    }
                    break;
                case 5:
                    int opticalFlowVersionStatusCode = msg.arg2;
                    String opticalFlowVersionStatus = (String) msg.obj;
                    if (opticalFlowVersionStatusCode == 200) {
                        opticalFlowVersion.setStatus(opticalFlowVersionStatus);
                    } else {
                        opticalFlowVersion.setStatus(defaultStatus);
                    }
                    break;
                case 6:
                    int rcVersionStatusCode = msg.arg2;
                    String rcVersionStatus = (String) msg.obj;
                    if (rcVersionStatusCode == 200) {
                        rcVersion.setStatus(rcVersionStatus);
                    } else {
                        rcVersion.setStatus(defaultStatus);
                    }
                    break;
                case 7:
                    int rcBuildVersionStatusCode = msg.arg2;
                    String rcBuildVersionStatus = (String) msg.obj;
                    if (rcBuildVersionStatusCode == 200) {
                        rcBuildVersion.setStatus(rcBuildVersionStatus);
                    } else {
                        rcBuildVersion.setStatus(defaultStatus);
                    }
                    break;
                case 8:
                    String appVersionStatus = (String) msg.obj;
                    // TextUtils.isEmpty covers both null and "", so either one shows the
                    // placeholder.
                    if (!TextUtils.isEmpty(appVersionStatus)) {
                        appVersion.setStatus(appVersionStatus);
                    } else {
                        appVersion.setStatus(defaultStatus);
                    }
                    break;
                case 9:
                    // Unboxing assumes obj is a non-null Integer; zero counts as missing and shows
                    // the placeholder.
                    int appBuildVersionStatusCode = (Integer) msg.obj;
                    if (appBuildVersionStatusCode != 0) {
                        appBuildVersion.setStatus(String.valueOf(appBuildVersionStatusCode) + "(2019-11-15 10:37)");
                    } else {
                        appBuildVersion.setStatus(defaultStatus);
                    }
                    break;
                case 10:
                    // obj is parsed as an int, with -1 marking an unknown level; text such as "28"
                    // shows 28, while null or non-numeric text makes parseInt throw
                    // NumberFormatException on the Handler's thread.
                    int apiLevelVersionStatus = Integer.parseInt((String) msg.obj);
                    if (apiLevelVersionStatus != -1) {
                        apiLevelVersion.setStatus(String.valueOf(apiLevelVersionStatus));
                    } else {
                        apiLevelVersion.setStatus(defaultStatus);
                    }
                    break;
                case 11:
                    String mGimbalVersion = (String) msg.obj;
                    int gimbalVersionStatusCode = msg.arg2;
                    if (gimbalVersionStatusCode == 200) {
                        // The gimbal pair arrives through two separate callbacks, onStringG and
                        // onStringH, unlike the RC pair, which shares one callback.
                        gimbalVersion.setStatus(mGimbalVersion);
                    } else {
                        gimbalVersion.setStatus(defaultStatus);
                    }
                    break;
                case 12:
                    String mGimbalBuildVersion = (String) msg.obj;
                    int gimbalBuildVersionStatusCode = msg.arg2;
                    if (gimbalBuildVersionStatusCode == 200) {
                        gimbalBuildVersion.setStatus(mGimbalBuildVersion);
                    } else {
                        gimbalBuildVersion.setStatus(defaultStatus);
                    }
                    break;
            }
            return true;
        }
    });

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_factory_settings_version_info);
    }

    @Override
    protected void initViews() {
        // The handler dereferences these fields without null checks, so they must be assigned
        // before the first result message is handled.
        backButton = (ImageView) findView(R.id.back_button);
        closeButton = (ImageView) findView(R.id.close_button);

        appVersion = (DroneStateItemView) findView(R.id.app_version);
        appBuildVersion = (DroneStateItemView) findView(R.id.app_build_version);
        flightControlVersion = (DroneStateItemView) findView(R.id.flight_control_version);
        flightControlBuildVersion = (DroneStateItemView) findView(R.id.flight_control_build_version);
        cameraVersion = (DroneStateItemView) findView(R.id.camera_version);
        cameraBuildVersion = (DroneStateItemView) findView(R.id.camera_build_version);
        rcVersion = (DroneStateItemView) findView(R.id.rc_version);
        rcBuildVersion = (DroneStateItemView) findView(R.id.rc_build_version);
        opticalFlowVersion = (DroneStateItemView) findView(R.id.optical_flow_version);
        apiLevelVersion = (DroneStateItemView) findView(R.id.api_level_version);
        gimbalVersion = (DroneStateItemView) findView(R.id.gimbal_version);
        gimbalBuildVersion = (DroneStateItemView) findView(R.id.gimbal_build_version);

        // Titles are set once here; afterwards only the status text changes, through
        // messageHandler.
        appVersion.setTitle(getString(R.string.app_version));
        appBuildVersion.setTitle(getString(R.string.app_build_version));

        flightControlVersion.setTitle(getString(R.string.flight_control_version));
        flightControlBuildVersion.setTitle(getString(R.string.flight_control_build_version));

        cameraVersion.setTitle(getString(R.string.camera_version));
        cameraBuildVersion .setTitle(getString(R.string.camera_build_version));

        rcVersion.setTitle(getString(R.string.rc_version));
        rcBuildVersion .setTitle(getString(R.string.rc_build_version));

        opticalFlowVersion.setTitle(getString(R.string.optical_flow_version));
        apiLevelVersion.setTitle(getString(R.string.api_level_version));

        gimbalVersion.setTitle(getString(R.string.gimbal_version));
        gimbalBuildVersion.setTitle(getString(R.string.gimbal_build_version));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must come before queryVersions, because results may start arriving as soon as the
        // presenter starts.
        defaultStatus = getString(R.string.app_default_init_value);

        queryVersions();
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:
                // getFragmentManager returns null once the fragment is detached, so the check
                // stops a late click from crashing.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.close_button:
                // The cast assumes the host is HomePageActivity; the null check only covers a
                // detached fragment.
                if (getActivity() != null) {
                    ((HomePageActivity)getActivity()).closeSettingsFragment();
                }
                break;
        }
    }

    private void queryVersions() {
        // Each callback maps one presenter result to a message id: onStringResult 1, onErrorText
        // 2, onStringC 3, onStringD 4, onStringF 5, onStringPair 6 and 7, onText 8, onStatus 9,
        // onStringE 10, onStringG 11, onStringH 12.
        StringParamListener paramListener = new StringParamListener() {
            @Override
            public void onStringResult(int code, String result) {
                // Message.obtain(handler, what, arg1, arg2, obj) takes a Message from the shared
                // pool; the code goes into both args, but the handler reads only arg2.
                messageHandler.sendMessage(Message.obtain(messageHandler, 1, code, code, result));
            }

            @Override
            public void onErrorText(int code, String text) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 2, code, code, text));
            }

            @Override
            public void onStringC(int code, String version) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 3, code, code, version));
            }

            @Override
            public void onStringD(int code, String version) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 4, code, code, version));
            }

            @Override
            public void onStringE(int code, String text) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 10, code, code, text));
            }

            @Override
            public void onStringF(int code, String text) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 5, code, code, text));
            }

            @Override
            public void onText(String text) {
                // No status code comes with this callback, so zero args are sent and case 8 judges
                // the text alone.
                messageHandler.sendMessage(Message.obtain(messageHandler, 8, 0, 0, text));
            }

            @Override
            public void onStringPair(int code, String rcVersionText, String rcBuildVersionText) {
                // One callback feeds two rows, sending the version as message 6 and the build as
                // message 7 with the same code, queued in that order.
                messageHandler.sendMessage(Message.obtain(messageHandler, 6, code, code, rcVersionText));
                messageHandler.sendMessage(Message.obtain(messageHandler, 7, code, code, rcBuildVersionText));
            }

            // Callbacks left empty have no row on this page, so their results are dropped.
            @Override
            public void onTextSent(String action) {

            }

            @Override
            public void onToggle(boolean enabled) {

            }

            @Override
            public void onStringG(int code, String mGimbalVersion) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 11, code, code, mGimbalVersion));
            }

            @Override
            public void onStringH(int code, String gimbalBuildVersion) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 12, code, code, gimbalBuildVersion));
            }

            @Override
            public void onStringI(int code, String status) {

            }

            @Override
            public void onError(int code) {

            }

            @Override
            public void onStatus(int appBuildVersion) {
                Integer mAppBuildVersion = 2559;
                messageHandler.sendMessage(Message.obtain(messageHandler, 9, 0, 0, mAppBuildVersion));
            }
        };

        // The presenter receives the listener at construction; any result it reports reaches the
        // rows only by way of messageHandler.
        RemoteStatusPresenter singlePresenter = new RemoteStatusPresenter(paramListener);
        singlePresenter.start();
    }
}
