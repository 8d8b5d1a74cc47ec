package com.fentarel.android.ob.camera.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import android.content.ComponentName;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.service.Daemon;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.droneservice.DroneService;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import com.fentarel.android.sdk.command.ConfigCommand;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fentarel.android.ota.OtaConfig;
import stubs.drone.StandInDrone;

/** The camera link to the stand-in drone as the app starts it, and a screen to show camera pages on. */
public final class StandInCamera {
    public static StandInDrone drone;
    private static ServiceController<Daemon> daemon;
    private static int dronePort;
    private static final List<ActivityController<? extends FragmentActivity>> screens = new ArrayList<>();

    private StandInCamera() {
    }

    static {
        // the flight screen's firmware check and the link's drone report ask this machine, where no server answers,
        // instead of looking up the outside defaults; once per run, so the firmware stand-in an OtaScreen sets after
        // this, and an account stand-in started before it, stay
        OtaConfig.firmwareServer = "http://127.0.0.1:9/";
        if (System.getProperty("fentarel.usercenter.url") == null) {
            System.setProperty("fentarel.usercenter.url", "http://127.0.0.1:9");
        }
    }

    /** Points the app's drone link at this drone, as the factory page's address does; the link starts once per run
     * (startListening on a running link resets its socket). */
    public static void linkTo(StandInDrone drone) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit()
                .putString("factorySettingsIp", "127.0.0.1")
                .putString("factorySettingsPort", String.valueOf(drone.getPort())).commit();
        DroneLink.getInstance().init(app);
        if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "TL".equals(t.getName()))) {
            DroneLink.getInstance().startListening();
        }
        RequestRouter.dispatch(app, new ConfigCommand(), null);
    }

    /** A drone on the address of the one before it in this run, as a drone switched on again keeps its address: DroneLink takes
     * the sender of each datagram as its peer, and a datagram the last drone sent before it stopped, read late, would
     * otherwise point the link at a port nobody answers on. */
    public static StandInDrone newDrone() throws java.net.SocketException {
        StandInDrone next = new StandInDrone(dronePort);
        dronePort = next.getPort();
        return next;
    }

    /** The phone joined to the drone's Wi-Fi, a network named after the drone's model. */
    public static void joinDroneWifi() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("V18S02_A1");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** The Daemon the application started, created as Android creates it; its connection service starts the link
     * and sets the camera up from the drone's product info. */
    public static ServiceController<Daemon> startDaemon() {
        return Robolectric.buildService(Daemon.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
    }

    public static CameraManager connect() throws Exception {
        link();
        CameraManager camera = CameraManager.getInstance();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
        waitFor(camera::isReady, 20000); // set up once the drone's heartbeat and product info are in
        return camera;
    }

    /** The drone on, the phone on its Wi-Fi, the Daemon the application started running and the link pointed at the drone. */
    private static void link() throws Exception {
        if (drone == null) {
            drone = newDrone().start();
        }
        joinDroneWifi();
        if (daemon == null) {
            daemon = startDaemon();
        }
        linkTo(drone);
    }

    /** Closes the pages and stops the drone after a test class, so nothing of it reaches a later class's link. */
    public static void disconnect() {
        for (ActivityController<? extends FragmentActivity> screen : screens) {
            screen.pause().stop().destroy(); // the pages let go of the camera's listeners
        }
        screens.clear();
        if (daemon != null) {
            daemon.destroy();
            daemon = null;
        }
        if (drone != null) {
            drone.stop();
            drone = null;
        }
        // the link stops too, as a fresh run finds it: a later startListening on a running link resets
        // its socket while that class's first request is on its way
        DroneLink.getInstance().stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("TL".equals(t.getName())) {
                try {
                    t.join(3000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The flight screen as the app opens it, linked to the stand-in drone, its drone service bound as Android binds it. */
    public static HomePageActivity home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app binds DroneService while it starts; Robolectric answers a bind with the binder
        // it holds at that moment (none), so the service's own binder is handed in before the
        // looper delivers that answer
        ServiceController<DroneService> service = Robolectric.buildService(DroneService.class);
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Field field = instrumentation.getClass().getDeclaredField("defaultServiceConnectionData");
        field.setAccessible(true);
        Object binding = field.get(instrumentation);
        set(binding, "componentNameForBindService", new ComponentName(app, DroneService.class));
        set(binding, "binderForBindService", service.get().onBind(null));
        service.create();
        link();
        ActivityController<HomePageActivity> screen = Robolectric.buildActivity(HomePageActivity.class).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        CameraManager camera = CameraManager.getInstance();
        // the screen starts its own link watch, which finds no link yet and says so; the drone's link is then told again
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
        // the drone's heartbeat and product info are in, and the product notice the heartbeat
        // posted has reached the screen (its camera set up again resets the gimbal slider)
        waitFor(() -> camera.isReady() && DeviceHelper.getInstance().isConnected() && ProductManager.getInstance().isReady(), 20000);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Closes the flight screen that home() opened and opens it again, as a user leaving and coming back does. */
    public static HomePageActivity reopenHome() {
        screens.remove(0).pause().stop().destroy();
        ActivityController<HomePageActivity> screen = Robolectric.buildActivity(HomePageActivity.class).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Shows the page in a plain support activity, as the settings panel adds its pages. */
    static <T extends Fragment> T show(T page) {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        screens.add(screen);
        FragmentActivity activity = screen.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** A finger drag across the view by dx pixels, ending in a lift. */
    static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60)); // the wheel eases in after 50 ms
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 8000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
