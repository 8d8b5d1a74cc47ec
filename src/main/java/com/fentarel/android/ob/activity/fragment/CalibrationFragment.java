/*
 * Starts the calibration flow from a settings screen, checking two connection states when the
 * start button is clicked: the USB controller must be connected, and the drone link reported by
 * DeviceHelper must not be. Only when both hold, and a fragment tagged ControllerCalibrateFragment
 * is found, does it hide that fragment and stack CalibrateProgressFragment over it. The back and
 * close controls hand navigation to HomePageActivity. refresh() lets other code pop the top
 * back-stack entry.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;

public class CalibrationFragment extends BaseFragment {
    private Button startButton;
    /**
     * Attaches an empty argument bundle, so getArguments() is non-null even though no keys are
     * read here.
     */
    public static CalibrationFragment newInstance() {
        CalibrationFragment fragment = new CalibrationFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.calibaration_fragment);
    }

    @Override
    protected void initViews() {
        bindViews();
    }

    private void bindViews() {
        startButton = (Button) findView(R.id.btn_start_calibration);
    }

    @Override
    protected void bindListeners() {
        // All three clickable views route to onClick below through this fragment as the shared
        // listener.
        startButton.setOnClickListener(this);
        findView(R.id.iv_first_calibrate_back).setOnClickListener(this);
        findView(R.id.ibtn_first_calibrate_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_calibration:
                // The checks run in this order, so a missing controller is reported before a
                // connected drone is considered.
                if (!UsbControllerHelper.getInstance().isConnected()) {
                    showTipDialog(R.string.settings_rocker_calibration_not_calibrate,
                            R.string.settings_rocker_calibration_controller_note);
                } else {
                    // The transaction needs the host activity's fragment manager, so a detached
                    // fragment does nothing on click.
                    if (null != getActivity()) {
                        if (DeviceHelper.getInstance().isConnected()) {
                            showTipDialog(R.string.settings_rocker_unable_calibrate,
                                    R.string.settings_rocker_unable_calibrate_note);
                        } else {
                            // The transaction is only committed when the
                            // ControllerCalibrateFragment tag is found; if it is absent, the click
                            // has no visible effect.
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            Fragment targetFragment = getActivity().getSupportFragmentManager()
                                    .findFragmentByTag("ControllerCalibrateFragment");
                            if (targetFragment != null) {
                                // The first pair animates this add, and the second pair runs when
                                // the back stack pops the entry and reverses it.
                                ft.setCustomAnimations(
                                        R.anim.left_slide_in,
                                        R.anim.left_slide_out,
                                        R.anim.right_slide_in,
                                        R.anim.right_slide_out);
                                ft.hide(targetFragment);
                                ft.add(R.id.ota_fragment_container, CalibrateProgressFragment.newInstance(),
                                        "CalibrateProgressFragment");
                                // Putting the add on the back stack lets a back press or refresh()
                                // remove the progress fragment and show the hidden one again.
                                ft.addToBackStack("CalibrateProgressFragment");
                                ft.commit();
                            }
                        }
                    }
                }
                break;

            case R.id.ibtn_first_calibrate_close:
                if (getActivity() != null) {
                    // 关闭设置页面时，重置设置页标签序号为1
                    PreferenceUtils.putInt("setting tab num",1);
                    ((HomePageActivity) getActivity()).closeSettingsFragment();
                }
                break;
            case R.id.iv_first_calibrate_back:
                if (getFragmentManager() != null) {
                    // Pops this screen first, then asks HomePageActivity to refresh its settings
                    // view for what is now on top.
                    getFragmentManager().popBackStack();
                }
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).refreshSystemSettings();
                }
                break;

        }
    }

    /**
     * Pops whatever entry is on top of the manager's back stack; with no fragment manager, it does
     * nothing.
     */
    public void refresh() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Builds a MessageDialog from two string resource ids, with a positive button whose lambda
     * dismisses the same dialog instance.
     */
    private void showTipDialog(int titleId, int messageId) {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.setTitle(titleId);
        dialog.setMessageRes(messageId);
        dialog.setCancelable(true);
        dialog.setPositiveButton(getResources().getString(R.string.settings_rc_app_sure), v -> {
            dismissTipDialog(dialog, v);
        });
    }

    private static void dismissTipDialog(MessageDialog dialog, View view) {
        dialog.dismiss();
    }
}
