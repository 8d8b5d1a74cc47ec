package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.control.ControlChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import stubs.drone.StandInDrone;

import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/** The phone plugged into the remote controller: the first page shows it connected; the about page shows its versions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryUsbManager.class)
public class ControllerPlugInTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private final RemoteController rc = new RemoteController();

    @Before
    public void controllerAtHand() {
        AccessoryUsbManager.controller = rc;
    }

    @After
    public void unplug() throws Exception {
        UsbControllerHelper.getInstance().release();
        ControlChannel.stop();
        RequestRouter.setFlag(false);
        rc.detach();
    }

    /** Plugs the phone into the controller with the first page open, as a user does. */
    private FirstPageActivity plugIn() {
        FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        UsbManager usb = first.getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("Fentarel", "RC", "remote controller", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);

        // The system starts the activity whose filter takes the attached accessory.
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(first.getPackageName());
        ResolveInfo target = first.getPackageManager().resolveActivity(attached, 0);
        assertEquals(EmptyActivity.class.getName(), target.activityInfo.targetActivity);
        Robolectric.buildActivity(EmptyActivity.class, attached).setup();
        waitFor(() -> UsbControllerHelper.getInstance().isConnected());
        return first;
    }

    @Test
    public void pluggingInTheControllerShowsItConnected() {
        FirstPageActivity first = plugIn();
        TextView status = first.findViewById(R.id.tv_drone_connect_status);
        String connected = first.getString(R.string.str_fentarel_drone_usb_connected);
        waitFor(() -> connected.equals(status.getText().toString()));
    }

    @Test
    public void aboutShowsTheAppControllerAndFirmwareVersions() throws Exception {
        StandInDrone drone = new StandInDrone(0).start();
        try {
            rc.linkDrone(drone.getPort());
            plugIn();
            SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
            settings.findViewById(R.id.rl_setting_about).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TextView controller = settings.findViewById(R.id.tv_remote_control_version);
            TextView firmware = settings.findViewById(R.id.tv_firmware_version);

            waitFor(() -> rc.firmwareVersion.equals(controller.getText().toString()) && "1.4.2".equals(firmware.getText().toString()));
            assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.tv_app_version)).getText().toString());
        } finally {
            drone.stop();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
