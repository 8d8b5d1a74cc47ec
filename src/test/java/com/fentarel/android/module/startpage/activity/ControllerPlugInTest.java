package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.service.ConnectionService;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.entity.WifiInfo;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.control.ControlChannel;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import stubs.drone.StandInDrone;

import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/** The phone plugged into the remote controller: shown connected, its camera list, binding (by list or QR code), and the versions on the about page. */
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
        ConnectionService.stop();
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
        TextView status = first.findViewById(R.id.tv_drone_connect_status);
        String connected = first.getString(R.string.str_fentarel_drone_usb_connected);
        AccountTestSupport.waitFor(() -> connected.equals(status.getText().toString()));
        return first;
    }

    @Test
    public void pluggingInTheControllerShowsItConnected() {
        plugIn();
        assertTrue(UsbControllerHelper.getInstance().isConnected());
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

            AccountTestSupport.waitFor(() -> rc.firmwareVersion.equals(controller.getText().toString()) && "1.4.2".equals(firmware.getText().toString()));
            assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.tv_app_version)).getText().toString());
        } finally {
            drone.stop();
        }
    }

    @Test
    public void listCamerasBindWithPasswordAndUnbind() throws Exception {
        rc.cameras.put("V18S_A1", new RemoteController.Camera("V18S_A1", "12345678", "2.1.0", "SN-A1", 2, 5745, -40));
        FirstPageActivity first = plugIn();
        // The Daemon's connection start: its heartbeat asks the controller for the bound camera.
        ConnectionService.start(first.getApplicationContext());
        first.findViewById(R.id.ll_drone_connect).performClick();
        Activity select = Robolectric.buildActivity(ConnectSelectActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        select.findViewById(R.id.rl_remote_control_connect).performClick();
        Activity guide = Robolectric.buildActivity(RemoteControlConnectActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        guide.findViewById(R.id.ll_remote_control_connect_next).performClick();
        guide.findViewById(R.id.ll_remote_control_connect_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        guide.findViewById(R.id.ll_remote_control_connect_page_3_to_wifi_setting).performClick();
        Intent listIntent = shadowOf(guide).getNextStartedActivity();
        ActivityController<RemoteControlConnectListActivity> listScreen = Robolectric.buildActivity(RemoteControlConnectListActivity.class, listIntent).setup();
        RemoteControlConnectListActivity list = listScreen.get();

        java.util.concurrent.CountDownLatch scanned = new java.util.concurrent.CountDownLatch(1);
        UsbControllerHelper.getInstance().addStatusListener(new UsbControllerHelper.RemoteControllerListener() {
            @Override
            public void onCameraListReceived(List<WifiInfo> cameraList) {
                scanned.countDown();
            }
        });
        list.findViewById(R.id.tv_remote_control_list_connect_refresh).performClick();
        RecyclerView cameras = list.findViewById(R.id.rv_drone_connect_refresh_list);
        // the scan reply reaches the shown list only through the main thread
        assertTrue(scanned.await(8, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, cameras.getAdapter().getItemCount());
        AccountTestSupport.waitFor(() -> cameras.getAdapter().getItemCount() == 1 && cameras.getVisibility() == View.VISIBLE);
        cameras.measure(0, 0);
        cameras.layout(0, 0, 800, 400);
        cameras.getChildAt(0).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        findEdit(password.getWindow().getDecorView()).setText("12345678");
        AccountTestSupport.clickInLatestDialog(list.getString(R.string.app_ok));

        java.util.concurrent.atomic.AtomicReference<Intent> home = new java.util.concurrent.atomic.AtomicReference<>();
        AccountTestSupport.waitFor(() -> {
            Intent started = shadowOf(list).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                home.set(started);
            }
            return home.get() != null;
        });
        assertEquals(HomePageActivity.class.getName(), home.get().getComponent().getClassName());
        assertEquals("V18S_A1", rc.boundCamera.ssid);
        assertEquals("12345678", PreferenceUtils.getString("camera_ssid" + "V18S_A1", ""));

        listScreen.pause().stop().destroy();
        ActivityController<RemoteControlConnectListActivity> againScreen = Robolectric.buildActivity(RemoteControlConnectListActivity.class, listIntent).setup();
        RemoteControlConnectListActivity again = againScreen.get();
        TextView bound = again.findViewById(R.id.tv_remote_control_list_connect_drone_name);
        AccountTestSupport.waitFor(() -> !bound.getText().toString().isEmpty());
        again.findViewById(R.id.tv_remote_control_list_connect_unbind).performClick();
        AccountTestSupport.waitFor(() -> bound.getText().toString().isEmpty());
        assertNull(rc.boundCamera);
        againScreen.pause().stop().destroy();
    }

    @Test
    public void scannedCodeBindsTheControllerToTheCamera() {
        rc.cameras.put("V18S_B2", new RemoteController.Camera("V18S_B2", "pass9876", "2.1.0", "SN-B2", 2, 5745, -40));
        FirstPageActivity first = plugIn();
        first.findViewById(R.id.iv_first_qr_code).performClick();
        ShadowActivity.IntentForResult open = shadowOf(first).getNextStartedActivityForResult();
        Intent scanned = new Intent().putExtra("result_type", 1).putExtra("result_string", "SSID:V18S_B2 Password:pass9876");
        shadowOf(first).receiveResult(open.intent, Activity.RESULT_OK, scanned);

        AccountTestSupport.waitFor(() -> rc.boundCamera != null);
        assertEquals("V18S_B2", rc.boundCamera.ssid);
        assertTrue(((WifiManager) first.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().isEmpty());
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
