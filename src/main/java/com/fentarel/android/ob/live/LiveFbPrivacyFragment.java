/*
 * Privacy picker for the Facebook live video: three radio buttons map to EVERYONE, ALL_FRIENDS and
 * SELF. The complete button posts the current value on the EventBus as a
 * LiveFbCreateFragment.PrivacyEvent, then pops back to the create screen. Back pops without
 * posting, so the create screen keeps its earlier choice.
 */
package com.fentarel.android.ob.live;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;

public class LiveFbPrivacyFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private RadioButton publicRadio;
    private RadioButton unpublicRadio;
    private RadioButton privateRadio;
    private Button completeButton;
    private ImageView backImage;
    /**
     * Holds the last checked option; stays empty until a radio button is checked, and is posted as
     * it stands.
     */
    private String privacy = "";

    public static LiveFbPrivacyFragment newInstance() {
        LiveFbPrivacyFragment fragment = new LiveFbPrivacyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initLayout() {
       inflateLayout(R.layout.fragment_live_facebook_choose_privacy);
    }

    @Override
    protected void initViews() {
        publicRadio = (RadioButton) findView(R.id.btn_public);
        unpublicRadio = (RadioButton) findView(R.id.btn_unpublic);
        privateRadio = (RadioButton) findView(R.id.btn_private);
        backImage = (ImageView) findView(R.id.img_back);
        completeButton = (Button) findView(R.id.btn_live_complete);
    }


    @Override
    protected void bindListeners() {
        unpublicRadio.setOnCheckedChangeListener(this);
        privateRadio.setOnCheckedChangeListener(this);
        publicRadio.setOnCheckedChangeListener(this);
        backImage.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_back:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.btn_live_complete:
                LiveFbCreateFragment.PrivacyEvent even = new LiveFbCreateFragment.PrivacyEvent(privacy);
                // Posted before the pop, so the create screen, still registered while hidden, is
                // updated before it shows again.
                EventBus.getDefault().post(even);
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
                default:
                    break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.btn_public:
                if (isChecked) {
                    privacy = "EVERYONE";
                }
                break;
            case R.id.btn_unpublic:
                if (isChecked) {
                    privacy = "ALL_FRIENDS";
                }
                break;
            case R.id.btn_private:
                if (isChecked) {
                    privacy = "SELF";
                }
                break;
            default:
                break;
        }
    }


}
