package com.fentarel.android.ob.ota;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.status.BatteryStatus;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.sdk.camera.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.OtaConfig;
import standin.FirmwareServer;
import stubs.drone.StandInDrone;

/**
 * The firmware upgrade page as a user opens it (flight screen, settings, the last tab, "check
 * update"), with the stand-in firmware server and, when asked for, the stand-in drone behind it.
 * Tests using it run with RealTimeSleep: the upload and the link poll on SystemClock.sleep.
 */
public class OtaScreen {
    public final FirmwareServer server = new FirmwareServer();
    public final StandInDrone drone;
    private final boolean droneOn;
    public final File upgradeDir = new File(OtaConfig.defaultDir + "/FentarelPilot/Upgrade");
    private final File sources = new File(System.getProperty("java.io.tmpdir"), "fw-" + System.nanoTime());
    private ActivityController<HomePageActivity> controller;
    public HomePageActivity screen;

    /** The drone is switched on or not (then it answers nothing). */
    public OtaScreen(boolean droneOn) throws Exception {
        // frames wait for the clock, which the app's sleeps move on in real time: a running
        // animation moved it a frame on at each frame, seconds in a moment, past the link's watchdog
        ShadowChoreographer.setPaused(true);
        drone = StandInCamera.newDrone();
        this.droneOn = droneOn;
        if (droneOn) {
            drone.start();
            OtaConfig.uploadPort = drone.openUploadPort();
        }
        StandInCamera.linkTo(drone);
        OtaConfig.firmwareServer = server.baseUrl();
        sources.mkdirs();
        File[] old = upgradeDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
    }

    /** Offers a drone firmware (a zip, as the drone unpacks it, or not) of about size bytes. */
    public File addDrone(String version, int size, boolean zip) throws Exception {
        File f = new File(sources, "DRONE_" + version + ".bin");
        byte[] data = random(size);
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (zip) {
                ZipOutputStream z = new ZipOutputStream(out);
                z.setLevel(0);
                z.putNextEntry(new ZipEntry("firmware.img"));
                z.write(data);
                z.closeEntry();
                z.finish();
            } else {
                out.write(data);
            }
        }
        server.add("DRONE", "G", f, version, 2);
        return f;
    }

    public File addController(String version, int size) throws Exception {
        File f = new File(sources, "CONTROLLER_" + version + ".bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(random(size));
        }
        server.add("CONTROLLER", "G", f, version, 1);
        return f;
    }

    public OTAView open() throws Exception {
        launch();
        return openUpgradePage();
    }

    /** Starts the flight screen; a drone switched on is then linked, its camera too. */
    public void launch() throws Exception {
        if (droneOn) {
            StandInCamera.drone = drone;
            screen = StandInCamera.home();
            // the page goes back to its check whenever the link drops, so it opens once the drone
            // is in, and the upgrade is let go once its battery and camera storage have come in
            waitFor(() -> DeviceHelper.getInstance().isConnected() && DeviceConnectMonitor.getInstance().getSecondaryConnected()
                    && BatteryStatus.percent >= 0 && CameraManager.getInstance().getFreeCapacity() > 0);
        } else {
            controller = Robolectric.buildActivity(HomePageActivity.class).setup();
            screen = controller.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens settings, their last tab and taps "check update". */
    public OTAView openUpgradePage() {
        screen.findViewById(R.id.ib_drone_settings).performClick();
        idle();
        TabLayout tabs = screen.findViewById(R.id.drone_settings_tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        screen.findViewById(R.id.tv_settings_check_update_title).performClick();
        idle();
        View ota = screen.findViewById(R.id.ota_fragment_container).findViewById(R.id.ota_view);
        assertTrue(ota instanceof OTAView);
        return (OTAView) ota;
    }

    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (droneOn) StandInCamera.disconnect(); // closes the screen, stops the drone and the link
        GeneralHelper.release();
        server.stop();
        drone.stop();
    }

    /** Taps the first button of the first view of this page type under root. */
    public static void click(View root, Class<?> page) {
        find(find(root, page), android.widget.Button.class).performClick();
    }

    public static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    public static View waitForPage(View root, Class<?> page) {
        waitFor(() -> find(root, page) != null);
        return find(root, page);
    }

    public static void waitFor(BooleanSupplier condition) {
        StandInCamera.waitFor(condition, 20_000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the page out
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }
}

