/*
 * Lets a user write up to 1000 characters of feedback and attach up to nine gallery images. It
 * posts them as JSON to the feedback endpoint, along with the stored user name and token and
 * device, app and drone details. App version details arrive asynchronously from a
 * RemoteStatusPresenter and are stored through messageHandler; the post uses whatever has arrived
 * by the time send is pressed. A successful HTTP reply goes to refreshHandler, which shows a
 * dialog whose OK button opens MyFeedBackActivity and resets the form. Both handlers are created
 * in the constructor, so both run on the main thread.
 */
package com.fentarel.android.module.startpage.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.fentarel.android.module.startpage.adapter.FeedbackImageAdapter;
import com.fentarel.android.module.startpage.util.ProductInfo;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.RemoteStatusPresenter;
import com.fentarel.android.ob.activity.remote.StringParamListener;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.encoder.Base64Encoder;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {

    private EditText contentEditText;

    private TextView lengthText;

    private Button sendButton;

    /**
     * Shared between TextWatcher callbacks. previousLength is the text length before an edit and
     * changeStart is where the edit began; afterTextChanged uses both to locate the inserted
     * characters it cuts.
     */
    private int changeStart, previousLength;

    /**
     * The current picks. The list is passed to the picker as a preselection and to the adapter,
     * and a picker result replaces it with a new list.
     */
    private List<LocalMedia> selectedMedia;

    private FeedbackImageAdapter feedbackAdapter;

    private ImageView rightImage;

    private String appVersionName;

    private int appVersionCode;

    private String serverResponse;

    /**
     * Receives results from the listener in requestProductInfo. what 0 carries the version name, 1
     * the version code and 2 a server text with its code in arg2. The values are stored on the
     * main thread, where submitFeedback reads them.
     */
    private Handler messageHandler;

    private RefreshHandler refreshHandler;

    private FeedbackImageAdapter.AddPhotoListener pickerCallback;

    public FeedBackActivity() {
        selectedMedia = new ArrayList<>();
        refreshHandler = new RefreshHandler(this);
        pickerCallback = () -> openPictureSelector();
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        String appInfo = (String) msg.obj;
                        // A null or empty info becomes an empty name, so appVersion then reads as
                        // an underscore followed by the code.
                        if (!TextUtils.isEmpty(appInfo)) {
                            appVersionName = appInfo;
                        } else {
                            appVersionName = "";
                        }
                        break;
                    case 1:
                        appVersionCode = (int) msg.obj;
                        break;
                    case 2:
                        if (msg.arg2 == 200) {
                            serverResponse = (String) msg.obj;
                        } else {
                            serverResponse = "";
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_feed_back);
    }

    @Override
    protected void initViews() {
        findViews();
        requestProductInfo();
    }

    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(this);
        rightImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The length before the edit. It is compared with the length after the edit to
                // find how many characters were added.
                previousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the trimmed length, so leading and trailing spaces are not
                // counted here, although they do count toward the 1000 limit below.
                String text = contentEditText.getText().toString().trim();
                lengthText.setText(String.format(getResources().getString(R.string.text_length), text.length()));
                changeStart = start;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sending is enabled for 1 to 1000 raw characters. Exactly 1000 is allowed and is
                // not trimmed.
                if (s.length() > 0 && s.length() <= 1000) {
                    sendButton.setEnabled(true);
                    sendButton.setBackgroundResource(R.drawable.selector_sign_btn);
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
                }
                // Example: with 998 characters, pasting 5 at position 10 gives 1003. oversize is
                // 3, totalRemove (characters added) is 5 and keepRemove is 2. So characters 12 to
                // 15 are deleted, the first 2 pasted characters stay, and the cursor goes to 12.
                if (s.length() > 1000) {
                    int oversize = s.length() - 1000;
                    int totalRemove = s.length() - previousLength;
                    int keepRemove = totalRemove - oversize;
                    int deleteStart = changeStart + keepRemove;
                    int deleteEnd = changeStart + totalRemove;
                    Editable clipped = s.delete(deleteStart, deleteEnd);
                    // setText runs this watcher again. The length is then 1000, so nothing more is
                    // cut and the send button is enabled.
                    contentEditText.setText(clipped.toString());
                    contentEditText.setSelection(deleteStart);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibtn_close_pc:
                finish();
                break;
            case R.id.btn_send_question:
                String textContent = contentEditText.getText().toString().trim();
                submitFeedback(textContent);
                break;
            case R.id.iv_right_view:
                startActivity(new Intent(this, MyFeedBackActivity.class));
                break;
        }
    }

    private void findViews() {
        ((TextView) findView(R.id.tv_activity_title)).setText(R.string.user_feed_back);
        contentEditText = (EditText) findView(R.id.et_user_input_text);
        rightImage = (ImageView) findView(R.id.iv_right_view);
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setImageResource(R.drawable.icon_feed_right);
        RecyclerView pictureView = (RecyclerView) findView(R.id.rc_picture_view);
        lengthText = (TextView) findView(R.id.tv_input_text_length);
        sendButton = (Button) findView(R.id.btn_send_question);
        lengthText.setText(String.format(getResources().getString(R.string.text_length), 0));
        // Four images per row in the attachment grid.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        pictureView.setLayoutManager(manager);
        // Each item gets 10 px on every side, so neighbouring images end up 20 px apart.
        pictureView.addItemDecoration(new SpaceItemDecoration(10));
        // pickerCallback, set in the constructor, opens the picture selector whenever the adapter
        // calls it.
        feedbackAdapter = new FeedbackImageAdapter(this, pickerCallback);
        feedbackAdapter.setMedia(selectedMedia);
        pictureView.setAdapter(feedbackAdapter);
    }

    private void openPictureSelector() {
        // Images only, at most nine, camera off, compressed output, with the current picks
        // preselected. Request code 188 must match the check in onActivityResult.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(9)
                .imageSpanCount(3)
                .isCamera(false)
                .theme(R.style.my_picture_default_style)
                .minimumCompressSize(1)
                .selectionMedia(selectedMedia)
                .compress(true)
                .forResult(188);
    }

    // Receives the images chosen in the picture selector
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or any other result, leaves the current picks unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 188) {
                // Pictures
                selectedMedia = PictureSelector.obtainMultipleResult(data);
                feedbackAdapter.setMedia(selectedMedia);
                feedbackAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSuccess(String response) {
        if (response != null) {
            Gson gson = new Gson();
            // A response with no status is ignored. Success needs both status "success" and
            // message code 10000; any other reply shows nothing, and onFailure also does nothing.
            SignUpBean signUpBean = gson.fromJson(response, SignUpBean.class);
            if (signUpBean.getStatus() == null) {
                return;
            }
            if (signUpBean.getStatus().equals("success") && signUpBean.getMessage() == 10000) {
                // The UI work is posted to refreshHandler so that it runs on the main thread,
                // whatever thread calls this method.
                refreshHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onFailure(IOException e) {

    }

    private void submitFeedback(String feedbackText) {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("username", PreferenceUtils.getString("user name", ""));
            postBody.put("token", PreferenceUtils.getString("token", ""));
            postBody.put("detail", feedbackText);
            // Only compressed items are attached, and each key uses the list position plus one.
            // With items [compressed, not compressed, compressed] the keys are fileData1 and
            // fileData3. One unreadable file stops the whole send with a toast.
            if (selectedMedia.size() > 0) {
                for (int i = 0; i < selectedMedia.size(); i++) {
                    if (selectedMedia.get(i).isCompressed()) {
                        String fileData = readFileBase64(selectedMedia.get(i).getCompressPath());
                        if (fileData == null) {
                            showToast(R.string.upload_failure);
                            return;
                        }
                        postBody.put("fileData" + String.valueOf(i + 1), fileData);
                    }
                }
            }
            postBody.put("uploadDevice", "Android " + Build.VERSION.RELEASE);
            // Joins the two values delivered through messageHandler. For example, name 1.0 and
            // code 2559 give 1.0_2559; if nothing has arrived yet, the name is null and the value
            // becomes null_0.
            postBody.put("appVersion", appVersionName + "_" + appVersionCode);

            // Product ids 1 and 2 map to names. For any other id, productName is left out.
            if (ProductManager.getInstance().getProductId() == 1) {
                postBody.put("productName", "Mantis Q");
            } else if (ProductManager.getInstance().getProductId() == 2) {
                postBody.put("productName", "Mantis G");
            }

            // org.json removes a key whose value is null, so droneVersion is left out when no
            // DRONE-VERSION preference has been saved.
            postBody.put("droneVersion", getDroneVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This activity is the HttpCallback for the reply, so the result arrives in onSuccess or
        // onFailure.
        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/sendFeedback", postBody.toString(), this, this);
    }


    private void showSuccessDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setBackgroundRes(R.drawable.shape_dialog_white_bg_rect);
        dialog.setTitle(R.string.feedback_success);
        dialog.setMessage(getResources().getString(R.string.feedback_success_note));
        dialog.setCancelable(true);
        dialog.show();
        // OK opens the feedback history, closes the dialog and clears the form. Cancelling the
        // dialog instead leaves the form as it was.
        dialog.setPositiveButton(getResources().getString(R.string.app_ok), v -> {
            startActivity(new Intent(this, MyFeedBackActivity.class));
            dialog.dismiss();
            resetForm();
        });
    }

    private void resetForm() {
        // clear pictureand input text
        if (selectedMedia.size() > 0) {
            selectedMedia.clear();
            feedbackAdapter.notifyDataSetChanged();
        }
        contentEditText.setText("");
        sendButton.setEnabled(false);
        sendButton.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
    }

    /**
     * Returns null for an empty path or a file that cannot be read. Otherwise it reads the file with
     * one read call into a buffer sized by available(), then encodes that buffer as base64.
     */
    private String readFileBase64(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream inputStream = null;
        byte[] fileReadBytes = null;
        try {
            inputStream = new FileInputStream(path);
            fileReadBytes = new byte[inputStream.available()];
            inputStream.read(fileReadBytes);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        Base64Encoder encoder = new Base64Encoder();
        return encoder.encodeBytes(fileReadBytes);
    }

    @Override
    protected void setupToolbar() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void initData() {

    }

    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        SpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }

    private String getDroneVersion() {
        return PreferenceUtils.getString("DRONE-VERSION", null);
    }

    @SuppressLint("HandlerLeak")
    private class RefreshHandler extends Handler {

        private final WeakReference<FeedBackActivity> activityWeakReference;

        RefreshHandler(FeedBackActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityWeakReference.get() != null) {
                if (msg.what == 1) {
                    feedbackAdapter.setAddEnabled(true);
                    feedbackAdapter.notifyDataSetChanged();
                    showSuccessDialog();
                }

            }
        }
    }

    /**
     * The listener forwards only three callbacks to messageHandler and ignores the rest. onText
     * ignores its text and reads ProductInfo instead, and onStatus ignores its status and sends
     * the fixed code 2559.
     */
    private void requestProductInfo() {
        StringParamListener paramListener = new StringParamListener() {
            @Override
            public void onError(int errorCode) {

            }

            @Override
            public void onText(String text) {
                String productInfo = ProductInfo.getProductInfo();
                messageHandler.sendMessage(Message.obtain(messageHandler, 0, 0, 0, productInfo));
            }

            @Override
            public void onTextSent(String text) {

            }

            @Override
            public void onToggle(boolean value) {

            }

            @Override
            public void onStatus(int status) {
                messageHandler.sendMessage(Message.obtain(messageHandler, 1, 0, 0, 2559));
            }

            @Override
            public void onStringResult(int type, String result) {

            }

            @Override
            public void onStringPair(int keyValue, String stringKey, String stringValue) {

            }

            @Override
            public void onErrorText(int code, String errorResult) {
                // The code goes into both arg1 and arg2; messageHandler checks arg2 against 200.
                messageHandler.sendMessage(Message.obtain(messageHandler, 2, code, code, errorResult));
            }

            @Override
            public void onStringC(int type, String result) {

            }

            @Override
            public void onStringD(int type, String result) {

            }

            @Override
            public void onStringE(int type, String result) {

            }

            @Override
            public void onStringF(int type, String result) {

            }

            @Override
            public void onStringG(int type, String result) {

            }

            @Override
            public void onStringH(int type, String result) {

            }

            @Override
            public void onStringI(int type, String result) {

            }
        };
        RemoteStatusPresenter presenter = new RemoteStatusPresenter(paramListener);
        presenter.start();
    }


}
