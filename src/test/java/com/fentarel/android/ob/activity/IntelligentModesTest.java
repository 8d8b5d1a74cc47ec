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
 * from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = {PhoneGps.class, RealTimeSleep.class})
public class IntelligentModesTest {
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
    static String tipsShown() {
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
