/*
 * Runs the one-tap movie capture screen for a mode taken from the fragment arguments. Local
 * broadcasts START_ONE_MOVIE and STOP_ONE_MOVIE dispatch start and stop requests, whose replies
 * land in requestHandler under codes 1 and 2. Each DroneState notification reaches update, which
 * posts code 3 to progressHandler. That handler reads the shared DroneState singleton's capture
 * state and progress, then toggles between the task buttons and the progress bar. The ready flag,
 * shared by both handlers and the delayed finish, records whether a run is underway. CameraManager
 * listeners broadcast a close request when the camera stops being ready or free space falls too
 * low; they are removed in onDestroyView.
 */
package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.OneMovieSceneGuideFragment;
import com.fentarel.android.ob.activity.fragment.SelectOneMovieFragment;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.view.CProgressBar;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.ClimbRequest;
import com.fentarel.android.sdk.command.SingleFloatRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.util.Observable;
import java.util.Observer;

public class OneMovieFragment extends BaseFragment implements Observer {

	private Button helpButton;
	private ImageButton goTaskButton;
	private TextView progressText;
	private CProgressBar progressBar;

	private RelativeLayout oneMovieLayout;
	private SingleFloatRequest startRequest;
	private ClimbRequest stopRequest;

	/**
	 * Only ever reset to 0 and displayed; live progress is drawn straight from the DroneState
	 * ratio instead.
	 */
	private int progress = 0;
	/**
	 * Starts true, meaning no run is in progress; movie state 1 clears it, and a stop success or
	 * the delayed finish after reaching 100% sets it again.
	 */
	private boolean ready = true;
	/**
	 * Chosen by the "one_movie_key" argument; defaults to 1, and is sent with both the start and
	 * stop requests.
	 */
	private int movieMode = 1;
	private CameraManager cameraManager;

	private CameraManager.ChangeListener stopListener = new CameraManager.ChangeListener() {
		@Override
		public void onChange() {
			// Posting through progressHandler runs the check on the thread that built the
			// fragment, so the close broadcast is sent from there whatever thread fires the
			// listener.
			progressHandler.post(new Runnable() {
				@Override
				public void run() {
					if (cameraManager != null && !cameraManager.isReady()) {
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_ONE_MOVIE_UI"));
					}
				}
			});
		}
	};

	private CameraManager.ChangeListener sdcardFullListener = new CameraManager.ChangeListener() {
		@Override
		public void onChange() {
			progressHandler.post(new Runnable() {
				@Override
				public void run() {
					// 0.24414062 is 250/1024; the check also needs the camera to be ready, so a
					// disconnected camera never triggers the sd-card tip.
					if (cameraManager != null && cameraManager.isReady() && cameraManager.getFreeCapacity() <= 0.24414062F) { //空间不足250M
						TipsList.postInfo(getResourceString(R.string.drone_notice_record_video_sdcard_full));
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_ONE_MOVIE_UI"));
					}
				}
			});
		}
	};

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			intent.getExtras();
			// The filter in registerActionReceiver admits only these two actions, and each one
			// uses the current movieMode at the moment it arrives.
			switch (action) {
				case "com.fentarel.android.action.START_ONE_MOVIE":
					startMovie(movieMode);
					break;
				case "com.fentarel.android.action.STOP_ONE_MOVIE":
					stopMovie(movieMode);
					break;
				default:
					break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			msg.getData().getInt("resultCode");
			switch (msg.what) {
				case 3:
					final int percent;
					float progressRatio = DroneState.getInstance().getProgressRatio();
					// Order matters: progressRatio is read before the getMovieParam calls, while
					// errorCode and movieState are read after them.
					DroneState.getInstance().getMovieParam2();
					DroneState.getInstance().getMovieParam3();
					DroneState.getInstance().getMovieParam4();
					DroneState.getInstance().getMovieParam5();
					DroneState.getInstance().getMovieParam6();
					DroneState.getInstance().getMovieParam7();
					int errorCode = DroneState.getInstance().getErrorCode();
					int movieState = DroneState.getInstance().getMovieState(); //获取一键拍摄的状态
					// Error code 10 closes the screen and returns at once, so movieState is not
					// acted on for that update.
					if (errorCode == 10) {
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_ONE_MOVIE_UI"));
						return;
					}
					// State 1 marks a run as started, state 2 reports progress, and states 3 or 4
					// end the run; a run only starts showing progress after a state-1 update has
					// cleared ready.
					switch (movieState) {
						case 1:
							ready = false;
							break;
						case 2:
							// When a run is active and the camera is not already recording, this
							// asks for camera recording and swaps the buttons for the progress
							// bar.
							if (!ready && CameraManager.getInstance().getRecordStatus() != 1) {
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_START_ONE_MOVIE_CAMERA_STATUS"));
								setControlsVisible(true);
								ready = false;
							}
							if (!ready && (progressRatio >= 0 || progressRatio <= 1)) {
								// The ratio is scaled and truncated, so 0.456 becomes 45; exactly
								// 100 needs a ratio from 1.0 up to just below 1.01.
								percent = (int) (100 * progressRatio);
								progressHandler.post(new Runnable() {
									@Override
									public void run() {
										progressBar.setProgress(percent);
										progressText.setText(percent + "%");
									}
								});
								if (percent == 100) { //表示一键拍摄的进度为100%
									// The one-second delay leaves 100% on screen before the
									// controls reset; ready is set only after finishMovie has run.
									progressHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											finishMovie();
											ready = true;
										}
									}, 1000); //延迟1s
								}
							}
							break;
						case 3:
						case 4:
							// ready stays false here, so a later state-2 update still draws
							// progress until a stop success or the 100% path resets it.
							finishMovie();
							ready = false;
							break;
						default:
							break;
					}
					break;
			}
		}
	};

	public int getMovieMode(){
		return movieMode;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			// The image is set only when arguments exist; without them the button keeps its layout
			// image and mode stays 1.
			movieMode = bd.getInt("one_movie_key", 1);
			updateModeImage();
		}
		// Sent whether or not arguments were present, once per activity creation.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_ENTER_ONE_MOVIE_CAMERA_STATUS"));
	}

	@Override
	protected void initLayout() {
		inflateLayout(R.layout.fragment_one_movie);
	}

	@Override
	protected void initViews() {
		helpButton = (Button) findView(R.id.bt_help_tips);
		goTaskButton = (ImageButton) findView(R.id.ib_go_task);
		progressBar = (CProgressBar) findView(R.id.pb_task);
		progressText = (TextView) findView(R.id.tv_progress);
		oneMovieLayout = (RelativeLayout) findView(R.id.rl_one_movie_mode);
		progressBar.setHideText(true);
		// Reports every touch as handled, so touches on this layout do not fall through to views
		// beneath it.
		oneMovieLayout.setOnTouchListener((view, event) -> consumeTouch(view, event));
		registerActionReceiver();
		cameraManager = CameraManager.getInstance();
		cameraManager.addStopListener(stopListener);
		cameraManager.addSdcardFullListener(sdcardFullListener);
	}

	@Override
	protected void bindListeners() {
		helpButton.setOnClickListener(this);
		goTaskButton.setOnClickListener(this);
	}

	private void updateModeImage() {
		switch (movieMode) {
			case 1:
				goTaskButton.setImageResource(R.drawable.ic_movie_scene1_selected);
				break;
			case 2:
				goTaskButton.setImageResource(R.drawable.ic_movie_scene2_selected);
				break;
			default:
				break;
		}
	}

	/**
	 * true shows the progress bar and text and hides both buttons; false does the reverse, then
	 * zeroes the progress and restores the mode image.
	 */
	private void setControlsVisible(boolean visible) {
		if (visible) {
			goTaskButton.setVisibility(View.GONE);
			helpButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
		} else {
			goTaskButton.setVisibility(View.VISIBLE);
			helpButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			resetProgress();
			updateModeImage();
		}
	}

	/**
	 * 一键拍摄完成
	 */
	private void finishMovie() {
		// The stop-recording broadcast is sent only while the camera reports record status 1; the
		// controls are reset in every case.
		if (CameraManager.getInstance().getRecordStatus() == 1) {
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_STOP_ONE_MOVIE_CAMERA_STATUS"));
		}
		setControlsVisible(false);
	}

	private void resetProgress() {
		progress = 0;
		progressBar.setProgress(progress);
		progressText.setText(progress + "%");
	}

	private static boolean consumeTouch(View view, MotionEvent event) {
		return true;
	}

	/**
	 * Throws ClassCastException if the host activity is not a HomePageActivity; onClick checks
	 * only isActivityAlive first.
	 */
	private void openSceneFragment(int mode) {
		((HomePageActivity) getActivity()).showFragment(OneMovieSceneGuideFragment.newInstance(mode, false), R.id.top_container,
				R.animator.slide_horizontal_left_in, R.animator.slide_vertical_bottom_out, "", false);

	}

	private void startMovie(int mode) {
		if (startRequest != null) {
			startRequest = null;
		}
		// Each call replaces the kept request, so requestHandler reads the return code of the
		// latest start.
		startRequest = new SingleFloatRequest(mode);
		RequestRouter.dispatch(context, startRequest, requestHandler.obtainMessage(1));
	}

	private void stopMovie(int mode) {
		if (stopRequest != null) {
			stopRequest = null;
		}
		stopRequest = new ClimbRequest(mode);
		RequestRouter.dispatch(context, stopRequest, requestHandler.obtainMessage(2));
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
			case R.id.bt_help_tips:
				if (isActivityAlive()) {
					openSceneFragment(movieMode);
				}
				break;
			case R.id.ib_go_task:
				if (isActivityAlive()) {
					((HomePageActivity) getActivity()).showFragment(new SelectOneMovieFragment(), R.id.top_container,
							R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out, "", false);
				}
				break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler requestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int resultCode = msg.getData().getInt("resultCode");
			switch (msg.what) {
				case 1:
					// Return codes 0 and 5 both count as accepted and stay silent; any other code
					// shows a formatted error, and a timeout shows the timeout message instead.
					if (resultCode == 200) {
						if (startRequest == null) {
							break;
						}
						int returnCode = startRequest.getReturnCode();
						if (returnCode != 0 && returnCode != 5) {
							TipsList.postInfo(
									ErrorMessageFormatter.formatErrorMessage(context, getResourceString(R.string.is_error_start_one_movie), startRequest.getReturnCode()));
						}
					} else if (resultCode == CameraManager.ERROR_TIMEOUT) {
						TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_start_one_movie), getResourceString(R.string.is_error_time_out)));
					}
					break;
				case 2:
					if (resultCode == 200) {
						if (stopRequest == null) {
							break;
						}
						int returnCode = stopRequest.getReturnCode();
						// A successful stop is the only reply that changes state: it marks no run
						// in progress and resets the controls.
						if (returnCode != 0 && returnCode != 5) {
							TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context, getResourceString(R.string.is_error_stop_one_movie), stopRequest.getReturnCode()));
						} else {
							ready = true;
							finishMovie();
						}
					} else if (resultCode == CameraManager.ERROR_TIMEOUT) {
						TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_stop_one_movie), getResourceString(R.string.is_error_time_out)));
					}
					break;
				default:
					break;
			}
		}
	};

	private void registerActionReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fentarel.android.action.START_ONE_MOVIE");
		intentFilter.addAction("com.fentarel.android.action.STOP_ONE_MOVIE");
		// Registered in initViews and removed in onDestroyView through the same activity's
		// broadcast manager.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, intentFilter);
	}

	private void unregisterActionReceiver() {
		if (actionReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof DroneState) {
			// Only DroneState notifications are passed on, and all handling happens later on
			// progressHandler's thread.
			progressHandler.obtainMessage(3).sendToTarget();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// DroneState is zeroed before finishMovie, so later updates read no progress; the
		// listeners are then removed so camera changes no longer post to this fragment.
		DroneState.getInstance().resetControlValues(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0, 0);
		finishMovie();
		unregisterActionReceiver();
		if (startRequest != null) {
			startRequest = null;
		}
		if (stopRequest != null) {
			stopRequest = null;
		}
		if (cameraManager != null) {
			cameraManager.removeStopListener(stopListener);
			cameraManager.removeSdcardFullListener(sdcardFullListener);
		}
	}

}
