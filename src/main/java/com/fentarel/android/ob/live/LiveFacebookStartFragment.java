/*
 * Start screen shown after Facebook login: it displays the signed-in account's name and a round
 * profile picture, and offers three actions. Back returns to the login screen, and logout signs
 * out of Facebook and then also pops back. The start panel opens LiveFbCreateFragment above this
 * one, hiding this screen and recording the step on the back stack. All profile data comes from
 * the Facebook SDK's current Profile, read once when the views are set up.
 */
package com.fentarel.android.ob.live;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;

public class LiveFacebookStartFragment extends BaseFragment {
    private ImageView backImage;
    private ImageView userImage;
    private TextView accountText;
    private TextView logoutText;
    private LinearLayout startLayout;

    /**
     * Attaches an empty arguments Bundle; no parameters are passed.
     */
    public static LiveFacebookStartFragment newInstance() {
        LiveFacebookStartFragment fragment = new LiveFacebookStartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected void initLayout() {
       inflateLayout(R.layout.fragment_facebook_start);
    }

    @Override
    protected void initViews() {
        backImage = (ImageView) findView(R.id.img_start_back);
        accountText = (TextView) findView(R.id.tv_start_account);
        logoutText = (TextView) findView(R.id.tv_live_logout);
        userImage = (ImageView) findView(R.id.img_user);
        startLayout = (LinearLayout) findView(R.id.layout_facebook_start);
        // With no current profile, the name and picture keep whatever the layout defines.
        if (Profile.getCurrentProfile() != null) {
            accountText.setText(Profile.getCurrentProfile().getName());
            // The cross-fade lasts 300 ms; enabling it fades the placeholder out while the photo
            // fades in.
            DrawableCrossFadeFactory.Builder builder = new DrawableCrossFadeFactory.Builder(300);
            DrawableCrossFadeFactory cacheStrategy = builder.setCrossFadeEnabled(true).build();
            // The picture is requested at 70 by 70 pixels, shows the loading image first, then is
            // cropped to a circle.
            if (Profile.getCurrentProfile().getProfilePictureUri(70, 70) != null) {
                Glide.with(getContext()).load(Profile.getCurrentProfile().getProfilePictureUri(70, 70))
                        .apply(new RequestOptions().placeholder(R.mipmap.ic_loading))
                        .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                        .transition(DrawableTransitionOptions.withCrossFade(cacheStrategy))
                        .into(userImage);
            }
        }

    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        startLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_start_back:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.tv_live_logout:
                // Logging out clears the SDK's current token, so the login screen underneath will
                // start a fresh login on its next click.
                LoginManager.getInstance().logOut();
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.layout_facebook_start:
                if (getActivity() != null) {
                    // The create screen goes into the same container as the other live screens,
                    // and back restores this one.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
                    transaction.add(R.id.ota_fragment_container, LiveFbCreateFragment.newInstance(), "LiveFBCreateFragment");
                    transaction.addToBackStack("LiveYouTubeStartFragment");
                    transaction.hide(LiveFacebookStartFragment.this);
                    transaction.commit();
                }
                break;
        }
    }
}
