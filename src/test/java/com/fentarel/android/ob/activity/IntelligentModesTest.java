package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.activity.fragment.DroneAdvancedFragment;
import com.fentarel.android.ob.activity.fragment.FollowCarGuideFragment;
import com.fentarel.android.ob.activity.fragment.SelectOneMovieFragment;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.view.RectView;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.drone.StandInDrone;
import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/**
 * The intelligent flight modes on the flight screen against the stand-in drone: the advanced menu,
 * then each mode's screen sending its requests and showing the task feedback the drone computes
 * from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = {PhoneGps.class, RealTimeSleep.class, AccessoryUsbManager.class})
public class IntelligentModesTest {
    private static boolean linkStarted;
    private static DatagramSocket groundStationPort;
    private Context app;
    private StandInDrone drone;
    private org.robolectric.android.controller.ServiceController<com.fentarel.android.ob.service.Daemon> daemon;
    private org.robolectric.android.controller.ActivityController<HomePageActivity> controller;
    private HomePageActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drone = StandInCamera.newDrone().start();
        if (!linkStarted) {
            try {
                groundStationPort = new DatagramSocket(14550);
            } catch (Exception taken) {
                // DroneLink binds a free port then
            }
            linkStarted = true;
        }
        // a phone with GPS: the drone's dynamic home (firmware level 5) looks for it once the product info is in
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        StandInCamera.joinDroneWifi();
        daemon = StandInCamera.startDaemon(); // its connection service sets the camera up once the drone's product info is in
        StandInCamera.linkTo(drone);
        ProductManager.getInstance().setSelectedProductId(2);
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // the drone's heartbeat is in, and its product info with the camera it names
        waitFor(() -> com.fentarel.android.ob.device.DeviceHelper.getInstance().isConnected()
                && ProductManager.getInstance().isReady() && com.fentarel.android.sdk.camera.CameraManager.getInstance().isReady());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // its receivers go, so a later test's broadcasts reach one screen
        daemon.destroy();
        GeneralHelper.release(); // unbinds DroneService, so the next test's application binds it again
        drone.stop();
    }

    @Test
    public void orbitGuideShowsItsPagesAndOpensTheMode() {
        List<String> opened = record("OPEN_ORIBIT_POI_UI");
        com.fentarel.android.ob.activity.fragment.OribitPoiGuideFragment guide =
                com.fentarel.android.ob.activity.fragment.OribitPoiGuideFragment.newInstance(true);
        screen.showFragment(guide, R.id.top_container, 0, 0, "", false);
        android.support.v4.view.ViewPager pages = guide.getView().findViewById(R.id.viewpager_oribit_poi_guide);
        assertEquals(3, pages.getAdapter().getCount()); // the action, its tips, advanced tips
        ((android.widget.CheckBox) guide.getView().findViewById(R.id.cb_oribit_poi_guide_no_tips)).setChecked(true);
        guide.getView().findViewById(R.id.bt_oribit_poi_guide_confirm).performClick();
        idle();
        assertEquals(1, opened.size());
        assertTrue(com.fentarel.android.module.startpage.util.PreferenceUtils.loadBoolean(app, "is_orbit_poi_guide_no_tips"));
    }

    @Test
    public void orbitMeAndJourneyRun() {
        fly();
        OrbitMeFragment orbitMe = open(new OrbitMeFragment());
        TextView orbit = orbitMe.getView().findViewById(R.id.bt_start_oribit_action);
        orbit.performClick();
        waitFor(() -> app.getString(R.string.action_pause).equals(orbit.getText().toString()));
        orbit.performClick(); // stop
        waitFor(() -> app.getString(R.string.action_start).equals(orbit.getText().toString()));

        JourneyFragment journey = open(new JourneyFragment());
        TextView start = journey.getView().findViewById(R.id.bt_start_journey_action);
        start.performClick();
        // the journey task (3) runs
        waitFor(() -> DroneState.getInstance().getState() == 3 && DroneState.getInstance().getJourneyStatus() == 2
                && start.isEnabled());
        assertEquals(app.getString(R.string.action_pause), start.getText().toString());
        // flying out 30 m, the drone climbs a quarter of that
        float altitude = DroneState.getInstance().getAltitude();
        waitFor(() -> DroneState.getInstance().getAltitude() > altitude + 2);
    }

    @Test
    public void orbitPointStartsWithRadiusAndSpeedAndIsRefusedOnTheGround() {
        OribitPoiSettingsFragment orbit = open(new OribitPoiSettingsFragment());
        TextView start = orbit.getView().findViewById(R.id.bt_start_orbit_action);
        start.performClick();
        waitFor(() -> start.isEnabled());
        assertTrue(tipsShown().contains(app.getString(R.string.is_error_upload_waypoint)));

        fly();
        start.performClick();
        TextView radius = orbit.getView().findViewById(R.id.tv_radius);
        TextView speed = orbit.getView().findViewById(R.id.tv_flying_speed);
        // the drone reports back the radius (5 m) and speed (3 m/s) the screen sent
        waitFor(() -> "5.0".equals(radius.getText().toString()));
        assertEquals("3.0", speed.getText().toString());
        assertEquals(app.getString(R.string.action_pause), start.getText().toString());
    }

    @Test
    public void orbitPointFoldsToUnfoldAndStartAndUnfoldsBack() {
        View panel = open(new OribitPoiSettingsFragment()).getView();
        View fold = panel.findViewById(R.id.bt_fold_menu);
        View unfold = panel.findViewById(R.id.ib_unfold_poi);
        View simpleStart = panel.findViewById(R.id.ib_start_oribit_action);
        assertFalse(unfold.isShown() || simpleStart.isShown());
        tap(fold);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // two 250 ms slides
        assertFalse(fold.isShown() || panel.findViewById(R.id.sb_radius).isShown());
        assertTrue(unfold.isShown() && simpleStart.isShown());
        tap(unfold);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(fold.isShown() && panel.findViewById(R.id.sb_radius).isShown());
        assertFalse(unfold.isShown() || simpleStart.isShown());
    }

    @Test
    public void modesAreRefusedOnTheGround() {
        // orbit me and GPS follow open at once and are refused when started
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ORIBIT_ME_UI"));
        waitShown(OrbitMeFragment.class).getView().findViewById(R.id.bt_start_oribit_action).performClick();
        waitFor(() -> tipsShown().contains(app.getString(R.string.is_error_start_oribit_me)));
        screen.findViewById(R.id.ib_drone_advance_function).performClick(); // leaves orbit me
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_GPS_FOLLOW_UI"));
        waitShown(GpsFollowFragment.class).getView().findViewById(R.id.ib_go_task).performClick();
        waitFor(() -> tipsShown().contains(app.getString(R.string.is_error_start_gps_follow)));
        screen.findViewById(R.id.ib_drone_advance_function).performClick();

        // the others ask the drone to enter the mode first, which it refuses, saying why
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_JOURNEY_UI"));
        waitFor(() -> tipsShown().contains(app.getString(R.string.drone_tip_task_fail_on_ground)));
        assertNull(shown(JourneyFragment.class));
    }

    @Test
    public void advancedMenuOpensEachMode() {
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // a guide opens over the menu; a mode closes it, so it is opened again
            tap(screen.findViewById(R.id.ib_drone_advance_function));
            RecyclerView list = waitShown(DroneAdvancedFragment.class).getView().findViewById(R.id.list_ad_item);
            waitFor(() -> list.getChildCount() == 7); // all on screen
            tap(list.getChildAt(i).findViewById(R.id.layout_ad_item));
            List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
            Fragment opened = fragments.get(fragments.size() - 1);
            screens.add(opened.getClass().getSimpleName());
            if (opened.getId() == R.id.top_container) {
                screen.getSupportFragmentManager().beginTransaction().remove(opened).commitNow();
            } else {
                tap(screen.findViewById(R.id.ib_drone_advance_function)); // while a mode runs, it leaves it
            }
        }
        // product 2: journey, orbit a point, orbit me, visual follow, GPS follow, one-movie, waypoints;
        // the guides and selectors come up over the screen, orbit me and GPS follow open directly
        assertEquals("[JourneyGuideFragment, OribitPoiGuideFragment, OrbitMeFragment, SelectVisualFollowFragment, "
                + "GpsFollowFragment, SelectOneMovieFragment, WayPointGuideFragment]", screens.toString());
    }

    @Test
    public void oneMovieRecordsTheSceneWithItsProgress() {
        fly();
        SelectOneMovieFragment scenes = open(new SelectOneMovieFragment());
        scenes.getView().findViewById(R.id.ll_delay_pho_sur).performClick();
        OneMovieFragment movie = waitShown(OneMovieFragment.class);
        // the drone has entered the scene and the camera is in video mode: the record button starts it
        waitFor(() -> DroneState.getInstance().getErrorCode() == 6 && DroneState.getInstance().getMovieState() == 1
                && com.fentarel.android.sdk.camera.CameraManager.getInstance().getCameraMode() == 1);
        screen.findViewById(R.id.ib_capture).performClick();
        TextView progress = movie.getView().findViewById(R.id.tv_progress);
        waitFor(() -> progress.getText().toString().matches("[1-9]\\d*%"));
    }

    @Test
    public void cinemaModeTurnsOff() {
        // the flight screen shows the cinema screen while the drone flies in cinema mode
        open(new CinemaModeFragment());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_DISABLE_CINEMA_MODE"));
        // the drone leaves cinema mode and the screen closes
        waitFor(() -> shown(CinemaModeFragment.class) == null);
    }

    @Test
    public void cinemaModeOpensWithTheControllerAndItsExitReachesTheDrone() throws Exception {
        // the remote controller plugged in, the drone's link running through it
        RemoteController rc = new RemoteController();
        AccessoryUsbManager.controller = rc;
        rc.linkDrone(drone.getPort());
        android.hardware.usb.UsbManager usb = app.getSystemService(android.hardware.usb.UsbManager.class);
        android.hardware.usb.UsbAccessory accessory = new android.hardware.usb.UsbAccessory("Fentarel", "RC",
                "remote controller", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        try {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.usb.accessory.action.ATTACH"));
            waitFor(() -> com.fentarel.android.ob.device.DeviceHelper.getInstance().getConnectionMode() == 2);
            com.fentarel.android.module.startpage.util.PreferenceUtils.saveBoolean(app, "is_cinema_mode_guide_no_tips", true);
            tap(screen.findViewById(R.id.ib_drone_advance_function));
            RecyclerView list = waitShown(DroneAdvancedFragment.class).getView().findViewById(R.id.list_ad_item);
            // with the controller the menu offers cinema mode, after one-movie
            waitFor(() -> list.getAdapter().getItemCount() == 8 && list.getChildCount() >= 7);
            tap(list.getChildAt(6).findViewById(R.id.layout_ad_item));
            // the drone flies in cinema mode and reports it: the cinema screen opens
            waitShown(CinemaModeFragment.class);
            assertTrue(drone.isCinema());
            // the advanced button, while the mode runs, takes the drone out of it and closes the screen
            screen.findViewById(R.id.ib_drone_advance_function).performClick();
            waitFor(() -> !drone.isCinema() && shown(CinemaModeFragment.class) == null);
        } finally {
            com.fentarel.control.ControlChannel.stop();
            RequestRouter.setFlag(false);
            rc.detach();
        }
    }

    @Test
    public void gpsFollowAndFollowCarFeedThePhonePosition() {
        fly();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_GPS_FOLLOW_UI"));
        GpsFollowFragment follow = waitShown(GpsFollowFragment.class);
        Location phone = PhoneGps.fix();
        shadowOf(gps).simulateLocation(phone);
        View go = follow.getView().findViewById(R.id.ib_go_task);
        go.performClick();
        waitFor(() -> drone.getPhoneFix() != null && "0".equals(go.getTag()));
        assertEquals(22.5440, drone.getPhoneFix()[0], 1e-6);

        screen.findViewById(R.id.ib_drone_advance_function).performClick(); // leaves GPS follow
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_FOLLOW_CAR_UI"));
        FollowCarFragment car = waitShown(FollowCarFragment.class);
        car.getView().findViewById(R.id.watch_me_switch).performClick();
        waitFor(() -> DroneState.getInstance().getErrorCode() == 4 && DroneState.getInstance().getMovieState() == 2);
    }

    @Test
    public void gpsFollowWithGpsOffOpensTheLocationSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_GPS_FOLLOW_UI"));
        waitShown(GpsFollowFragment.class);
        // the phone's GPS is off: the screen asks to turn it on, and OK opens the location settings
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        tap(ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void gpsFollowGrantedWhenItAsksFeedsThePhonePositionAfterALeave() {
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        answerPermissions(android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_DENIED); // storage yes, location no, when the screen opened
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_GPS_FOLLOW_UI"));
        waitShown(GpsFollowFragment.class);
        answerPermissions(android.content.pm.PackageManager.PERMISSION_GRANTED); // GPS follow asks for location: allowed
        controller.pause().resume(); // the user leaves the screen and comes back
        Location phone = PhoneGps.fix();
        shadowOf(gps).simulateLocation(phone);
        waitFor(() -> drone.getPhoneFix() != null);
        assertEquals(22.5440, drone.getPhoneFix()[0], 1e-6);
    }

    /** The user answers the permission request the screen has open, and the answer comes back as the system sends it. */
    private void answerPermissions(int... results) {
        Intent ask = shadowOf(screen).getNextStartedActivity();
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.getAction())) {
            ask = shadowOf(screen).getNextStartedActivity();
        }
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        for (int i = 0; i < names.length; i++) {
            if (results[i] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            }
        }
        shadowOf(screen).receiveResult(ask, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    @Test
    public void followCarHelpOpensItsGuide() {
        fly();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_FOLLOW_CAR_UI"));
        tap(waitShown(FollowCarFragment.class).getView().findViewById(R.id.hint_button));
        waitShown(FollowCarGuideFragment.class);
    }

    @Test
    public void orbitMeHelpOpensTheOrbitGuide() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ORIBIT_ME_UI"));
        tap(waitShown(OrbitMeFragment.class).getView().findViewById(R.id.bt_help_tips));
        waitShown(com.fentarel.android.ob.activity.fragment.OribitPoiGuideFragment.class);
        assertNotNull(shown(OrbitMeFragment.class)); // the orbit me screen stays under it
    }

    @Test
    public void visualFollowTracksTheSelectedTargetThenStartsAndStops() {
        fly();
        Intent open = new Intent("com.fentarel.android.action.OPEN_FOLLOW_ME_UI").putExtra("visual_follow_key", 2);
        LocalBroadcastManager.getInstance(app).sendBroadcast(open);
        FollowMeFragment follow = waitShown(FollowMeFragment.class);
        RectView box = (RectView) ((android.view.ViewGroup) screen.findViewById(R.id.rect_view_container)).getChildAt(0);
        box.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        box.layout(0, 0, 800, 450);
        touch(box, MotionEvent.ACTION_DOWN, 100, 100);
        touch(box, MotionEvent.ACTION_MOVE, 300, 250);
        touch(box, MotionEvent.ACTION_UP, 300, 250);
        com.fentarel.android.sdk.camera.CameraManager.TrackingTarget target =
                com.fentarel.android.sdk.camera.CameraManager.getInstance().getTrackTarget();
        // in pixels of the video, which fills the 800x450 view
        com.fentarel.android.sdk.camera.CameraManager.Size video =
                com.fentarel.android.sdk.camera.CameraManager.getInstance().getMainSize();
        assertEquals(100 * video.width / 800, target.x);
        assertEquals(200 * video.width / 800, target.width);
        assertEquals(150 * video.height / 450, target.height);

        // once the drag's tail is over, the camera reports the box it tracks from the target the
        // screen sends
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(800, 450, android.graphics.Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            shadowOf(canvas).resetCanvasHistory();
            box.draw(canvas);
            return shadowOf(canvas).hasDrawnCircle();
        });
        org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent start = shadowOf(canvas).getDrawnCircle(0);
        // the tracked box is drawn where the user dragged it (x 100..300), the button just right of it
        assertTrue(start.centerX > 300 && start.centerX < 400);
        touch(box, MotionEvent.ACTION_DOWN, start.centerX, start.centerY);
        touch(box, MotionEvent.ACTION_UP, start.centerX, start.centerY);
        // the drone follows (visual follow, task 9, running) and the screen offers stop
        View stop = follow.getView().findViewById(R.id.iv_stop_task);
        waitFor(() -> stop.getVisibility() == View.VISIBLE && DroneState.getInstance().getState() == 9
                && DroneState.getInstance().getMode() == 2);
        stop.performClick();
        waitFor(() -> stop.getVisibility() == View.GONE && DroneState.getInstance().getMode() == 1);
    }

    private <T extends Fragment> T open(T fragment) {
        screen.showFragment(fragment, R.id.layout_right_advanced_function_container, 0, 0, "", false);
        if (fragment instanceof java.util.Observer) {
            // as the flight screen does when it opens a mode
            DroneState.getInstance().addObserver((java.util.Observer) fragment);
        }
        idle();
        return fragment;
    }

    private void fly() {
        assertEquals(200, send(new TimerRequest()));
        assertEquals(200, send(new RangeCommand()));
        assertTrue(drone.isFlying());
    }

    private List<String> record(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction("com.fentarel.android.action." + a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    /** The texts the flight screen's tips list shows. */
    public static String tipsShown() {
        idle();
        com.fentarel.android.ob.view.TipsList list = com.fentarel.android.ob.view.TipsList.instance;
        assertNotNull(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        StringBuilder text = new StringBuilder();
        collect(list, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        return null;
    }

    private <T extends Fragment> T waitShown(Class<T> type) {
        waitFor(() -> shown(type) != null && shown(type).getView() != null);
        return shown(type);
    }

    /** A tap where the view is drawn: a press and a release on its window at the view's centre, once a scroll
     * has brought it on screen. */
    public static void tap(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static int send(FrameRequest request) {
        AtomicReference<Integer> code = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                code.set(msg.getData().getInt("resultCode"));
            }
        };
        RequestRouter.dispatch(RuntimeEnvironment.getApplication(), request, handler.obtainMessage(1));
        waitFor(() -> code.get() != null);
        return code.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        StandInCamera.waitFor(condition, 10000);
    }
}
