/*
 * Final screen of the calibration flow, with three buttons. The complete and back buttons pop the
 * fragment back stack, then ask the hosting HomePageActivity to refresh calibration with 1 and
 * refresh the system settings. The close button stores 1 under the "setting tab num" preference
 * and asks the activity to close the settings fragment.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Bundle;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.util.AppPreferences;

public class CalibrateCompleteFragment extends BaseFragment {
    public static CalibrateCompleteFragment newInstance() {
        CalibrateCompleteFragment mgFragment = new CalibrateCompleteFragment();
        // An empty Bundle gives the fragment non-null arguments even though none are read.
        mgFragment.setArguments(new Bundle());
        return mgFragment;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_calibrate_complete);
    }

    @Override
    protected void bindListeners() {
        findView(R.id.btn_calibrate_complete).setOnClickListener(this);
        findView(R.id.iv_calibrated_back).setOnClickListener(this);
        findView(R.id.ibtn_calibrated_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_calibrate_complete || v.getId() == R.id.iv_calibrated_back) {
            if (getFragmentManager() != null) {  //返回时弹出上一级界面
                getFragmentManager().popBackStack();
            }
            // The cast requires the host activity to be a HomePageActivity; any other host throws
            // ClassCastException.
            if (getActivity() != null) ((HomePageActivity) getActivity()).refreshCalibration(1);
            if (getActivity() != null) ((HomePageActivity) getActivity()).refreshSystemSettings();
        } else if (v.getId() == R.id.ibtn_calibrated_close) {
            // The preference is written before closeSettingsFragment runs, so it is already stored
            // when the settings screen closes.
            if (getActivity() != null) AppPreferences.putInt("setting tab num", 1);
            if (getActivity() != null) ((HomePageActivity) getActivity()).closeSettingsFragment();
        }
    }

}
