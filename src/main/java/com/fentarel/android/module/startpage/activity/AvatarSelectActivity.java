/*
 * Lets the user pick a new avatar, either by taking a photo or by choosing one from the gallery,
 * and uploads it. Both choices go through PictureSelector with a circular crop and compression,
 * and both use request code 188. onActivityResult takes the first returned item and passes its
 * compressed path to uploadHeadIcon. That method Base64-encodes the file, builds a JSON body with
 * the stored token, a time-based name and the data, and posts it asynchronously with this activity
 * as the callback. onSuccess parses the reply; on success it stores the returned URL, shows a
 * toast and closes with a slide-down transition.
 */
package com.fentarel.android.module.startpage.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.encoder.Base64Encoder;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.util.PreferenceUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarSelectActivity extends com.fentarel.android.ob.base.BaseActivity implements HttpHelper.HttpCallback {

    @Override
    protected void setupToolbar() {

    }

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_avatar_select);
    }

    @Override
    protected void initViews() {
        initFields();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void bindListeners() {
        // Each of the three choice views sends its click to onClick of this activity.
        findView(R.id.tv_take_a_photo).setOnClickListener(this);
        findView(R.id.tv_from_photos).setOnClickListener(this);
        findView(R.id.tv_select_photo_cancel).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Registers this activity with the MyApplication instance.
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()) {
            // Camera capture goes straight into a circular crop with compression and single
            // selection. Request code 188 must match the case in onActivityResult.
            case R.id.tv_take_a_photo:
                //拍照
                PictureSelector.create(this)
                        .openCamera(PictureMimeType.ofImage())
                        .enableCrop(true)// 是否裁剪 true or false
                        .hideBottomControls(true)// 是否隐藏uCrop工具栏
                        .compress(true)// 是否压缩 ture or false
                        .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                        .showCropGrid(false)//是否显示裁剪矩形网格 圆形裁剪时建议设为false
                        .circleDimmedLayer(true)//　圆形裁剪
                        .selectionMode(PictureConfig.SINGLE)// 单选or多选
                        .forResult(188);
                break;
            // Gallery picker allows one image, shows no camera tile, and applies free-style
            // circular cropping with rotation and scaling before compression. It uses the same
            // code 188, so both paths share one result handler.
            case R.id.tv_from_photos:
                //从手机相册选择
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .maxSelectNum(1)
                        .imageSpanCount(3)
                        .isCamera(false)
                        .theme(R.style.my_picture_default_style)
                        .isZoomAnim(true)
                        .hideBottomControls(false)
                        .freeStyleCropEnabled(true)
                        .showCropFrame(false)//是否显示裁剪矩形边框 圆形裁剪时建议设为false
                        .showCropGrid(false)//是否显示裁剪矩形网格 圆形裁剪时建议设为false
                        .selectionMode(PictureConfig.SINGLE)
                        .circleDimmedLayer(true)
                        .openClickSound(true)
                        .enableCrop(true)// 是否裁剪 true or false
                        .compress(true)// 是否压缩 ture or false
                        .previewEggs(true)
                        .rotateEnabled(true)
                        .scaleEnabled(true)
                        .isDragFrame(true)
                        .forResult(188);
                break;
            // Cancel closes with the same slide-down transition used by back and by a successful
            // upload.
            case R.id.tv_select_photo_cancel:
                finish();
                overridePendingTransition(R.anim.anim_down2up_enter, R.anim.anim_up2down_exit);
                break;
        }
    }

    private void initFields() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any result other than RESULT_OK, does nothing and the activity
        // stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 188:
                    // 图片选择结果回调
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    // 已裁剪并压缩时使用压缩后的路径
                    if (selectList.size() > 0) {
                        LocalMedia media = selectList.get(0);
                        // Only an image that was both cropped and compressed is uploaded, because
                        // the compressed path is the one read. Any other item is ignored without a
                        // message.
                        if (media != null && media.isCut() && media.isCompressed()) {
                            uploadHeadIcon(media.getCompressPath());
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the slide transition, then the event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_down2up_enter, R.anim.anim_up2down_exit);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A null encoding stops here with a failure toast and nothing is sent.
     */
    private void uploadHeadIcon(String path) {
        String headIconData = encodeFileToBase64(path);
        if (headIconData == null) {
            showToast(R.string.upload_failure);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty string is sent when no token is stored.
            jsonObject.put("token", PreferenceUtils.getString("token", ""));
            jsonObject.put("headIconName", generateFileName());
            jsonObject.put("headIconData", headIconData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This activity is both context and callback, so the reply arrives in onSuccess or
        // onFailure.
        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/uploadUserHeadIcon", jsonObject.toString(), this, this);
    }

    /**
     * 将给定的文件编码成Base64字符串。
     *
     * @param filePath 文件的路径。
     * @return 编码后的Base64字符串。
     */
    private String encodeFileToBase64(String filePath) {
        // Returns null for a null or empty path, or a file that cannot be read; nothing is then
        // uploaded.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        byte[] buffer = null;
        try {
            // Reads the file in one read call into a buffer sized by available().
            InputStream inputStream = new FileInputStream(filePath);
            int size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The whole buffer becomes the Base64 string sent as headIconData.
        Base64Encoder encoder = new Base64Encoder();
        return encoder.encodeBytes(buffer);
    }

    @Override
    public void onFailure(IOException e) {

    }

    @Override
    public void onSuccess(String response) {
        Gson gson = new Gson();
        SignUpBean signUpBean = gson.fromJson(response, SignUpBean.class);
        // Success needs both status "success" and message code 10000. Any other reply leaves the
        // activity open with no message.
        if (signUpBean.getStatus() != null && signUpBean.getStatus().equals("success") &&
                signUpBean.getMessage() == 10000) {
            // The returned URL is stored under the preference key "head icon", which contains a
            // space.
            PreferenceUtils.putString("head icon", signUpBean.getData().getHeadIconUrl());
            showToast(R.string.upload_success);
            finish();
            overridePendingTransition(R.anim.anim_down2up_enter, R.anim.anim_up2down_exit);
        }
    }

    /**
     * Local time in the form yyyyMMdd_HHmmss plus ".jpg" gives eight digits, an underscore and six
     * digits, so two uploads in the same second get the same name.
     */
    @SuppressLint("SimpleDateFormat")
    private String generateFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return format.format(date) + ".jpg";
    }
}
