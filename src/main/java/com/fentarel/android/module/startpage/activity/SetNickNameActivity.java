/*
 * Edits the user's nickname and saves it to the user-center server. A text watcher enables the
 * save button once the input has at least two characters and cuts anything past ten characters at
 * the point of insertion. Saving trims the text, posts the stored token and the nickname as JSON
 * through HttpHelper, and keeps the name in nickName for the reply. onSuccess stores the name
 * locally and closes the screen only for a parsed reply with status success and message 10000; any
 * other parsed reply shows a failure toast.
 */
package com.fentarel.android.module.startpage.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fentarel.android.module.startpage.views.DeleteEditText;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.util.PreferenceUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNickNameActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {
    private TextView saveButton;
    private DeleteEditText nickNameInput;
    /**
     * Length before the current edit, recorded in beforeTextChanged.
     */
    private int lastLength;
    /**
     * Start of the current edit, from onTextChanged; the trim in afterTextChanged deletes relative
     * to it.
     */
    private int cursorPos;
    /**
     * Set when saving and read in onSuccess, so the name stored locally is the one that was sent.
     */
    private String nickName;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_set_nick_name);
    }

    @Override
    protected void initViews() {
        findViews();
    }

    private void findViews() {
        TextView titleTextView = (TextView) findView(R.id.tv_activity_title);
        saveButton = (TextView) findView(R.id.tv_right_view);
        nickNameInput = (DeleteEditText) findView(R.id.et_input_nickname);

        titleTextView.setText(R.string.user_nickname);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);
        saveButton.setText(R.string.save_avatar);
        saveButton.setTextColor(getResources().getColor(R.color.gray42));
    }

    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(this);
        nickNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastLength = s.length();
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cursorPos = start;
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Save stays disabled for zero or one character.
                if (s.length() > 1) {
                    saveButton.setEnabled(true);
                    saveButton.setTextColor(getResources().getColor(R.color.app_text_color));
                } else {
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(getResources().getColor(R.color.gray42));
                }
                // Example: 8 characters with the cursor at 8, paste 5: length 13, beyondNums 3,
                // typedWordNum 5, delStartPos 10, so positions 10 to 13 go and the first two
                // pasted characters stay, leaving 10.
                if (s.length() > 10) {
                    int beyondNums = s.length() - 10; // 超出字符数
                    int typedWordNum = s.length() - lastLength; // 本次输入字符数
                    int delStartPos = cursorPos + (typedWordNum - beyondNums); // 至少从光标处开始删除
                    nickNameInput.removeTextChangedListener(this);
                    Editable editable = s.delete(delStartPos, cursorPos + typedWordNum);
                    // The watcher is detached while the trimmed text, now exactly 10 long, is set.
                    nickNameInput.setText(editable.toString());
                    // The cursor lands right after the kept part of the insertion, position 10 in
                    // the example above.
                    nickNameInput.setSelection(delStartPos);
                    nickNameInput.addTextChangedListener(this);
                }
                // delete shortened s in place, so this toast also shows right after a trim, not
                // only when typing reaches exactly ten.
                if (s.length() == 10) {
                    showToast(R.string.max_string_note);
                }
            }
        });
        saveButton.setOnClickListener(v -> onSaveClick(v));
    }

    private void onSaveClick(View v) {
        // Whitespace at either end is dropped before sending.
        nickName = nickNameInput.getText().toString().trim();
        submitNickName(nickName);
    }

    private void submitNickName(String nickname) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The request carries the stored token, empty when none is stored, alongside the name.
            jsonObject.put("token", PreferenceUtils.getString("token", ""));
            jsonObject.put("nickname", nickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply arrives through this activity's onSuccess or onFailure.
        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/completeUserInfo", jsonObject.toString(), this, this);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.ibtn_close_pc) {
            finish();
        }
    }

    @Override
    public void onSuccess(String result) {
        // A null reply, or one Gson cannot parse, ends here with no toast.
        if (result == null) return;
        Gson gson = new Gson();
        SignUpBean signUpBean;
        try {
            signUpBean = gson.fromJson(result, SignUpBean.class);
        } catch (JsonParseException e) {
            return;
        }
        if (signUpBean == null || signUpBean.getStatus() == null) return;
        // Both checks must pass, e.g. status success with message 10001 still shows the failure
        // toast.
        if (!signUpBean.getStatus().equals("success") || signUpBean.getMessage() != 10000) {
            showToast(R.string.upload_failure);
        } else {
            showToast(R.string.upload_success);
            // Stored under the key "nick name", with the space.
            PreferenceUtils.putString("nick name", nickName);
            finish();
        }
    }

    @Override
    public void onFailure(IOException e) { }
}
