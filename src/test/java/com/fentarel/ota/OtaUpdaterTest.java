package com.fentarel.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.callback.ResultCallback;
import com.fentarel.control.ControlChannel;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.model.ControllerVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/** Remote controller firmware upgrade over the USB link to the stand-in controller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AccessoryUsbManager.class)
public class OtaUpdaterTest {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private final RemoteController rc = new RemoteController();

    @Before
    public void plugIn() throws Exception {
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
    }

    @After
    public void unplug() throws Exception {
        ControlChannel.stop();
        DroneClient.getInstance().unbind();
        rc.detach();
    }

    @Test
    public void controllerFirmwareIsSentInChunksThenTheVersionIsReadAgain() throws Exception {
        File file = File.createTempFile("CONTROLLER_2.0.10", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[8000]);
        }
        OtaUpdater updater = new OtaUpdater();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        ResultCallback<Void> uploadCallback = new ResultCallback<Void>() {
            @Override public void onError(int percent) { progress.add(percent); }
            @Override public void onSuccess(Void v) { done.complete(true); }
            @Override public void onFailure() { done.complete(false); }
            @Override public void onTimeout() { done.complete(false); }
        };
        updater.startUpdate(file, uploadCallback);
        assertTrue(done.get(10, TimeUnit.SECONDS));
        // 8000 bytes go as chunks of 3500, 3500 and 1000
        assertEquals(java.util.Arrays.asList(43, 87, 100), progress);

        rc.firmwareVersion = "F1.0.1";
        CompletableFuture<String> version = new CompletableFuture<>();
        ResultCallback<ControllerVersion> md5Callback = new ResultCallback<ControllerVersion>() {
            @Override public void onSuccess(ControllerVersion v) { version.complete(v.getFirmwareVersion()); }
            @Override public void onFailure() { version.complete("failed"); }
        };
        updater.sendMd5(md5Callback);
        assertEquals("F1.0.1", version.get(10, TimeUnit.SECONDS));
    }
}
