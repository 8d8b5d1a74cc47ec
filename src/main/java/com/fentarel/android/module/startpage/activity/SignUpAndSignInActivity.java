/*
 * Runs a single screen that handles both account sign-up and sign-in, by email or by phone number
 * with an SMS code. It builds JSON bodies, posts them through HttpHelper with itself as the
 * callback, and parses the reply in onSuccess. The flags signInMode, emailMode, usePhoneForLogin
 * and codeRequested are shared by requestAuth and onSuccess: they pick the request fields and
 * endpoint, and they decide how a reply is read. Text watchers and focus listeners keep the sign
 * button, the get-code button and one shared note line in step with the input. A successful
 * sign-up starts an automatic sign-in and then shows a success panel.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fentarel.android.module.startpage.util.AccountValidator;
import com.fentarel.android.module.startpage.views.DeleteEditText;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.bean.UserInfoBean;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.util.PreferenceUtils;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view event and every network reply comes back to this activity: onClick for clicks and,
 * through HttpHelper.HttpCallback, onSuccess or onFailure for replies.
 */
public class SignUpAndSignInActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {

    /**
     * Read from the "sign in" intent extra and rewritten by switchSignMode. The note and focus
     * logic uses it to tell whether the sign-in layout is showing.
     */
    private boolean signInIntent;
    /**
     * When true, a successful sign-in just closes this screen instead of opening the user center.
     * It is then reset, so the shortcut applies once.
     */
    private boolean fromSettingPageLogin;

    /**
     * True while the screen is in sign-in mode and false in sign-up mode. It chooses the branch in
     * requestAuth and in onSuccess, and switchSignMode and finishRegistration set it.
     */
    private boolean signInMode = false;
    /**
     * True for the email tab and false for the phone tab. In sign-up it decides between a
     * username/password body and a phone/SMS-code body.
     */
    private boolean emailMode = true;
    private DeleteEditText phoneOrEmailInput;
    private DeleteEditText passwordInput;
    private TextView inputListenerText;
    private Button signButton;
    private RelativeLayout registerSuccessView;
    private  RelativeLayout registerView;
    private TextView forgetPasswordText;
    private TextView signInOrUpText;
    private CheckBox passwordToggle;
    private TextView signInEmailText;
    private TextView signInPhoneText;
    private View emailLineView;
    private View phoneTabLineView;
    private RelativeLayout numberAndPwdLayout;

    private LinearLayout verificationCodeLayout;
    private DeleteEditText verificationCodeInput;
    private TextView getCodeText;
    private TextView smsLoginText;
    /**
     * Built in findViews with a 60-second run and 1-second ticks. onSuccess starts it only after a
     * code request succeeds.
     */
    private SendCodeCountDownTimer codeCountDownTimer;
    private TextView phoneRegisterNoteText;
    private LinearLayout phoneOrEmailLayout;
    private LinearLayout passwordLayout;
    private TextView phoneRegisterFlagText;
    private View phoneLineView;
    private RelativeLayout phoneNumLayout;
    /**
     * Picks the phone-login or username-login endpoint in sign-in mode. The account watcher sets
     * it from the typed text, and requestAuth sets it after a sign-up so the automatic sign-in
     * that follows matches the account type.
     */
    private boolean usePhoneForLogin;
    /**
     * Set just before a code request is sent, so that onSuccess reads the next reply as a code
     * response and not as a sign-up or sign-in reply. It is cleared when that reply, or a network
     * failure, arrives.
     */
    private boolean codeRequested = false;
    /**
     * Set by finishRegistration so the automatic sign-in after sign-up stays on this screen and
     * shows the success panel. The success-panel buttons clear it before leaving.
     */
    private boolean skipNavigation = false;
    /**
     * Only sent in the verification-code request. It stays "+1" until the user picks the other
     * code in the country list.
     */
    private String countryCode = "+1";
    private TextView titleText;

    private LinearLayout countryCodeLayout;
    private RelativeLayout chinaCodeView;
    private RelativeLayout usCodeView;
    private RelativeLayout chooseCountryCodeView;
    private TextView countryAbbreviationText;
    private RelativeLayout closeCountryView;

    /**
     * Sets the layout that every findView call below looks up.
     */
    @Override
    protected void initParams(){  setContentView(R.layout.activity_sign_up);}

    @Override
    protected void initViews() {
        // findViews must run first, because initIntentData calls switchSignMode, which writes to
        // the found views.
        findViews();
        initIntentData();
    }

    @Override
    protected void initData() {

    }

    /**
     * Looks up each view once and keeps it in a field. It also creates the countdown timer, so the
     * timer exists before any code reply can start it.
     */
    private void findViews() {
        phoneOrEmailInput = (DeleteEditText) findView(R.id.et_iphone_num);
        passwordInput = (DeleteEditText) findView(R.id.et_password);
        inputListenerText = (TextView) findView(R.id.tv_input_listener);
        signButton = (Button) findView(R.id.btn_sign_up);
        registerSuccessView = (RelativeLayout) findView(R.id.rl_register_success);
        registerView = (RelativeLayout) findView(R.id.rl_register_view);
        forgetPasswordText = (TextView) findView(R.id.tv_forget_password);
        signInOrUpText = (TextView) findView(R.id.tv_sign_in_or_up);
        passwordToggle = (CheckBox) findView(R.id.check_pwd_or_text);
        signInEmailText = (TextView) findView(R.id.tv_sign_in_email);
        signInPhoneText = (TextView) findView(R.id.tv_sign_in_phone);
        emailLineView = findView(R.id.view_email_line);
        phoneTabLineView = findView(R.id.view_phone_line);
        numberAndPwdLayout = (RelativeLayout) findView(R.id.rl_number_and_pwd_view);
        verificationCodeLayout = (LinearLayout) findView(R.id.rl_Verification_Code);
        verificationCodeInput = (DeleteEditText) findView(R.id.et_verification_code_sign);
        getCodeText = (TextView) findView(R.id.tv_get_code_sign);
        smsLoginText = (TextView) findView(R.id.tv_sms_login);
        phoneRegisterNoteText = (TextView) findView(R.id.tv_phone_register_note);
        phoneOrEmailLayout = (LinearLayout) findView(R.id.ll_phone_or_email);
        passwordLayout = (LinearLayout) findView(R.id.ll_password_view);
        phoneRegisterFlagText = (TextView) findView(R.id.tv_phone_Register_flag);
        phoneLineView = findView(R.id.view_phone_line_vec);
        phoneNumLayout = (RelativeLayout) findView(R.id.ll_phone_num);
        titleText = (TextView) findView(R.id.tv_activity_title);

        countryCodeLayout = (LinearLayout) findView(R.id.ll_country_code_view);
        chinaCodeView = (RelativeLayout) findView(R.id.rl_sign_in_sms_china_code);
        usCodeView = (RelativeLayout) findView(R.id.rl_sign_in_sms_us_code);
        chooseCountryCodeView = (RelativeLayout) findView(R.id.rl_choose_country_code);
        countryAbbreviationText = (TextView) findView(R.id.tv_sign_in_country_abbreviation);
        closeCountryView = (RelativeLayout) findView(R.id.rl_sign_in_close_view);
        codeCountDownTimer = new SendCodeCountDownTimer(60000, 1000);
    }

    /**
     * Picks the starting mode from the intent. The "sign in" extra opens sign-in
     * (switchSignMode(false)), and anything else opens sign-up.
     */
    private void initIntentData() {
        if (getIntent() != null) {
            signInIntent = getIntent().getBooleanExtra("sign in", false);
            fromSettingPageLogin = getIntent().getBooleanExtra("setting page login", false);
            if (signInIntent) {
                phoneOrEmailInput.setHint(R.string.input_email_or_phone);
                switchSignMode(false);
            } else {
                switchSignMode(true);
            }
        }
    }

    /**
     * Wires every clickable view to onClick, and wires watchers and focus listeners to the
     * account, password and code inputs. Each watcher finishes by recomputing the sign button
     * state.
     */
    @Override
    protected void bindListeners() {
        findView(R.id.ibtn_close_pc).setOnClickListener(this);
        findView(R.id.btn_improve_info).setOnClickListener(this);
        findView(R.id.btn_return_to_center).setOnClickListener(this);
        signButton.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        signInOrUpText.setOnClickListener(this);
        signInEmailText.setOnClickListener(this);
        signInPhoneText.setOnClickListener(this);
        getCodeText.setOnClickListener(this);
        smsLoginText.setOnClickListener(this);
        chooseCountryCodeView.setOnClickListener(this);
        chinaCodeView.setOnClickListener(this);
        usCodeView.setOnClickListener(this);
        closeCountryView.setOnClickListener(this);
        phoneOrEmailInput.setOnFocusChangeListener(this::onAccountFocusChanged);
        bindFocusBackground(verificationCodeInput, verificationCodeInput);

        passwordToggle.setOnCheckedChangeListener(this::onPasswordToggled);

        phoneOrEmailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Once more than one character is typed, the get-code button is enabled only for
                // text that AccountValidator accepts as a mobile or phone number. For example, a
                // string of digits it accepts turns the button on, and "ab" turns it off.
                if (s.length() > 1) {
                    if (AccountValidator.isMobileNumber(phoneOrEmailInput.getText().toString().trim())
                            || AccountValidator.isPhoneNumber(phoneOrEmailInput.getText().toString().trim())) {
                        getCodeText.setEnabled(true);
                        getCodeText.setBackgroundResource(R.drawable.selector_code_btn);
                    } else {
                        getCodeText.setEnabled(false);
                        getCodeText.setBackgroundResource(R.drawable.shape_code_btn_bg);
                    }
                } else {
                    // For an empty or one-character entry, the phone tab shows the neutral country
                    // note again, and the email tab hides the note.
                    if (!emailMode) {
                        phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.connect_hint_num_unselect));
                        phoneRegisterNoteText.setText(R.string.only_support_china);
                    } else phoneRegisterNoteText.setVisibility(View.GONE);
                }
                // In sign-in mode the account type is guessed from the text. Phone-like text
                // selects the phone-login endpoint, email-like text selects username login, and
                // any other text leaves the previous choice in place.
                if (signInMode) {
                    if (AccountValidator.isMobileNumber(phoneOrEmailInput.getText().toString().trim()) || AccountValidator.isPhoneNumber(phoneOrEmailInput.getText().toString().trim()))
                        usePhoneForLogin = true;
                    else if (AccountValidator.isEmail(phoneOrEmailInput.getText().toString().trim()))
                        usePhoneForLogin = false;
                }
                updateSignButtonState();
            }
        });

        // Limits the password to ASCII letters and digits while the user types.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String editable = passwordInput.getText().toString();
                // Removes every character outside a-z, A-Z and 0-9. For example, "ab#1" becomes
                // "ab1".
                String str = Pattern.compile("[^a-zA-Z0-9]").matcher(editable).replaceAll("").trim();
                if (!editable.equals(str)) {
                    // Writing the cleaned text back calls this watcher again, but the text now
                    // matches, so it does not loop. The selection is then moved to the end, index
                    // 3 for "ab1".
                    passwordInput.setText(str);
                    //设置新的光标所在位置
                    passwordInput.setSelection(str.length());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Password edits can change whether the sign button is allowed, so its state is
                // recomputed.
                updateSignButtonState();
            }
        });

        verificationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                updateSignButtonState();
            }
        });

        passwordInput.setOnFocusChangeListener(this::onPasswordFocusChanged);
        verificationCodeInput.setOnFocusChangeListener(this::onCodeFocusChanged);
    }

    /**
     * While the account field has focus, its frame and divider get the focused colors. The note
     * shows the country hint only on the sign-up phone tab and is hidden in sign-in or email mode.
     */
    private void onAccountFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            if (signInIntent || emailMode) {
                phoneRegisterNoteText.setVisibility(View.GONE);
            } else {
                phoneRegisterNoteText.setVisibility(View.VISIBLE);
                phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.connect_hint_num_unselect));
                phoneRegisterNoteText.setText(R.string.only_support_china);
            }
            phoneNumLayout.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
            phoneLineView.setBackgroundColor(getResources().getColor(R.color.app_text_color));
        } else {
            phoneNumLayout.setBackgroundResource(R.drawable.shape_sign_up_bg);
            phoneLineView.setBackgroundColor(getResources().getColor(R.color.sign_bg));
        }
    }

    /**
     * A checked toggle shows the password as plain text, and an unchecked one masks it. The
     * toggle's icon is changed to match.
     */
    private void onPasswordToggled(CompoundButton buttonView, boolean isChecked) {
        if (passwordToggle.isChecked()) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.password_open);
        } else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordToggle.setBackgroundResource(R.drawable.password_close);
        }
        // Moves the cursor back to the end of the text after the transformation method is changed.
        passwordInput.setSelection(passwordInput.length());
    }

    /**
     * When the password field gets focus, the account entry is checked and the note line is
     * updated. Sign-in accepts a phone or an email, the sign-up email tab wants an email, and the
     * phone tab wants a phone number. An entry that fails the check gets a warning in the serious
     * color.
     */
    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            passwordLayout.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
            if (signInIntent) {
                if (AccountValidator.isMobileNumber(phoneOrEmailInput.getText().toString().trim()) || AccountValidator.isPhoneNumber(phoneOrEmailInput.getText().toString().trim())||AccountValidator.isEmail(phoneOrEmailInput.getText().toString().trim()))
                    phoneRegisterNoteText.setVisibility(View.GONE);
                else {
                    phoneRegisterNoteText.setVisibility(View.VISIBLE);
                    phoneRegisterNoteText.setText(R.string.sign_up_note_phone_or_email);
                    phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.app_color_serious));
                }
            } else if (emailMode) {
                // On the sign-up email tab a valid email shows the country note. Any other entry
                // shows the sign-up warning.
                if (AccountValidator.isEmail(phoneOrEmailInput.getText().toString().trim())) {
                    phoneRegisterNoteText.setVisibility(View.VISIBLE);
                    phoneRegisterNoteText.setText(R.string.only_support_china);
                } else {
                    phoneRegisterNoteText.setVisibility(View.VISIBLE);
                    phoneRegisterNoteText.setText(R.string.sign_up_note);
                    phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.app_color_serious));
                }
            } else {
                // Phone tab: a number that AccountValidator accepts keeps the neutral country
                // note, and anything else shows the invalid-number warning.
                phoneRegisterNoteText.setVisibility(View.VISIBLE);
                if (AccountValidator.isMobileNumber(phoneOrEmailInput.getText().toString().trim()) || AccountValidator.isPhoneNumber(phoneOrEmailInput.getText().toString().trim())) {
                    phoneRegisterNoteText.setText(R.string.only_support_china);
                    phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.connect_hint_num_unselect));

                } else {
                    phoneRegisterNoteText.setText(R.string.valid_phone_num);
                    phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.app_color_serious));
                }
            }
        } else {
            passwordLayout.setBackgroundResource(R.drawable.shape_sign_up_bg);
        }
    }

    /**
     * Besides the focus background, this updates the note only on the phone tab, where a code can
     * be requested. The check is the same phone-number test used for the password field.
     */
    private void onCodeFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            verificationCodeInput.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
            if (!emailMode) {
                if (AccountValidator.isMobileNumber(phoneOrEmailInput.getText().toString().trim()) || AccountValidator.isPhoneNumber(phoneOrEmailInput.getText().toString().trim())) {
                    phoneRegisterNoteText.setVisibility(View.VISIBLE);
                    phoneRegisterNoteText.setText(R.string.only_support_china);
                } else {
                    phoneRegisterNoteText.setVisibility(View.VISIBLE);
                    phoneRegisterNoteText.setText(R.string.valid_phone_num);
                    phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.app_color_serious));
                }
            }
        } else {
            verificationCodeInput.setBackgroundResource(R.drawable.shape_sign_up_bg);
        }
    }

    /**
     * Sends each click to its action by view id. Ids not handled here do nothing after the base
     * class handles the click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibtn_close_pc:
                finish();
                break;
            case R.id.btn_improve_info:
                // Both success-panel buttons clear skipNavigation and broadcast the finish actions
                // before opening the next screen.
                skipNavigation = false;
                sendFinishBroadcast();
                startActivity(new Intent(this, MyProfileActivity.class));
                finish();
                break;
            case R.id.btn_return_to_center:
                skipNavigation = false;
                sendFinishBroadcast();
                startActivity(new Intent(this, UserCenterActivity.class));
                finish();
                break;
            case R.id.tv_forget_password:
                // Opens the password screen with the "reset pwd" extra. This screen stays open
                // underneath.
                Intent intent = new Intent(this, ChangePwdActivity.class);
                intent.putExtra("reset pwd", true);
                startActivity(intent);
                break;
            case R.id.btn_sign_up:
                // The password must pass AccountValidator.isValidPassword before anything is sent.
                // If it fails, a toast is shown and no request is made.
                if (!AccountValidator.isValidPassword(passwordInput.getText().toString().trim())) {
                    showToast(R.string.password_error_note);
                    return;
                }
                // The current signInMode is passed as the mode, so false sends a sign-up and true
                // sends a sign-in.
                requestAuth(phoneOrEmailInput.getText().toString().trim(), passwordInput.getText().toString().trim(), signInMode);
                break;
            case R.id.tv_sign_in_or_up:
                // Passing the current signInMode flips the mode: from sign-in, mode true shows
                // sign-up, and from sign-up, mode false shows sign-in.
                switchSignMode(signInMode);
                break;
            case R.id.tv_sign_in_email:
                // The emailMode field is set before switchLoginMode runs, because the watchers
                // that run when the fields are cleared read it.
                emailMode = true;
                switchLoginMode(true);
                break;
            case R.id.tv_sign_in_phone:
                emailMode = false;
                switchLoginMode(false);
                break;
            case R.id.tv_get_code_sign:
                // The flag is raised before sending, because onSuccess checks it first to route
                // the code reply.
                codeRequested = true;
                requestVerificationCode(phoneOrEmailInput.getText().toString().trim());
                break;
            case R.id.tv_sms_login:
                startActivity(new Intent(this, SmsLoginActivity.class));
                finish();
                break;
            // Choosing a country code closes the list, sets the label and abbreviation, and sets
            // countryCode for the next code request.
            case R.id.rl_sign_in_sms_china_code:
                countryCodeLayout.setVisibility(View.GONE);
                phoneRegisterFlagText.setText(R.string.number_or_email);
                chooseCountryCodeView.setEnabled(true);
                countryAbbreviationText.setText(R.string.china_abbreviation);
                closeCountryView.setVisibility(View.GONE);
                countryCode = "+86";
                break;
            case R.id.rl_sign_in_sms_us_code:
                countryCodeLayout.setVisibility(View.GONE);
                phoneRegisterFlagText.setText(R.string.us_phone_code);
                chooseCountryCodeView.setEnabled(true);
                countryAbbreviationText.setText(R.string.us_abbreviation);
                closeCountryView.setVisibility(View.GONE);
                countryCode = "+1";
                break;
            // Opens the country list. The chooser is disabled while the list is open, and the
            // close view is shown.
            case R.id.rl_choose_country_code:
                countryCodeLayout.setVisibility(View.VISIBLE);
                chooseCountryCodeView.setEnabled(false);
                closeCountryView.setVisibility(View.VISIBLE);
                break;
            // Closes the list without changing countryCode.
            case R.id.rl_sign_in_close_view:
                countryCodeLayout.setVisibility(View.GONE);
                closeCountryView.setVisibility(View.GONE);
                chooseCountryCodeView.setEnabled(true);
                break;

            default:
                break;
        }
    }

    /**
     * Swaps the form between the email tab and the phone tab. Only the phone tab shows the code
     * row and the country chooser.
     */
    private void switchLoginMode(boolean emailMode) {
        if (emailMode) {
            phoneOrEmailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            signInEmailText.setTextColor(getResources().getColor(R.color.app_text_color));
            signInPhoneText.setTextColor(getResources().getColor(R.color.connect_hint_num_unselect));
            emailLineView.setVisibility(View.VISIBLE);
            phoneTabLineView.setVisibility(View.GONE);
            // The form is hidden and then shown again around startAnimation, so the slide-in plays
            // each time the tab changes.
            numberAndPwdLayout.setVisibility(View.GONE);
            TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_right_in);
            animation.setDuration(400);
            numberAndPwdLayout.startAnimation(animation);
            numberAndPwdLayout.setVisibility(View.VISIBLE);
            verificationCodeLayout.setVisibility(View.GONE);
            smsLoginText.setVisibility(View.GONE);
            phoneRegisterNoteText.setVisibility(View.GONE);
            phoneOrEmailInput.setHint(R.string.input_email);
            chooseCountryCodeView.setVisibility(View.GONE);

        } else {
            // The phone tab allows only digits and resets the note to the neutral country hint.
            phoneOrEmailInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            signInEmailText.setTextColor(getResources().getColor(R.color.connect_hint_num_unselect));
            signInPhoneText.setTextColor(getResources().getColor(R.color.app_text_color));
            emailLineView.setVisibility(View.GONE);
            phoneTabLineView.setVisibility(View.VISIBLE);
            numberAndPwdLayout.setVisibility(View.GONE);
            TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_left_in);
            animation.setDuration(400);
            numberAndPwdLayout.startAnimation(animation);
            numberAndPwdLayout.setVisibility(View.VISIBLE);
            verificationCodeLayout.setVisibility(View.VISIBLE);
            smsLoginText.setVisibility(View.GONE);
            phoneRegisterNoteText.setVisibility(View.VISIBLE);
            phoneRegisterNoteText.setText(R.string.only_support_china);
            phoneRegisterNoteText.setTextColor(getResources().getColor(R.color.connect_hint_num_unselect));
            phoneOrEmailInput.setHint(R.string.sign_up_note_phone);
            chooseCountryCodeView.setVisibility(View.VISIBLE);
        }
        // Clearing both fields runs their watchers. With both fields empty, the sign button is
        // disabled.
        phoneOrEmailInput.setText("");
        passwordInput.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the body from mode (false means sign-up) and from emailMode and usePhoneForLogin,
     * then posts it to one of four endpoints. Phone sign-up is the only case that adds the SMS
     * code.
     */
    private void requestAuth(String userName, String password, boolean mode) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!mode) {
                if (!emailMode){
                    jsonObject.put("phoneNum", userName);
                    jsonObject.put("messageCode",verificationCodeInput.getText().toString().trim());
                }else     jsonObject.put("username", userName);
                jsonObject.put("password", password);
            } else {
                if (usePhoneForLogin)
                    jsonObject.put("phoneNum", userName);
                else jsonObject.put("username", userName);
                jsonObject.put("password", password);
            }
        } catch (JSONException e) {
            // On a JSONException the error is printed and the request below is still sent, with
            // whatever fields were already added.
            e.printStackTrace();
        }
        // After a sign-up, usePhoneForLogin is set to match the tab used. finishRegistration calls
        // this method again in sign-in mode, and that call then picks the matching login endpoint.
        if (!mode) {
            if (!emailMode) {
                usePhoneForLogin=true;
                HttpHelper.getInstance().postJsonAsync("https://usercenter.example/setMessageAccount", jsonObject.toString(), this, this);
            }else {
                usePhoneForLogin=false;
                HttpHelper.getInstance().postJsonAsync("https://usercenter.example/setAccount", jsonObject.toString(), this, this);
            }
        } else {
            // In sign-in mode the endpoint depends on the type guessed by the account watcher.
            if (usePhoneForLogin)
                HttpHelper.getInstance().postJsonAsync("https://usercenter.example/phoneNumLogin", jsonObject.toString(), this, this);
            else HttpHelper.getInstance().postJsonAsync("https://usercenter.example/login", jsonObject.toString(), this, this);
        }
    }

    /**
     * The button is enabled when both fields are filled and the account is an email or mobile
     * number. When the code row is visible, that result is replaced: the button needs a non-empty
     * code and a mobile number. If neither case applies, the button keeps its previous state.
     */
    private void updateSignButtonState() {
        if (!TextUtils.isEmpty(phoneOrEmailInput.getText().toString().trim()) && !TextUtils.isEmpty(passwordInput.getText().toString().trim())) {
            if (AccountValidator.isEmail(phoneOrEmailInput.getText().toString().trim()) || AccountValidator.isMobileNumber(phoneOrEmailInput.getText().toString().trim())) {
                signButton.setEnabled(true);
                signButton.setBackgroundResource(R.drawable.selector_sign_btn);
            }
            if (verificationCodeLayout.getVisibility() == View.VISIBLE) {
                if (!TextUtils.isEmpty(verificationCodeInput.getText().toString().trim()) && AccountValidator.isMobileNumber(phoneOrEmailInput.getText().toString().trim())) {
                    signButton.setEnabled(true);
                    signButton.setBackgroundResource(R.drawable.selector_sign_btn);
                } else {
                    signButton.setEnabled(false);
                    signButton.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
                }
            }
        } else {
            // An empty account or password always disables the button.
            signButton.setEnabled(false);
            signButton.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
        }

    }

    @Override
    public void onFailure(IOException e) {
        // The flag is cleared so that the next reply is not mistaken for a code response.
        codeRequested = false;
        showToast(R.string.no_network);
    }

    /**
     * Routes a reply by the flags, checking them in order. A pending code request comes first,
     * then sign-up mode, and otherwise the reply is read as a sign-in. A null reply, or one with
     * no status, is ignored.
     */
    @Override
    public void onSuccess(String responseString) {
        if (responseString != null) {
            if (codeRequested) {
                codeRequested = false;
                Gson gson = new Gson();
                SignUpBean codeBean = gson.fromJson(responseString, SignUpBean.class);
                // A parsed reply without a status stops here, and no toast is shown.
                if (codeBean.getStatus() == null)
                    return;
                if (codeBean.getStatus().equals("success")) {
                    showToast(R.string.ver_code_note);
                    // The countdown starts only after the server reports success, so a failed
                    // request leaves the button usable.
                    codeCountDownTimer.start();
                } else {
                    // Each listed message code maps to its own toast. Codes that are not listed
                    // show nothing.
                    switch (codeBean.getMessage()) {
                        case 10104:
                                showToast(R.string.registered_email);
                            break;
                        case 25801:
                            showToast(R.string.max_count_hour);
                            break;
                        case 25802:
                            showToast(R.string.max_count_day);
                            break;
                        case 23102:
                            showToast(R.string.phone_number_error);
                            break;
                    }
                }

            } else if (!signInMode) {
                // A sign-up reply moves on only when the status is "success" and the message is
                // 10000. finishRegistration runs on the UI thread because it animates views.
                Gson gson = new Gson();
                SignUpBean signUpBean = gson.fromJson(responseString, SignUpBean.class);
                if (signUpBean.getStatus() == null)
                    return;

                if (signUpBean.getStatus().equals("success")) {
                    if (signUpBean.getMessage() == 10000)
                        runOnUiThread(()->finishRegistration());
                } else if (signUpBean.getStatus().equals("error")) {
                    switch (signUpBean.getMessage()) {
                        case 10104:
                            showToast(R.string.registered_email);
                            break;
                        case 10804:
                            showToast(R.string.ver_code_error);
                            break;
                    }
                }
            } else {
                // A sign-in reply is parsed as UserInfoBean. On success, the token and profile
                // fields are copied into preferences.
                Gson gson = new Gson();
                UserInfoBean userInfoBean = gson.fromJson(responseString, UserInfoBean.class);
                if (userInfoBean.getStatus() == null)
                    return;
                if (userInfoBean.getStatus().equals("success")) {
                    PreferenceUtils.putBoolean("is login", true);
                    PreferenceUtils.putString("token", userInfoBean.getData().getToken());
                    PreferenceUtils.putString("nick name", userInfoBean.getData().getNickname());
                    PreferenceUtils.putString("head icon", userInfoBean.getData().getHeadIcon());
                    PreferenceUtils.putString("user gender", userInfoBean.getData().getGender());
                    // The stored user name is the raw text in the account field, not trimmed like
                    // the value that was sent.
                    PreferenceUtils.putString("user name", phoneOrEmailInput.getText().toString());
                    // After the automatic sign-in that follows sign-up, skipNavigation is true, so
                    // the screen stays put to show the success panel.
                    if (!skipNavigation){
                        if (fromSettingPageLogin) {
                            finish();
                            fromSettingPageLogin = false;
                        } else {
                            startActivity(new Intent(this, UserCenterActivity.class));
                            sendFinishBroadcast();

                        }
                    }
                } else {
                    // Only the listed message codes show a toast. Other failures are silent.
                    switch(userInfoBean.getMessage()) {
                        case 10203:
                            showToast(R.string.pwd_error);
                            break;
                        case 10008:
                            showToast(R.string.database_error);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Signs in with the same account and password just registered, and animates the sign-up form
     * out. The success panel slides in when that animation ends.
     */
    private void finishRegistration() {
        // sign-in mode is set before the sign-in is sent: its reply, read on the client's thread, is taken by the mode
        signInMode = true;
        // Keeps the login reply from leaving this screen, so the user can pick a next step on the
        // success panel.
        skipNavigation=true;
        requestAuth(phoneOrEmailInput.getText().toString().trim(), passwordInput.getText().toString().trim(), signInMode);
        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_right_out);
        animation.setDuration(400);
        registerView.startAnimation(animation);
        registerView.setVisibility(View.GONE);
        // The listener is attached after startAnimation, and the success panel is shown from
        // onAnimationEnd.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
               showRegisterSuccess();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Sends the two finish actions in turn with the same Intent, changing its action between
     * sends, and then finishes this activity. Callers that also call finish() afterwards do so on
     * an activity that is already finishing.
     */
    private void sendFinishBroadcast() {
        Intent closeIntent = new Intent();
        closeIntent.setAction("com.fentarel.finish.action");
        sendBroadcast(closeIntent);
        closeIntent.setAction("com.fentarel.signfinish.action");
        sendBroadcast(closeIntent);
        finish();
    }

    /**
     * Attaches a focus listener that switches backgroundView between the focused and normal
     * frames.
     */
    private void bindFocusBackground(DeleteEditText focusEditText, View backgroundView) {
        focusEditText.setOnFocusChangeListener((textView, hasFocus) -> setFocusBackground(backgroundView, textView, hasFocus));
    }

    /**
     * Static because it only touches the views passed in.
     */
    private static void setFocusBackground(View view, View textView, boolean hasFocus) {
        if (hasFocus) {
            view.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
        } else {
            view.setBackgroundResource(R.drawable.shape_sign_up_bg);
        }
    }

    /**
     * mode true shows sign-up and mode false shows sign-in. signInIntent and signInMode are both
     * kept in step, with signInMode always the opposite of mode.
     */
    private void switchSignMode(boolean mode) {
        if (mode) {
            signInIntent=false;
            signInOrUpText.setText(R.string.sign_in);
            signButton.setText(R.string.sign_up);
            forgetPasswordText.setVisibility(View.GONE);
            phoneOrEmailLayout.setVisibility(View.VISIBLE);
            smsLoginText.setVisibility(View.GONE);
            phoneOrEmailInput.setHint(R.string.input_email);
            chooseCountryCodeView.setVisibility(View.GONE);
            titleText.setText(R.string.sign_up);

        } else {
            // Sign-in always starts on the email-style layout. It hides the code row and the
            // country chooser, and the hint accepts an email or a phone.
            phoneOrEmailLayout.setVisibility(View.GONE);
            signInOrUpText.setText(R.string.sign_up);
            signButton.setText(R.string.sign_in);
            forgetPasswordText.setVisibility(View.VISIBLE);
            smsLoginText.setVisibility(View.VISIBLE);
            verificationCodeLayout.setVisibility(View.GONE);
            phoneOrEmailInput.setHint(R.string.input_email_or_phone);
            signInEmailText.setTextColor((getResources().getColor(R.color.app_text_color)));
            signInPhoneText.setTextColor(getResources().getColor(R.color.connect_hint_num_unselect));
            emailLineView.setVisibility(View.VISIBLE);
            phoneTabLineView.setVisibility(View.GONE);
            chooseCountryCodeView.setVisibility(View.GONE);
            titleText.setText(R.string.sign_in);
            signInIntent=true;
        }
        signInMode = !mode;
        registerView.setVisibility(View.GONE);
        // The short 100 ms slide-in replays the form animation on each mode switch.
        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_right_in);
        animation.setDuration(100);
        registerView.startAnimation(animation);
        registerView.setVisibility(View.VISIBLE);
        phoneRegisterNoteText.setVisibility(View.GONE);
        // Clearing the account runs its watcher, which resets the note and the button state for
        // the new mode.
        phoneOrEmailInput.setText("");
    }

    /**
     * Requests an SMS code for the given number. The body carries the chosen countryCode and the
     * fixed gain type "Register", and the reply is routed in onSuccess through codeRequested.
     */
    private void requestVerificationCode(String phoneNumber) {
        JSONObject jsonObject = new JSONObject();
        try {
            
            jsonObject.put("countryNum",countryCode);
            jsonObject.put("phoneNum", phoneNumber);
            jsonObject.put("gainType", "Register");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpHelper.getInstance().postJsonAsync("https://usercenter.example/gainMessageCode", jsonObject.toString(), this, this);
    }

    /**
     * Slides the success panel in. It is called only when the form's slide-out ends.
     */
    private void showRegisterSuccess() {
        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_left_in);
        animation.setDuration(400);
        registerSuccessView.startAnimation(animation);
        registerSuccessView.setVisibility(View.VISIBLE);
    }
    

    /**
     * Inner class so it can update getCodeText directly. It locks the button while ticking and
     * restores it when done.
     */
    private class SendCodeCountDownTimer extends CountDownTimer {
        /**
         * @param countDownInterval The interval along the way to receive
         * {@link #onTick(long)} callbacks.
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         */
        private SendCodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onTick(long millisUntilFinished) {
            getCodeText.setEnabled(false); //设置按钮为灰色，这时是不会响应点击事件的
            getCodeText.setBackgroundResource(R.drawable.shape_code_btn_bg);
            // Shows whole seconds left, rounded down. For example, 42500 ms remaining gives 42500
            // / 1000 = 42.
            getCodeText.setText(String.format(getResources().getString(R.string.second_text), String.valueOf(millisUntilFinished / 1000))); //设置倒计时时间

        }

        /**
         * Runs after the full 60 seconds. It enables the button and restores its normal label so a
         * new code can be requested.
         */
        @Override
        public void onFinish() {
            getCodeText.setEnabled(true);//重新获得点击
            getCodeText.setBackgroundResource(R.drawable.selector_code_btn);
            getCodeText.setText(R.string.text_send);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from updating the views after the activity is destroyed.
        if (codeCountDownTimer!=null) {
            codeCountDownTimer.cancel();
            codeCountDownTimer=null;
        }
    }

    /**
     * Registers this activity with the application instance through addActivity.
     */
    @Override
    protected void setupToolbar() {
        MyApplication.getInstance().addActivity(this);
    }

}
