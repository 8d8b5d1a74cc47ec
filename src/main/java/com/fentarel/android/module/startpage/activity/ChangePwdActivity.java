/*
 * Runs one screen in two modes chosen by an intent extra: changing a known password (old, new and
 * repeated password fields) or recovering a forgotten one (account field plus a verification code
 * sent by email or text). Text watchers and focus listeners check the fields as the user types,
 * switching the note text, the field backgrounds and the enabled state of the confirm and get-code
 * buttons. Clicks post JSON through HttpHelper with this activity as the callback. Boolean flags
 * set before each request tell onSuccess which reply shape to parse. A verified code is handed to
 * ForgetPwdActivity through a Handler message, and a 60-second CountDownTimer blocks repeated code
 * requests.
 */
package com.fentarel.android.module.startpage.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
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
import com.fentarel.android.ob.bean.CheckCodeBean;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.util.PreferenceUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 *
 */
public class ChangePwdActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {
    /**
     * In reset mode oldPwdEdit holds the account (email or phone number), not a password;
     * initModeFromIntent changes its input type and hint to match.
     */
    private DeleteEditText oldPwdEdit, newPwdEdit, repeatPwdEdit;
    private LinearLayout oldPwdBg, newPwdBg, repeatPwdBg;
    private TextView pwdNote;
    private Button okButton;
    /**
     * Read once from the "reset pwd" extra and stays false when there is no intent; it selects the
     * watcher branch, the button-state rule and the request that each click sends.
     */
    private boolean resetPwdMode;
    private TextView titleText, getCodeText;
    private DeleteEditText verCodeEdit;
    private LinearLayout verCodeLayout;
    /**
     * Set before a code request and cleared when that request succeeds or any request fails. Both
     * code replies and password-change replies parse as SignUpBean, so this flag is the only thing
     * that tells them apart.
     */
    private boolean codeRequested;
    private CodeCountDownTimer codeTimer;
    /**
     * True from a successful code request until the timer's onFinish; while true, the account
     * watcher keeps the get-code button disabled.
     */
    private boolean codeCountingDown;
    private CheckBox showPwdCheck;
    private boolean checkingVerCode = false;
    /**
     * Holds the code returned by a successful check until the handler forwards it to the next
     * screen.
     */
    private String verCode;
    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * activity.
     */
    private ChangePwdHandler handler = new ChangePwdHandler(this);
    /**
     * Recomputed on every account edit in reset mode; true when the account parses as a mobile or
     * phone number. It selects the phone endpoints and JSON keys over the email ones.
     */
    private boolean phoneMode = false;

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_change_pwd);
    }

    @Override
    protected void initViews() {
        findViews();

        // Must run after findViews, because it configures the views just looked up.
        initModeFromIntent();

        // 60000 ms in total with ticks every 1000 ms. The label shows whole seconds, so a tick at
        // 59999 ms left displays 59.
        codeTimer = new CodeCountDownTimer(60 * 1000, 1000);
    }

    private void findViews() {
        titleText = (TextView) findView(R.id.tv_activity_title);
        oldPwdEdit = (DeleteEditText) findView(R.id.et_old_pwd);
        newPwdEdit = (DeleteEditText) findView(R.id.et_new_pwd);
        repeatPwdEdit = (DeleteEditText) findView(R.id.et_repeat_new_pwd);
        oldPwdBg = (LinearLayout) findView(R.id.ll_old_pwd_bg);
        newPwdBg = (LinearLayout) findView(R.id.ll_new_pwd_bg);
        repeatPwdBg = (LinearLayout) findView(R.id.ll_repeat_pwd_bg);
        pwdNote = (TextView) findView(R.id.tv_pwd_note);
        okButton = (Button) findView(R.id.btn_pwd_ok);
        verCodeLayout = (LinearLayout) findView(R.id.rl_Verification_Code);
        verCodeEdit = (DeleteEditText) findView(R.id.et_verification_code);
        getCodeText = (TextView) findView(R.id.tv_get_code);
        showPwdCheck = (CheckBox) findView(R.id.check_pwd_old);
    }

    /**
     * Shows or hides field groups and sets input types, hints and labels so one layout can serve
     * both modes.
     */
    private void initModeFromIntent() {
        if (getIntent() != null) {
            resetPwdMode = getIntent().getBooleanExtra("reset pwd", false);
            if (resetPwdMode) {
                // The account field takes an email-style input type. The new and repeat fields are
                // hidden, the code row is shown and the confirm button becomes "next".
                oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                titleText.setText(R.string.forget_password);
                verCodeLayout.setVisibility(View.VISIBLE);
                repeatPwdBg.setVisibility(View.GONE);
                newPwdBg.setVisibility(View.GONE);
                oldPwdEdit.setHint(R.string.login_email_or_moblie);
                okButton.setText(R.string.next);
                showPwdCheck.setVisibility(View.GONE);
            } else {
                // All three fields use password input so their text stays masked until the
                // show-password checkbox is checked.
                oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                repeatPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                titleText.setText(R.string.change_pwd);
                verCodeLayout.setVisibility(View.GONE);
                repeatPwdBg.setVisibility(View.VISIBLE);
                newPwdBg.setVisibility(View.VISIBLE);
                oldPwdEdit.setHint(R.string.old_password);
                okButton.setText(R.string.app_ok);
                showPwdCheck.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(this);
        okButton.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        bindFocusBackground(repeatPwdEdit, repeatPwdBg);
        // Each lambda sends focus changes to a handler for that field, which adds validation on
        // top of the background change.
        newPwdEdit.setOnFocusChangeListener((v, hasFocus) -> onNewPwdFocusChange(v, hasFocus));
        oldPwdEdit.setOnFocusChangeListener((v, hasFocus) -> onOldPwdFocusChange(v, hasFocus));
        verCodeEdit.setOnFocusChangeListener((v, hasFocus) -> onVerCodeFocusChange(v, hasFocus));
        repeatPwdEdit.setOnFocusChangeListener((v, hasFocus) -> onRepeatPwdFocusChange(v, hasFocus));
        showPwdCheck.setOnCheckedChangeListener((v, hasFocus) -> togglePasswordVisible(v, hasFocus));

        oldPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only password text is stripped down to letters and digits; in reset mode this
                // field holds an email, so characters such as '@' and '.' must survive.
                if (!resetPwdMode) {
                    filterInput(oldPwdEdit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (resetPwdMode) {
                    // The get-code button is enabled only while no countdown runs and the account
                    // parses as an email, mobile number or phone number.
                    if (!codeCountingDown && (AccountValidator.isEmail(oldPwdEdit.getText().toString().trim()) ||
                            AccountValidator.isMobileNumber(oldPwdEdit.getText().toString().trim()) ||
                            AccountValidator.isPhoneNumber(oldPwdEdit.getText().toString().trim()))) {
                        getCodeText.setEnabled(true);
                        getCodeText.setBackgroundResource(R.drawable.selector_code_btn);
                    } else {
                        getCodeText.setEnabled(false);
                        getCodeText.setBackgroundResource(R.drawable.shape_code_btn_bg);
                    }
                    // Decides which endpoint family the next code request and code check will use.
                    if(AccountValidator.isMobileNumber(oldPwdEdit.getText().toString().trim()) ||
                            AccountValidator.isPhoneNumber(oldPwdEdit.getText().toString().trim())){
                        phoneMode = true;
                        pwdNote.setText(R.string.sign_up_note_phone_or_email);
                    } else {
                        phoneMode = false;
                        pwdNote.setText(R.string.sign_up_note_phone_or_email);
                    }
                    // Reset mode only needs a non-empty account and a non-empty code to enable
                    // confirm.
                    updateResetButton();
                } else {
                    updateSubmitButton();
                }
            }
        });

        newPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // filterInput may call setText, which runs this watcher again; on that second pass
                // nothing is left to strip, so the recursion stops.
                filterInput(newPwdEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });

        repeatPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterInput(repeatPwdEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Comparison starts only from two characters on. The button is updated on every
                // change.
                if (s.length() > 1) {
                    if (!newPwdEdit.getText().toString().equals(repeatPwdEdit.getText().toString())) {
                        pwdNote.setVisibility(View.VISIBLE);
                        pwdNote.setText(R.string.inconsistency);
                    } else {
                        pwdNote.setVisibility(View.GONE);
                    }
                }
                updateSubmitButton();
            }
        });

        verCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The code field affects only the reset-mode button rule.
                updateResetButton();
            }
        });
        // Registered here and unregistered in onDestroy, so each bind is matched by exactly one
        // unregister.
        registerFinishReceiver();
    }

    /**
     * On focus gain the note is hidden and the normal text color returns, undoing the error color
     * onRepeatPwdFocusChange may have set.
     */
    private void onNewPwdFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            newPwdBg.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
            pwdNote.setVisibility(View.GONE);
            newPwdEdit.setTextColor(getResources().getColor(R.color.app_text_color));
        } else {
            setFocusBackground(newPwdBg, v, hasFocus);
        }
    }

    private void onOldPwdFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            oldPwdBg.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
            pwdNote.setVisibility(View.GONE);
        } else {
            setFocusBackground(oldPwdBg, v, hasFocus);
        }
    }

    /**
     * The code field has no wrapper layout, so the focus background goes on the edit view itself.
     * Entering it with an account that is neither email nor phone shows the phone-or-email note.
     */
    private void onVerCodeFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            verCodeEdit.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
            if (resetPwdMode) {
                if (AccountValidator.isEmail(oldPwdEdit.getText().toString().trim()) ||
                        AccountValidator.isMobileNumber(oldPwdEdit.getText().toString().trim()) ||
                        AccountValidator.isPhoneNumber(oldPwdEdit.getText().toString().trim())) {
                    pwdNote.setVisibility(View.GONE);
                } else {
                    pwdNote.setVisibility(View.VISIBLE);
                    pwdNote.setText(R.string.sign_up_note_phone_or_email);
                }
            }
        } else {
            setFocusBackground(verCodeEdit, v, hasFocus);
        }
    }

    /**
     * Focusing the repeat field checks the new password in order: first its format, then whether
     * it equals the old one (marking the new field red), and otherwise clears the note.
     */
    private void onRepeatPwdFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            repeatPwdBg.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
            if (!AccountValidator.isValidPassword(newPwdEdit.getText().toString().trim())) {
                pwdNote.setVisibility(View.VISIBLE);
                pwdNote.setText(R.string.password_error_note);
                newPwdEdit.setTextColor(getResources().getColor(R.color.app_text_color));
            } else if (oldPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())) {
                pwdNote.setVisibility(View.VISIBLE);
                pwdNote.setText(R.string.new_pwd_as_old);
                newPwdBg.setBackgroundResource(R.drawable.shape_sign_up_error_bg);
                newPwdEdit.setTextColor(getResources().getColor(R.color.app_color_serious));
            } else {
                pwdNote.setVisibility(View.GONE);
                newPwdEdit.setTextColor(getResources().getColor(R.color.app_text_color));
            }
        } else {
            setFocusBackground(repeatPwdBg, v, hasFocus);
        }
    }

    /**
     * The checkbox state is read directly, and the same transformation is applied to all three
     * password fields.
     */
    private void togglePasswordVisible(CompoundButton v, boolean hasFocus) {
        if (showPwdCheck.isChecked()) {
            oldPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            repeatPwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPwdCheck.setBackgroundResource(R.drawable.password_open);
        } else {
            oldPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            repeatPwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPwdCheck.setBackgroundResource(R.drawable.password_close);
        }
        // The cursor is moved to the end of each field after the transformation change, so typing
        // continues where the text ends.
        oldPwdEdit.setSelection(oldPwdEdit.length());
        newPwdEdit.setSelection(newPwdEdit.length());
        repeatPwdEdit.setSelection(repeatPwdEdit.length());
    }

    /**
     * Lets another component close this screen by broadcasting the finish action; other actions,
     * and intents without an action, are ignored.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null){
                String action = intent.getAction();
                switch (action){
                    case "com.fentarel.finish.action":
                        finish();
                        break;
                }
            }
        }
    };

    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.finish.action");
        registerReceiver(finishReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click before the switch below handles this screen's ids.
        super.onClick(v);
        switch (v.getId()){
            case R.id.ibtn_close_pc:
                finish();
                break;
            case R.id.tv_get_code:
                // Tells onSuccess that the next SignUpBean reply answers a code request rather
                // than a password change.
                codeRequested = true;
                // phoneMode reflects the account text as it was at its last edit.
                requestCode(oldPwdEdit.getText().toString().trim(), phoneMode);
                break;
            case R.id.btn_pwd_ok:
                if (resetPwdMode) {
                    // Routes the next reply to CheckCodeBean parsing. The flag is cleared in
                    // onSuccess or onFailure.
                    checkingVerCode = true;
                    checkCode(oldPwdEdit.getText().toString().trim(), verCodeEdit.getText().toString().trim(), phoneMode);
                } else {
                    // The password is checked again at click time, and a toast is shown instead of
                    // a request when it fails.
                    if (!AccountValidator.isValidPassword(newPwdEdit.getText().toString().trim())) {
                        showToast(R.string.password_error_note);
                    } else {
                        modifyPassword(oldPwdEdit.getText().toString().trim(), newPwdEdit.getText().toString().trim());
                    }
                }
                break;
        }
    }

    /**
     * Phone and email checks use different key names and different endpoints. Every key here is a
     * non-null literal, so the JSONException catch is only there because put declares that
     * exception.
     */
    private void checkCode(String account, String code, boolean isPhone) {
        JSONObject obj = new JSONObject();
        try {
            if(isPhone){
                obj.put("phoneNum", account);
                obj.put("messageCode", code);
            } else {
                obj.put("username", account);
                obj.put("verCode", code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isPhone) {
            HttpHelper.getInstance().postJsonAsync("https://usercenter.example/checkMessageCode", obj.toString(), this, this);
        } else {
            HttpHelper.getInstance().postJsonAsync("https://usercenter.example/checkVerCode", obj.toString(), this, this);
        }
    }

    /**
     * A phone request also carries gainType "Password", while an email request sends only the
     * username to the find-password endpoint.
     */
    private void requestCode(String account, boolean isPhone) {
        JSONObject obj = new JSONObject();
        try {
            if (isPhone) {
                obj.put("phoneNum", account);
                obj.put("gainType", "Password");
            } else {
                obj.put("username", account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isPhone) {
            HttpHelper.getInstance().postJsonAsync("https://usercenter.example/gainMessageCode", obj.toString(), this, this);
        } else {
            HttpHelper.getInstance().postJsonAsync("https://usercenter.example/findPassword", obj.toString(), this, this);
        }
    }

    /**
     * The token and user name come from saved preferences and default to empty strings when
     * missing.
     */
    private void modifyPassword(String oldPwd, String newPwd) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", PreferenceUtils.getString("token", ""));
            obj.put("username", PreferenceUtils.getString("user name", ""));
            obj.put("password", oldPwd);
            obj.put("newPassword", newPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/modifyPassword", obj.toString(), this, this);
    }

    /**
     * Enables confirm in reset mode when both the account and the code are non-empty after
     * trimming.
     */
    private void updateResetButton() {
        if (!TextUtils.isEmpty(verCodeEdit.getText().toString().trim()) && !TextUtils.isEmpty(oldPwdEdit.getText().toString().trim())) {
            okButton.setEnabled(true);
            okButton.setBackgroundResource(R.drawable.selector_sign_btn);
        } else {
            okButton.setEnabled(false);
            okButton.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
        }
    }

    /**
     * Confirm is enabled only when all three fields pass isValidPassword, new differs from old and
     * repeat equals new. For example, old "abc123", new "abc456" and repeat "abc456" enable it,
     * provided each passes isValidPassword; making new "abc123" disables it.
     */
    private void updateSubmitButton() {
        if (AccountValidator.isValidPassword(oldPwdEdit.getText().toString().trim())
                && AccountValidator.isValidPassword(newPwdEdit.getText().toString().trim())
                && AccountValidator.isValidPassword(repeatPwdEdit.getText().toString().trim())
                && !oldPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())
                && repeatPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())) {
            okButton.setEnabled(true);
            okButton.setBackgroundResource(R.drawable.selector_sign_btn);
        } else {
            okButton.setEnabled(false);
            okButton.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
        }
    }

    /**
     * Attaches a listener that only swaps the background on focus changes.
     */
    private void bindFocusBackground(DeleteEditText editText, View background) {
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            setFocusBackground(background, v, hasFocus);
        });
    }

    /**
     * Static, with no activity state: focused gets the focus shape and unfocused gets the idle
     * shape.
     */
    private static void setFocusBackground(View background, View v, boolean hasFocus) {
        if (hasFocus) {
            background.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
        } else {
            background.setBackgroundResource(R.drawable.shape_sign_up_bg);
        }
    }

    /**
     * Removes everything except ASCII letters and digits, so "ab c!1" becomes "abc1". It writes
     * back only when the text changed and places the cursor at the end.
     */
    private void filterInput(DeleteEditText editText) {
        String beforeText = editText.getText().toString();
        String afterText = Pattern.compile("[^a-zA-Z0-9]")
                .matcher(beforeText).replaceAll("").trim();
        if (!beforeText.equals(afterText)) {
            editText.setText(afterText);
            editText.setSelection(afterText.length());
        }
    }

    @Override
    protected void initData() {
        // Adds this activity to the application-wide activity list.
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    public void onSuccess(String response) {
        // A null response is ignored. A code-check reply with no status clears checkingVerCode
        // and is otherwise ignored.
        if (response != null) {
            if (checkingVerCode) {
                // The flag set in onClick decides whether the reply is read as a code check or as
                // a SignUpBean reply.
                CheckCodeBean checkCodeBean = new Gson().fromJson(response, CheckCodeBean.class);
                if (checkCodeBean.getStatus() == null) {
                    checkingVerCode = false;
                    return;
                }
                if (checkCodeBean.getStatus().equals("success")) {
                    verCode = checkCodeBean.getData().getVerCode();
                    // Message 1 makes the handler open the next screen with the stored verCode.
                    handler.sendEmptyMessage(1);
                } else {
                    // Only message 10804 on a failed check shows a toast; other failures show
                    // nothing.
                    if (checkCodeBean.getMessage() == 10804) {
                        showToast(R.string.ver_code_error);
                    }
                }
                checkingVerCode = false;
            } else {
                SignUpBean signUpBean = new Gson().fromJson(response, SignUpBean.class);
                // Success needs both status "success" and message 10000; otherwise the switch
                // below runs.
                if ("success".equals(signUpBean.getStatus()) && signUpBean.getMessage() == 10000) {
                    // A successful code request starts the countdown that keeps the get-code
                    // button disabled until the timer finishes.
                    if (codeRequested) {
                        showToast(R.string.ver_code_note);
                        codeCountingDown = true;
                        codeTimer.start();
                        codeRequested = false;
                    } else {
                        // Otherwise this was a password change: the returned token replaces the
                        // stored one and the screen closes.
                        PreferenceUtils.putString("token", signUpBean.getData().getToken());
                        showToast(R.string.change_success);
                        finish();
                    }
                } else {
                    // Each listed message code shows its own toast; any other code shows nothing.
                    switch (signUpBean.getMessage()) {
                        case 10007:
                            showToast(R.string.user_not_exist);
                            break;
                        case 10406:
                            showToast(R.string.old_pwd_error);
                            break;
                        case 10301:
                            showToast(R.string.send_mail_fail);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(IOException e) {
        // Both flags are cleared so the next reply is not parsed as the wrong kind.
        codeRequested = false;
        checkingVerCode = false;
        showToast(R.string.no_network);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching views of a destroyed activity; nulling the
        // field matches the null check above.
        if(codeTimer != null){
            codeTimer.cancel();
            codeTimer = null;
        }
        // Pairs with registerFinishReceiver in bindListeners.
        unregisterReceiver(finishReceiver);
    }

    private class CodeCountDownTimer extends CountDownTimer {

        private CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The button stays disabled on every tick, even if an account edit in the meantime
            // enabled it.
            getCodeText.setEnabled(false);
            getCodeText.setBackgroundResource(R.drawable.shape_code_btn_bg);
            getCodeText.setText(String.format(getResources().getString(R.string.second_text), String.valueOf(millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // Clears the flag so the account watcher may enable the button again, then restores
            // the send label.
            codeCountingDown = false;
            getCodeText.setEnabled(true);
            getCodeText.setBackgroundResource(R.drawable.selector_code_btn);
            getCodeText.setText(R.string.text_send);
        }
    }

    @SuppressLint("HandlerLeak")
    private class ChangePwdHandler extends Handler {
        private final WeakReference<ChangePwdActivity> activityRef;

        ChangePwdHandler(ChangePwdActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stops if the referenced activity has already been collected.
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == 1) {
                // Passes the verified code, the phone-or-email mode and the raw account text to
                // ForgetPwdActivity.
                Intent intent = new Intent(ChangePwdActivity.this, ForgetPwdActivity.class);
                intent.putExtra("ver code", verCode);
                intent.putExtra("forget pwd phone", phoneMode);
                intent.putExtra("user name", oldPwdEdit.getText().toString());
                startActivity(intent);
            }
        }

    }
}
