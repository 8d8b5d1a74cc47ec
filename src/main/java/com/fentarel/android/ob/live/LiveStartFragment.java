/*
 * Shows the signed-in account's name and avatar from the YouTubeLiveController singleton, and
 * offers three actions: go back, sign out, or continue to broadcast setup. BaseFragment calls
 * initLayout, initViews and bindListeners in turn, so the view fields are non-null only after
 * initViews. Sign-out clears the saved Google account keys, leaves this screen and tells the
 * controller to sign out.
 */
package com.fentarel.android.ob.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.CircleImageView;

/**
 * 类说明：授权成功后的欢迎界面，已经登录谷歌账号后也只会停留在该界面
 */

public class LiveStartFragment extends BaseFragment {
    private ImageView backImage;
    private CircleImageView avatarImage;
    private TextView accountText;
    private TextView logoutText;
    private Button startButton;

    public static LiveStartFragment newInstance() {
        Bundle args = new Bundle();
        LiveStartFragment fragment = new LiveStartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_live_start);
    }

    @Override
    protected void initViews() {
        backImage = (ImageView) findView(R.id.img_start_back);
        accountText = (TextView) findView(R.id.tv_start_account);
        logoutText = (TextView) findView(R.id.tv_live_logout);
        startButton = (Button) findView(R.id.btn_live_start);
        avatarImage = (CircleImageView) findView(R.id.img_start_logo);
        // The name comes from the controller, which the login screen fills from either a fresh
        // sign-in or the saved preferences.
        accountText.setText(YouTubeLiveController.getInstance().getAccountName());
        // With no photo Uri in the controller, Glide is skipped and the layout's default image
        // stays.
        if (YouTubeLiveController.getInstance().getUri() != null) {
            // A 300 ms cross-fade with cross-fading enabled, so the loading placeholder fades out
            // while the circle-cropped avatar fades in.
            DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build();
            Glide.with(getContext()).load(YouTubeLiveController.getInstance().getUri())
                    .apply(new RequestOptions().placeholder(R.mipmap.ic_loading))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(avatarImage);
        }
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        startButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_start_back:
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
                break;
            case R.id.tv_live_logout:
                logout();
                break;
            case R.id.btn_live_start:
                if (getActivity() != null) {
                    // The setup screen is added on top of this one, and this one is hidden rather
                    // than replaced. The transaction is on the back stack, so popping from the
                    // setup screen shows this fragment again with its state kept.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
                    transaction.add(R.id.ota_fragment_container, LiveYoutubeCreateFragment.newInstance(), "LiveYoutubeCreateFragment");
                    transaction.addToBackStack("LiveYouTubeStartFragment");
                    transaction.hide(this);
                    transaction.commit();
                }
                break;
        }
    }

    private void logout(){
        //账号信息清除
        if (PreferenceUtils.loadString(getContext(), "google_account") != null) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences("V18S",
                    Context.MODE_PRIVATE).edit();
            editor.remove("google_account");
            editor.remove("google_avatar");
            editor.remove("google_nick_name");
            editor.commit();
        }
        // The pop happens whether or not anything was stored, so this screen closes even when no
        // account was saved.
        if (getFragmentManager() != null)
            getFragmentManager().popBackStack();
        YouTubeLiveController.getInstance().signOut();
    }
}
