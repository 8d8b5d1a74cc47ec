/*
 * Runs the follow-mode screen. A compass ball lets the user drag a drone marker around a ring to
 * pick a bearing, a watch-me switch turns following on (mode 1) or off (mode 0), and a settings
 * panel slides in and out. onViewCreated binds views, wires listeners and registers a local
 * broadcast receiver, a telemetry listener and the weak-GPS callback; onDestroyView undoes those
 * registrations and sends a stop request. Telemetry attitude and positions feed the compass
 * controller, and every follow request carries the current bearing field, with replies handled by
 * resultHandler. Each location update re-sends the follow request after one second.
 */
package com.fentarel.android.ob.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.calibration.CalibrationMonitor;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.compassBall.CompassBallBinder;
import com.fentarel.android.ob.compassBall.CompassBallControl;
import com.fentarel.android.ob.compassBall.CompassBallUpdateListener;
import com.fentarel.android.ob.compassBall.CompassBallView;
import com.fentarel.android.ob.compassBall.CompassNIndicator;
import com.fentarel.android.ob.device.WeakGpsMonitor;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.ob.waypoint.TaskStateMonitor;
import com.fentarel.android.sdk.command.PositionRequest;
import com.fentarel.android.sdk.command.ValueSetRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.listener.model.DeviceState;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.camera.CameraManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FollowCarFragment extends BaseFragment implements WeakGpsMonitor.FollowCallback {
private View settingContainer;
private View unfoldContainer;
private View activityContainer;
private SwitchIOS watchMeSwitch;
private ImageView hintButton;
private CompassBallView compassBallView;
private ValueAnimator showAnimator;
private ValueAnimator foldAnimator;
private ValueAnimator hideAnimator;
private ImageView foldButton;
private ImageView droneImage;
private CompassBallControl compassController;
/**
 * Set true only when the fold animation ends and false at once on an unfold click; while true,
 * map/camera switch broadcasts are ignored.
 */
private boolean unfolded;
/**
 * Degrees in (0, 360); both places that compute it replace a result of 0 or less with 0.1. Every
 * follow request sends this value.
 */
private float bearing = 0.1f;
/**
 * Comes from onBearingChanged and is read on the next compass update to rotate the scale.
 */
private float heading;
/**
 * centerX and centerY are filled by the compass indicator's update callback and stay 0 until the
 * first update arrives.
 */
private float centerX, centerY, radius;
/**
 * Once any touch reaches the compass ball, the update callback stops resetting the marker
 * position.
 */
private boolean touched;
private boolean watchMeOn;
private int followMode = 0;
/**
 * Static, so every instance shares it; setContainerId must be called before setupContainer looks
 * it up.
 */
private static int containerId;
/**
 * Pixel sizes read once in bindViews and used by the slide, fold and teardown animations.
 */
private int containerWidth, containerWidthExtra, paneWidth;
private int foldButtonWidth;

@Override
public void onCreate(@Nullable Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
}

@Override
protected void initViews() {

}

@Override
protected void initLayout() {
inflateLayout(R.layout.fragment_follow_car);
}

@Override
public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
setupViews(view);
}

/**
 * bindViews must run first because every later step uses the bound views or the dimensions it
 * reads.
 */
private void setupViews(View view) {
bindViews(view);
setupContainer();
setupHintButton();
setupFoldButton();
setupUnfoldButton();
setupWatchMeSwitch();
setupCompassBall();
setupCompassController();
registerSwitchReceiver();
// Removed again in onDestroyView so the dispatcher stops calling a destroyed fragment.
TelemetryDispatcher.getInstance().addListener(telemetryListener);
WeakGpsMonitor.getInstance().setListener(this);
}

@Override
public void onResume() {
super.onResume();
// Started on every resume, but stopped only in onDestroyView.
WeakGpsMonitor.getInstance().start();
}

private BroadcastReceiver mapCameraSwitchReceiver = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if (action == null) {
return;
}
switch (action) {
case "com.fentarel.android.action.ACTION_MAP_CAMERA_SWITCH":
// A missing extra defaults to 2, which slides the panel out.
int state = intent.getIntExtra("data_map_camera_switch", 2);
// 2 slides the panel out, 1 slides it back in; ignored while folded
if (!unfolded) {
if (state == 2) {
slideOut();
} else if (state == 1) {
slideIn();
}
}
break;
default:
break;
}
}
};

private TelemetryListener telemetryListener = new TelemetryListener() {
// The last attitude is cached so the controller is called only when some axis changes.
float roll, pitch, yaw;
String lastText = "";

@Override
public void onText(int severity, String text) {
// Consecutive identical lines are passed on only once.
if (!lastText.equals(text)) {
lastText = text;
CalibrationMonitor.dispatchLogLine(text);
}
}

@Override
public void onVector3(float r, float p, float y) {

if (r != roll || p != pitch || y != yaw) {
roll = r;
pitch = p;
yaw = y;
if (compassController != null) {
compassController.onAttitude(yaw, roll, pitch);
}
}

}

@Override
public void onDeviceState(DeviceState deviceState) {
int latE7 = deviceState.getLatitude();
int lngE7 = deviceState.getLongitude();
// Fixed-point degrees times 10^7 become plain degrees, e.g. 225000000 / 10^7 = 22.5.
double lat = latE7 / Math.pow(10, 7);
double lng = lngE7 / Math.pow(10, 7);
if (compassController != null) {
compassController.onPoint(lat, lng);
}
}

@Override
public void onIntTriple(int myLatE7, int aimLatE7, int aimLngE7) {
double lat = myLatE7 / Math.pow(10, 7);
double lng = aimLatE7 / Math.pow(10, 7);
if (compassController != null) {
compassController.onAim(lat, lng);
}
}

@Override
public void onFloatArray(int code, int a, float[] b) {
// Every array goes to the task monitor; code 10 also closes the follow UI through a local
// broadcast.
TaskStateMonitor.getInstance().dispatchState(code, a, b);
if (code == 10) {
sendCloseBroadcast();
}
}
};

private void bindViews(View view) {
settingContainer = view.findViewById(R.id.unfold_setting_container);
unfoldContainer = view.findViewById(R.id.follow_car_unfold_container);
hintButton = (ImageView) view.findViewById(R.id.hint_button);
foldButton = (ImageView) view.findViewById(R.id.fold_button);
watchMeSwitch = (SwitchIOS) view.findViewById(R.id.watch_me_switch);
droneImage = (ImageView) view.findViewById(R.id.drone_iv);
compassBallView = (CompassBallView) view.findViewById(R.id.compass_ball_view);
containerWidth = getResources().getDimensionPixelSize(R.dimen.follow_car_container_width);
containerWidthExtra = getResources().getDimensionPixelSize(R.dimen.follow_car_container_width_extra);
paneWidth = getResources().getDimensionPixelSize(R.dimen.camera_controller_pane_width_1);
// getDimensionPixelOffset truncates, while the sizes above use getDimensionPixelSize, which
// rounds.
foldButtonWidth = getResources().getDimensionPixelOffset(R.dimen.follow_car_fold_fragment_unfold_button_width);
}

@Override
protected void bindListeners() {
}

public static void setContainerId(int containerId) {
FollowCarFragment.containerId = containerId;
}

private void setupContainer() {
// May be null if the id is not in the activity; the animators check for null before touching it.
activityContainer = getActivity().findViewById(containerId);

if (HomePageActivity.debugEnabled && getActivity() != null) {
slideIn();
} else {
slideOut();
}
}

/**
 * Animates the settings panel's right margin and translates the activity container by paneWidth
 * minus that margin, so the two move together. For example, with paneWidth 300 a value of 100
 * gives margin 100 and translation 200. The animator is built once and reused, with its range
 * reset on each call.
 */
private void slideOut() {
if (showAnimator == null) {
showAnimator = ValueAnimator.ofInt(0, paneWidth);
showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
@Override
public void onAnimationUpdate(ValueAnimator animation) {
int width = (int) animation.getAnimatedValue();
((RelativeLayout.LayoutParams) settingContainer.getLayoutParams()).rightMargin = width;
settingContainer.requestLayout();
if (activityContainer != null) {
activityContainer.setTranslationX(paneWidth - width);
}
}
});
}

if (HomePageActivity.debugEnabled && getActivity() != null) {
// In debug mode the margin runs from minus the extra width up to 0 instead.
showAnimator.setIntValues(-containerWidthExtra, 0);
} else {
showAnimator.setIntValues(0, paneWidth);
}

showAnimator.start();
}

/**
 * Runs the same update as slideOut over paneWidth to 0, ending with margin 0 and the container
 * shifted by the full paneWidth. The range is fixed at creation.
 */
private void slideIn() {
if (hideAnimator == null) {
hideAnimator = ValueAnimator.ofInt(paneWidth, 0);
hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
@Override
public void onAnimationUpdate(ValueAnimator animation) {
int width = (int) animation.getAnimatedValue();
((RelativeLayout.LayoutParams) settingContainer.getLayoutParams()).rightMargin = width;
settingContainer.requestLayout();
if (activityContainer != null) {
activityContainer.setTranslationX(paneWidth - width);
}
}
});
}
hideAnimator.start();
}

private void setupHintButton() {
hintButton.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
try {
// The guide fragment is built by reflection through its static newInstance(false). Each reflective
// failure is only logged, so a failed click leaves the screen unchanged.
Class<?> clazz = Class.forName("com.fentarel.android.ob.activity.fragment.FollowCarGuideFragment");
Method method = clazz.getMethod("newInstance", boolean.class);
Fragment newFragment = (Fragment) method.invoke(null, false);
// Uses this fragment's own root view id as the container for the replacement.
int containerId = FollowCarFragment.this.getView().getId();
FragmentTransaction transaction = FollowCarFragment.this.getFragmentManager().beginTransaction();
transaction.setCustomAnimations(R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
transaction.replace(containerId, newFragment).commit();
} catch (ClassNotFoundException e) {
Log.e("FollowCarFragment", "not found fragment,check class name");
} catch (IllegalAccessException e) {
Log.e("FollowCarFragment", "illegal access");
} catch (NoSuchMethodException e) {
Log.e("FollowCarFragment", "No such method");
} catch (InvocationTargetException e) {
Log.e("FollowCarFragment", "Invocation target");
}
}
});
}

private void setupFoldButton() {
foldButton.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
int width = containerWidthExtra;

if (foldAnimator == null) {
// This update uses the opposite sign to slideOut: the margin becomes minus the value and the
// container is translated by plus the value.
foldAnimator = ValueAnimator.ofInt(width);
foldAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
@Override
public void onAnimationUpdate(ValueAnimator animation) {
int width = (int) animation.getAnimatedValue();
((RelativeLayout.LayoutParams) settingContainer.getLayoutParams()).rightMargin = -width;
settingContainer.requestLayout();
if (activityContainer != null) {
activityContainer.setTranslationX(width);
}
}
});
}

foldAnimator.setIntValues(width);
foldAnimator.start();
// Over 400 ms the unfold container moves to translation 0. unfolded is set only in the end action,
// so switch broadcasts during the animation still move the panel.
unfoldContainer.animate()
.setDuration(400)
.translationX(0)
.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
@Override
public void onAnimationUpdate(ValueAnimator animation) {
((Float) animation.getAnimatedValue()).floatValue();
}
})
.withEndAction(new Runnable() {
@Override
public void run() {
unfolded = true;
}
})
.start();
}
});
}

private void setupUnfoldButton() {
unfoldContainer.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
// Cleared before the animation so switch broadcasts are honoured again at once; the container
// moves out by the fold button width and the panel slides out.
unfolded = false;
unfoldContainer.animate()
.setDuration(400)
.translationX(foldButtonWidth)
.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
@Override
public void onAnimationUpdate(ValueAnimator animation) {
((Float) animation.getAnimatedValue()).floatValue();
}
}).start();
slideOut();
}
});
}

private void setupWatchMeSwitch() {
watchMeSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
@Override
public void onSwitchedOn() {
if (compassController != null) {
compassController.setAimed(true);
}
// The marker's centre is compared with the compass centre taken from the last indicator update.
float droneCenterX = droneImage.getX() + droneImage.getWidth() / 2;
float droneCenterY = droneImage.getY() + droneImage.getHeight() / 2;
// atan2(dx, -dy) measures clockwise from screen-up, so a marker straight right of centre gives
// atan2(r, 0) = 90 degrees.
double accAngle = Math.toDegrees(Math.atan2(droneCenterX - centerX, centerY - droneCenterY));
// Adding 360 before the modulo turns negative angles positive, e.g. -90 becomes 270.
bearing = (float) ((float) (accAngle + 360.0) % 360.0);
if (bearing <= 0) {
bearing = 0.1f;
}
watchMeOn = true;
followMode = 1;
sendFollowRequest(followMode);
}

@Override
public void onSwitchedOff() {
if (compassController != null) {
compassController.setAimed(false);
}
watchMeOn = false;
followMode = 0;
sendFollowRequest(followMode);
}
});
}

@SuppressLint("ClickableViewAccessibility")
private void setupCompassBall() {
final CompassNIndicator center = (CompassNIndicator) compassBallView.getcNIndicator();
radius = compassBallView.getRadius();
//update view when ui update
droneImage.post(new Runnable() {
@Override
public void run() {
center.setListener(new CompassBallUpdateListener() {
@Override
public void onDataUpdate(float outerRadius, float outerRadiusRate, boolean smallScalePointVisible, boolean largeScalePointVisible, float innerRadius, float indicatorGap, float indicatorOuterRadius, float indicatorInnerRadius, float cx, float cy, float indicatorOuterRadiusRate, float indicatorInnerRadiusRate, float bearing) {
// Caches the indicator's centre and refreshes the radius so touch handling and moveDrone use
// current geometry.
centerX = cx;
centerY = cy;
radius = compassBallView.getRadius();

// A heading of 0 is treated as no reading; otherwise the scale turns by 360 minus heading, the
// opposite way to the heading.
if (heading != 0) {
compassBallView.getcCircleScale().setRotation(360 - heading);
}

// With watch-me on, the marker shows the stored bearing field. Otherwise it ends up rotated to the
// callback's own bearing parameter plus 180 and, until touched, sits at (innerRadius,
// indicatorGap).
if (watchMeOn) {
droneImage.setRotation(FollowCarFragment.this.bearing);
} else {
droneImage.setRotation(FollowCarFragment.this.heading);
droneImage.setRotation(bearing + 180);
if (!touched) {
droneImage.setX(innerRadius - droneImage.getWidth() / 2);
droneImage.setY(indicatorGap - droneImage.getHeight() / 2);
}
}
}
});
}
});

compassBallView.setOnCompassBallTouchListener(new CompassBallView.OnCompassBallTouchListener() {
@Override
public void onTouch(MotionEvent event) {
touched = true;
float x = event.getX();
float y = event.getY();
float distance = distance(x, y, centerX, centerY);
// only touches on the ring around the compass ball move the drone marker
if (radius / 2 < distance && distance < radius + radius / 2) {
switch (event.getAction()) {
case MotionEvent.ACTION_DOWN:
moveDrone(x, y, false);
break;
case MotionEvent.ACTION_MOVE:
moveDrone(x, y, false);
break;
case MotionEvent.ACTION_UP:
moveDrone(x, y, true);
// The bearing is sent only when the finger lifts, with whatever mode is current.
sendFollowRequest(followMode);
break;
default:
break;
}
}
}
});
}

private float distance(float x, float y, float centerX, float centerY) {
// Plain Euclidean distance between the touch point and the centre.
return (float) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
}

private void moveDrone(float xpos, float ypos, boolean stopMoving) {
// The clockwise-from-up angle minus pi/2 becomes a standard screen angle, placing the marker on
// the circle of radius. For a touch straight below centre, atan2(0, negative) = pi, minus pi/2
// gives pi/2, so upx = centerX and upy = centerY + radius, with bearing 180.
float upx = (float) (centerX + (radius) * Math.cos(Math.atan2(xpos - centerX, centerY - ypos) - Math.PI / 2));
float upy = (float) (centerY + (radius) * Math.sin(Math.atan2(xpos - centerX, centerY - ypos) - Math.PI / 2));
droneImage.setX(upx - droneImage.getWidth() / 2);
droneImage.setY(upy - droneImage.getHeight() / 2);
bearing = (float) ((float) (Math.toDegrees(Math.atan2(xpos - centerX, centerY - ypos)) + 360.0) % 360.0);
if (bearing <= 0) {
bearing = 0.1f;
}
}

private void setupCompassController() {
// Binds a controller to this fragment, then starts whichever controller the binder reports as
// current.
compassController = CompassBallBinder.bind(this);
CompassBallControl controller = CompassBallBinder.current();
if (controller != null) {
controller.onStart();
}
}

private void scheduleRefresh() {
// Each call queues another delayed send; onDestroyView clears every pending copy with
// removeCallbacks.
if (resultHandler != null) {
resultHandler.postDelayed(refreshRunnable, 1000);
}
}

private final Runnable refreshRunnable = new Runnable() {
@Override
public void run() {
sendFollowRequest(followMode);
}
};

private void sendFollowRequest(int followMode) {
// The reply message carries the request it belongs to, and the handler reads that request's
// return code.
ValueSetRequest followRequest = new ValueSetRequest(followMode);
// The bearing field is sent as it stands, whether it came from a drag, the switch or its initial
// 0.1.
followRequest.setValue(bearing);
RequestRouter.dispatch(getContext(), followRequest,
resultHandler.obtainMessage(0, followRequest));
}

private void sendStopRequest(int followMode) {
if (stopFollowRequest != null) {
stopFollowRequest = null;
}
// Replaces any earlier stop request; resultHandler case 1 reads this field, so it reports only the
// newest one.
stopFollowRequest = new PositionRequest(followMode);
RequestRouter.dispatch(getContext(), stopFollowRequest,
resultHandler.obtainMessage(1));
}

private PositionRequest stopFollowRequest;

@Override
public void onBearingChanged(float bearing) {
// Only stored here; it takes effect at the next compass indicator update.
heading = bearing;
}

@Override
public void onLocationUpdated() {
scheduleRefresh();
}

@SuppressLint("HandlerLeak")
private Handler resultHandler = new Handler() {
@Override
public void handleMessage(Message msg) {
super.handleMessage(msg);
// Read from the message's Bundle; it is 0 when the key is absent.
int resultCode = msg.getData().getInt("resultCode");
switch (msg.what) {
case 0:
if (resultCode == 200) {
ValueSetRequest request = (ValueSetRequest) msg.obj;
int returnCode = request.getReturnCode();
// Return codes 0 and 5 produce no tip; any other code is formatted into the start-failure message.
if (returnCode != 0 && returnCode != 5) {
TipsList.postInfo(
ErrorMessageFormatter.formatErrorMessage(context,
getResourceString(R.string.is_error_start_follow_car),
returnCode));
}
} else if (resultCode == CameraManager.ERROR_TIMEOUT) {
// 80002: the request timed out
TipsList.postInfo(
String.format("%s,%s",
getResourceString(R.string.is_error_start_follow_car),
getResourceString(R.string.is_error_time_out)));
}
break;
case 1:
if (resultCode == 200) {
// Takes the return code from the field, not from msg.obj, because message 1 carries no request
// object.
int returnCode = stopFollowRequest.getReturnCode();
if (returnCode != 0 && returnCode != 5) {
TipsList.postInfo(
ErrorMessageFormatter.formatErrorMessage(context,
getResourceString(R.string.is_error_stop_follow_car),
stopFollowRequest.getReturnCode()));
}
} else if (resultCode == CameraManager.ERROR_TIMEOUT) {
TipsList.postInfo(
String.format("%s,%s",
getResourceString(R.string.is_error_stop_follow_car),
getResourceString(R.string.is_error_time_out)));
}
break;
default:
break;
}
}
};

private void sendCloseBroadcast() {
LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
// Receivers of this action close the follow-car UI; it is sent when telemetry code 10 arrives.
localBroadcastManager.sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_FOLLOW_CAR_UI"));
}

@Override
public void onDestroyView() {
// The stop request goes out first; removeCallbacks only drops refresh sends, so the stop reply
// still reaches the handler.
sendStopRequest(followMode);
resultHandler.removeCallbacks(refreshRunnable);
unregisterSwitchReceiver();
TelemetryDispatcher.getInstance().removeListener(telemetryListener);
WeakGpsMonitor.getInstance().stop();
if (activityContainer != null) {
activityContainer.animate().alpha(0).withEndAction(new Runnable() {
@Override
public void run() {
// After fading out, the container gets a translation of extra width minus full width and full
// opacity again.
activityContainer.setTranslationX(containerWidthExtra - containerWidth);
activityContainer.setAlpha(1);
}
}).start();
}
if (settingContainer != null) {
settingContainer.animate().alpha(0).withEndAction(new Runnable() {
@Override
public void run() {
// After fading out, the settings panel is shifted right by the extra width and its opacity is
// restored.
settingContainer.setTranslationX(containerWidthExtra);
settingContainer.setAlpha(1);
}
}).start();
}
super.onDestroyView();
}

private void registerSwitchReceiver() {
IntentFilter filter = new IntentFilter();
filter.addAction("com.fentarel.android.action.ACTION_MAP_CAMERA_SWITCH");
// Registered on the application-context LocalBroadcastManager; unregisterSwitchReceiver uses the
// same instance, so it removes this receiver.
LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mapCameraSwitchReceiver, filter);
}

private void unregisterSwitchReceiver() {
LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mapCameraSwitchReceiver);
}

}
