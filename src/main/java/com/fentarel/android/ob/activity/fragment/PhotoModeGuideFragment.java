/*
 * Shows a single tip page for photo mode 18 or 17, with close, confirm and a no-tips checkbox.
 * newInstance stores the mode and an exit flag. onActivityCreated reads them and calls setupTips,
 * which fills the tips, sets the checkbox from a stored preference and labels confirm as exit or
 * OK. The fragment is its own touch and checkbox listener: it consumes touches on its content view
 * and saves the inverse of the checkbox to a per-mode preference. Confirm sends the mode, or 0
 * when exiting, to CameraManager and then removes the fragment with a slide transaction.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.entity.AdGuideInfo;
import com.fentarel.android.ob.view.BaseGuideTipsView;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

public class PhotoModeGuideFragment extends BaseFragment implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener{

    private Button confirmButton;
    private Button closeButton;
    private CheckBox noTipsCheckBox;
    private int photoMode;
    private BaseGuideTipsView tipsView;
    /**
     * When true, confirm is labelled exit and sends mode 0 instead of photoMode.
     */
    private boolean enableExit;

    /**
     * The one-argument form sets enableExit to false.
     */
    public static PhotoModeGuideFragment newInstance(int photoMode) {
        return createInstance(photoMode, false);
    }

    public static PhotoModeGuideFragment newInstance(int photoMode, boolean enableExit) {
        return createInstance(photoMode, enableExit);
    }

    private static PhotoModeGuideFragment createInstance(int photoMode, boolean enableExit) {
        PhotoModeGuideFragment fragment = new PhotoModeGuideFragment();
        Bundle args = new Bundle();
        args.putInt("photo_mode_key", photoMode);
        args.putBoolean("enable_exit", enableExit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_photo_mode_guide);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews() {
        closeButton = (Button) findView(R.id.bt_photo_mode_guide_close);
        confirmButton = (Button) findView(R.id.bt_photo_mode_guide_confirm);
        noTipsCheckBox = (CheckBox) findView(R.id.cb_photo_mode_guide_no_tips);
        tipsView = (BaseGuideTipsView) findView(R.id.view_tips_photo_mode);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (null == bundle) {
            return;
        }
        // A missing mode falls back to 0, which matches neither branch in setupTips. In that case
        // no tips are shown and the checkbox keeps its layout state.
        photoMode = bundle.getInt("photo_mode_key", 0);
        enableExit = bundle.getBoolean("enable_exit", false);
        setupTips(photoMode);
    }

    /**
     * Builds two image-and-text tips for the mode and sets the checkbox and confirm label. It must
     * run after initViews, because it writes to tipsView, noTipsCheckBox and confirmButton.
     */
    private void setupTips(int photoMode) {
        List<AdGuideInfo> guideInfos = new ArrayList<>(0);

        // 18: gesture mode, 17: smile (face) mode
        if (18 == photoMode) {
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_photo_mode_gesture_guide_tips_one), R.drawable.img_photo_mode_gesture_tips_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_photo_mode_gesture_guide_tips_two), R.drawable.img_photo_mode_gesture_tips_two));

            // The preference records whether to show the guide, so the checkbox is its inverse. A
            // stored true, or no stored value, leaves the box unchecked. With no context, the box
            // is checked.
            if (null != getContext() && PreferenceUtils.loadBooleanWithDefault(getContext(),"show_guide_gesture_detected",true)) {
                noTipsCheckBox.setChecked(false);
            } else {
                noTipsCheckBox.setChecked(true);
            }
            tipsView.showGuideTips(guideInfos,R.string.guide_text_photo_mode_gesture_title);

        } else if (17 == photoMode) {
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_photo_mode_smile_guide_tips_one), R.drawable.img_photo_mode_smile_tips_one));
            guideInfos.add(new AdGuideInfo(getString(R.string.guide_text_photo_mode_smile_guide_tips_two), R.drawable.img_photo_mode_smile_tips_two));
            if (null != getContext() && PreferenceUtils.loadBooleanWithDefault(getContext(),"show_guide_face_detected",true)) {
                noTipsCheckBox.setChecked(false);
            } else {
                noTipsCheckBox.setChecked(true);
            }
            tipsView.showGuideTips(guideInfos,R.string.guide_text_photo_mode_smile_title);
        }

        // enableExit was set in onActivityCreated before this call, so the label matches the
        // action onClick will take.
        confirmButton.setText(enableExit ? context.getResources().getString(R.string.app_default_exit) :context.getResources().getString(R.string.app_ok));
    }

    @Override
    protected void bindListeners() {
        // Touches on the content view go to onTouch, which consumes them.
        contentView.setOnTouchListener(this);
        closeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        noTipsCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            default:
                break;
            case R.id.bt_photo_mode_guide_close:
                removeSelf();
                break;
            case R.id.bt_photo_mode_guide_confirm:
                // Exiting sends 0 instead of the mode and leaves photoMode at 0, so a later
                // checkbox change would save nothing.
                if (enableExit) photoMode = 0;
                CameraManager.getInstance().sendCommand(photoMode,false,null,null);
                removeSelf();
                break;
        }
    }

    /**
     * Unlike the other guides, this one removes itself through its own fragment manager rather
     * than the activity. With no manager it does nothing.
     */
    private void removeSelf() {
        FragmentManager manager = getFragmentManager();
        if (null == manager) return;
        FragmentTransaction transaction = manager.beginTransaction();
        // The same slide pair is given for both the enter/exit and pop animations.
        transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.right_slide_out, R.anim.left_slide_in, R.anim.right_slide_out);
        transaction.remove(this);
        transaction.commit();
    }

    // Swallows every touch so it does not reach the views underneath.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the inverse of the checkbox, matching how setupTips reads it: checked means don't
        // show the guide. A null context, or a mode other than 18 or 17, saves nothing.
        if (null != getContext()) {
            switch (photoMode) {
                default:
                    break;
                case 18:
                    PreferenceUtils.saveBoolean(getContext(), "show_guide_gesture_detected", !isChecked);
                    break;
                case 17:
                    PreferenceUtils.saveBoolean(getContext(), "show_guide_face_detected", !isChecked);
                    break;
            }
        }
    }
}
