/*
 * Screen for setting a new password, using the verification code, account and phone-or-username
 * flag passed in its starting intent. As the user types, it strips disallowed characters from the
 * new password and validates both fields. Submit is enabled only when both fields match and pass
 * AccountValidator. Submit posts a JSON body whose field names and endpoint depend on the flag.
 * onSuccess parses the reply with Gson; on status success it toasts, broadcasts
 * com.fentarel.finish.action and closes.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fentarel.android.module.startpage.util.AccountValidator;
import com.fentarel.android.module.startpage.views.DeleteEditText;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.device.HttpHelper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {


    private CheckBox mCbNewPwdCheck;

    private CheckBox mCbRepeatPwdCheck;

    private DeleteEditText mEtNewPwdEdit;

    private DeleteEditText mEtRepeatPwdEdit;

    private TextView mTvPwdAlert;
    private Button mBtnSubmitTip;

    private LinearLayout mLlNewPwdBg;
    /**
     * Filled in findViews from the intent extras "ver code" and "user name"; both stay null if the
     * extras are absent.
     */
    private String code;
    private String account;


    /**
     * From extra "forget pwd phone", default false; true selects the phone-number request shape
     * and endpoint instead of the username one.
     */
    private boolean forget_pwd_phone_type;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_forget_pwd);
    }

    @Override
    protected void initViews() {

        findViews();
    }

    private void findViews() {
        TextView tv_titleText = (TextView) findView(R.id.tv_activity_title);
        mLlNewPwdBg = (LinearLayout) findView(R.id.ll_forget_new_bg);
        mEtNewPwdEdit = (DeleteEditText) findView(R.id.et_forget_new_pwd);
        mEtRepeatPwdEdit = (DeleteEditText) findView(R.id.et_forget_repeat_pwd);
        mTvPwdAlert = (TextView) findView(R.id.tv_forget_pwd_note);
        mBtnSubmitTip = (Button) findView(R.id.btn_forget_ok);
        mCbNewPwdCheck = (CheckBox) findView(R.id.check_pwd_or_text_1);
        mCbRepeatPwdCheck = (CheckBox) findView(R.id.check_pwd_or_text_2);
        tv_titleText.setText(R.string.reset_pwd);


        if (getIntent() != null) {
            code = getIntent().getStringExtra("ver code");
            account = getIntent().getStringExtra("user name");
            forget_pwd_phone_type = getIntent().getBooleanExtra("forget pwd phone", false);
        }

    }

    @Override
    protected void bindListeners() {
        bindPasswordToggle(mCbNewPwdCheck, mEtNewPwdEdit);
        bindPasswordToggle(mCbRepeatPwdCheck, mEtRepeatPwdEdit);

        findView(R.id.ibtn_close_pc).setOnClickListener(this::onBackClick);
        // onTextChanged strips disallowed characters first. afterTextChanged validates only once
        // the text has at least two characters, switching the alert, background and text color
        // between normal and error. Zero or one character leaves the previous styling and submit
        // state untouched.
        mEtNewPwdEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filterPassword may call setText, which runs this watcher again; that pass finds
                // nothing to strip and changes nothing, so it goes only one level deep.
                filterPassword(mEtNewPwdEdit);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {
                    if (AccountValidator.isValidPassword(mEtNewPwdEdit.getText().toString().trim())) {
                        mTvPwdAlert.setVisibility(View.GONE);
                        mLlNewPwdBg.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
                        mEtNewPwdEdit.setTextColor(getResources().getColor(R.color.app_text_color));
                        updateSubmitState();
                    } else {
                        mTvPwdAlert.setVisibility(View.VISIBLE);
                        mTvPwdAlert.setText(R.string.password_error_note);
                        mLlNewPwdBg.setBackgroundResource(R.drawable.shape_sign_up_error_bg);
                        mEtNewPwdEdit.setTextColor(getResources().getColor(R.color.app_color_serious));
                        updateSubmitState();
                    }

                }
            }
        });

        // Compares the two fields only once the repeat text has at least two characters, and both
        // outcomes recompute the submit state.
        mEtRepeatPwdEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {
                    if (mEtNewPwdEdit.getText().toString().equals(mEtRepeatPwdEdit.getText().toString())) {
                        mTvPwdAlert.setVisibility(View.GONE);
                        updateSubmitState();
                    } else {
                        mTvPwdAlert.setVisibility(View.VISIBLE);
                        mTvPwdAlert.setText(R.string.inconsistency);
                        updateSubmitState();
                    }
                }
            }
        });

        mBtnSubmitTip.setOnClickListener(this::onSubmitClick);


    }

    private void onBackClick(View v) {
        this.finish();
    }

    private void onSubmitClick(View v) {
        // The button is enabled only by updateSubmitState, which checks this same trimmed text
        // against AccountValidator.
        requestReset(code, account, mEtNewPwdEdit.getText().toString().trim());
    }

    /**
     * The listener hands the box and field on to togglePasswordVisibility, so each box controls
     * only its own field.
     */
    private void bindPasswordToggle(CheckBox checkBox, DeleteEditText edit) {
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> togglePasswordVisibility(checkBox, edit, buttonView, isChecked));

    }

    /**
     * 1.设置输入框类型 2.设置checkbox背景 3.设置光标位置
     */
    private static void togglePasswordVisibility(CheckBox checkBox, DeleteEditText edit, CompoundButton buttonView, boolean isChecked) {
        if (checkBox.isChecked()) {
            edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            checkBox.setBackgroundResource(R.drawable.password_open);
        } else {
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            checkBox.setBackgroundResource(R.drawable.password_close);
        }
        // 设置密码的时候不确定光标为止就把光标定位到最后
        edit.setSelection(edit.length());

    }

    /**
     * The phone flow sends phoneNum, newPassword and messageCode; the username flow sends
     * username, newPassword and verCode, each to its own endpoint. The reply arrives through this
     * activity's HttpCallback methods.
     */
    private void requestReset(String code, String account, String pwd) {

        JSONObject mParam = new JSONObject();
        try {

            if (forget_pwd_phone_type) {
                mParam.put("phoneNum", account);
                mParam.put("newPassword", pwd);
                mParam.put("messageCode", code);
            } else {
                mParam.put("username", account);
                mParam.put("newPassword", pwd);
                mParam.put("verCode", code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (forget_pwd_phone_type) {
            HttpHelper.getInstance().postJsonAsync("https://usercenter.example/checkNewPassword", mParam.toString(), this, this);
        } else {

            HttpHelper.getInstance().postJsonAsync("https://usercenter.example/resetPassword", mParam.toString(), this, this);
        }
    }

    @Override
    protected void setupToolbar() {

    }

    /**
     * Called from both watchers and recomputed from both fields each time, so the button reflects
     * the latest pair whichever field changed.
     */
    private void updateSubmitState() {
        // Both fields must be non-empty and equal, and the trimmed new password must pass AccountValidator.
        if (!TextUtils.isEmpty(mEtNewPwdEdit.getText().toString())
                && !TextUtils.isEmpty(mEtRepeatPwdEdit.getText().toString())
                && mEtNewPwdEdit.getText().toString().equals(mEtRepeatPwdEdit.getText().toString())
                && AccountValidator.isValidPassword(mEtNewPwdEdit.getText().toString().trim())) {
            mBtnSubmitTip.setEnabled(true);
            mBtnSubmitTip.setBackgroundResource(R.drawable.selector_sign_btn);
        } else {
            mBtnSubmitTip.setEnabled(false);
            mBtnSubmitTip.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
        }
    }

    /**
     * Removes every character outside ASCII letters and digits, then trims. Only when that changes
     * the text does it replace the text and move the cursor to the end. Example: "ab c#1" becomes
     * "abc1".
     */
    private void filterPassword(DeleteEditText edit) {
        String newPassword = edit.getText().toString();

        String filterRegex = "[^a-zA-Z0-9]";
        Pattern mPattern = Pattern.compile(filterRegex);
        Matcher matcher = mPattern.matcher(newPassword);

        String filteredPassword = matcher.replaceAll("").trim();

        if (!newPassword.equals(filteredPassword)) {
            edit.setText(filteredPassword);
            edit.setSelection(filteredPassword.length());
        }
    }

    @Override
    protected void initData() {
        MyApplication.getInstance().addActivity(this);
    }

    /**
     * A null body or a reply without status is ignored. Status "success" toasts and finishes
     * through finishWithResult. Any other status shows the ver_code_error toast only when message
     * is 10804, and otherwise leaves the screen as it is.
     */
    @Override
    public void onSuccess(String response) {

        if (response == null) {
            return;
        }
        Gson gson = new Gson();
        SignUpBean resetPwdBean = gson.fromJson(response, SignUpBean.class);
        if (resetPwdBean.getStatus() == null) {
            return;
        }
        if (resetPwdBean.getStatus().equals("success")) {

            showToast(R.string.reset_success);

            finishWithResult();


        } else {

            if (resetPwdBean.getMessage() == 10804) {
                showToast(R.string.ver_code_error);
            }

        }
    }

    private void finishWithResult() {

        Intent intent = new Intent();
        // Broadcast on com.fentarel.finish.action so that receivers for this action can close the
        // other screens of the reset flow.
        intent.setAction("com.fentarel.finish.action");
        // This is a system-wide broadcast, not LocalBroadcastManager, so it reaches receivers
        // registered with the system for this action.
        sendBroadcast(intent);
        this.finish();
    }


    @Override
    public void onFailure(IOException e) {

    }
}
