/*
 * Shows a small icon for the current capture mode: face detection for 17, gesture recognition for
 * 18, and nothing for any other mode. The icon is first set from the argument mode and then
 * refreshed whenever CameraManager reports a change. That listener is registered in initViews and
 * removed in onDestroyView. Tapping the icon opens PhotoModeGuideFragment for the current mode in
 * the top container.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.sdk.camera.CameraManager;

public class GestureSuspendFragment extends BaseFragment {

    private int photoMode;
    private ImageView guidelineView;

    /**
     * Created along with the fragment, so it posts to the looper of the thread that constructed
     * the fragment.
     */
    private Handler handler = new Handler();
    private CameraManager.ChangeListener modeListener;

    public static GestureSuspendFragment newInstance(int mode){
        GestureSuspendFragment suspendFragment = new GestureSuspendFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("photo_mode_key", mode);
        suspendFragment.setArguments(bundle);
        return suspendFragment;
    }

    @Override
    protected void initLayout() {
        final int layoutId = R.layout.fragment_gesture_suspend;
        inflateLayout(layoutId);
    }

    @Override
    protected void initViews() {
        guidelineView = findView(R.id.iv_show_guideline);
        if (getArguments()!=null){
            photoMode = getArguments().getInt("photo_mode_key",0);
            switch (photoMode){
                case 17:
                    guidelineView.setImageResource(R.drawable.ic_operation_icon_face_detection);
                    break;
                case 18:
                    guidelineView.setImageResource(R.drawable.ic_operation_icon_gesture_recognition);
                    break;
                default:
                    guidelineView.setImageDrawable(null);
                    break;
            }
        }
        // The listener only posts work. Reading the capture mode and changing the ImageView happen
        // later on the handler's thread, not on whatever thread CameraManager notifies from.
        modeListener = ()->postApplyCurrentMode();
        CameraManager.getInstance().addChangeListener(modeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Added again by initViews with the next view.
        CameraManager.getInstance().removeChangeListener(modeListener);
    }

    private void postApplyCurrentMode() {
        handler.post(this::applyCurrentMode);
    }

    private void applyCurrentMode() {
        // Overwrites photoMode with the camera's live capture mode, so a later tap opens the guide
        // for that mode rather than the one from the arguments.
        setPhotoMode(CameraManager.getInstance().getCaptureMode());
    }

    @Override
    protected void bindListeners() {
        guidelineView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_show_guideline:
                // For any mode other than 17 or 18 the tap does nothing.
                showModeFragment(photoMode);
                break;
            default:
                break;
        }
    }

    private void showModeFragment(int mode) {
        // Nothing happens while the fragment is detached.
        if (getContext() ==null)return;
        switch (mode){
            case 17:
                replaceFragment(R.id.top_container,
                PhotoModeGuideFragment.newInstance(mode,true),
                R.anim.left_slide_in,
                R.anim.left_slide_out,
                "");
                break;
            // Same as mode 17, except that the exit animation slides right instead of left.
            case 18:
                replaceFragment(R.id.top_container,
                        PhotoModeGuideFragment.newInstance(mode,true),
                        R.anim.left_slide_in,
                        R.anim.right_slide_out,
                        "");
                break;
            default:
                break;
        }
    }

    private void replaceFragment(int container,
                                 Fragment fragment,
                                 int in,int out,
                                 String tag){
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The same in/out pair is used for both the enter/exit animations and the pop animations.
        transaction.setCustomAnimations(in,out,in,out);
        // Callers here always pass an empty tag, so the replacement is added without a tag.
        if (TextUtils.isEmpty(tag)){
            transaction.replace(container,fragment);
        }else {
            transaction.replace(container,fragment,tag);
        }

        transaction.commit();
    }

    /**
     * Mirrors the switch in initViews. A mode other than 17 or 18 clears the drawable and leaves
     * the view empty.
     */
    private void setPhotoMode(int mode) {
        photoMode = mode;
        switch (photoMode){
            case 17:
                guidelineView.setImageResource(R.drawable.ic_operation_icon_face_detection);
                break;
            case 18:
                guidelineView.setImageResource(R.drawable.ic_operation_icon_gesture_recognition);
                break;
            default:
                guidelineView.setImageDrawable(null);
                break;
        }
    }
}
