package com.fentarel.droneservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.control.ControlChannel;
import com.fentarel.callback.ResultCallback;
import com.fentarel.droneservice.command.ShortArrayQueryCommand;
import com.fentarel.droneservice.command.ThreeStringQueryCommand;
import com.fentarel.droneservice.dispatch.Listener;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.ControllerVersion;
import com.fentarel.droneservice.model.HardwareEvent;
import com.fentarel.droneservice.model.JoystickCurves;
import com.fentarel.droneservice.protocol.analysis.ByteSlice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AccessoryUsbManager.class)
public class DroneServiceTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private final RemoteController rc = new RemoteController();

    @Before
    public void plugIn() throws Exception {
        // Under Robolectric the process-wide client outlives the application of an earlier test.
        Field client = DroneClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        AccessoryUsbManager.controller = rc;
        Application app = RuntimeEnvironment.getApplication();
        DroneClient.getInstance().setProtocol(new ControlChannel());
        DroneClient.getInstance().bind(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("Fentarel", "RC", "remote controller", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.usb.accessory.action.ATTACH"));
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (!DroneClient.getInstance().isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(DroneClient.getInstance().isConnected());
    }

    @After
    public void unplug() throws Exception {
        ControlChannel.stop();
        DroneClient.getInstance().unbind();
        rc.detach();
    }

    @Test
    public void mavlinkIsTunnelledBothWaysOnChannel10011() throws Exception {
        rc.mavlinkPeer = (controller, frame) -> {
            try {
                controller.sendMavlink(frame);
            } catch (Exception ignored) {
            }
        };
        CompletableFuture<byte[]> back = new CompletableFuture<>();
        ControlChannel.addListener(data -> {
            ByteSlice slice = (ByteSlice) data;
            byte[] copy = new byte[slice.length];
            System.arraycopy(slice.data, slice.offset, copy, 0, slice.length);
            back.complete(copy);
        });
        byte[] heartbeat = {(byte) 0xfd, 9, 0, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 8, 0, 0, 3, 1, 2};
        assertEquals(heartbeat.length, DroneClient.getInstance().writeBytes(10011, heartbeat));
        assertArrayEquals(heartbeat, back.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void theLinkEndsWhenTheControllerClosesItsEndOfTheStream() throws Exception {
        rc.detach();
        byte[] heartbeat = {(byte) 0xfd, 9, 0, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 8, 0, 0, 3, 1, 2};
        long end = System.currentTimeMillis() + 5000;
        while (DroneClient.getInstance().writeBytes(10011, heartbeat) != -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(-1, DroneClient.getInstance().writeBytes(10011, heartbeat));
    }

    @Test
    public void requestsGoThroughAfterTheAccessoryIsOpenedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (DroneClient.getInstance().isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Opened again while the earlier reader may still be running.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.usb.accessory.action.ATTACH"));
        shadowOf(Looper.getMainLooper()).idle();
        CompletableFuture<ControllerVersion> version = new CompletableFuture<>();
        ResultCallback<ControllerVersion> callback = new ResultCallback<ControllerVersion>() {
            @Override
            public void onSuccess(ControllerVersion context) {
                version.complete(context);
            }
        };
        end = System.currentTimeMillis() + 5000;
        while (!DroneClient.getInstance().isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        DroneClient.getInstance().sendRequest(new ThreeStringQueryCommand(), new ResultCallback.WeakResultCallback<>(callback));
        assertEquals("F1.0.0", version.get(5, TimeUnit.SECONDS).getFirmwareVersion());
    }

    @Test
    public void controllerVersionsAndStickCurvesAreRead() throws Exception {
        CompletableFuture<ControllerVersion> version = new CompletableFuture<>();
        ResultCallback<ControllerVersion> callback = new ResultCallback<ControllerVersion>() {
            @Override
            public void onSuccess(ControllerVersion context) {
                version.complete(context);
            }
        };
        DroneClient.getInstance().sendRequest(new ThreeStringQueryCommand(), new ResultCallback.WeakResultCallback<>(callback));
        assertEquals("F1.0.0", version.get(5, TimeUnit.SECONDS).getFirmwareVersion());
        assertEquals("M1.0", version.get().getMcuVersion());

        CompletableFuture<JoystickCurves> curves = new CompletableFuture<>();
        DroneClient.getInstance().sendRequest(new ShortArrayQueryCommand(), new ResponseHandler<Result<JoystickCurves>>() {
            @Override
            public void onSuccess(Result<JoystickCurves> response) {
                curves.complete(response.getContext());
            }
        });
        assertArrayEquals(rc.curves[0], curves.get(5, TimeUnit.SECONDS).getCurve1());
        assertArrayEquals(rc.curves[3], curves.get().getCurve4());
    }

    @Test
    public void controllerKeyEventReachesStatusCallbacks() throws Exception {
        CompletableFuture<String> event = new CompletableFuture<>();
        Listener<HardwareEvent> listener = e -> event.complete(e.getHwId() + "=" + e.getValue());
        DroneClient.getInstance().addStatusCallback(listener);
        rc.sendHardwareEvent(4, 1);
        assertEquals("4=1", event.get(5, TimeUnit.SECONDS));
        DroneClient.getInstance().removeStatusCallback(listener);
    }
}
