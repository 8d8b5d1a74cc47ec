/*
 * Shows the device serial number and no-fly-zone unlock state, and sends a 32-character ban key to
 * unlock it. Setup starts two independent queries: the presenter's version request, whose reply
 * arrives through onStringI, and a status request that RequestRouter answers through resultHandler
 * with message code 0. Clicking the unlock button dispatches the trimmed key with message code 3.
 * resultHandler then reads the result back from the same request object kept in a field. The
 * outcome becomes either field text (status) or a popup tip (unlock).
 */
package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.RemoteStatusPresenter;
import com.fentarel.android.ob.activity.remote.StringParamListener;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.StringQueryRequest;
import com.fentarel.android.sdk.command.TimedStatusResponse;
import com.fentarel.android.sdk.net.RequestRouter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoFlyZoneFragment extends BaseFragment implements StringParamListener {
	private TextView serialNumberView;
	private EditText banKeyInput;
	private TextView unlockStatusView;
	private TextView limitTimeView;
	private Button unlockButton;
	/**
	 * Both requests are kept in fields because resultHandler reads the parsed reply from the same
	 * object that was dispatched; replacing one before its reply arrives makes the handler read
	 * the newer object.
	 */
	private StringQueryRequest unlockRequest;
	private TimedStatusResponse unlockStatusRequest;
	private RemoteStatusPresenter presenter;

	public static NoFlyZoneFragment newInstance() {
		NoFlyZoneFragment noFlyZoneFragment = new NoFlyZoneFragment();
		noFlyZoneFragment.setArguments(new Bundle());
		return noFlyZoneFragment;
	}

	@Override
	protected void initLayout() {
		inflateLayout(R.layout.fragment_no_fly_zone);
	}

	@Override
	protected void initViews() {
		findViews();
		// findViews must run first because it creates the presenter and binds unlockStatusView and
		// limitTimeView, which the status reply writes into.
		requestUnlockStatus();
	}

	private void findViews() {
		serialNumberView = (TextView) findView(R.id.tv_product_serial_number);
		unlockButton = (Button) findView(R.id.btn_unblock_zone);
		banKeyInput = (EditText) findView(R.id.et_the_ban_key);
		limitTimeView = (TextView) findView(R.id.tv_unlock_limit_time);
		unlockStatusView = (TextView) findView(R.id.tv_unlock_status);
		presenter = new RemoteStatusPresenter(this);
		// The reply comes back through onStringI, which puts the value in serialNumberView; errors
		// 1 and 2 come back through onError, which retries this call.
		presenter.requestVersion();
	}

	private void requestUnlockStatus() {
		unlockStatusRequest = new TimedStatusResponse();
		// Message code 0 routes the reply to the status branch of resultHandler, which reads
		// unlockStatusRequest rather than the message for the actual values.
		RequestRouter.dispatch(context, unlockStatusRequest, resultHandler.obtainMessage(0));
	}

	@Override
	protected void bindListeners() {
		findView(R.id.iv_no_fly_back).setOnClickListener(this);
		unlockButton.setOnClickListener(this);
		banKeyInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only an exact length of 32 enables the button; 31 or 33 characters disable it
				// and restore the other background, so every edit re-evaluates the state.
				if (s.length() == 32) {
					unlockButton.setEnabled(true);
					unlockButton.setBackgroundResource(R.drawable.shape_dark_green_rect);
				} else {
					unlockButton.setEnabled(false);
					unlockButton.setBackgroundResource(R.drawable.calibrate_complete_shape);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.iv_no_fly_back:
				if (getActivity() instanceof HomePageActivity) {
					getActivity().getSupportFragmentManager().popBackStack();

					HomePageActivity activity = ((HomePageActivity) getActivity());
					activity.refreshSystemSettings();
				}
				break;
			case R.id.btn_unblock_zone:
				// Trimming happens only here, after the length check on the raw text has already
				// enabled the button.
				String key = banKeyInput.getText().toString().trim();
				unlockRequest = new StringQueryRequest(key);
				// Code 3 selects the unlock branch in resultHandler, which reads unlockRequest for
				// the outcome.
				RequestRouter.dispatch(context, unlockRequest, resultHandler.obtainMessage(3));
				break;
			default:
				break;
		}
	}

	@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					int resultCode = msg.getData().getInt("resultCode");
					// Any code other than 200 leaves all three views unchanged.
					if (resultCode == 200) {
						int status = unlockStatusRequest.getStatus();
						// The reply is taken as seconds and scaled to milliseconds for Date, so
						// 86400 becomes 86400000 ms; if the getter returns int, the 1000L keeps
						// the product from wrapping past 2147483 seconds.
						long timeUntil = unlockStatusRequest.getResponseTime() * 1000L;
						Date nowDate = new Date(System.currentTimeMillis());
						Date limitDate = new Date(timeUntil);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						// 0 is locked with no date and an editable key, 1 is unlocked with its
						// date shown and the key locked, and 2 depends on whether the limit date
						// is still ahead; other values change nothing.
						switch (status) {
							case 0:
								unlockStatusView.setText(R.string.locked);
								limitTimeView.setText(R.string.app_default_init_value);
								banKeyInput.setEnabled(true);
								break;
							case 1:
								unlockStatusView.setText(R.string.has_unlock);
								limitTimeView.setText(simpleDateFormat.format(limitDate));
								banKeyInput.setEnabled(false);
								break;
							case 2:
								// With a limit of 86400000 ms and a later current time, compareTo
								// returns a negative value, so this shows the invalid tip and
								// reopens key entry.
								if (limitDate.compareTo(nowDate) > 0) {
									unlockStatusView.setText(R.string.has_unlock);
									banKeyInput.setEnabled(false);
								} else {
									unlockStatusView.setText(R.string.unlocking_invalid_tips);
									banKeyInput.setEnabled(true);
								}
								limitTimeView.setText(simpleDateFormat.format(limitDate));
								break;
							default:
								break;
						}
					}
					break;
				case 3:
					int recCode = msg.getData().getInt("resultCode");
					if (recCode == 200) {
						// The unlock reply carries its outcome code in the second value and its
						// expiry, in seconds, in the first, scaled the same way as the status
						// reply.
						int status = unlockRequest.getSecondValue();
						long timeUntil = unlockRequest.getFirstValue() * 1000L;
						Date nowDate = new Date(System.currentTimeMillis());
						Date limitDate = new Date(timeUntil);
						// Outcomes 1, and 2 with an expiry still in the future, report success; 3,
						// and 2 with an expiry already past, report the invalid tip; 4 reports a
						// wrong key; 0 and any other value report failure.
						if (status == 0) {
							TipsList.postInfo(getResourceString(R.string.unlocked_fail));

						} else if (status == 1) {
							TipsList.postInfo(getResourceString(R.string.unlocking_success_tips));

						} else if (status == 2) {
							if (limitDate.compareTo(nowDate) > 0) {
								TipsList.postInfo(getResourceString(R.string.unlocking_success_tips));
							} else {
								TipsList.postInfo(getResourceString(R.string.unlocking_invalid_tips));
							}

						} else if (status == 3) {
							TipsList.postInfo(getResourceString(R.string.unlocking_invalid_tips));

						} else if (status == 4) {
							TipsList.postInfo(getResourceString(R.string.unlocked_key_incorrect));

						} else {
							TipsList.postInfo(getResourceString(R.string.unlocked_fail));

						}
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onStringI(int status, String value) {
		// A 200 shows the value as the serial number, 80001 or a timeout show the default
		// placeholder, and any other status leaves the text unchanged.
		switch (status) {
			case 200:
				serialNumberView.setText(value);
				break;
			case 80001:
			case CameraManager.ERROR_TIMEOUT:
				serialNumberView.setText(R.string.app_default_init_value);
				break;
			default:
				break;
		}
	}

	@Override
	public void onStatus(int status) {

	}

	@Override
	public void onToggle(boolean value) {

	}

	@Override
	public void onText(String value) {

	}

	@Override
	public void onErrorText(int code, String value) {

	}

	@Override
	public void onStringResult(int status, String value) {

	}

	@Override
	public void onStringPair(int status, String value1, String value2) {

	}

	@Override
	public void onTextSent(String textSent) {

	}

	@Override
	public void onStringC(int status, String value) {

	}

	@Override
	public void onStringD(int status, String value) {

	}

	@Override
	public void onStringE(int status, String value) {

	}

	@Override
	public void onStringF(int status, String value) {

	}

	@Override
	public void onStringG(int status, String value) {

	}

	@Override
	public void onStringH(int status, String value) {

	}

	@Override
	public void onError(int error) {
		switch (error) {
			case 1:
			case 2:
				// try again if any of these errors happens
				if (!isDetached())
					presenter.requestVersion();
				break;
		}
	}

}
