package fentarel.android.ota;

import static com.fentarel.android.ob.ota.OtaScreen.click;
import static com.fentarel.android.ob.ota.OtaScreen.find;
import static com.fentarel.android.ob.ota.OtaScreen.waitFor;
import static com.fentarel.android.ob.ota.OtaScreen.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentarel.android.ob.activity.RealTimeSleep;
import com.fentarel.android.ob.ota.OtaScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;

import fentarel.android.ota.check.HintHasBeenNewestView;
import fentarel.android.ota.check.HintNoDeviceView;
import fentarel.android.ota.check.HintNoNetView;
import fentarel.android.ota.check.HintServerDisableView;
import fentarel.android.ota.download.DownloadContainerView;
import fentarel.android.ota.download.DownloadingView;
import fentarel.android.ota.download.ReadyDownloadView;
import fentarel.android.ota.upgrade.UpgradeContainerView;

/** Firmware check and download on the settings' upgrade page, against the stand-in drone and firmware server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = RealTimeSleep.class)
public class OtaCheckDownloadTest {
    private OtaScreen ota;
    private File firmware;

    @After
    public void tearDown() {
        ota.close();
    }

    @Test
    public void newFirmwareIsDownloadedWithProgressAndVerifiedThenUpgradePageShows() throws Exception {
        OTAView page = open(true, "1.4.3");
        ota.server.delayPerKb = 20;
        View download = waitForPage(page, DownloadContainerView.class);
        assertTrue(ota.server.requests.get(0).startsWith("/firmwareset?"));
        click(download, ReadyDownloadView.class);
        ProgressBar bar = (ProgressBar) find(find(download, DownloadingView.class), ProgressBar.class);
        waitFor(() -> bar.getProgress() > 0);
        waitForPage(page, UpgradeContainerView.class);
        assertEquals(firmware.length(), new File(ota.upgradeDir, "DRONE_1.4.3.bin").length());
    }

    @Test
    public void wrongMd5IsRefusedAndReadyPageReturns() throws Exception {
        OTAView page = open(true, "1.4.3");
        ota.server.corrupt = true;
        View download = waitForPage(page, DownloadContainerView.class);
        click(download, ReadyDownloadView.class);
        waitFor(() -> ota.server.requests.contains("/files/DRONE_1.4.3.bin"));
        waitFor(() -> find(download, ReadyDownloadView.class) != null && find(download, DownloadingView.class) == null);
        assertFalse(new File(ota.upgradeDir, "DRONE_1.4.3.bin").exists());
        assertTrue(page.getChildAt(0) instanceof DownloadContainerView);
    }

    @Test
    public void leavingThePageCancelsTheDownload() throws Exception {
        OTAView page = open(true, "1.4.3");
        ota.server.delayPerKb = 200;
        View download = waitForPage(page, DownloadContainerView.class);
        click(download, ReadyDownloadView.class);
        ProgressBar bar = (ProgressBar) find(find(download, DownloadingView.class), ProgressBar.class);
        waitFor(() -> bar.getProgress() > 0);
        ota.screen.findViewById(com.fentarel.android.ob.R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page slides out
        File file = new File(ota.upgradeDir, "DRONE_1.4.3.bin");
        waitFor(() -> !file.exists() && page.getWindowToken() == null);
        Thread.sleep(300);
        assertFalse(file.exists());
    }

    /** The server lists the drone's firmware alone: the ready page names its new version. */
    @Test
    public void droneFirmwareListedAlone() throws Exception {
        ota = new OtaScreen(true);
        ota.addDrone("1.4.3", 24_000, true);
        View download = waitForPage(ota.open(), DownloadContainerView.class);
        TextView row = download.findViewById(fentarel.android.ota.R.id.aircraft_text2);
        assertTrue(row.isShown() && row.getText().toString().contains("1.4.3"));
    }

    /** The server lists the controller's firmware and drone firmware for another Wi-Fi band only. */
    @Test
    public void droneFirmwareOfAnotherBandOnly() throws Exception {
        ota = new OtaScreen(true);
        ota.server.add("DRONE", "E", ota.addController("1.1.05", 20_000), "1.4.3", 2); // never fetched
        waitForPage(ota.open(), HintHasBeenNewestView.class);
    }

    @Test
    public void alreadyNewest() throws Exception {
        waitForPage(open(true, "1.4.2"), HintHasBeenNewestView.class);
    }

    @Test
    public void noDevice() throws Exception {
        waitForPage(open(false, "1.4.3"), HintNoDeviceView.class);
        assertTrue(ota.server.requests.isEmpty());
    }

    @Test
    public void noNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        waitForPage(open(true, "1.4.3"), HintNoNetView.class);
        assertTrue(ota.server.requests.isEmpty());
    }

    @Test
    public void serverRefuses() throws Exception {
        ota = new OtaScreen(true);
        ota.server.listStatus = 503;
        waitForPage(ota.open(), HintServerDisableView.class);
    }

    /** The server offers this drone firmware (the drone runs 1.4.2); no controller is plugged in. */
    private OTAView open(boolean droneOn, String droneVersion) throws Exception {
        ota = new OtaScreen(droneOn);
        firmware = ota.addDrone(droneVersion, 40_000, true);
        ota.addController("1.1.05", 20_000);
        return ota.open();
    }
}
