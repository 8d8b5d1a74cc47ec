package fentarel.android.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import fentarel.android.ota.callback.OtaController;
import fentarel.android.ota.callback.ResultCallback;
import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.check.HintHasBeenNewestView;
import fentarel.android.ota.check.HintNoDeviceView;
import fentarel.android.ota.check.HintNoNetView;
import fentarel.android.ota.check.HintServerDisableView;
import fentarel.android.ota.download.DownloadContainerView;
import fentarel.android.ota.download.DownloadingView;
import fentarel.android.ota.download.ReadyDownloadView;
import fentarel.android.ota.upgrade.UpgradeContainerView;
import standin.FirmwareServer;

/** Firmware check and download through OTAView against the stand-in firmware server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OtaCheckDownloadTest {
    private FirmwareServer server;
    private Device device = new Device();
    private File upgradeDir;

    @Before
    public void setUp() throws Exception {
        server = new FirmwareServer();
        OtaConfig.firmwareServer = server.baseUrl();
        File src = new File(System.getProperty("java.io.tmpdir"), "fw-" + System.nanoTime());
        src.mkdirs();
        server.add("DRONE", "A", write(new File(src, "DRONE_1.2.05.bin"), 40_000), "1.2.05", 1);
        server.add("CONTROLLER", "A", write(new File(src, "CONTROLLER_2.0.10.bin"), 20_000), "2.0.10", 1);
        upgradeDir = new File(OtaConfig.defaultDir + "/FentarelPilot/Upgrade");
        File[] old = upgradeDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        ServiceLocator.getInstance().setController(device);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newFirmwareIsDownloadedAndVerifiedThenUpgradePageShows() throws Exception {
        OTAView ota = openOtaView();
        View download = waitForPage(ota, DownloadContainerView.class);
        assertTrue(server.requests.contains("/firmwareset?typename=v18s&limit=1"));
        click(download, ReadyDownloadView.class);
        waitForPage(ota, UpgradeContainerView.class);
        assertTrue(new File(upgradeDir, "DRONE_1.2.05.bin").length() == 40_000);
        assertTrue(new File(upgradeDir, "CONTROLLER_2.0.10.bin").length() == 20_000);
    }

    @Test
    public void wrongMd5IsRefusedAndReadyPageReturns() throws Exception {
        server.corrupt = true;
        OTAView ota = openOtaView();
        final View download = waitForPage(ota, DownloadContainerView.class);
        click(download, ReadyDownloadView.class);
        waitFor(() -> find(download, ReadyDownloadView.class) != null && find(download, DownloadingView.class) == null);
        assertFalse(new File(upgradeDir, "CONTROLLER_2.0.10.bin").exists());
        assertTrue(ota.getChildAt(0) instanceof DownloadContainerView);
    }

    @Test
    public void leavingThePageCancelsTheDownload() throws Exception {
        server.delayPerKb = 50;
        OTAView ota = openOtaView();
        View download = waitForPage(ota, DownloadContainerView.class);
        click(download, ReadyDownloadView.class);
        final ProgressBar bar = (ProgressBar) find(download, ProgressBar.class);
        waitFor(() -> bar.getProgress() > 0);
        ((ViewGroup) ota.getParent()).removeView(ota);
        final File rc = new File(upgradeDir, "CONTROLLER_2.0.10.bin");
        waitFor(() -> !rc.exists());
        Thread.sleep(300);
        assertFalse(rc.exists());
        assertFalse(server.requests.contains("/files/DRONE_1.2.05.bin"));
    }

    @Test
    public void alreadyNewest() throws Exception {
        device.droneVersion = "V18S_A_1.2.05";
        device.rcVersion = "RC_2.0.10";
        waitForPage(openOtaView(), HintHasBeenNewestView.class);
    }

    @Test
    public void noDevice() throws Exception {
        device.rcConnected = false;
        device.droneConnected = false;
        waitForPage(openOtaView(), HintNoDeviceView.class);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void noNetwork() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (Context c : new Context[]{activity, activity.getApplicationContext()}) {
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        waitForPage(openOtaView(activity), HintNoNetView.class);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void serverRefuses() throws Exception {
        server.listStatus = 503;
        waitForPage(openOtaView(), HintServerDisableView.class);
    }

    private OTAView openOtaView() {
        return openOtaView(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private OTAView openOtaView(Activity activity) {
        activity.setContentView(com.fentarel.android.ob.R.layout.fragment_ota);
        OTAView ota = activity.findViewById(com.fentarel.android.ob.R.id.ota_view);
        ota.setStateListener(new OTAView.StateListener() {
            public void onStartDownload() { }
            public void onStartUpgrade() { }
            public void onRetryDownload() { }
            public void onUpgradeDone() { }
            public void onUpgradeFailed() { }
            public void onReset() { }
        });
        return ota;
    }

    private static File write(File f, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static void click(View root, Class<?> page) {
        View ready = find(root, page);
        find(ready, android.widget.Button.class).performClick();
    }

    static View find(View root, Class<?> type) {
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

    private static View waitForPage(final OTAView ota, final Class<?> page) throws Exception {
        waitFor(() -> find(ota, page) != null);
        return find(ota, page);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The drone and controller as the app's controller reports them. */
    static class Device implements OtaController {
        boolean rcConnected = true, droneConnected = true;
        String rcVersion = "RC_2.0.09", droneVersion = "V18S_A_1.2.04";

        public void addConnectionListener(ResultCallback<Boolean> callback) { }
        public void checkUpgrade(ResultCallback<Boolean> callback) { }
        public void queryConnected(ResultCallback<Boolean> callback) { callback.onResult(rcConnected); }
        public void checkNetwork(ResultCallback<Boolean> callback) { callback.onResult(droneConnected); }
        public void fetchVersion(ResultCallback<String> callback) { callback.onResult("ModelQ"); }
        public void queryFirmwareVersion(ResultCallback<String> callback) { callback.onResult(rcVersion); }
        public void fetchChangelog(ResultCallback<String> callback) { callback.onResult(droneVersion); }
        public void installFile(File file, SimpleResultCallback<Boolean> callback) { }
        public void isVersionChanged(ResultCallback<Boolean> callback) { }
        public void verifyFile(File file, SimpleResultCallback<Boolean> callback) { }
        public void startDownload(ResultCallback<Boolean> callback) { }
        public void queryProgress(ResultCallback<Integer> callback) { }
    }
}
