/*
 * Runs the SMS login screen. Text watchers on the phone and code fields enable the send-code
 * button for a valid phone or account, and the sign-up button only for a non-empty code with a
 * valid phone. A small country-code picker sets countryCode, which is sent only with the code
 * request. Both requests post JSON through HttpHelper with this activity as callback. A successful
 * code reply starts a 60-second countdown on the send button. A successful login stores the token
 * and profile, opens the user center, broadcasts two finish actions and closes the screen.
 * onDestroy cancels the countdown.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login by SMS code: first request a code, then log in with phone and code. Both replies arrive in
 * onSuccess, which tells them apart by loggingIn.
 */
public class SmsLoginActivity extends UserCenterBaseActivity implements HttpHelper.HttpCallback {

	private DeleteEditText phoneInput;
	private TextView phoneNoteText;
	private DeleteEditText codeInput;
	private Button signUpButton;
	private TextView sendCodeButton;
	private CodeCountDownTimer countDownTimer;
	private RelativeLayout loginLayout;
	private View divider;
	private RelativeLayout countryCodeSelector;
	private RelativeLayout chinaCodeLayout;
	private RelativeLayout usCodeLayout;
	private LinearLayout countryCodeList;
	private TextView numFlagText;
	private TextView countryAbbrText;
	private RelativeLayout closeCountryLayout;
	private boolean loggingIn = false;
	/**
	 * Starts as "+1", matching the US entry, until the user picks another code.
	 */
	private String countryCode = "+1";

	@Override
	protected void initParams() {
		setContentView(R.layout.activity_sms_login);
	}

	@Override
	protected void initViews() {
		phoneInput = (DeleteEditText) findView(R.id.et_sms_phoneNum);
		phoneNoteText = (TextView) findView(R.id.tv_sms_phone_note);
		codeInput = (DeleteEditText) findView(R.id.et_sms_code);
		sendCodeButton = (TextView) findView(R.id.tv_sms_get_code_sign);
		signUpButton = (Button) findView(R.id.btn_sms_sign_up);
		loginLayout = (RelativeLayout) findView(R.id.rl_sms_login);
		divider = findView(R.id.view_sms_line);
		((TextView) findView(R.id.tv_activity_title)).setText(R.string.sms_ver_login);
		countryCodeSelector = (RelativeLayout) findView(R.id.rl_sms_choose_country_code);
		countryCodeList = (LinearLayout) findView(R.id.ll_sms_country_code_view);
		chinaCodeLayout = (RelativeLayout) findView(R.id.rl_sms_china_code);
		usCodeLayout = (RelativeLayout) findView(R.id.rl_sms_us_code);
		numFlagText = (TextView) findView(R.id.tv_sms_num_flag);
		countryAbbrText = (TextView) findView(R.id.tv_country_abbreviation);
		closeCountryLayout = (RelativeLayout) findView(R.id.rl_close_view);
		// Counts down 60,000 ms in 1,000 ms ticks, updating the send button once per second.
		countDownTimer = new CodeCountDownTimer(60000, 1000);
		initVariables();
	}

	@Override
	protected void bindListeners() {
		findView(R.id.ibtn_close_pc).setOnClickListener(this);
		findView(R.id.tv_sms_sign_up).setOnClickListener(this);
		findView(R.id.tv_pwd_login).setOnClickListener(this);
		signUpButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		countryCodeSelector.setOnClickListener(this);
		chinaCodeLayout.setOnClickListener(this);
		usCodeLayout.setOnClickListener(this);
		closeCountryLayout.setOnClickListener(this);
		phoneInput.setOnFocusChangeListener(this::onPhoneFocusChanged);
		codeInput.setOnFocusChangeListener(this::onCodeFocusChanged);

		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Either check passing enables sending a code. The text is trimmed first, so
				// surrounding spaces do not matter.
				if (AccountValidator.isValidPhone(phoneInput.getText().toString().trim()) || AccountValidator.isValidAccount
						(phoneInput.getText().toString().trim())) {
					sendCodeButton.setEnabled(true);
					sendCodeButton.setBackgroundResource(R.drawable.selector_code_btn);
				} else {
					sendCodeButton.setEnabled(false);
					sendCodeButton.setBackgroundResource(R.drawable.shape_code_btn_bg);
				}
				// Both watchers call this, so an edit to either field rechecks the sign-up button.
				updateSignUpButton();
			}
		});

		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSignUpButton();
			}
		});
	}

	private void onPhoneFocusChanged(View v, boolean hasFocus) {
		if (hasFocus) {
			divider.setBackgroundColor(getResources().getColor(R.color.app_text_color));
			loginLayout.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
			// Focusing the phone field always hides the note; only focusing the code field can
			// show it again.
			phoneNoteText.setVisibility(View.GONE);
		} else {
			divider.setBackgroundColor(getResources().getColor(R.color.sign_bg));
			loginLayout.setBackgroundResource(R.drawable.shape_sign_up_bg);
		}
	}

	private void onCodeFocusChanged(View v, boolean hasFocus) {
		if (hasFocus) {
			codeInput.setBackgroundResource(R.drawable.shape_sign_up_focus_bg);
			// The note appears when the user moves to the code field while the phone text passes
			// neither check.
			if (AccountValidator.isValidPhone(phoneInput.getText().toString().trim()) || AccountValidator.isValidAccount(phoneInput
					.getText().toString().trim())) {
				phoneNoteText.setVisibility(View.GONE);
			} else {
				phoneNoteText.setVisibility(View.VISIBLE);
			}
		} else {
			codeInput.setBackgroundResource(R.drawable.shape_sign_up_bg);
		}
	}

	private void updateSignUpButton() {
		// Stricter than the send-code rule: only isValidPhone counts here. Example: text that
		// passes isValidAccount but not isValidPhone enables sending a code but leaves sign-up
		// disabled.
		if (!TextUtils.isEmpty(codeInput.getText().toString()) && !TextUtils.isEmpty(phoneInput.getText().toString())
				&& AccountValidator.isValidPhone(phoneInput.getText().toString().trim())) {
			signUpButton.setEnabled(true);
			signUpButton.setBackgroundResource(R.drawable.selector_sign_btn);
		} else {
			signUpButton.setEnabled(false);
			signUpButton.setBackgroundResource(R.drawable.shape_sign_up_btn_bg);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent;
		switch (v.getId()) {

			case R.id.btn_sms_sign_up :
				// While this is true, onSuccess treats the next successful reply as a login reply.
				loggingIn = true;
				loginWithSmsCode(phoneInput.getText().toString(), codeInput.getText().toString());
				break;
			case R.id.ibtn_close_pc :
				finish();
				break;
			case R.id.tv_pwd_login :
				intent = new Intent(this, SignUpAndSignInActivity.class);
				intent.putExtra("sign in", true);
				startActivity(intent);
				finish();
				break;
			case R.id.tv_sms_get_code_sign :
				// Cleared so the next successful reply is handled as a code reply: a toast plus
				// the countdown.
				loggingIn = false;
				requestSmsCode(phoneInput.getText().toString());
				break;
			case R.id.rl_sms_china_code :
				countryCodeList.setVisibility(View.GONE);
				numFlagText.setText(R.string.number_or_email);
				countryCodeSelector.setEnabled(true);
				countryAbbrText.setText(R.string.china_abbreviation);
				closeCountryLayout.setVisibility(View.GONE);
				countryCode = "+86";
				break;
			// The selector is disabled while the list is open. Each choice and the close view
			// re-enable it.
			case R.id.rl_sms_choose_country_code :
				countryCodeList.setVisibility(View.VISIBLE);
				countryCodeSelector.setEnabled(false);
				closeCountryLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.rl_sms_us_code :
				countryCodeList.setVisibility(View.GONE);
				numFlagText.setText(R.string.us_phone_code);
				countryCodeSelector.setEnabled(true);
				countryAbbrText.setText(R.string.us_abbreviation);
				closeCountryLayout.setVisibility(View.GONE);
				countryCode = "+1";
				break;
			case R.id.rl_close_view :
				countryCodeList.setVisibility(View.GONE);
				closeCountryLayout.setVisibility(View.GONE);
				countryCodeSelector.setEnabled(true);
				break;
			case R.id.tv_sms_sign_up :
				intent = new Intent(this, SignUpAndSignInActivity.class);
				intent.putExtra("sign in", false);
				startActivity(intent);
				break;
			default :
				break;
		}
	}

	/**
	 * If a put throws, the error is only printed and the body is still sent with whatever fields
	 * went in.
	 */
	private void requestSmsCode(String phone) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("countryNum", countryCode);
			obj.put("phoneNum", phone);
			obj.put("gainType", "Login");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = "https://usercenter.example/gainMessageCode";
		HttpHelper.getInstance().postJsonAsync(url, obj.toString(), this, this);
	}

	private void loginWithSmsCode(String phone, String code) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phoneNum", phone);
			// The login body carries no country code; only the code request uses countryCode.
			jsonObject.put("messageCode", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String loginUrl = "https://usercenter.example/messageCodeLogin";
		HttpHelper.getInstance().postJsonAsync(loginUrl, jsonObject.toString(), this, this);
	}

	private void initVariables() {
	}

	@Override
	protected void initData() {
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	public void onSuccess(String result) {
		// A null result is ignored, and so is a reply with no status. A "success" status with a
		// message other than 10000 also does nothing.
		Gson gson = new Gson();
		if (result != null) {
			SignUpBean signUpBean = gson.fromJson(result, SignUpBean.class);
			if (signUpBean.getStatus() == null) {
				return;
			}
			if (signUpBean.getStatus().equals("success")) {
				if (signUpBean.getMessage() == 10000) {
					if (loggingIn) {
						Gson gsonLogin = new Gson();
						// The same reply text is parsed a second time, as UserInfoBean, to read
						// the data block.
						UserInfoBean bean = gsonLogin.fromJson(result, UserInfoBean.class);
						PreferenceUtils.putBoolean("is login", true);
						PreferenceUtils.putString("token", bean.getData().getToken());
						PreferenceUtils.putString("nick name", bean.getData().getNickname());
						PreferenceUtils.putString("head icon", bean.getData().getHeadIcon());
						PreferenceUtils.putString("user gender", bean.getData().getGender());
						// The user name is the raw phone field text, untrimmed.
						PreferenceUtils.putString("user name", phoneInput.getText().toString());
						Intent intent = new Intent(this, UserCenterActivity.class);
						startActivity(intent);
						loggingIn = false;
						sendFinishBroadcast();
					} else {
						// Reply to a code request: the countdown disables the send button for the
						// next 60 seconds.
						showToast(R.string.ver_code_note);
						countDownTimer.start();
					}
				}
			} else {
				// Each of the three listed codes shows its own toast; any other code shows
				// nothing.
				switch (signUpBean.getMessage()) {
					case 23102 :
						showToast(R.string.phone_number_error);
						break;
					case 25804 :
						showToast(R.string.number_unregister);
						break;
					case 10804 :
						showToast(R.string.ver_code_error);
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * The same intent object is sent twice, once for each action, and then this screen finishes.
	 */
	private void sendFinishBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.fentarel.finish.action");
		sendBroadcast(intent);
		intent.setAction("com.fentarel.signfinish.action");
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onFailure(IOException e) {

	}

	@Override
	protected void setupToolbar() {
		//ignore
	}

	private class CodeCountDownTimer extends CountDownTimer {
		private CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			sendCodeButton.setEnabled(false);
			sendCodeButton.setBackgroundResource(R.drawable.shape_code_btn_bg);
			// Example: millisUntilFinished 45,300 gives 45 by integer division, formatted into
			// second_text.
			sendCodeButton.setText(String.format(getResources().getString(R.string.second_text), String.valueOf
					(millisUntilFinished / 1000)));
		}

		@Override
		public void onFinish() {
			// Re-enables the button and restores the send label without checking the phone field
			// again.
			sendCodeButton.setEnabled(true);
			sendCodeButton.setBackgroundResource(R.drawable.selector_code_btn);
			sendCodeButton.setText(R.string.text_send);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from touching views after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
}
