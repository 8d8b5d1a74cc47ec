package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.GalleryActivity;
import com.fentarel.android.ob.activity.RealTimeSleep;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.service.Daemon;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.qrcodelibrary.QrScanFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.Collections;

import stubs.drone.StandInDrone;

/** The first page: drone link state, drone model, QR-code Wi-Fi join, the connection guide, the gallery and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class) // the app's loops sleep in step with the stand-in drone's heartbeats
public class FirstPageActivityTest {

    private FirstPageActivity firstPage() {
        return Robolectric.buildActivity(FirstPageActivity.class).setup().get();
    }

    /** Runs the Daemon the application started, its Wi-Fi link pointed at the drone, and waits for the first page to show it connected. */
    private static ServiceController<Daemon> linkTo(StandInDrone drone) {
        Application app = RuntimeEnvironment.getApplication();
        // the factory setting points the link at the stand-in drone; the link reads it at start
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit().putString("factorySettingsIp", "127.0.0.1")
                .putString("factorySettingsPort", String.valueOf(drone.getPort())).commit();
        DroneLink.getInstance().init(app);
        // the Daemon the application started, which starts the Wi-Fi link
        return StandInCamera.startDaemon();
    }

    private static void waitConnected(FirstPageActivity first) {
        TextView state = first.findViewById(R.id.tv_drone_connect_status);
        AccountTestSupport.waitFor(() -> first.getString(R.string.str_fentarel_drone_connected).equals(state.getText().toString()));
    }

    @Test
    public void droneLinkStateShows() throws Exception {
        StandInDrone drone = StandInCamera.newDrone().start();
        ServiceController<Daemon> daemon = linkTo(drone);
        try {
            FirstPageActivity first = firstPage();
            TextView state = first.findViewById(R.id.tv_drone_connect_status);
            waitConnected(first);
            assertEquals(View.VISIBLE, first.findViewById(R.id.iv_drone_connect_img).getVisibility()); // the phone's link

            drone.stop(); // its heartbeats end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            AccountTestSupport.waitFor(() -> first.getString(R.string.str_fentarel_drone_unconnected).equals(state.getText().toString()));
            assertEquals(View.INVISIBLE, first.findViewById(R.id.iv_drone_connect_img).getVisibility());
        } finally {
            daemon.destroy();
            drone.stop();
        }
    }

    @Test
    public void selectTheDroneModel() {
        FirstPageActivity first = firstPage();
        first.findViewById(R.id.rl_drone_name).performClick();
        ShadowActivity.IntentForResult open = shadowOf(first).getNextStartedActivityForResult();
        SelectDroneActivity select = Robolectric.buildActivity(SelectDroneActivity.class, open.intent).setup().get();
        select.findViewById(R.id.ll_h3_view).performClick();

        assertTrue(select.isFinishing());
        assertEquals(5, ProductManager.getInstance().getProductId());
        shadowOf(first).receiveResult(open.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(first.getString(R.string.product_h3), ((TextView) first.findViewById(R.id.tv_drone_name)).getText().toString());
    }

    @Test
    public void scannedQrCodeJoinsTheCameraWifi() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FirstPageActivity first = firstPage();
        // The camera's network is in range.
        WifiManager wifi = (WifiManager) first.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Drone_1A2B", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));

        first.findViewById(R.id.iv_first_qr_code).performClick();
        ShadowActivity.IntentForResult open = shadowOf(first).getNextStartedActivityForResult();
        QRcodeActivity qr = Robolectric.buildActivity(QRcodeActivity.class, open.intent).setup().get();
        QrScanFragment scanner = (QrScanFragment) qr.getSupportFragmentManager().findFragmentById(R.id.fl_my_container);
        Field field = QrScanFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("SSID:Drone_1A2B Password:abc12345", size.width, size.height));

        assertTrue(qr.isFinishing());
        shadowOf(first).receiveResult(open.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        AccountTestSupport.waitFor(() -> !wifi.getConfiguredNetworks().isEmpty());
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Drone_1A2B\"", joined.SSID);
        assertEquals("\"abc12345\"", joined.preSharedKey);
    }

    @Test
    public void unreadableQrCodeIsRefused() {
        FirstPageActivity first = firstPage();
        first.findViewById(R.id.iv_first_qr_code).performClick();
        ShadowActivity.IntentForResult open = shadowOf(first).getNextStartedActivityForResult();
        Intent scanned = new Intent().putExtra("result_type", 1).putExtra("result_string", "just some text");
        shadowOf(first).receiveResult(open.intent, 111, scanned);

        assertEquals(first.getString(R.string.str_qrcode_invalid), AccountTestSupport.toastText());
        assertTrue(((WifiManager) first.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().isEmpty());
    }

    /** A camera preview frame (NV21) showing a QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x < side && y < side && code.get(x, y);
                nv21[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void phoneConnectionGuideEndsInWifiSettings() {
        FirstPageActivity first = firstPage();
        first.findViewById(R.id.ll_drone_connect).performClick();
        Activity select = Robolectric.buildActivity(ConnectSelectActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        select.findViewById(R.id.rl_mobile_phone_connect).performClick();
        Intent guideIntent = shadowOf(select).getNextStartedActivity();
        RemoteControlConnectActivity guide = Robolectric.buildActivity(RemoteControlConnectActivity.class, guideIntent).setup().get();
        ViewPager pages = guide.findViewById(R.id.vp_remote_control_connect);
        assertEquals(2, pages.getAdapter().getCount());

        guide.findViewById(R.id.ll_remote_control_connect_next).performClick();
        assertEquals(1, pages.getCurrentItem());
        guide.findViewById(R.id.ll_remote_control_connect_page_3_to_wifi_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
    }

    @Test
    public void galleryOpensWithoutADrone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirstPageActivity first = firstPage();
        first.findViewById(R.id.iv_first_gallery).performClick();
        assertEquals(GalleryActivity.class.getName(), nextScreen(first).getComponent().getClassName());
    }

    @Test
    public void backTwiceExitsTheApp() {
        FirstPageActivity first = firstPage();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(first.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(first.getString(R.string.app_repeat_to_exit), AccountTestSupport.toastText());
        assertFalse(first.isFinishing());

        // The second press ends the process; the exit is caught here instead.
        List<Integer> exits = new ArrayList<>();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try {
            first.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(Collections.singletonList(0), exits);
        assertTrue(first.isFinishing());
    }

    @Test
    public void galleryWaitsWhileTheCameraRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StandInDrone drone = StandInCamera.newDrone().start();
        StandInCamera.joinDroneWifi();
        ServiceController<Daemon> daemon = linkTo(drone);
        try {
            FirstPageActivity first = firstPage();
            waitConnected(first);
            // The camera records, as its record button starts it (camera model as the connection service sets it).
            AccountTestSupport.waitFor(() -> CameraManager.getInstance().isReady());
            CameraManager.getInstance().startRecord(null);
            AccountTestSupport.waitFor(drone::isRecording);

            first.findViewById(R.id.iv_first_gallery).performClick();
            String warning = first.getString(R.string.drone_gallery_camera_capturing_or_recording_warning);
            AccountTestSupport.waitFor(() -> warning.equals(AccountTestSupport.toastText()));
            assertEquals(null, nextScreen(first));
        } finally {
            daemon.destroy();
            drone.stop();
        }
    }

    /** The next screen started, past the permission request the first page makes. */
    static Intent nextScreen(Activity a) {
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null) {
                return i;
            }
        }
        return null;
    }
}
