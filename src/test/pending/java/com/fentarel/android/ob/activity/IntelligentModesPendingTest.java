package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.activity.fragment.DroneAdvancedFragment;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.view.RectView;
import com.fentarel.android.sdk.command.ConfigCommand;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.TL;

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

/**
 * The intelligent flight modes on the flight screen against the stand-in drone: the advanced menu,
 * then each mode's screen sending its requests and showing the task feedback the drone computes
 * from them. These cases still fail against the real flight screen: the menu shows no
 * DroneAdvancedFragment, one-movie and follow-me are not opened by their broadcasts, GPS follow's
 * fragment has no context when opened; the refusal tip of orbit-a-point on the ground is not
 * found when the class runs after FlightScreenTest. IntelligentModesTest holds the cases that pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = {PhoneGps.class, RealTimeSleep.class})
public class IntelligentModesPendingTest {
    private static boolean linkStarted;
    private static DatagramSocket groundStationPort;
    private Context app;
    private StandInDrone drone;
    private HomePageActivity screen;
    private final List<String> tips = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drone = new StandInDrone(0).start();
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit()
                .putString("factorySettingsIp", "127.0.0.1")
                .putString("factorySettingsPort", String.valueOf(drone.getPort())).commit();
        if (!linkStarted) {
            try {
                groundStationPort = new DatagramSocket(14550);
            } catch (Exception taken) {
                // TL binds a free port then
            }
            TL.getInstance().init(app).start3();
            linkStarted = true;
        }
        TL.getInstance().init(app);
        RequestRouter.dispatch(app, new ConfigCommand(), null);
        screen = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ProductManager.getInstance().setSelectedProductId(2);
    }

    @After
    public void tearDown() {
        GeneralHelper.release(); // unbinds DroneService, so the next test's application binds it again
        drone.stop();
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
    public void advancedMenuOpensEachMode() {
        List<String> opened = record("OPEN_ORIBIT_ME_UI", "OPEN_GPS_FOLLOW_UI");
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // the menu closes when a mode opens, so it is opened again for each item
            screen.findViewById(R.id.ib_drone_advance_function).performClick();
            idle();
            RecyclerView list = shown(DroneAdvancedFragment.class).getView().findViewById(R.id.list_ad_item);
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 2000);
            assertEquals(7, list.getChildCount());
            list.getChildAt(i).findViewById(R.id.layout_ad_item).performClick();
            idle();
            Fragment top = screen.getSupportFragmentManager().findFragmentById(R.id.top_container);
            screens.add(top == null ? "-" : top.getClass().getSimpleName());
            if (top != null) screen.getSupportFragmentManager().beginTransaction().remove(top).commitNow();
        }
        // product 2: journey, orbit a point, orbit me, visual follow, GPS follow, one-movie, waypoints;
        // the guides and selectors come up over the screen, orbit me and GPS follow open directly
        assertEquals("[JourneyGuideFragment, OribitPoiGuideFragment, -, SelectVisualFollowFragment, -, "
                + "SelectOneMovieFragment, WayPointGuideFragment]", screens.toString());
        assertEquals("[com.fentarel.android.action.OPEN_ORIBIT_ME_UI, com.fentarel.android.action.OPEN_GPS_FOLLOW_UI]",
                opened.toString());
        assertNotNull(shown(GpsFollowFragment.class));
    }

    @Test
    public void oneMovieShowsTheSceneProgressAndCinemaCloses() {
        fly();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ONE_MOVIE_UI"));
        OneMovieFragment movie = waitShown(OneMovieFragment.class);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.START_ONE_MOVIE"));
        TextView progress = movie.getView().findViewById(R.id.tv_progress);
        waitFor(() -> progress.getText().length() > 0 && !progress.getText().toString().startsWith("0"));

        List<String> closed = record("CLOSE_CINEMA_MODE_UI");
        open(new CinemaModeFragment());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.action.ACTION_DISABLE_CINEMA_MODE"));
        waitFor(() -> !closed.isEmpty());
    }

    @Test
    public void gpsFollowAndFollowCarFeedThePhonePosition() {
        fly();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsFollowFragment follow = open(GpsFollowFragment.newInstance(0));
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5440);
        phone.setLongitude(113.9430);
        phone.setAccuracy(3);
        phone.setTime(System.currentTimeMillis());
        phone.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(phone);
        View go = follow.getView().findViewById(R.id.ib_go_task);
        go.performClick();
        waitFor(() -> drone.getPhoneFix() != null && "0".equals(go.getTag()));
        assertEquals(22.5440, drone.getPhoneFix()[0], 1e-6);

        FollowCarFragment car = open(new FollowCarFragment());
        car.getView().findViewById(R.id.watch_me_switch).performClick();
        waitFor(() -> DroneState.getInstance().getErrorCode() == 4 && DroneState.getInstance().getMovieState() == 2);
    }

    @Test
    public void visualFollowSendsTheSelectedTarget() {
        fly();
        Intent open = new Intent("com.fentarel.android.action.OPEN_FOLLOW_ME_UI").putExtra("visual_follow_key", 2);
        LocalBroadcastManager.getInstance(app).sendBroadcast(open);
        waitShown(FollowMeFragment.class);
        RectView box = (RectView) ((android.view.ViewGroup) screen.findViewById(R.id.rect_view_container)).getChildAt(0);
        box.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY));
        box.layout(0, 0, 800, 450);
        touch(box, MotionEvent.ACTION_DOWN, 100, 100);
        touch(box, MotionEvent.ACTION_MOVE, 300, 250);
        touch(box, MotionEvent.ACTION_UP, 300, 250);
        com.fentarel.android.sdk.camera.CameraManager.TrackingTarget target =
                com.fentarel.android.sdk.camera.CameraManager.getInstance().getTrackTarget();
        assertEquals(100, target.x);
        assertEquals(200, target.width);
        assertEquals(150, target.height);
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
    private String tipsShown() {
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

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private int send(FrameRequest request) {
        AtomicReference<Integer> code = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                code.set(msg.getData().getInt("resultCode"));
            }
        };
        RequestRouter.dispatch(app, request, handler.obtainMessage(1));
        waitFor(() -> code.get() != null);
        return code.get();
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
