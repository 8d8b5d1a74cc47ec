package com.fentarel.android.ob.ota;

import static com.fentarel.android.ob.ota.OtaScreen.click;
import static com.fentarel.android.ob.ota.OtaScreen.waitFor;
import static com.fentarel.android.ob.ota.OtaScreen.waitForPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.IntelligentModesTest;
import com.fentarel.android.ob.activity.RealTimeSleep;
import com.fentarel.android.ob.status.BatteryStatus;
import com.fentarel.android.ob.util.DeviceConnectMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.download.DownloadContainerView;
import fentarel.android.ota.download.ReadyDownloadView;
import fentarel.android.ota.upgrade.UpgradeContainerView;
import fentarel.android.ota.upgrade.UpgradeFailView;
import fentarel.android.ota.upgrade.UpgradeSuccessView;
import fentarel.android.ota.upgrade.UpgradingView;

/** Drone firmware upgrade from the settings' upgrade page: upload to the stand-in drone, and its result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = RealTimeSleep.class)
public class DroneUpgradeTest {
    private OtaScreen ota;

    @Before
    public void setUp() throws Exception {
        ota = new OtaScreen(true);
        ota.addController("F1.0.1", 20_000); // the server lists both; no controller is plugged in
    }

    @After
    public void tearDown() {
        ota.close();
    }

    @Test
    public void droneFirmwareIsUploadedWholeAndTheUpgradeSucceeds() throws Exception {
        File firmware = ota.addDrone("1.4.3", 40_000, true);
        OTAView page = ota.open();
        upgrade(page);
        waitForPage(page, UpgradeSuccessView.class);
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), ota.drone.uploadedFile());
        assertEquals("DRONE_1.4.3.bin", ota.drone.uploadedNames()[1]);
        waitFor(() -> ota.screen.getString(R.string.ota_view_title_upgrade_success).equals(title()));
    }

    @Test
    public void firmwareTheDroneCannotUnpackIsReportedFailed() throws Exception {
        ota.addDrone("1.4.3", 24_000, false);
        OTAView page = ota.open();
        upgrade(page);
        waitForPage(page, UpgradeFailView.class);
        assertEquals(24_000, ota.drone.uploadedFile().length);
        waitFor(() -> ota.screen.getString(R.string.ota_view_title_upgrade_fail).equals(title()));
    }

    @Test
    public void aDroneBelowHalfChargeIsNotUpgraded() throws Exception {
        ota.addDrone("1.4.3", 24_000, true);
        ota.drone.setBattery(40);
        OTAView page = ota.open();
        click(waitForPage(page, DownloadContainerView.class), ReadyDownloadView.class);
        // the check reads the charge only while the drone is linked (the stand-ins' link may drop and come back)
        waitFor(() -> BatteryStatus.percent == 40 && DeviceConnectMonitor.getInstance().getSecondaryConnected()
                && OtaScreen.find(page, UpgradeContainerView.class) != null);
        OtaScreen.find(page, UpgradeContainerView.class).findViewById(fentarel.android.ota.R.id.upgrade_button).performClick();
        waitFor(() -> IntelligentModesTest.tipsShown().contains(ota.screen.getString(R.string.ota_upgrade_drone_fail_battery_low)));
        assertNull(OtaScreen.find(page, UpgradingView.class));
        assertEquals(0, ota.drone.uploadedFile().length);
    }

    /** Downloads, taps upgrade and waits until the upload is done and the drone upgrades. */
    private void upgrade(OTAView page) {
        click(waitForPage(page, DownloadContainerView.class), ReadyDownloadView.class);
        View upgrade = waitForPage(page, UpgradeContainerView.class);
        upgrade.findViewById(fentarel.android.ota.R.id.upgrade_button).performClick();
        TextView state = page.findViewById(fentarel.android.ota.R.id.state_text);
        waitFor(() -> ota.screen.getString(R.string.ota_upgrade_upgrading_drone).equals(state.getText().toString())
                || OtaScreen.find(page, UpgradeFailView.class) != null);
    }

    private String title() {
        return ((TextView) ota.screen.findViewById(R.id.ota_fragment_container).findViewById(R.id.title)).getText().toString();
    }
}
