/*
 * Lets the user pick the broadcast privacy with three radio buttons. On confirm it posts the
 * choice as a LiveYoutubeCreateFragment.PrivacyEvent and then pops itself off the back stack. The
 * choice lives only in the privacy field, which onCheckedChanged keeps up to date.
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

/**
 * 类说明：谷歌直播隐私是否公开选择界面
 */

public class PrivacySelectFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private ImageView backImage;
    private Button completeButton;
    private RadioButton publicRadio;
    private RadioButton unlistedRadio;
    private RadioButton privateRadio;

    /**
     * Stays "" until a button is checked. Confirming without a choice therefore posts an empty
     * string, which the create screen ignores.
     */
    private String privacy  = "" ;

    public static PrivacySelectFragment newInstance(){
        Bundle args = new Bundle();
        PrivacySelectFragment fragment = new PrivacySelectFragment();
        fragment.setArguments(args);
        return  fragment;
    }
    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_live_youtube_choose_privacy);
    }

    @Override
    protected void initViews() {
        publicRadio = (RadioButton) findView(R.id.btn_public);
        unlistedRadio = (RadioButton) findView(R.id.btn_unpublic);
        privateRadio = (RadioButton) findView(R.id.btn_private);
        backImage = (ImageView) findView(R.id.img_back);
        completeButton = (Button) findView(R.id.btn_live_complete);
    }

    @Override
    protected void bindListeners() {
        unlistedRadio.setOnCheckedChangeListener(this);
        privateRadio.setOnCheckedChangeListener(this);
        publicRadio.setOnCheckedChangeListener(this);
        backImage.setOnClickListener(this);
        completeButton .setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            // Back pops without posting, so the create screen keeps its previous privacy.
            case R.id.img_back:
                if(getFragmentManager()!=null)
                    getFragmentManager().popBackStack();
                break;
            case R.id.btn_live_complete:
                // The event is posted before the pop, so the hidden but still subscribed create
                // screen is updated synchronously while this screen is on top.
                LiveYoutubeCreateFragment.PrivacyEvent event = new LiveYoutubeCreateFragment.PrivacyEvent(privacy);
                EventBus.getDefault().post(event);
                if(getFragmentManager()!=null)
                    getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires on both check and uncheck, but only a check sets the field, so the latest checked
        // button wins. For example, checking private after public leaves "private".
        switch (buttonView.getId()){
            case R.id.btn_public:
                if(isChecked){
                    privacy = "public";
                }
                break;
            case R.id.btn_unpublic:
                if(isChecked){
                    privacy = "unlisted";
                }
                break;
            case R.id.btn_private:
                if(isChecked){
                    privacy = "private";
                }
                break;
        }
    }
}
