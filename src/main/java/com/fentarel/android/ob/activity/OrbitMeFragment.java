/*
 * Hosts the settings panel for an orbit flight mode and sends its start or stop request. The seek
 * bars, the rotation radio group and the switch each write one of four int fields: radius, speed,
 * rotateClockwise and visualTrackType. The start button sends all four values to RequestRouter,
 * either as a QuadValueRequestA or as a VelocityRequest, and tags the request with handler message
 * 0 or 1. The handler later sets the button's text, background and enabled state from the result.
 * The button text is the only record of which request the next click sends. visualTrackType goes
 * to VisualTrackFoldFragment under the key "mVisualTrackType", and onActivityCreated reads the
 * same key back from the arguments.
 */
package com.fentarel.android.ob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.OribitPoiGuideFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.view.NumberSeekBar;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.QuadValueRequestA;
import com.fentarel.android.sdk.command.VelocityRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

public class OrbitMeFragment extends BaseFragment {
	/* Views */
	private Button btnBackward, btnHelpTips;
	private Button btnFoldMenu;
	private TextView btnStartOrbit;

	private RadioGroup rotateGroup;
	private RadioButton rbLeftRotate, rbRightRotate;
	private NumberSeekBar sbFlyingSpeed, sbRadius;
	private SwitchIOS shVisualRevise;
	/* start orbit me command */
	private QuadValueRequestA startRequest;
	/* stop orbit me command */
	private VelocityRequest stopRequest;
	/* radius of orbit */
	private int radius = 5;
	/* flying speed */
	private int speed = 1;
	/* rotate direction: 1 for left, 0 for right */
	private int rotateClockwise = 1;
	/* visible track */
	private int visualTrackType = 0;
	/* communication handler */
	private Handler handler = new Handler() {

		// Message 0 carries the reply to startOrbit and message 1 the reply to stopOrbit.
		// resultCode comes from the message data. A value of 200 passes control to the request
		// object's own error code, while CameraManager.ERROR_TIMEOUT posts a timeout tip.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int resultCode = msg.getData().getInt("resultCode");
			switch (msg.what) {
			case 0:// start orbit response
				if (resultCode == 200) {
					int err = startRequest.getErrorCode();
					// Error codes 0 and 5 both count as accepted. The button then shows the pause
					// text, which no longer equals the start string, so the next click calls
					// stopOrbit.
					if (err == 0 || err == 5){
						btnStartOrbit.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_pause, 0, 0, 0);
						btnStartOrbit.setText(R.string.action_pause);
						btnStartOrbit.setBackgroundResource(R.drawable.btn_pause_action_selector);
					} else {
						// A rejected start puts the start text back, so the next click tries
						// startOrbit again, and the tip shows the formatted error code.
						btnStartOrbit.setText(R.string.action_start);
						btnStartOrbit.setBackgroundResource(R.drawable.btn_common_selector);
						TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context, getResourceString(R.string.is_error_start_oribit_me), startRequest.getErrorCode()));
					}
				} else if (resultCode == CameraManager.ERROR_TIMEOUT) {//请求失败
					btnStartOrbit.setText(R.string.action_start);
					btnStartOrbit.setBackgroundResource(R.drawable.btn_common_selector);
					TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_start_oribit_me), getResourceString(R.string.is_error_time_out)));
				}
				// This re-enables the button that onClick disabled while it waited for this reply.
				btnStartOrbit.setEnabled(true);
				break;

			case 1:
				if (resultCode == 200) {
					int err = stopRequest.getErrorCode();
					if (err == 0 || err == 5){
						btnStartOrbit.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_start, 0, 0, 0);
						btnStartOrbit.setText(R.string.action_start);
						btnStartOrbit.setBackgroundResource(R.drawable.btn_common_selector);
					} else {
						// A rejected stop keeps the pause text, so the next click sends the stop
						// request again.
						btnStartOrbit.setText(R.string.action_pause);
						btnStartOrbit.setBackgroundResource(R.drawable.btn_pause_action_selector);
						TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context, getResourceString(R.string.is_error_stop_oribit_me), stopRequest.getErrorCode()));
					}
				} else if (resultCode == CameraManager.ERROR_TIMEOUT) {
					btnStartOrbit.setBackgroundResource(R.drawable.btn_common_selector);
					btnStartOrbit.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_action_start, 0, 0, 0);
					btnStartOrbit.setText(R.string.action_start);
					TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_stop_oribit_me), getResourceString(R.string.is_error_time_out)));
				}
				// This re-enables the button after the stop reply, matching the start case.
				btnStartOrbit.setEnabled(true);				
				break;
			}
		}

	};

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Checking left rotation by default matches the initial rotateClockwise value of 1.
		rbLeftRotate.setChecked(true);
		Bundle bundle = getArguments();
		if (bundle != null) {
			/*
			 * 当是否视觉跟踪功能时,点击是否视觉跟踪的"折叠"按钮的时候将信息带过去,那么此处点击返回按钮的时候将视觉跟踪的状态再次赋值回来
			 */
			visualTrackType = bundle.getInt("mVisualTrackType", 0);
			// The switch is restored from the value that unfoldPanel passed out. Zero turns it
			// off, and any other value turns it on.
			if (visualTrackType == 0) {
				shVisualRevise.setState(false);
			} else {
				shVisualRevise.setState(true);
			}
		}
	}

	@Override
	protected void initLayout() {
		inflateLayout(R.layout.fragment_oribit_me);
	}

	@Override
	protected void initViews() {
		btnBackward = (Button) findView(R.id.bt_backward);
		btnHelpTips = (Button) findView(R.id.bt_help_tips);
		btnFoldMenu = (Button) findView(R.id.bt_fold_menu);
		rotateGroup = (RadioGroup) findView(R.id.rg_rotate_group);
		rbLeftRotate = (RadioButton) findView(R.id.rb_left_rotate);
		rbRightRotate = (RadioButton) findView(R.id.rb_right_rotate);
		sbFlyingSpeed = (NumberSeekBar) findView(R.id.sb_flying_speed);
		sbRadius = (NumberSeekBar) findView(R.id.sb_radius);
		btnStartOrbit = (TextView) findView(R.id.bt_start_oribit_action);
		shVisualRevise = (SwitchIOS) findView(R.id.sh_visual_revise);
	}

	@Override
	protected void bindListeners() {
		btnBackward.setOnClickListener(this);
		btnHelpTips.setOnClickListener(this);
		btnFoldMenu.setOnClickListener(this);
		btnStartOrbit.setOnClickListener(this);
		sbFlyingSpeed.setOnSeekBarChangeListener(new SpeedSeekListener());
		sbRadius.setOnSeekBarChangeListener(new RadiusSeekListener());
		rotateGroup.setOnCheckedChangeListener(new RotateCheckListener());
		shVisualRevise.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bt_backward:
			FragmentActivity backward = getActivity();
			if (backward != null && !backward.isFinishing()) {
				// The transition is set first, and then a local broadcast asks a receiver to close
				// this UI. This fragment does not remove itself.
				getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				Intent intent = new Intent("com.fentarel.android.action.CLOSE_ORIBIT_ME_UI");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			break;
		case R.id.bt_help_tips:
			FragmentActivity help_tips = getActivity();
			// The cast assumes the host is a HomePageActivity; any other activity throws
			// ClassCastException here. The guide fragment is shown in the same top_container that
			// unfoldPanel replaces.
			if (help_tips != null && !help_tips.isFinishing()) {
				((HomePageActivity) getActivity()).showFragment(OribitPoiGuideFragment.newInstance(false), R.id.top_container,
						R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out, "", true);
			}
			break;
		case R.id.bt_fold_menu:
			unfoldPanel();
			break;
		case R.id.bt_start_oribit_action:
			FragmentActivity startOribit = getActivity();
			if (startOribit != null && !startOribit.isFinishing()) {
				String startText = getString(R.string.action_start);
				// The displayed text is compared with the start string to choose the request.
				// While a reply is pending the text is the wait string, but the button is disabled
				// then, so no click arrives.
				if (btnStartOrbit.getText().equals(startText)) {
					startOrbit(radius, speed, rotateClockwise, visualTrackType);
				} else {
					stopOrbit(radius, speed, rotateClockwise, visualTrackType);
				}
				// The button is disabled and shows the wait text until the handler receives the
				// reply, which blocks duplicate requests.
				btnStartOrbit.setBackgroundResource(R.mipmap.ic_disable_bg);
				btnStartOrbit.setText(R.string.action_wait);
				btnStartOrbit.setEnabled(false);
			}
			break;
		case R.id.sh_visual_revise:
			// switched on: enable visual track; otherwise disable it and close the visual track UI
			switch (shVisualRevise.getState()) {
			// Only state 4 of SwitchIOS counts as on. Every other state sets the type to 0 and
			// broadcasts that the visual track UI should close.
			case 4:
				visualTrackType = 1;
				break;
			default:
				visualTrackType = 0;
				Intent intent = new Intent("com.fentarel.android.action.CLOSE_VISUAL_TRACK_UI");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				break;
			}
			break;
		}
	}

	/**
	 * Replaces the contents of top_container with VisualTrackFoldFragment and hands it the current
	 * visualTrackType. executePendingTransactions runs the commit at once instead of waiting for
	 * the next main-loop pass.
	 */
	private void unfoldPanel() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);
		VisualTrackFoldFragment vtff = new VisualTrackFoldFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("mVisualTrackType", visualTrackType);
		vtff.setArguments(bundle);
		ft.replace(R.id.top_container, vtff);
		ft.commit();
		fm.executePendingTransactions();
	}

	/**
	 * start orbit me
	 *
	 * @param startX
	 *            : the orbit radius
	 * @param startY
	 *            : the flying speed
	 * @param speed
	 *            : the rotate direction
	 * @param rotateDir
	 *            : the visual track type
	 */
	private void startOrbit(int startX, int startY, int speed, int rotateDir) {
		// The call in onClick passes radius, speed, rotation and visual track type in that order.
		// The request is kept in a field so the handler can read its error code once the reply
		// arrives.
		startRequest = new QuadValueRequestA(startX, startY, speed, rotateDir);
		// obtainMessage(0) sends the reply into case 0 of the handler.
		RequestRouter.send(context, startRequest, handler.obtainMessage(0));
	}

	/**
	 * stop orbit me
	 *
	 * @param forwardA
	 *            : the orbit radius
	 * @param leftwardA
	 *            : the flying speed
	 * @param upwardA
	 *            : the rotate direction
	 * @param rotateDir
	 *            : the visual track type
	 */
	private void stopOrbit(int forwardA, int leftwardA, int upwardA, int rotateDir) {
		// The same four values as in startOrbit go into a VelocityRequest. The request is stored
		// so that case 1 can read its error code.
		stopRequest = new VelocityRequest(forwardA, leftwardA, upwardA, rotateDir);
		// obtainMessage(1) sends the reply into case 1 of the handler.
		RequestRouter.send(context, stopRequest, handler.obtainMessage(1));
	}

	/*------------------------Listener--------------------------*/

	private class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress is zero-based while speed starts at 1. For example, progress 0 gives speed
			// 1 and progress 4 gives 5.
			speed = progress + 1;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	private class RadiusSeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// An offset of 5 makes progress 0 equal the default radius of 5. For example, progress
			// 10 gives a radius of 15.
			radius = progress + 5;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	private class RotateCheckListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, @IdRes int resId) {
			// Left sets the rotation value to 1 and right sets it to 0. Any other id leaves the
			// value unchanged.
			switch (resId) {
			case R.id.rb_left_rotate:
				rotateClockwise = 1;
				break;
			case R.id.rb_right_rotate:
				rotateClockwise = 0;
				break;
			}

		}
	}
}
