/*
 * Shows the user's avatar, nickname and gender from preferences, and opens the screens or dialog
 * that change them. initViews creates the views and genderDialog. It must run before
 * bindListeners, which hands that dialog this activity as its listener. Every onResume re-reads
 * the three stored values and binds them, so values stored while another screen was in front
 * appear on return. Row taps go through onClick, and a gender picked in the dialog comes back
 * through onGenderSelected.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fentarel.android.module.startpage.views.CircleBorderTransformation;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.GenderPickerDialog;

/**
 * 个人资料界面
 */
public class MyProfileActivity extends UserCenterBaseActivity implements GenderPickerDialog.GenderPickerListener {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView genderText;
    /**
     * Created once in initViews and reused for every tap on the gender row.
     */
    private GenderPickerDialog genderDialog;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_my_profile);
    }

    @Override
    protected void initViews() {
        findViews();

        genderDialog = new GenderPickerDialog(this);

    }

    private void findViews() {
        TextView titleText = (TextView) findView(R.id.tv_activity_title);
        genderText = (TextView) findView(R.id.tv_select_gender);
        avatarView = (ImageView) findView(R.id.iv_pc_head_icon_1);
        nicknameView = (TextView) findView(R.id.tv_save_nickName);

        titleText.setText(R.string.my_profile);

    }


    @Override
    protected void onResume() {
        super.onResume();
        loadProfile();
    }

    /**
     * 载入个人信息
     */
    private void loadProfile() {
        // Each key falls back to "default" when unset; for the gender that value matches no case
        // in bindProfile, so the gender label keeps its layout text.
        String nickname = PreferenceUtils.getString("nick name", "default");
        String headIcon = PreferenceUtils.getString("head icon", "default");
        String gender = PreferenceUtils.getString("user gender", "default");

        bindProfile(headIcon, nickname, gender);
    }

    /**
     * 加载个人信息
     */
    private void bindProfile(String headIcon, String nickname, String gender) {
        // The circle transform gets a border width of 0.0 and the white colour; results are cached
        // on disk for all variants and memory caching stays on.
        RequestOptions requestOptions = new RequestOptions()
                .transform(new CircleBorderTransformation(0.0F, getResources().getColor(com.luck.picture.lib.R.color.white)))//设置圆形图标
                .placeholder(R.drawable.user_head_icon) // 占位符
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false);
        // The custom target only handles onResourceReady, placing the current state of the loaded
        // drawable on avatarView itself.
        Glide.with(this).load(headIcon).apply(requestOptions).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                avatarView.setImageDrawable(drawable.getCurrent());
            }
        });

        nicknameView.setText(nickname);

        // Stored gender is a string code: "1" shows the male text, "0" the girls text, "2" or an
        // empty string the secret text; any other string, such as the "default" fallback, leaves
        // the label unchanged.
        switch (gender) {
            case "1":
                genderText.setText(R.string.text_male);
                break;
            case "0":
                genderText.setText(R.string.text_girls);
                break;
            case "2":
            case "":
                genderText.setText(R.string.text_secret);
                break;
        }
    }

    @Override
    protected void bindListeners() {
        // The close button and the three rows share onClick; genderDialog must already exist here.
        findView(R.id.ibtn_close_pc).setOnClickListener(this);
        findView(R.id.rl_avatar).setOnClickListener(this);
        findView(R.id.rl_nickname).setOnClickListener(this);
        findView(R.id.rl_gender).setOnClickListener(this);

        genderDialog.setListener(this);

    }

    @Override
    protected void setupToolbar() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibtn_close_pc: //返回键
                finish();
                break;
            case R.id.rl_avatar: //头像
                startActivity(new Intent(this, AvatarSelectActivity.class));
                overridePendingTransition(R.anim.anim_down2up_enter, R.anim.anim_up2down_exit);
                break;
            case R.id.rl_nickname: //昵称
                startActivity(new Intent(this, SetNickNameActivity.class));
                break;
            case R.id.rl_gender: //性别
                // The window animation is set before each show; when getWindow returns null the
                // dialog still shows, just without it.
                Window dialogWindow = genderDialog.getWindow();

                if (dialogWindow != null) {
                    dialogWindow.setWindowAnimations(R.style.gender_anim);
                }

                // Showing a dialog from a finishing activity can fail with a window token error,
                // so the tap is ignored then.
                if (!isFinishing()) {
                    genderDialog.show();
                }
                break;
        }
    }

    @Override
    public void onGenderSelected(int gender) {
        // runOnUiThread runs the update at once on the UI thread and posts it otherwise, so the
        // callback may come from any thread; the dialog is dismissed only if still showing.
        runOnUiThread(() -> showGender(gender));
        if (genderDialog.isShowing()) {
            genderDialog.dismiss();
        }
    }

    /**
     * 根据选择的性别设置性别名称
     *
     * @param gender 选择的性别
     */
    private void showGender(int gender) {
        // Integer codes match the string codes in bindProfile, e.g. 0 shows the girls text. Only
        // the label changes, so the next onResume redraws it from the stored "user gender" value.
        switch (gender) {
            case 1:
                genderText.setText(R.string.text_male);
                break;
            case 0:
                genderText.setText(R.string.text_girls);
                break;
            case 2:
                genderText.setText(R.string.text_secret);
                break;
        }
    }
}
