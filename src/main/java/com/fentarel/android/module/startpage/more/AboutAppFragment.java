/*
 * Settings page that shows the app, remote-control and firmware versions fetched through a
 * RemoteStatusPresenter. The presenter is created and resumed after the views are bound, its
 * callbacks fill the three text views, and it is released when the view is destroyed. While
 * attached to SettingActivity, the fragment takes over back handling, so a back press closes it
 * just like the back button does.
 */
package com.fentarel.android.module.startpage.more;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentarel.android.module.startpage.activity.SettingActivity;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.RemoteStatusPresenter;
import com.fentarel.android.ob.activity.remote.StringParamListener;
import com.fentarel.android.sdk.camera.CameraManager;

public class AboutAppFragment extends MoreBaseFragment implements View.OnTouchListener, SettingActivity.BackListener, StringParamListener {
    private TextView appVersionView;
    private TextView remoteControlVersionView;
    private TextView firmwareVersionView;

    private RemoteStatusPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_more_about_app, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindBackButton();
        bindViews(view);
        // The presenter starts only after bindViews, because its callbacks write to the bound text
        // views.
        initPresenter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The back listener and interception are set only when the host is SettingActivity.
        if (context instanceof SettingActivity && getActivity() != null) {
            ((SettingActivity) getActivity()).setBackListener(this);
            ((SettingActivity) getActivity()).setIntercepting(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener and interception that onAttach set.
        if (getActivity() instanceof SettingActivity && getActivity() != null) {
            ((SettingActivity) getActivity()).setBackListener(null);
            ((SettingActivity) getActivity()).setIntercepting(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the presenter started in onViewCreated, tying its lifetime to the view's.
        presenter.release();
    }

    private void initPresenter() {
        presenter = new RemoteStatusPresenter(this);
        presenter.resume();
    }

    private void bindViews(View view) {
        appVersionView = view.findViewById(R.id.tv_app_version);
        remoteControlVersionView = view.findViewById(R.id.tv_remote_control_version);
        firmwareVersionView = view.findViewById(R.id.tv_firmware_version);

        rootView.setOnTouchListener(this);
    }

    @Override
    public void onStringPair(int count, String major, String minor) {
        // Count 200 shows the major string as the remote-control version. Every other count,
        // including 80001 and 80002, shows the default placeholder.
        switch (count) {
            case 200:
                remoteControlVersionView.setText(major);
                break;

            case 80001:
            case 80002:
            default:
                remoteControlVersionView.setText(R.string.app_default_init_value);
                break;
        }
    }

    @Override
    public void onTextSent(String text) {
        appVersionView.setText(text);
    }

    @Override
    public void onError(int error) {
        // Errors 1 and 2 resume the presenter again while the fragment is still attached. Other
        // errors are ignored.
        switch (error) {
            case 1:
            case 2:
                if (!isDetached()) {
                    presenter.resume();
                }
                break;
        }
    }

    @Override
    public void onToggle(boolean on) {
        // Every toggle, on or off, requests device info.
        presenter.requestDeviceInfo();
    }

    @Override
    public void onStatus(int bar) {
    }

    @Override
    public void onErrorText(int count, String text) {
        // Takes the third underscore-separated part, so "a_b_1.2.3" gives 1.2.3. Empty text, or
        // fewer than three parts, leaves versionName null.
        String versionName = null;
        if (!TextUtils.isEmpty(text)) {
            String[] splits = text.split("_");
            if (splits.length > 2) {
                versionName = splits[2];
            }
        }
        switch (count) {
            case 200:
                firmwareVersionView.setText(versionName);
                break;

            // 80001 and the camera timeout show the placeholder. Other counts leave the view
            // unchanged.
            case 80001:
            case CameraManager.ERROR_TIMEOUT:
                firmwareVersionView.setText(R.string.app_default_init_value);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the root so it does not fall through to views behind this page.
        // performClick on ACTION_UP keeps click handling paired with the custom touch listener.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            rootView.performClick();
        }
        return true;
    }

    @Override
    public void onBack() {
        closeFragment();
    }

    /**
     * The remaining callbacks are required by StringParamListener and do nothing here.
     */
    @Override
    public void onText(String text) {
    }

    @Override
    public void onStringC(int count, String major) {
    }

    @Override
    public void onStringD(int count, String major) {
    }

    @Override
    public void onStringE(int count, String major) {
    }

    @Override
    public void onStringF(int count, String major) {
    }

    @Override
    public void onStringG(int count, String major) {
    }

    @Override
    public void onStringH(int count, String major) {
    }

    @Override
    public void onStringI(int count, String major) {
    }

    @Override
    public void onStringResult(int count, String result) {
    }
}
