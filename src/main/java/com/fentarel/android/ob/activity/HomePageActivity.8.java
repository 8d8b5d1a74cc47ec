package com.fentarel.android.ob.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.tracker.AdvanceFunctionTracker;
import com.fentarel.android.ob.activity.fragment.CalibrateProgressFragment;
import com.fentarel.android.ob.activity.fragment.CalibrationFragment;
import com.fentarel.android.ob.activity.fragment.CameraOperationPanelFragment;
import com.fentarel.android.ob.activity.fragment.DroneSettingsFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.activity.remote.ParamController;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.control.ControlDispatcher;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.control.ResourceKeys;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.event.StatusNotifier;
import com.fentarel.android.ob.map.MapCameraContainer;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.service.command.SpeechRecognizeEngine;
import com.fentarel.android.ob.util.CodeHolder;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.ValueHolder;
import com.fentarel.android.ob.view.ConfirmDialog2;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.sdk.camera.set.VrControlRequest;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.media2.BitmapCache;
import com.fentarel.android.sdk.util.StorageUtils;
import org.greenrobot.eventbus.EventBus;
import fentarel.android.map.efence.MapEFenceFunAdapter;

public class HomePageActivity extends BaseActivity implements View.OnTouchListener,
		ParamResultListener, FlightParams.DroneCallback, ControlListener, CallbackHolder.ProgressListener {
	public static boolean debugEnabled;
	private TextView gpsStatusText;
	private ImageView gpsIcon;
	private ImageView gpsStatusIcon;
	private RockerView leftRocker;
	private RockerView rightRocker;
	private int selectedIndex = -1;
	private VrControlRequest droneConnection;
	private ImageView rightFeelingsIcon;
	private ImageView leftFeelingsIcon;
	private ImageButton advancedFunctionButton;
	private ImageButton settingsButton;
	private TextView statusBarLeftText;
	private TextView statusBarCenterText;
	private TextView alertText;
	private ImageView wifiIcon;
	private ImageView wifiStrengthIcon;
	private int batteryLevel;
	private int batteryLevel2;
	private int advanceState;
	private LoggingData loggingData;
	private boolean isCinemaShown;
	private boolean isDroneAdvancedShown;
	private boolean isAdSettingsShown;
	private boolean isOtaNotRequired;
	private int flightState;
	private int distanceUnitMode;
	private boolean autoRotateLocked;
	private boolean isWaitingResult;
	private String currentModeName;
	private int orientationDegrees;
	private int lastOrientation;
	private int lastStateCode;
	private ConfirmDialog2 dialog;
	private SlideView slideView;
	private DrawerLayout drawerLayout;
	private boolean isDrawerOpening;
	private CameraOperationPanelFragment cameraOperationFragment;
	private OrientationEventListener orientationListener;
	private SpeechRecognizeEngine droneServiceCallback;
	private MapCameraContainer mapCameraContainer;
	public MapFragment mapFragment;
	public ElectronicFenceFragment panelFragment;
	private ControlDispatcher dialogPresenter;
	private AdvanceFunctionTracker gestureHandler;
	private ParamController activityPresenter;
	private DeviceHelper deviceInfoHelper;
	private int connectionState;


	private void showCameraPanel() {
		OrbitPoiSettingsFragment fragment = new OrbitPoiSettingsFragment();
		showFragment(
				fragment,
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
		// The fragment is registered on both singletons. clearObservers below only empties
		// DroneState.
		DroneState.getInstance().addObserver(fragment);
		StatusNotifier.getInstance().addObserver(fragment);
		// Runs the commit now so the fragment is attached before this method returns, rather than
		// on a later loop pass.
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showGimbalPanel() {
		JourneyFragment fragment = new JourneyFragment();
		showFragment(
				fragment,
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
		DroneState.getInstance().addObserver(fragment);
		StatusNotifier.getInstance().addObserver(fragment);
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showAdSettings() {
		panelFragment = new ElectronicFenceFragment();
		showFragment(
				panelFragment,
				R.id.layout_ad_settings_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
	}

	public void hideAdSettings() {
		if (panelFragment != null) {
			removeFragment(panelFragment, R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);
			// The e-fence overlay is cleared here only while the map is not ready. mapFragment
			// must be set whenever panelFragment is.
			if (!mapFragment.isMapReady()) {
				MapEFenceFunAdapter.getInstance().getIMapEFenceFunction().clear();
			}
		}

		// This is cleared even when nothing was shown, so a repeated call does nothing.
		panelFragment = null;
	}

	private void showAdvancedPanel() {
		showFragment(
				new OrbitMeFragment(),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
	}

	private void showAdvancedFunction(int i) {
		showFragment(
				GpsFollowFragment.newInstance(i),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"",
				true);
	}

	private void showOneMovie(int i) {
		OneMovieFragment oneMovieFragment = new OneMovieFragment();
		Bundle bundle = new Bundle();
		// OneMovieFragment reads its index from the "one_movie_key" argument. Its tag allows it to
		// be looked up later.
		bundle.putInt("one_movie_key", i);
		oneMovieFragment.setArguments(bundle);
		showFragment(
				oneMovieFragment,
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"OneMovieFragment",
				true);
		DroneState.getInstance().addObserver(oneMovieFragment);
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showCinemaMode() {
		showFragment(
				new CinemaModeFragment(),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"CinemaModeFragment",
				true);
		getSupportFragmentManager().executePendingTransactions();
	}

	private void showFollowCar() {
		showFragment(
				new FollowCarFragment(),
				R.id.layout_right_advanced_function_container,
				R.animator.slide_horizontal_right_in,
				R.animator.slide_horizontal_right_out,
				"FollowCarFragment",
				true);
		getSupportFragmentManager().executePendingTransactions();
	}

	public void setCameraPanelVisible(boolean flag) {
		if (flag) {
			if (cameraOperationFragment != null && !cameraOperationFragment.isVisible()) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.show(cameraOperationFragment);
				// Allowing state loss lets this run after onSaveInstanceState without throwing;
				// the show or hide may then be lost on restore.
				ft.commitAllowingStateLoss();
			}
		} else {
			if (cameraOperationFragment != null && cameraOperationFragment.isVisible()) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.hide(cameraOperationFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	private void setAdvancedIconNormal() {
		advancedFunctionButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_drone_advance_func_selector));
	}

	private void setAdvancedIconExit() {
		advancedFunctionButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_exit_drone_advanced_fun_selector));
	}

	private AlertDialog dialog1;

	private void showStoragePermissionDialog() {
		// The guard keeps a second copy from stacking over one already on screen. Because the
		// dialog is not cancelable, only the OK button closes it.
		if (dialog1 == null || !dialog1.isShowing()) {
			dialog1 = new AlertDialog.Builder(this).create();

			dialog1.setMessage(getString(R.string.permission_request_write_storage));
			dialog1.setCancelable(false);
			dialog1.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (dialog1 == null) {
								return;
							}

							dialog1.dismiss();
							dialog1 = null;

							// This is false once the user has refused with "don't ask again", and
							// then only the system settings screen can grant the permission.
							if (ActivityCompat.shouldShowRequestPermissionRationale(HomePageActivity.this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								ActivityCompat.requestPermissions(HomePageActivity.this, new
												String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										0);
							} else {

								StorageUtils.openPermissionSettings(getApplicationContext());
							}
						}
					});
			dialog1.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Code 0 is the storage request made from the dialog. A denial reopens the dialog, so
			// the user keeps being asked until they grant it or leave for the settings screen.
			case 0: {
				if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						showStoragePermissionDialog();
					}
				}
			}
			break;
			case 2: {
				// An empty result (request cancelled) forwards nothing. Otherwise a grant forwards
				// 0 and a denial forwards -1.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						if (droneServiceCallback != null) {
							droneServiceCallback.onPermissionResult(0);
						}
					} else if (droneServiceCallback != null) {
						droneServiceCallback.onPermissionResult(-1);
					}
				}
			}
			break;
		}
	}

	@Override
	public void onProgress(int progress) {
		// The cast keeps only the low 16 bits, so values outside the short range wrap: 40000 is
		// sent as -25536.
		deviceInfoHelper.getStickSender().setProgress((short) progress);
	}

	public void refreshCalibration(int step) {
		// Step 1 refreshes both calibration screens and step 2 only the controller one; any other
		// step does nothing. Tags must match the ones used when the fragments were added.
		if (step == 1) {
			CalibrateProgressFragment calibrateProgressFragment = (CalibrateProgressFragment)
					getSupportFragmentManager().
							findFragmentByTag("CalibrateProgressFragment");
			if (calibrateProgressFragment != null) {
				calibrateProgressFragment.refresh();
			}

			CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager()
					.findFragmentByTag("ControllerCalibrateFragment");
			if (calibrationFragment != null) {
				calibrationFragment.refresh();
			}
		} else if (step == 2) {
			CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager()
					.findFragmentByTag("ControllerCalibrateFragment");
			if (calibrationFragment != null) {
				calibrationFragment.refresh();
			}
		}
	}

	public void refreshSystemSettings() {
		DroneSettingsFragment droneSettingsFragment = (DroneSettingsFragment) getSupportFragmentManager()
				.findFragmentByTag("DroneSystemSettings");
		if (droneSettingsFragment != null) {
			droneSettingsFragment.refresh();
		}
	}

	public void refreshSystemSettingsIfShown() {
		DroneSettingsFragment droneSettingsFragment = (DroneSettingsFragment) getSupportFragmentManager()
				.findFragmentByTag("DroneSystemSettings");
		// This also requires the inherited context to be set, so the call does nothing once it is
		// cleared.
		if (droneSettingsFragment != null && context != null) {
			droneSettingsFragment.updateState();
		}
	}

	public void applyRcMode(String mode) {
		currentModeName = mode;
		// A switch on a String throws NullPointerException for a null mode. An unknown name leaves
		// the rockers and icons as they were, but is still stored in currentModeName above.
		switch (mode) {
			case "mode us":
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE1_LEFT, R
						.drawable.mode1_left));
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE1_RIGHT, R
						.drawable.mode1_right));

				if (PreferenceUtils.getBoolean2("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isAvailable()) {
						rightFeelingsIcon.setVisibility(View.GONE);
						leftFeelingsIcon.setVisibility(View.VISIBLE);
					}
				}
				break;
			case "mode japan":
				//左摇杆
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE2_LEFT, R
						.drawable.mode2_left));
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE2_RIGHT, R
						.drawable.mode2_right));

				if (PreferenceUtils.getBoolean2("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isAvailable()) {
						// Only "mode japan" shows the right-hand icon. Every other mode shows the
						// left one, and only when the preference is on and the device is
						// available.
						rightFeelingsIcon.setVisibility(View.VISIBLE);
						leftFeelingsIcon.setVisibility(View.GONE);
					}
				}
				break;
			// Same images as "mode us", but swapped between the two sticks.
			case "mode 4":
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE1_LEFT, R
						.drawable.mode1_left));
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE1_RIGHT, R
						.drawable.mode1_right));
				if (PreferenceUtils.getBoolean2("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isAvailable()) {
						rightFeelingsIcon.setVisibility(View.GONE);
						leftFeelingsIcon.setVisibility(View.VISIBLE);
					}
				}
				break;
			case "mode cn":
				// CN keys use the mode 2 drawables, crossed over: the left stick gets mode2_right.
				leftRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE_CN_LEFT, R
						.drawable.mode2_right));
				rightRocker.setWheelBgSrc(BitmapCache.getInstance().getBitmap(this, ResourceKeys.MODE_CN_RIGHT, R
						.drawable.mode2_left));
				if (PreferenceUtils.getBoolean2("rcFeelingState", false)) {
					if (DeviceHelper.getInstance().isAvailable()) {
						rightFeelingsIcon.setVisibility(View.GONE);
						leftFeelingsIcon.setVisibility(View.VISIBLE);
					}
				}
		}
	}

	private void ensureCalibrationPresenter() {
		if (activityPresenter == null) {
			activityPresenter = new ParamController(this);
			activityPresenter.init();
		}
		activityPresenter.requestParams();
	}

	@Override
	public void onResult(int result, int value) {
		// only the first result after a request is handled
		if (isWaitingResult) {
			// Code 200 forwards the reported value and 80002 forwards -1. Any other code still
			// clears the flag below, so that result is dropped without posting an event.
			if (result == 200) {
				postWifiEvent(value);
			} else if (result == 80002) {
				postWifiEvent(-1);
			}
			isWaitingResult = false;
		}
	}

	@Override
	public void onConnectionStateChanged(int status) {
		connectionState = status;
		if (wifiStrengthIcon != null) {
			updateSignal(status);
		}

		if (droneServiceCallback != null) {
			if (status == 0) {
				droneServiceCallback.setConnected(false);
			} else {
				droneServiceCallback.setConnected(true);
			}
		}
		// A status of 0 means disconnected: SDK listeners are dropped. Any other status starts
		// watching the RTSP stream.
		if (status != 0) {
			watchRtspFlowStatus();
		} else {
			unregisterSdkListeners();
		}
		// Unlike the icon above, these two presenters are used without a null check and must
		// already exist.
		dialogPresenter.setConnectionState(status);

		gestureHandler.setConnectionState(status);
	}

	private void updateSignal(int status) {
		connectionState = status;
		// After resetSignalIcons this passes -1, meaning no index is selected.
		updateSignalIcon(selectedIndex, true);
	}

	private void resetSignalIcons() {
		selectedIndex = -1;
		// wifiIcon is set under the same check, so both views are expected to be bound together.
		if (wifiStrengthIcon != null) {
			wifiIcon.setImageResource(R.drawable.ic_wifi_signal);
			wifiStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
		}
	}

	/**
	 * A value of -1 posts the event without touching the presenter. 1 and 2 switch the presenter
	 * to the opposite mode (1 selects mode 2, 2 selects mode 1) and need activityPresenter to be
	 * non-null. Any other value only posts.
	 */
	private void postWifiEvent(int signalStrength) {
		if (signalStrength == -1) {
		} else {
			switch (signalStrength) {
				case 1: {
					activityPresenter.setMode(2);
				}
				break;
				case 2: {
					activityPresenter.setMode(1);
				}
				break;
			}
		}
		EventBus.getDefault().post(new CodeHolder(signalStrength));
	}

	public void setCameraOption(int option) {
		CameraFragment cameraFragment = (CameraFragment)
				getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		if (cameraFragment != null) {
			cameraFragment.setOption(option);
		}
	}

	private void resetCamera() {
		CameraFragment cameraFragment = (CameraFragment)
				getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		if (cameraFragment != null) {
			cameraFragment.resetState();
			cameraFragment.refreshView();
		}
	}

	private void setCameraMode(int mode) {
		CameraFragment cameraFragment =
				(CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		if (cameraFragment != null) {
			cameraFragment.setMode(mode);
		}
	}

	public void postEvent(int signalStrength) {
		EventBus.getDefault().post(new ValueHolder(signalStrength));
	}

	/**
	 * This removes every DroneState observer, including ones not added by this activity.
	 */
	private void clearObservers() {
		DroneState.getInstance().deleteObservers();
	}

	private synchronized void dismissProgress() {
		// The reference is dropped only when the dialog was showing. A dialog that was never shown
		// stays referenced.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}


	private class SlideCloseListener implements SlideView.OnSlideCompleteListener {

		@Override
		public void onSlideComplete() {
			// Drawer and slider changes are posted to the UI thread. startLinkRequest is not
			// posted, so if this is called from another thread it can run before the drawer
			// closes.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					drawerLayout.closeDrawer(Gravity.START);
					slideView.reset();
				}
			});
			startLinkRequest();
		}
	}



	public void dispatchIdleTouch() {
		// A synthetic ACTION_UP at (0,0), ending 100 ms after it starts, releases whatever touch
		// each rocker is holding.
		MotionEvent action = MotionEvent.obtain(SystemClock.uptimeMillis()
				, SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0
				, 0, 0);
		leftRocker.dispatchTouchEvent(action);
		rightRocker.dispatchTouchEvent(action);

	}

	public void disableRockers() {
		// The stick sender is reset before the rockers stop taking events, so no stale stick value
		// stays in place.
		deviceInfoHelper.getStickSender().reset();
		leftRocker.setAllowConsumeEvent(false);
		rightRocker.setAllowConsumeEvent(false);
	}

	public void enableRockers() {
		leftRocker.setAllowConsumeEvent(true);
		rightRocker.setAllowConsumeEvent(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// This reverses disableRockers when the activity comes back.
		enableRockers();
	}

	private class DrawerStateListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(@NonNull View drawerView) {
			// The orientation listener is enabled only when the device has a sensor that can
			// detect orientation. The screen is locked to sensor landscape either way.
			if (orientationListener != null && orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			isDrawerOpening = false;
			resetRockerMode();
		}

		@Override
		public void onDrawerClosed(@NonNull View drawerView) {
		}

		@Override
		public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	}

	private String modeNameFor(int event) {
		String modeName;
		// Codes 1 to 4 map onto the names that applyRcMode understands. Any other code falls back
		// to "mode japan".
		switch (event) {
			case 1:
				modeName = "mode us";
				break;
			case 2:
				modeName = "mode japan";
				break;
			case 3:
				modeName = "mode cn";
				break;
			case 4:
				modeName = "mode 4";
				break;
			default:
				modeName = "mode japan";
				break;
		}
		return modeName;
	}

	/**
	 * FlightParams callbacks below are required by the interface, and their results are ignored
	 * here.
	 */
	@Override
	public void onRtlReturnAltSet(int i, float v) {
	}

	@Override
	public void onLedModeSet(int i, int i1) {
	}

	@Override
	public void onRtlReturnAltGet(int i, float v) {
	}

	@Override
	public void onMaxAltSet(int i, float v) {
	}

	@Override
	public void onLowBatActSet(int i, int i1) {
	}

	@Override
	public void onMaxAltGet(int i, float v) {
	}

	@Override
	public void onLowBatActGet(int i, int i1) {
	}

	@Override
	public void onZVelUpSet(int i, float v) {
	}

	@Override
	public void onZVelUpGet(int i, float v) {
	}

	@Override
	public void onZVelDnSet(int i, float v) {
	}

	@Override
	public void onZVelDnGet(int i, float v) {
	}

	@Override
	public void onManualVelSet(int i, float v) {
	}

	@Override
	public void onManualVelGet(int i, float v) {
	}
}
