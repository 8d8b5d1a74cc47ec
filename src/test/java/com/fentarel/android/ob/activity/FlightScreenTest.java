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
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentarel.android.module.startpage.activity.FirstPageActivity;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MyImageButton;
import com.fentarel.android.ob.view.RockerView;
import com.fentarel.android.sdk.command.ConfigCommand;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.TL;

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
    private static boolean linkStarted;
    private StandInDrone drone;
    private ActivityController<HomePageActivity> controller;
    private HomePageActivity screen;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        drone = new StandInDrone(0).start();
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit()
                .putString("factorySettingsIp", "127.0.0.1")
                .putString("factorySettingsPort", String.valueOf(drone.getPort())).commit();
        if (!linkStarted) {
            TL.getInstance().init(app).start3();
            linkStarted = true;
        }
        TL.getInstance().init(app);
        RequestRouter.dispatch(app, new ConfigCommand(), null);
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        screen = controller.get();
        // a frame lays the screen out: the map reports loaded and its loading thread ends
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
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
    public void backKeyLeavesForTheFirstPage() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TransferOrientationActivity.class.getName(), next.getComponent().getClassName());
        TransferOrientationActivity transfer = Robolectric.buildActivity(TransferOrientationActivity.class, next).setup().get();
        assertEquals(FirstPageActivity.class.getName(), shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void miniMapTakesTheScreenAndTheCameraComesBack() {
        View camera = screen.findViewById(R.id.camera_container);
        View map = screen.findViewById(R.id.map_container);
        screen.findViewById(R.id.mini_map_button_container).performClick();
        idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().width);
        assertTrue(camera.getLayoutParams().width > 0); // the camera in the corner
        assertTrue(HomePageActivity.debugEnabled); // the map in front, as the modes read it
        screen.findViewById(R.id.mini_camera_button_container).performClick();
        idle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, camera.getLayoutParams().width);
        assertTrue(map.getLayoutParams().width > 0);
        assertTrue(!HomePageActivity.debugEnabled);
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
    public void holdingTheTiltIconSteersByThePhonesGyroscope() {
        PreferenceUtils.putBoolean2("rcFeelingState", true); // tilt steering switched on in the controller settings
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
        waitFor(() -> drone.sticks()[3] == 1500); // roll, channel 4
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> drone.sticks()[3] == 2048);
        PreferenceUtils.putBoolean2("rcFeelingState", false);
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
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
