package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentarel.android.module.startpage.activity.FirstPageActivity;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.function.BooleanSupplier;

import stubs.drone.StandInDrone;

/**
 * The flight screen against the stand-in drone: telemetry, take off, land and return home, the
 * on-screen sticks, the motor stop in the drawer, tilt steering, the status panel, the map/camera swap, map style,
 * the electronic fence, the gallery button and leaving by the back key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = RealTimeSleep.class)
public class FlightScreenTest {
    private StandInDrone drone;
    private ActivityController<HomePageActivity> controller;
    private HomePageActivity screen;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        drone = StandInCamera.newDrone().start();
        StandInCamera.linkTo(drone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION); // the map shows the phone, from its GPS
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        screen = controller.get();
        // a frame lays the screen out: the map reports loaded and its loading thread ends
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        GeneralHelper.release(); // unbinds DroneService, so the next test's application binds it again
        drone.stop();
    }

    @Test
    public void telemetryShows() {
        TextView battery = screen.findViewById(R.id.tv_status_bar_power);
        TextView satellites = screen.findViewById(R.id.tv_status_bar_satellites);
        TextView altitude = screen.findViewById(R.id.tv_drone_status_height);
        TextView distance = screen.findViewById(R.id.tv_drone_status_distance);
        waitFor(() -> battery.getText().toString().endsWith("%") && satellites.getText().toString().matches("\\d+"));
        assertTrue(Integer.parseInt(satellites.getText().toString()) > 0);
        assertEquals("0.0", altitude.getText().toString());
        assertEquals("0.0", distance.getText().toString());
    }

    @Test
    public void takeOffLandAndReturnHome() {
        TextView state = screen.findViewById(R.id.tv_drone_running_state);
        slide(R.id.ib_take_off);
        waitFor(() -> drone.isFlying() && screen.getString(R.string.drone_running_state_flying).equals(state.getText().toString()));
        slide(R.id.ib_take_off);
        waitFor(() -> !drone.isFlying() && screen.getString(R.string.drone_running_state_land).equals(state.getText().toString()));

        slide(R.id.ib_take_off);
        waitFor(() -> drone.isFlying());
        MyImageButton home = screen.findViewById(R.id.ib_go_home);
        waitFor(home::isEnabled);
        slide(R.id.ib_go_home);
        // above its home point the drone returns by landing there
        waitFor(() -> !drone.isFlying() && screen.getString(R.string.drone_running_state_land).equals(state.getText().toString()));
    }

    @Test
    public void stopPaddleInTheDrawerDisarmsTheMotors() {
        RequestRouter.dispatch(RuntimeEnvironment.getApplication(), new TimerRequest(), null); // motors armed on the ground
        waitFor(drone::isArmed);
        ((DrawerLayout) screen.findViewById(R.id.dl_main_drawer)).openDrawer(Gravity.START);
        idle();
        slideBar(screen.findViewById(R.id.sv_stop_paddle));
        waitFor(() -> !drone.isArmed());
    }

    @Test
    public void rightStickSendsThrottleAndTheSticksHide() {
        // stick frames start when the drone's link is found and stop when a flight screen is
        // destroyed (an earlier test's): a controller unplugged makes the link be found again
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(
                new Intent("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER"));
        waitFor(DeviceHelper.getInstance()::isConnected);
        RockerView left = screen.findViewById(R.id.rv_left_controller);
        RockerView right = screen.findViewById(R.id.rv_right_controller);
        right.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        right.layout(0, 0, 400, 400);
        right.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))); // a frame sets the wheel's size
        float c = 200;
        long t = SystemClock.uptimeMillis();
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, c, -c, 0)); // pushed fully up
        // stick mode 2 (the default): the right stick's height is the throttle, channel 3
        waitFor(() -> drone.sticks()[2] == 3413);
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, c, -c, 0));
        waitFor(() -> drone.sticks()[2] == 2048);

        screen.findViewById(R.id.cb_rocker_switch).performClick();
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        screen.findViewById(R.id.cb_rocker_switch).performClick();
        assertEquals(View.VISIBLE, right.getVisibility());
    }

    @Test
    public void statusPanelShowsTheDronesState() {
        screen.findViewById(R.id.tv_status_bar_center).performClick();
        idle();
        TextView power = screen.findViewById(R.id.drone_state_power).findViewById(R.id.drone_state_item_status);
        TextView sticks = screen.findViewById(R.id.drone_state_rocker_mode).findViewById(R.id.drone_state_item_status);
        assertEquals(screen.getString(R.string.drone_state_rocker_mode2), sticks.getText().toString());
        waitFor(() -> power.getText().toString().matches("\\d+%"));
    }

    @Test
    public void statusPanelBackFromUnderAPageHearsNoMoreOnceClosed() {
        screen.findViewById(R.id.tv_status_bar_center).performClick();
        idle();
        // a guide opens over the panel, as the fence screen opens its own, and goes back: the panel's view is made again
        screen.showFragment(new com.fentarel.android.ob.activity.fragment.ElectronicFenceGuideFragment(), R.id.top_container,
                0, 0, "", true);
        screen.getSupportFragmentManager().popBackStackImmediate();
        screen.findViewById(R.id.drone_state_close_iv).performClick();
        idle();
        // the gimbal's status, as the link broadcasts it, reaches no closed panel
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("com.fentarel.android.action.MSG_ID_SYS_STATUS")
                .putExtra("sys_status_component_id", (byte) -102).putExtra("gimbal_data_errors_count1", 1));
        assertEquals(null, screen.findViewById(R.id.drone_state_power));
    }

    @Test
    public void firstUseGuideLabelOfARightSideButtonEndsAtIt() {
        controller.windowFocusChanged(true); // the first-use guide comes up once the screen has focus
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        View settings = screen.findViewById(R.id.ib_drone_settings);
        ViewGroup content = screen.findViewById(android.R.id.content);
        ViewGroup layer = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        View label = null;
        for (int i = 0; i < layer.getChildCount(); i++) { // a right-side label: its text, then its line
            View text = ((ViewGroup) layer.getChildAt(i)).getChildAt(0);
            if (text instanceof TextView && settings.getContentDescription().equals(((TextView) text).getText().toString())) {
                label = layer.getChildAt(i);
            }
        }
        int[] at = new int[2], origin = new int[2];
        settings.getLocationInWindow(at);
        content.getLocationInWindow(origin);
        assertEquals(at[0] - origin[0], label.getX() + label.getWidth(), 0.5);
    }

    @Test
    public void backKeyLeavesForTheFirstPage() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransferOrientationActivity.class.getName(), next.getComponent().getClassName());
        TransferOrientationActivity transfer = Robolectric.buildActivity(TransferOrientationActivity.class, next).setup().get();
        assertEquals(FirstPageActivity.class.getName(), shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void galleryOpensFromTheCameraPanelWithStoragePermission() {
        while (shadowOf(screen).getNextStartedActivity() != null) ; // the screen's permission requests at start
        screen.findViewById(R.id.ib_gallery).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivity()); // refused without the permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.findViewById(R.id.ib_gallery).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void electronicFenceIsBuiltThenEnded() {
        waitFor(DeviceHelper.getInstance()::isConnected);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ELECTRONIC_FENCE_UI"));
        idle();
        TextView build = screen.findViewById(R.id.bt_eletronic_fence_build);
        build.performClick(); // mission count, then the circle as a mission item
        waitFor(() -> screen.getString(R.string.action_end).equals(build.getText().toString()));
        assertTrue(screen.mapFragment.isMapReady());
        build.performClick(); // clear all: its mission ack ends the fence
        waitFor(() -> screen.getString(R.string.action_build_eletronic_fence).equals(build.getText().toString()));
        assertTrue(!screen.mapFragment.isMapReady());
    }

    @Test
    public void mapStyleIsSwitchedToSatellite() {
        screen.findViewById(R.id.map_style_switch_button).performClick();
        idle();
        screen.findViewById(R.id.map_style_satellite).performClick();
        idle();
        fentarel.android.map.sdk.IMap map = screen.findViewById(R.id.mapView);
        assertEquals(fentarel.android.map.sdk.IBase.MapStyle.SATELLITE, map.getIBase().getMapStyle());
        assertEquals(null, screen.findViewById(R.id.map_style_satellite)); // the choice closes the overlay
    }

    @Test
    public void waypointMissionIsFlownPausedResumedFlownBackThenHome() throws Exception {
        // animations off, as on a test device: the mission's 33 s waiting spinner would otherwise
        // play out in one idle() and run the clock past the link's 3 s heartbeat timeout
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        waitFor(() -> com.fentarel.android.ob.util.DroneInfoCache.landedState == 1); // the screen has heard it is on the ground
        slide(R.id.ib_take_off);
        waitFor(() -> drone.position()[2] >= 2.49); // up at its take-off height, 2.5 m
        android.support.v4.content.LocalBroadcastManager.getInstance(screen)
                .sendBroadcast(new android.content.Intent("com.fentarel.android.action.OPEN_WAY_POINT_UI"));
        idle();
        screen.findViewById(R.id.new_task_button).performClick();
        idle();
        for (String lon : new String[]{"113.9425", "113.9426"}) { // 11 m north of home, then 10 m east of that
            screen.findViewById(R.id.bt_add_point).performClick();
            idle();
            Dialog add = ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.et_latitude)).setText("22.5432");
            ((EditText) add.findViewById(R.id.et_longitude)).setText(lon);
            add.findViewById(R.id.bt_gps_add).performClick();
            idle();
        }
        ((CheckBox) screen.findViewById(R.id.all_same_setting_checkbox)).setChecked(true);
        ((SeekBar) screen.findViewById(R.id.speed_seekBar)).setProgress(5); // both points at 2.5 m
        screen.findViewById(R.id.start_button).performClick();
        idle();
        screen.findViewById(R.id.cancel).performClick(); // execute without saving
        idle();
        SeekBar start = ShadowDialog.getLatestDialog().findViewById(R.id.slide_to_start_seekBar);
        long t = SystemClock.uptimeMillis();
        start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, start.getHeight() / 2f, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, start.getWidth(), start.getHeight() / 2f, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, start.getWidth(), start.getHeight() / 2f, 0));

        View mission = screen.findViewById(R.id.waypoint_container); // the screen has a progress_button of its own
        waitFor(() -> mission.findViewById(R.id.progress_button) != null);
        TextView passed = mission.findViewById(R.id.remain_waypoint_num_text);
        Button progress = mission.findViewById(R.id.progress_button);
        waitFor(() -> "1".equals(passed.getText().toString())); // the drone has reached the first point
        progress.performClick(); // pause
        waitFor(() -> screen.getString(R.string.drone_waypoint_execute_waypoint_button_title).equals(progress.getText().toString()));
        double[] held = drone.position();
        Thread.sleep(600); // three of the drone's steps
        assertEquals(held[1], drone.position()[1], 0);
        progress.performClick(); // resume
        waitFor(() -> "2".equals(passed.getText().toString())
                && screen.getString(R.string.drone_waypoint_execute_return_title).equals(progress.getText().toString()));
        assertEquals(113.9426, drone.position()[1], 1e-5);
        progress.performClick(); // fly the route back
        waitFor(() -> screen.getString(R.string.drone_waypoint_execute_waypoint_button_title).equals(progress.getText().toString()));
        assertEquals(113.9425, drone.position()[1], 1e-5);
        assertEquals(22.5432, drone.position()[0], 1e-5);

        slide(R.id.ib_go_home);
        waitFor(() -> !drone.isFlying());
        assertEquals(22.5431, drone.position()[0], 1e-5);
    }

    @Test
    public void locateButtonsCentreTheMapOnHomeDroneAndPhone() {
        fentarel.android.map.sdk.IMap map = screen.findViewById(R.id.mapView);
        com.amap.api.maps.AMap amap = ((com.amap.api.maps.TextureMapView) ((android.view.ViewGroup) ((android.view.ViewGroup) map).getChildAt(0)).getChildAt(0)).getMap();
        android.location.LocationManager gps = (android.location.LocationManager) screen.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location phone = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5440); // 100 m north of home
        phone.setLongitude(113.9425);
        phone.setAccuracy(3);
        phone.setTime(System.currentTimeMillis());
        phone.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        waitFor(() -> com.fentarel.android.ob.util.DroneInfoCache.landedState == 1);
        slide(R.id.ib_take_off);
        waitFor(() -> drone.position()[2] >= 2.49);
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).simulateLocation(phone);
        fentarel.android.map.utils.CSConverter.LatLng above = fentarel.android.map.utils.CSConverter.wgs84ToGcj02(22.5431, 113.9425);
        screen.findViewById(R.id.mini_map_button_container).performClick(); // the map full screen shows its buttons
        idle();

        locate(R.id.locate_drone);
        assertEquals(fentarel.android.map.Constant.CenterPointType.DRONE, map.getIBase().getCenterPointType());
        assertEquals(above.latitude, amap.getCameraPosition().target.latitude, 1e-6);
        locate(R.id.locate_phone); // centred on the phone, the drone in view
        assertEquals(fentarel.android.map.Constant.CenterPointType.RC, map.getIBase().getCenterPointType());
        assertEquals(fentarel.android.map.utils.CSConverter.wgs84ToGcj02(22.5440, 113.9425).latitude,
                amap.getCameraPosition().target.latitude, 1e-6);
        locate(R.id.locate_back); // centred on home, drone and phone in view
        assertEquals(fentarel.android.map.Constant.CenterPointType.HOME, map.getIBase().getCenterPointType());
        assertEquals(above.latitude, amap.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void mapAndCameraSwapPlaces() {
        View map = screen.findViewById(R.id.map_container), camera = screen.findViewById(R.id.camera_container);
        View location = screen.findViewById(R.id.map_location_button);
        screen.findViewById(R.id.mini_map_button_container).performClick(); // the map to the full screen
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays it out
        assertEquals(screen.getWindow().getDecorView().getWidth(), map.getWidth());
        assertTrue(camera.getWidth() < map.getWidth() / 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mini_camera_button_container).getVisibility());
        waitFor(location::isShown); // the full-screen map shows its buttons

        screen.findViewById(R.id.mini_camera_button_container).performClick(); // and back
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(screen.getWindow().getDecorView().getWidth(), camera.getWidth());
        assertTrue(map.getWidth() < camera.getWidth() / 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mini_map_button_container).getVisibility());
        assertTrue(!location.isShown());
    }

    @Test
    public void leavingTheScreenWithThePoseBallShownStopsTheLocationUpdates() {
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        TextView battery = screen.findViewById(R.id.tv_status_bar_power);
        waitFor(() -> battery.getText().toString().endsWith("%")); // linked to the drone
        screen.findViewById(R.id.camera_ball_button).performClick(); // the camera folds into the pose ball
        idle();
        screen.findViewById(R.id.poseBallView).performClick(); // back to the camera, and into the ball again
        screen.findViewById(R.id.camera_ball_button).performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.poseBallView).getVisibility());
        controller.pause().stop().destroy();
        idle();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void leavingTheScreenWithTheFollowCarCompassBallStopsTheLocationUpdates() {
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        slide(R.id.ib_take_off);
        waitFor(drone::isFlying);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_FOLLOW_CAR_UI"));
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("FollowCarFragment") != null); // its compass ball places the phone
        idle();
        controller.pause().stop().destroy();
        idle();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void linkLostRightAfterItCameBackShowsTheMiniIcon() {
        View mini = screen.findViewById(R.id.mini_icon);
        LocalBroadcastManager links = LocalBroadcastManager.getInstance(screen);
        links.sendBroadcastSync(new Intent("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // faded in
        assertEquals(View.VISIBLE, mini.getVisibility());
        links.sendBroadcastSync(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
        links.sendBroadcastSync(new Intent("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, mini.getVisibility());
    }

    /** Opens the locate overlay and taps one of its buttons. */
    private void locate(int button) {
        waitFor(() -> screen.findViewById(R.id.map_location_button).isShown());
        screen.findViewById(R.id.map_location_button).performClick();
        idle();
        waitFor(() -> screen.findViewById(button) != null);
        screen.findViewById(button).performClick();
        idle();
    }

    @Test
    public void holdingTheTiltIconSteersByThePhonesGyroscope() {
        PreferenceUtils.putBoolean("rcFeelingState", true); // tilt steering switched on in the controller settings
        // the link found again restarts the stick frames and shows the sticks with the tilt icon
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(
                new Intent("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER"));
        waitFor(DeviceHelper.getInstance()::isConnected);
        View icon = screen.findViewById(R.id.iv_rc_feelings_icon_right);
        waitFor(() -> icon.getVisibility() == View.VISIBLE);
        SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        long t = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // rolled one way (the screen in its default landscape)
        SensorEvent tilt = SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{1f, 0f, 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(tilt);
        waitFor(() -> drone.sticks()[0] == 1500); // roll, channel 1
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> drone.sticks()[0] == 2048);
        PreferenceUtils.putBoolean("rcFeelingState", false);
    }

    @Test
    public void stopSliderInFlightStopsTheMotors() {
        TextView state = screen.findViewById(R.id.tv_drone_running_state);
        slide(R.id.ib_take_off);
        waitFor(() -> screen.getString(R.string.drone_running_state_flying).equals(state.getText().toString()));
        DrawerLayout drawer = screen.findViewById(R.id.dl_main_drawer);
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays it out
        View bar = screen.findViewById(R.id.sv_stop_paddle);
        int[] at = new int[2];
        bar.getLocationInWindow(at); // the thumb dragged along the bar where the drawer draws it
        int y = at[1] + bar.getHeight() / 2, end = at[0] + bar.getWidth();
        long t = SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, end, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, end, y, 0));
        waitFor(() -> !drone.isArmed() && !drone.isFlying()
                && screen.getString(R.string.drone_running_state_land).equals(state.getText().toString()));
    }

    /** Taps the button and slides its confirm dialog's bar to the end. */
    private void slide(int button) {
        waitFor(() -> screen.findViewById(button).isEnabled());
        screen.findViewById(button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        slideBar(dialog.findViewById(R.id.sv_slide_confirm));
        assertTrue(!dialog.isShowing());
    }

    /** Drags a slide bar's thumb from its start to its end. */
    private static void slideBar(View bar) {
        bar.measure(View.MeasureSpec.makeMeasureSpec(520, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 520, 96);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 48, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 600, 48, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 600, 48, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        StandInCamera.waitFor(condition, 10000);
    }
}
