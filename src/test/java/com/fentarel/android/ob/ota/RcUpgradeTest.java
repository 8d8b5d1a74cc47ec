package com.fentarel.android.ob.ota;

import static com.fentarel.android.ob.ota.OtaScreen.click;
import static com.fentarel.android.ob.ota.OtaScreen.waitFor;
import static com.fentarel.android.ob.ota.OtaScreen.waitForPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.ob.activity.RealTimeSleep;
import com.fentarel.control.ControlChannel;
import com.fentarel.droneservice.DroneClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.download.DownloadContainerView;
import fentarel.android.ota.download.ReadyDownloadView;
import fentarel.android.ota.upgrade.UpgradeContainerView;
import fentarel.android.ota.upgrade.UpgradeSuccessView;
import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/** Remote-controller firmware upgrade from the settings' upgrade page, to the stand-in controller on USB. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = {RealTimeSleep.class, AccessoryUsbManager.class})
public class RcUpgradeTest {
    private final RemoteController rc = new RemoteController();
    private OtaScreen ota;

    @Before
    public void setUp() throws Exception {
        AccessoryUsbManager.controller = rc;
        rc.firmwareVersion = "1.1.03_RC";
        ota = new OtaScreen(false); // the drone is off: only the controller is upgraded
    }

    @After
    public void tearDown() throws Exception {
        ota.close();
        ControlChannel.stop();
        rc.detach();
    }

    @Test
    public void controllerFirmwareIsSentAndInstalledThenItsVersionIsReadAgain() throws Exception {
        ota.addDrone("1.4.3", 30_000, true);
        File firmware = ota.addController("1.1.05", 20_000);
        ota.launch();
        plugIn();
        OTAView page = ota.openUpgradePage();
        click(waitForPage(page, DownloadContainerView.class), ReadyDownloadView.class);
        waitForPage(page, UpgradeContainerView.class).findViewById(fentarel.android.ota.R.id.upgrade_button).performClick();
        waitForPage(page, UpgradeSuccessView.class);
        byte[] data = Files.readAllBytes(firmware.toPath());
        assertArrayEquals(data, rc.firmware.toByteArray());
        assertEquals(new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16), rc.firmwareMd5);
        // after the MD5 (26) the updater reads the controller's versions, and after the upgrade the
        // page reads them again; either may reach the controller before the success page is seen
        waitFor(() -> versionQueriesAfterTheInstall() >= 2);
    }

    private int versionQueriesAfterTheInstall() {
        synchronized (rc.receivedCodes) {
            List<Integer> codes = rc.receivedCodes;
            return Collections.frequency(codes.subList(codes.lastIndexOf(26) + 1, codes.size()), 22);
        }
    }

    /** Plugs the controller in as the system offers a USB accessory. */
    private void plugIn() {
        UsbManager usb = ota.screen.getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("Fentarel", "RC", "remote controller", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        LocalBroadcastManager.getInstance(ota.screen).sendBroadcast(new Intent("com.fentarel.usb.accessory.action.ATTACH"));
        waitFor(() -> DroneClient.getInstance().isConnected());
    }
}
