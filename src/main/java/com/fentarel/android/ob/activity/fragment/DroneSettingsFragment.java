/*
 * Hosts the settings panel as a TabLayout of three or four icon tabs, each bound by position to a
 * child fragment created in onCreate, with one child shown at a time in the settings container.
 * Product feature 401 decides whether a fourth tab and its fragment exist, so the icon list built
 * in initTabs and the fragment list built in initFragments must keep the same order. The close and
 * overlay buttons either build a dialog about cancelling a running calibration or tell
 * HomePageActivity to close the panel. A controller status callback reaches the same close path
 * through a Handler. The opening tab comes from an int argument that onCreateView reads and
 * onViewCreated applies.
 */
package com.fentarel.android.ob.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.ControllerSettingsFragment;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.MoreSettingsFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.calibration.CalibrationStateHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.AppFlags;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;

import fentarel.android.ota.util.FeatureSwitch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DroneSettingsFragment extends BaseFragment {

    /**
     * Requested opening tab, read from the "frontLightStatus" argument, or -1 when there are no
     * arguments; only 1 and 4 change which tab opens.
     */
    private int tabType;
    /**
     * Background drawables for the tab views, in tab order; initTabs fills it once.
     */
    private List<Integer> tabIconIds = new ArrayList<>(0);
    private int tabCount;
    /**
     * Position of the child fragment shown last. It starts at 0 to match fragments.get(0), which
     * onViewCreated shows by default, so a later selection event for position 0 is skipped.
     */
    private int selectedTab;
    private View overlayButton;
    private Button closeButton;

    private TabLayout tabTypeFragment;
    private RelativeLayout droneSettingsLayout;

    private FragmentManager childFragmentManager;
    private List<Fragment> fragments;
    /**
     * Set in onCreate before the views exist, then read by both initTabs and onViewCreated, so the
     * tab count and the fragment list agree.
     */
    private boolean hasFourthTab;
    private boolean featureFlagEnabled;

    /**
     * Created with the fragment; the no-argument Handler constructor binds it to the Looper of the
     * thread that creates it.
     */
    private SettingsHandler handler = new SettingsHandler(this);

    /**
     * Stores tabType under "frontLightStatus", which onCreateView reads back; for example,
     * newInstance(1) opens on the second tab.
     */
    public static DroneSettingsFragment newInstance(int tabType) {
        DroneSettingsFragment droneSettingsFragment = new DroneSettingsFragment();
        Bundle ac_bundle = new Bundle();
        ac_bundle.putInt("frontLightStatus", tabType);
        droneSettingsFragment.setArguments(ac_bundle);
        return droneSettingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            tabType = getArguments().getInt("frontLightStatus", -1);
        } else {
            tabType = -1;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_system_drone_settings);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("DroneSystemSettings", "mTabType = " + tabType);
        // Selecting a tab does not show anything directly; tabSelectedListener shows the child
        // fragment at that position, so tabType 1 opens the second fragment.
        if (tabType == 1) {
            tabTypeFragment.getTabAt(1).select();
        } else if (tabType == 4) {
            // Value 4 maps to the last tab: index 3 with four tabs, 2 with three.
            if (hasFourthTab) {
                tabTypeFragment.getTabAt(3).select();
            } else {
                tabTypeFragment.getTabAt(2).select();
            }
        } else {
            // Any other tabType, including -1, shows the first fragment directly, because
            // selectedTab already equals 0 and the listener would skip position 0.
            showFragment(fragments.get(0));
        }

        // Returning true consumes every touch on the panel, so touches do not fall through to the
        // views underneath.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void initViews() {
        droneSettingsLayout = (RelativeLayout) findView(R.id.drone_settings_fragment_layout);
        closeButton = (Button) findView(R.id.bt_system_settings_close);
        overlayButton = findView(R.id.bt_overlay);

        initTabs();
    }

    private void initTabs() {
        tabTypeFragment = (TabLayout) findView(R.id.drone_settings_tab_layout);

        // Tab i shows fragments.get(i), so this icon order has to match the fragment order in
        // initFragments.
        if (hasFourthTab) {
            tabCount = 4;
            tabIconIds.add(R.drawable.tabitem_setting_drone_selector);
            tabIconIds.add(R.drawable.tabitem_setting_controller_selector);
            tabIconIds.add(R.drawable.tabitem_setting_wifi_selector);
            tabIconIds.add(R.drawable.tabitem_setting_more_selector);
        } else {
            tabCount = 3;
            tabIconIds.add(R.drawable.tabitem_setting_drone_selector);
            tabIconIds.add(R.drawable.tabitem_setting_controller_selector);
            tabIconIds.add(R.drawable.tabitem_setting_more_selector);
        }

        for (int i = 0; i < tabCount; i++) {
            View tabItemView = LayoutInflater.from(getContext()).inflate(R.layout.widget_tab_item, null);
            TextView tabItemText = (TextView) tabItemView.findViewById(R.id.tv_tab_item);
            tabItemText.setBackgroundResource(tabIconIds.get(i));
            // Only the inner TextView becomes the tab's custom view; the inflated parent is
            // dropped.
            TabLayout.Tab tab = tabTypeFragment.newTab().setCustomView(tabItemText);
            tabTypeFragment.addTab(tab);
        }
    }

    @Override
    protected void bindListeners() {
        tabTypeFragment.addOnTabSelectedListener(tabSelectedListener);
        overlayButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Paired with removeStatusListener in onDestroy.
        UsbControllerHelper.getInstance().addStatusListener(droneStatusListener);
    }

    private void initFragments() {
        hasFourthTab = ProductManager.getInstance().isFeatureSupported(401);
        featureFlagEnabled = ProductManager.getInstance().isFeatureSupported(501);

        // switched off regardless of product support
        featureFlagEnabled = false;

        fragments = new ArrayList<>(0);
        // Fully qualified because it names a different class with the same simple name in the
        // activity package.
        fragments.add(com.fentarel.android.ob.activity.DroneSettingsFragment.newInstance());
        fragments.add(ControllerSettingsFragment.newInstance());

        if (hasFourthTab) {
            fragments.add(WifiChannelSettingsFragment.newInstance());
        }

        if (featureFlagEnabled) {
        }
        fragments.add(MoreSettingsFragment.newInstance());
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Selecting the position that is already current does nothing, so its fragment is not
            // shown a second time.
            if (selectedTab == tab.getPosition()) {
                return;
            }
            selectedTab = tab.getPosition();
            // Positions outside the fragment list are ignored.
            if (selectedTab >= 0 && selectedTab < fragments.size()) {
                showFragment(fragments.get(selectedTab));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.bt_overlay:
            case R.id.bt_system_settings_close:
                // Closing needs three things at once: FeatureSwitch is on, calibration is idle and
                // the activity flag is clear. If any one fails, the click does nothing.
                if (FeatureSwitch.isEnabled() && CalibrationStateHelper.isIdle()
                        && !AppFlags.isActivityFlagSet()) {
                    // When a calibration progress fragment is present and the controller is
                    // connected and ready, the click builds a cancel-calibration dialog instead of
                    // closing.
                    if (isCalibrateFragmentShown()
                            && UsbControllerHelper.getInstance().isConnected()
                            && UsbControllerHelper.getInstance().isReady()) {
                        final MessageDialog dialog = new MessageDialog(getContext());
                        dialog.setMessageRes(R.string.settings_rocker_cancel_calibrate);
                        dialog.setPositiveButton(getResources().getString(R.string.app_confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The stop runs 10 ms later on the background thread of a
                                        // new Timer. Cancelling that timer in finally ends the
                                        // thread after its single run, even if the task throws.
                                        final Timer timer = new Timer();
                                        timer.schedule(new CalibrationStopTask() {
                                            @Override
                                            public void run() {
                                                try {
                                                    super.run();
                                                } finally {
                                                    timer.cancel();
                                                }
                                            }
                                        }, 10);
                                        dialog.dismiss();
                                    }
                                }
                        );

                        dialog.setNegativeButton(getResources().getString(R.string.app_cancel),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    } else {
                        // Resets the stored settings tab to 0 before closing. If a controller
                        // calibration fragment is present, refreshCalibration(1) runs before
                        // closeSettingsFragment.
                        PreferenceUtils.putInt("setting tab num", 0);
                        if (getActivity() != null) {
                            if (isControllerCalibrateFragmentShown()) {
                                ((HomePageActivity) getActivity()).refreshCalibration(1);
                            }
                            ((HomePageActivity) getActivity()).closeSettingsFragment();
                        }
                    }
                }
        }
    }

    private class CalibrationStopTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; once the fragment is no longer added, the remote control
            // is left alone.
            if (!isAdded()) {
                return;
            }
            UsbControllerHelper.getInstance().disableRemoteControl();
        }
    }

    /**
     * Scans every fragment in the activity's manager for the CalibrateProgressFragment tag; a
     * fragment counts when it is present, and its visibility is not checked.
     */
    private boolean isCalibrateFragmentShown() {
        if(getActivity() != null) {
            Collection<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fg : list) {
                String tag = fg.getTag();
                if (tag != null && tag.equals(CalibrateProgressFragment.TAG)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isControllerCalibrateFragmentShown() {
        if(getActivity() != null) {
            Collection<Fragment> list = getActivity().getSupportFragmentManager().getFragments();
            for (Fragment fg : list) {
                String tag = fg.getTag();
                if (tag != null && tag.equals("ControllerCalibrateFragment")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Show one fragment, hide others.
     */
    private void showFragment(Fragment fragment) {

        // The child fragment manager is fetched once and then cached.
        if (childFragmentManager == null) {
            childFragmentManager = getChildFragmentManager();
        }

        FragmentTransaction ft = childFragmentManager.beginTransaction();

        // Every visible child is hidden, including the target if it is already showing, and the
        // target is then shown or added in the same transaction. Among the children, only the
        // target ends up visible.
        Collection<Fragment> fragments = childFragmentManager.getFragments();
        for (Fragment childFragment : fragments) {
            if (!childFragment.isHidden()) {
                ft.hide(childFragment);
            }
        }

        if (!fragment.isAdded()) {
            // commitAllowingStateLoss does not throw when the activity state is already saved, but
            // the change can be lost if that state is later restored.
            ft.add(R.id.settings_container, fragment).commitAllowingStateLoss();
        } else {
            ft.show(fragment).commitAllowingStateLoss();
        }
    }


    public void updateState() {
        if (getContext() == null || !this.isAdded())
            return;
        // Slides the panel out over 400 ms, overriding the animation's own duration; the layout
        // then ends in GONE.
        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.view_left_out);
        animation.setDuration(400);
        droneSettingsLayout.startAnimation(animation);
        droneSettingsLayout.setVisibility(View.GONE);
    }

    public void refresh() {
        if (getContext() == null || !this.isAdded())
            return;
        // The reverse of updateState: the panel slides in over 400 ms and ends in VISIBLE.
        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.view_left_in);
        animation.setDuration(400);
        droneSettingsLayout.startAnimation(animation);
        droneSettingsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in bindListeners, so the singleton helper stops calling into
        // this fragment.
        UsbControllerHelper.getInstance().removeStatusListener(droneStatusListener);
    }
    private UsbControllerHelper.RemoteControllerListener droneStatusListener =
            new UsbControllerHelper.RemoteControllerListener() {
                @Override
                public void onControlDisabled() {
                    super.onControlDisabled();
                    // Posts message 1 instead of acting here, so the close runs on the handler's
                    // Looper thread rather than on the thread that delivers the callback.
                    handler.sendEmptyMessage(1);
                }
            };


    @SuppressLint("HandlerLeak")
    private class SettingsHandler extends Handler {
        private final WeakReference<DroneSettingsFragment> fragmentRef;

        SettingsHandler(DroneSettingsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops messages once the referenced fragment is gone or no longer added.
            if (fragmentRef.get() == null || !isAdded()) {
                return;
            }
            switch (msg.what) {
                // Message 1 closes the panel like the close button's no-dialog path, except that
                // refreshCalibration(1) is always called.
                case 1:
                    if(getActivity() != null) {
                        ((HomePageActivity) getActivity()).refreshCalibration(1);
                        ((HomePageActivity) getActivity()).closeSettingsFragment();
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
