/*
 * Hosts a settings panel with three header tabs, each of which swaps a new child page into
 * fl_cam_config_content. It uses the activity's support fragment manager for this. SDK main, lock
 * and mode listeners only post refreshes to the handler, and those refreshes update the photo tab
 * icon, pop sub pages or lock the tabs during visual tracking. The resumed flag gates every commit
 * and pop, so transactions are skipped between onSaveInstanceState/onStop and the next onResume.
 * onDestroyView unregisters the listeners and clears the handler queue.
 */
package com.fentarel.android.ob.camera.camera;

import android.animation.Animator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.camera.camera.view.VerticalLineView;
import com.fentarel.android.sdk.camera.ChangeListener;

public class CameraConfigPanelFragment extends CameraBaseFragment implements View.OnClickListener{

    /**
     * True from onCreate and onResume, and false after onSaveInstanceState and onStop. selectTab,
     * popConfigPage and setTabsEnabled read it before committing or popping.
     */
    private boolean resumed;
    FrameLayout contentLayout;

    private ChangeListener mainListener;

    ImageView cameraTab;
    ImageView photoTab;
    ImageView moreTab;

    private int indicatorPosition;
    private VerticalLineView indicatorLine;

    /**
     * Index of the selected header tab (0 camera, 1 photo, 2 more). It is updated even when the
     * commit is skipped, and it is used again when tabs are refreshed or re-enabled.
     */
    int currentTab = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set here because the first selectTab runs from onViewCreated, before onResume; without
        // it that first page would never be committed.
        resumed = true;
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cam_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first, because initBindings uses photoTab and indicatorLine, which it
        // assigns.
        bindViews(view);
        initBindings();

    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Returns no Animator; the slide in and out comes from onCreateAnimation below.
        return null;
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    private void bindViews(View view){
        cameraTab = view.findViewById(R.id.img_cam_config_head_cameratab);
        photoTab = view.findViewById(R.id.img_cam_config_head_phototab);
        moreTab = view.findViewById(R.id.img_cam_config_head_moretab);
        LinearLayout llTab = view.findViewById(R.id.lay_cam_config_head);
        indicatorLine = view.findViewById(R.id.vl_vertical_view);
        indicatorLine.setClickable(true);
        LinearLayout llBlack = view.findViewById(R.id.ll_cam_config_black);
        cameraTab.setOnClickListener(this);
        photoTab.setOnClickListener(this);
        moreTab.setOnClickListener(this);
        // llTab and llBlack share onClick, but only llBlack has a case there. Taps on llTab and on
        // the clickable indicatorLine are consumed without an action and do not reach views
        // underneath.
        llTab.setOnClickListener(this);
        llBlack.setOnClickListener(this);
        contentLayout = view.findViewById(R.id.fl_cam_config_content);
        // Shows tab 0 on first creation; the photo tab's icon is then set from the SDK's camera
        // mode.
        selectTab(currentTab);
        updateTabIcon(cameraSdk.getCameraMode());
    }

    private void initBindings() {
        // Each listener only posts to the handler, so the view changes run from the handler's
        // queue rather than inside the SDK's callback.
        mainListener = () -> scheduleTabRefresh();
        cameraSdk.addMainListener(mainListener);
        lockListener = () -> scheduleLockUpdate();
        modeListener = () -> scheduleModeUpdate();
        cameraSdk.addLockListener(lockListener);
        cameraSdk.addModeListener(modeListener);
        // Applies the current SDK state once now, without waiting for a listener to fire.
        updateTabIcon(cameraSdk.getCameraMode());
        applyLockState();
        applyModeState();
        if (getArguments() != null){
            // The key must match the one the caller puts in the arguments exactly; missing
            // arguments or a missing key give position 0.
            indicatorPosition = getArguments().getInt("key_indocator_line_position", 0);
        }else {
            indicatorPosition = 0;
        }
        indicatorLine.setIndicatorPosition(indicatorPosition);
    }

    private void scheduleTabRefresh() {
        handler.post(() -> refreshTabs());
    }

    /**
     * On a main change, an open sub page is popped and the icon updated, but only tab 0 is
     * rebuilt; tabs 1 and 2 keep their current child page.
     */
    private void refreshTabs() {
        popConfigPage();
        updateTabIcon(cameraSdk.getCameraMode());
        if (currentTab == 0) {
            selectTab(currentTab);
        }
    }

    private void popConfigPage() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentActivity activity = getActivity();
            Fragment fragment = fragmentManager.findFragmentById(R.id.fl_cam_config_page);
            // Pops only while resumed, only if a fragment fills fl_cam_config_page, and only if it
            // is one of the five sub-page types checked by isSubPageFragment. The pop goes to the
            // activity's back stack.
            if (resumed && fragment != null && (activity != null) && isSubPageFragment(fragment)) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    private boolean isSubPageFragment(@NonNull Fragment fragment) {
        return fragment instanceof PhotoModeFragment || fragment instanceof PhotoFormatFragment || fragment instanceof PhotoFormatItemFragment || fragment instanceof VideoFormatFragment || fragment instanceof VideoRecordModeFragment;
    }

    private void updateTabIcon(int type) {
        // Camera mode 1 shows the video icon on the photo tab, and any other value shows the photo
        // icon.
        if (type == 1) {
            photoTab.setImageResource(R.drawable.ic_cam_head_tab_video);
        } else {
            photoTab.setImageResource(R.drawable.ic_cam_head_tab_photo);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_cam_config_head_cameratab: {
                selectTab(0);
                break;
            }
            case R.id.img_cam_config_head_phototab: {
                selectTab(1);
                break;
            }
            case R.id.img_cam_config_head_moretab: {
                selectTab(2);
                break;
            }
            case R.id.ll_cam_config_black: {
                dismissOperationPanel();
                break;
            }
        }
    }

    private void dismissOperationPanel() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            // The cast requires the fragment in camera_operation_fragment to be a
            // CameraOperationPanelFragment; any other type there would throw ClassCastException.
            CameraOperationPanelFragment fragment = (CameraOperationPanelFragment) manager.findFragmentById(R.id.camera_operation_fragment);
            if (fragment != null) {
                fragment.closeCamSettings();
            }
        }
    }

    public void hideConfigPage() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The custom animations apply to the hide committed below; an open sub page is popped
            // first so it does not stay behind the hidden panel.
            transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out, R.anim.left_slide_in, R.anim.right_slide_out);
            Fragment fragment = fragmentManager.findFragmentById(R.id.fl_cam_config_page);
            if (fragment != null) {
                fragmentManager.popBackStack();
            }
            transaction.hide(this).commit();
        }
    }

    private void selectTab(int position) {
        // Without an activity or context, nothing changes, not even currentTab.
        if (getActivity() == null || getContext() == null) {
            return;
        }
        resetTabColors();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        currentTab = position;

        switch (position){
            // Each selection builds a new child fragment, so revisiting a tab does not reuse the
            // previous page instance.
            case 0: {
                cameraTab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                transaction.replace(R.id.fl_cam_config_content, new CameraConfigFragment());
                break;
            }
            case 1: {
                photoTab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                transaction.replace(R.id.fl_cam_config_content, new CameraConfigPhotoFragment());
                break;
            }
            case 2: {
                moreTab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamSelected));
                transaction.replace(R.id.fl_cam_config_content, new CameraConfigMoreFragment());
                break;
            }
        }
        // Committing after the state is saved would throw, so only commit while resumed.
        if (resumed) {
            transaction.commit();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            // Re-applies the stored indicator position whenever the panel is shown again.
            indicatorLine.setIndicatorPosition(indicatorPosition);
        }
    }

    private void resetTabColors() {
        if (getContext() == null) {
            return;
        }
        // All three icons go back to the plain colour, so after selectTab only the chosen tab
        // keeps the selected tint.
        cameraTab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamImage));
        photoTab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamImage));
        moreTab.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorCamImage));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Clearing the flag here stops selectTab and popConfigPage from touching transactions
        // until onResume sets it again.
        resumed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        resumed = false;
        super.onStop();
    }

    private ChangeListener lockListener;

    private ChangeListener modeListener;

    private void scheduleLockUpdate() {
        handler.post(() -> applyLockState());
    }

    private void applyLockState() {
        int tabIndex = cameraSdk.getRecordStatus();
        ignoreTabIndex(tabIndex);
    }

    private void ignoreTabIndex(int tabIndex) {
    }

    private void scheduleModeUpdate() {
        handler.post(() -> applyModeState());
    }

    private void applyModeState() {
        // When tracking turns on, config_page is hidden and tab 2 is forced, and all tabs are
        // disabled. The camera and photo icons are then dimmed. selectTab(2) also sets currentTab
        // to 2, so when tracking turns off, selectTab(currentTab) reopens the more tab, not the
        // earlier one.
        boolean visualTrackOn = cameraSdk.isVisualTrackOn();
        setTabsEnabled(visualTrackOn);
    }

    private void setTabsEnabled(boolean visualTrackOn) {
        if (getContext() == null) {
            return;
        }
        if (visualTrackOn) {
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment fragment = fragmentManager.findFragmentByTag("config_page");
                // The hide is committed only while resumed; otherwise config_page stays as it is.
                if (fragment != null && resumed) {
                    transaction.hide(fragment).commit();
                }
            }
            selectTab(2);
            cameraTab.setEnabled(false);
            photoTab.setEnabled(false);
            moreTab.setEnabled(false);
            // The more tab is not dimmed, so it keeps the selected tint that selectTab(2) just
            // gave it.
            cameraTab.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.app_theme_background_black_alpha_50));
            photoTab.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.app_theme_background_black_alpha_50));
        } else {
            cameraTab.setEnabled(true);
            photoTab.setEnabled(true);
            moreTab.setEnabled(true);
            selectTab(currentTab);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering all three listeners and clearing the handler stops queued refreshes from
        // running against views that no longer exist.
        cameraSdk.removeMainListener(mainListener);
        cameraSdk.removeLockListener(lockListener);
        cameraSdk.removeModeListener(modeListener);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (getActivity() != null) {
            // Entering slides in from the left and exiting slides out to the right; without an
            // activity, null means no animation.
            return AnimationUtils.loadAnimation(getActivity(), enter ? R.anim.left_slide_in : R.anim.right_slide_out);
        } else {
            return null;
        }
    }
}
