package com.fentarel.android.ob.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.entity.WifiInfo;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.control.ControlChannel;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.model.CameraInfo;
import com.fentarel.droneservice.model.JoystickMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.drone.StandInDrone;
import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/** The remote controller plugged in as a USB accessory, as UsbControllerHelper drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AccessoryUsbManager.class)
public class UsbControllerHelperTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private final RemoteController rc = new RemoteController();
    private Application app;
    private boolean connectedBroadcast;

    @Before
    public void plugIn() throws Exception {
        // Under Robolectric the process-wide helpers outlive the application of an earlier test.
        for (Class<?> singleton : new Class<?>[] {DroneClient.class, UsbControllerHelper.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        AccessoryUsbManager.controller = rc;
        rc.cameras.put("V18S_A1", new RemoteController.Camera("V18S_A1", "12345678", "2.1.0", "SN-A1", 2, 5745, -40));
        rc.cameras.put("HomeWifi", new RemoteController.Camera("HomeWifi", "x", "", "", 0, 2412, -60));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connectedBroadcast = true;
            }
        }, new IntentFilter("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER"));
        // as GeneralHelper.init does at the app's start
        DroneLink.getInstance().init(app);
        UsbControllerHelper.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Plugging in: the system offers the accessory and starts EmptyActivity, which relays it.
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("Fentarel", "RC", "remote controller", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.usb.accessory.action.ATTACH"));
        waitFor(() -> connectedBroadcast);
    }

    @After
    public void unplug() throws Exception {
        UsbControllerHelper.getInstance().release();
        ControlChannel.stop();
        RequestRouter.setFlag(false);
        rc.detach();
    }

    @Test
    public void pluggingInConnectsTheController() {
        assertTrue(UsbControllerHelper.getInstance().isConnected());
        assertTrue(DroneClient.getInstance().isConnected());
    }

    @Test
    public void listBindAndUnbindCamera() {
        AtomicReference<List<WifiInfo>> cameras = new AtomicReference<>();
        AtomicReference<Boolean> bound = new AtomicReference<>();
        AtomicBoolean joinFailed = new AtomicBoolean();
        AtomicBoolean joined = new AtomicBoolean();
        AtomicReference<Boolean> unbound = new AtomicReference<>();
        UsbControllerHelper.getInstance().addStatusListener(new UsbControllerHelper.RemoteControllerListener() {
            @Override
            public void onCameraListReceived(List<WifiInfo> list) {
                cameras.set(list);
            }

            @Override
            public void onBindResult(boolean success, String ssid) {
                bound.set(success);
            }

            @Override
            public void onCameraInfoReceived(boolean connect, int code, CameraInfo info) {
                joined.compareAndSet(false, connect && "V18S_A1".equals(info.getSsid()));
                joinFailed.compareAndSet(false, !connect && code == 0x80);
            }

            @Override
            public void onUnbindResult(boolean success) {
                unbound.set(success);
            }
        });
        UsbControllerHelper.getInstance().requestCameraList();
        waitFor(() -> cameras.get() != null);
        assertEquals(1, cameras.get().size()); // only camera networks
        assertEquals("V18S_A1", cameras.get().get(0).getSSID());

        // A wrong password is accepted, then the camera info reports the failed join (0x80).
        UsbControllerHelper.getInstance().bindCamera("V18S_A1", "wrong");
        waitFor(() -> bound.get() != null);
        UsbControllerHelper.getInstance().requestCameraInfo();
        waitFor(joinFailed::get);

        bound.set(null);
        UsbControllerHelper.getInstance().bindCamera("V18S_A1", "12345678");
        waitFor(() -> bound.get() != null);
        UsbControllerHelper.getInstance().requestCameraInfo();
        waitFor(joined::get);
        assertEquals("2.1.0", UsbControllerHelper.getInstance().getCameraVersion());

        UsbControllerHelper.getInstance().unbindCamera();
        waitFor(() -> unbound.get() != null);
        assertTrue(unbound.get());
        assertEquals("", UsbControllerHelper.getInstance().getCameraSsid());
        assertNull(rc.boundCamera);
    }

    @Test
    public void batteryAndChannelMap() {
        AtomicReference<Integer> capacity = new AtomicReference<>();
        AtomicReference<Boolean> set = new AtomicReference<>();
        UsbControllerHelper.getInstance().addStatusListener(new UsbControllerHelper.RemoteControllerListener() {
            @Override
            public void onBatteryChanged(int cap, boolean charging) {
                capacity.set(cap);
            }

            @Override
            public void onSettingResult(boolean success, int type) {
                set.set(success && type == 4);
            }
        });
        UsbControllerHelper.getInstance().requestBattery();
        waitFor(() -> capacity.get() != null);
        assertEquals(80, (int) capacity.get());

        JoystickMap map = new JoystickMap();
        map.setChannel1(2);
        map.setChannel2(1);
        map.setChannel3(4);
        map.setChannel4(3);
        UsbControllerHelper.getInstance().sendConfig(map, 4);
        waitFor(() -> set.get() != null);
        assertTrue(set.get());
        assertEquals(2, rc.channelMap[0]);
        assertEquals(3, rc.channelMap[3]);
    }

    @Test
    public void flightRequestGoesOverUsbAndItsAckComesBack() throws Exception {
        StandInDrone drone = new StandInDrone(0).start();
        try {
            rc.linkDrone(drone.getPort());
            AtomicReference<Integer> code = new AtomicReference<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    code.set(msg.getData().getInt("resultCode"));
                }
            };
            TimerRequest arm = new TimerRequest();
            RequestRouter.dispatch(app, arm, handler.obtainMessage(1));
            waitFor(() -> code.get() != null);
            assertEquals(200, (int) code.get());
            assertEquals(0, arm.getState());
            assertTrue(drone.isArmed());
            assertFalse(rc.receivedMavlink.isEmpty());
        } finally {
            drone.stop();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        StandInCamera.waitFor(condition, 8000);
    }
}
