package com.fentarel.android.ob.camera.camera;

import com.fentarel.android.ob.activity.RealTimeSleep;
import static com.fentarel.android.ob.camera.camera.StandInCamera.drone;
import static com.fentarel.android.ob.camera.camera.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.camera.camera.view.TakePhotoOverlay;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.drone.StandInDrone;

/** The camera controls of the flight screen: shutter (single, burst, time lapse, countdown), photo/video switch, record,
 * the settings panel (photo mode, video size, record mode, display switches, reset, storage location), the gimbal
 * slider, and the drone's product and camera found again after a link drop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = RealTimeSleep.class)
public class FlightScreenCameraTest {
    @After
    public void close() {
        // the camera manager outlives each test's drone: the next test starts in single photos
        CameraManager camera = CameraManager.getInstance();
        if (camera.getCaptureMode() != 0) {
            camera.setCaptureMode(0, null, null, null);
            waitFor(() -> camera.getCaptureMode() == 0);
        }
        if (camera.getCameraMode() != 0) {
            camera.setCameraMode(0, null);
            waitFor(() -> camera.getCameraMode() == 0);
        }
        StandInCamera.disconnect();
    }

    @Test
    public void photoThenVideoModeAndRecording() throws Exception {
        HomePageActivity home = StandInCamera.home();
        CameraManager camera = CameraManager.getInstance();
        View capture = home.findViewById(R.id.ib_capture);
        View switchMode = home.findViewById(R.id.ib_switch_cam_mode);
        View recordTime = home.findViewById(R.id.tv_record_time);
        capture.performClick();
        waitFor(() -> drone.imageCount() == 1 && camera.getCaptureStatus() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(switchMode.isEnabled()); // the photo done, switching is free again
        switchMode.performClick();
        waitFor(() -> camera.getCameraMode() == 1);
        capture.performClick();
        waitFor(() -> drone.isRecording() && camera.getRecordStatus() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, recordTime.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_record_indicator).getVisibility());
        assertEquals(false, switchMode.isEnabled()); // no mode switch while recording
        capture.performClick();
        waitFor(() -> !drone.isRecording() && camera.getRecordStatus() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, recordTime.getVisibility());
    }

    @Test
    public void recordTimeRunsOnAfterALinkDrop() throws Exception {
        HomePageActivity home = StandInCamera.home();
        CameraManager camera = CameraManager.getInstance();
        View capture = home.findViewById(R.id.ib_capture);
        TextView recordTime = home.findViewById(R.id.tv_record_time);
        home.findViewById(R.id.ib_switch_cam_mode).performClick();
        waitFor(() -> camera.getCameraMode() == 1);
        capture.performClick();
        waitFor(() -> drone.isRecording() && camera.getRecordStatus() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the link drops a moment
        waitFor(DeviceHelper.getInstance()::isConnected); // and is back, the drone still recording
        String shown = recordTime.getText().toString();
        elapse(2500);
        assertNotEquals(shown, recordTime.getText().toString()); // the record time runs on
        capture.performClick();
        waitFor(() -> !drone.isRecording() && camera.getRecordStatus() == 0);
    }

    /** Runs first in JUnit's name order, before any test's drone has connected. */
    @Test
    public void settingsStayShutBeforeADroneConnects() {
        org.robolectric.android.controller.ActivityController<HomePageActivity> screen =
                org.robolectric.Robolectric.buildActivity(HomePageActivity.class).setup();
        CompoundButton settings = screen.get().findViewById(R.id.ib_cam_settings);
        settings.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the panel needs the camera's ranges: with no camera it stays shut
        assertEquals(false, settings.isChecked());
        screen.pause().stop().destroy();
    }

    @Test
    public void settingsToggleOpensThePanelAndItsThreeTabs() throws Exception {
        HomePageActivity home = StandInCamera.home();
        ((CompoundButton) home.findViewById(R.id.ib_cam_settings)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = home.getSupportFragmentManager();
        CameraConfigPanelFragment panel = (CameraConfigPanelFragment) fm.findFragmentByTag("CameraConfigPanelFragment");
        assertTrue(panel.isVisible());
        int[] tabs = {R.id.img_cam_config_head_cameratab, R.id.img_cam_config_head_phototab, R.id.img_cam_config_head_moretab};
        Class<?>[] pages = {CameraConfigFragment.class, CameraConfigPhotoFragment.class, CameraConfigMoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            panel.getView().findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], fm.findFragmentById(R.id.fl_cam_config_content).getClass());
        }
    }

    @Test
    public void photoModePageSetsBurstTimeLapseAndSingle() throws Exception {
        HomePageActivity home = StandInCamera.home();
        CameraManager camera = CameraManager.getInstance();
        Fragment photoTab = tab(home, R.id.img_cam_config_head_phototab);
        View page = open(home, photoTab, R.id.layout_selection_photo_mode).getView();
        page.findViewById(R.id.tv_burst).performClick();
        page.findViewById(R.id.rb_burst_1).performClick();
        waitFor(() -> camera.getCaptureMode() == 3);
        assertEquals(3, param("CAM_PHOTOMODE").get(0)); // burst of 5 photos
        assertEquals(5, param("CAM_PHOTOMODE").getInt(5));
        idle();
        assertEquals(R.id.rb_burst_1, ((RadioGroup) page.findViewById(R.id.rg_burst)).getCheckedRadioButtonId());
        page.findViewById(R.id.tv_time_lapse).performClick();
        page.findViewById(R.id.rb_time_lapse_2).performClick();
        waitFor(() -> camera.getCaptureMode() == 2);
        assertEquals(2, param("CAM_PHOTOMODE").get(0)); // a photo every 10 s
        assertEquals(10, param("CAM_PHOTOMODE").getShort(1));
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rg_time_lapse).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.rg_burst).getVisibility());
        assertEquals(R.drawable.ic_time_lapse_10s_white_small, icon((TextView) photoTab.getView().findViewById(R.id.tv_cam_photomode)));
        page.findViewById(R.id.ll_gesture_normal).performClick();
        waitFor(() -> camera.getCaptureMode() == 0);
        assertEquals(0, param("CAM_PHOTOMODE").get(0));
        idle();
        assertEquals(false, ((CompoundButton) home.findViewById(R.id.ib_cam_settings)).isChecked()); // single closes the panel
        assertEquals(R.drawable.ic_cam_photo_mode_noraml, icon((TextView) photoTab.getView().findViewById(R.id.tv_cam_photomode)));
    }

    @Test
    public void shutterInBurstTimeLapseAndCountdown() throws Exception {
        HomePageActivity home = StandInCamera.home();
        CameraManager camera = CameraManager.getInstance();
        ImageButton capture = home.findViewById(R.id.ib_capture);
        TextView countdown = home.findViewById(R.id.tv_record_time);
        Fragment photoTab = tab(home, R.id.img_cam_config_head_phototab);
        View page = open(home, photoTab, R.id.layout_selection_photo_mode).getView();
        page.findViewById(R.id.tv_burst).performClick();
        page.findViewById(R.id.rb_burst_0).performClick();
        waitFor(() -> camera.getCaptureMode() == 3);
        idle();
        capture.performClick();
        waitFor(() -> drone.imageCount() == 1 && camera.getCaptureStatus() == 0);
        idle();
        assertEquals(R.drawable.ic_camera_take_photo_continues_shooting_3s_selected, icon(capture.getDrawable()));

        page.findViewById(R.id.tv_time_lapse).performClick();
        page.findViewById(R.id.rb_time_lapse_1).performClick();
        waitFor(() -> camera.getCaptureMode() == 2);
        idle();
        capture.performClick(); // the time lapse starts with its first photo and goes on
        waitFor(() -> drone.imageCount() == 2 && camera.getContinuousAction() == 1);
        idle();
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("5", countdown.getText().toString());
        capture.performClick(); // a second tap stops it
        waitFor(() -> camera.getContinuousAction() == 0);
        idle();
        assertEquals(View.GONE, countdown.getVisibility());

        page.findViewById(R.id.tv_count_down).performClick();
        page.findViewById(R.id.rb_interval_0).performClick();
        waitFor(() -> camera.getCaptureMode() == 19 && camera.getPendingValue() == 2);
        idle();
        TakePhotoOverlay overlay = home.findViewById(R.id.overlay_takephoto);
        capture.performClick(); // the photo is taken when the 2 s countdown ends
        assertTrue(overlay.isCountingDown());
        assertEquals(2, drone.imageCount());
        elapse(2100);
        waitFor(() -> drone.imageCount() == 3);
        assertEquals(false, overlay.isCountingDown());
    }

    @Test
    public void videoSizeAndFrameRateFromThePhotoTab() throws Exception {
        HomePageActivity home = StandInCamera.home();
        CameraManager camera = CameraManager.getInstance();
        home.findViewById(R.id.ib_switch_cam_mode).performClick();
        waitFor(() -> camera.getCameraMode() == 1);
        Fragment photoTab = tab(home, R.id.img_cam_config_head_phototab);
        View panel = photoTab.getView();
        assertEquals(1, ((android.widget.ViewSwitcher) panel.findViewById(R.id.vs_mode)).getDisplayedChild());
        View page = open(home, photoTab, R.id.layout_selection_video_size).getView();
        android.view.ViewGroup sizes = page.findViewById(R.id.ll_video_size_container);
        TextView choice = null;
        for (int i = 0; i < sizes.getChildCount(); i++) {
            TextView item = (TextView) sizes.getChildAt(i);
            if (item.getText().toString().startsWith("FHD    1080P@60fps")) choice = item;
        }
        choice.performClick();
        waitFor(() -> camera.getVideoSize().height == 1080 && camera.getVideoFps() == 60);
        assertEquals(3, param("CAM_VIDRES").get(0)); // 1920x1080 at 60 fps
        idle();
        assertEquals(ContextCompat.getColor(home, R.color.colorCamSelected), choice.getCurrentTextColor());
        assertEquals("FHD 1080P", ((TextView) panel.findViewById(R.id.tv_cam_video_size)).getText().toString());
    }

    @Test
    public void recordModeFromTheVideoPanel() throws Exception {
        HomePageActivity home = StandInCamera.home();
        CameraManager camera = CameraManager.getInstance();
        home.findViewById(R.id.ib_switch_cam_mode).performClick();
        waitFor(() -> camera.getCameraMode() == 1);
        View page = open(home, tab(home, R.id.img_cam_config_head_phototab), R.id.layout_selection_video_mode).getView();
        page.findViewById(R.id.img_cam_vm_delary_5).performClick();
        // the page shows the choice once the camera's answer is in, after the drone has kept it
        waitFor(() -> page.findViewById(R.id.img_cam_vm_delary_5).isSelected());
        assertEquals(5, param("CAM_DIVISOR").getInt(0)); // a time lapse of 5
        assertEquals(ContextCompat.getColor(home, R.color.colorCamSelected),
                ((TextView) page.findViewById(R.id.tv_video_mode_delay)).getCurrentTextColor());
    }

    @Test
    public void gridHistogramCentrePointThenReset() throws Exception {
        HomePageActivity home = StandInCamera.home();
        CameraManager camera = CameraManager.getInstance();
        Fragment moreTab = tab(home, R.id.img_cam_config_head_moretab);
        open(home, moreTab, R.id.layout_selection_anti_flicker).getView().findViewById(R.id.tv_flicker_50hz).performClick();
        waitFor(() -> drone.cameraParam("CAM_FLICKER") != null); // a setting the reset is to undo
        home.getSupportFragmentManager().popBackStack();
        idle();
        View more = moreTab.getView();
        more.findViewById(R.id.sw_cam_grid).performClick();
        more.findViewById(R.id.sw_cam_histogram).performClick();
        more.findViewById(R.id.sw_cam_center_point).performClick();
        idle();
        assertTrue(camera.isGridOn() && camera.isHistogramOn() && camera.isCenterPointOn());
        View grid = home.findViewById(R.id.camera_grid_line);
        View histogram = home.findViewById(R.id.view_cam_histogramview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, histogram.getVisibility());
        more.findViewById(R.id.layout_selection_reset_camera_parameters).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        button(dialog.getWindow().getDecorView(), home.getString(R.string.factory_settings_warning_confirmed)).performClick();
        waitFor(() -> !camera.isGridOn() && drone.cameraParam("CAM_FLICKER") == null); // the drone's camera is back to its defaults
        idle();
        assertEquals(false, camera.isHistogramOn() || camera.isCenterPointOn());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.GONE, histogram.getVisibility());
        assertEquals(false, ((SwitchIOS) more.findViewById(R.id.sw_cam_grid)).isSwitchOn());
    }

    @Test
    public void storageLocationFromTheMoreTab() throws Exception {
        HomePageActivity home = StandInCamera.home();
        Fragment more = tab(home, R.id.img_cam_config_head_moretab);
        TextView sdCard = open(home, more, R.id.layout_selection_storage_location).getView().findViewById(R.id.tv_sd_card);
        waitFor(sdCard::isEnabled); // the drone's card, ready
        assertEquals(ContextCompat.getColor(home, R.color.colorCamSelected), sdCard.getCurrentTextColor());
        sdCard.performClick();
        waitFor(() -> drone.cameraParam("CAM_PROPERTY") != null);
        assertTrue(new String(drone.cameraParam("CAM_PROPERTY"), StandardCharsets.US_ASCII).startsWith("storage_location=0"));
    }

    @Test
    public void gimbalPitchSliderTiltsTheGimbal() throws Exception {
        HomePageActivity home = StandInCamera.home();
        View slider = home.findViewById(R.id.pv_gimbal_seekbar);
        slide(slider, 0.9f); // the thumb stops at level once (its detent) ...
        slide(slider, 0.9f); // ... and the next drag takes it on down
        assertTrue(DeviceHelper.getInstance().getStickSender().getAux() > 2500); // well down from level (1248)
        waitFor(() -> drone.gimbalPitch() < -50);
    }

    @Test
    public void droneGoesQuietAndComesBackWithTheScreenOpen() throws Exception {
        StandInCamera.home();
        int port = drone.getPort();
        drone.stop(); // its heartbeats end: the link drops and the product is forgotten
        elapse(4000);
        waitFor(() -> !DeviceHelper.getInstance().isConnected() && !ProductManager.getInstance().isReady());
        StandInCamera.drone = new StandInDrone(port).start(); // back on the same address
        // the screen stays up while the product and its camera are found afresh
        waitFor(() -> DeviceHelper.getInstance().isConnected() && ProductManager.getInstance().isReady()
                && "V18S02".equals(ProductManager.getInstance().getCameraName()));
        waitFor(CameraManager.getInstance()::isReady);
    }

    /** A finger drag on the gimbal slider to a point of its height, then a lift. */
    private static void slide(View slider, float to) {
        long t = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f, y = slider.getHeight() * to;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View button(View root, String text) {
        if (root instanceof android.widget.Button && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets time pass on the screen's clock as it passes for the drone. */
    private static void elapse(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Opens the camera settings panel on a tab and returns the page the tab shows. */
    private static Fragment tab(HomePageActivity home, int tab) {
        ((CompoundButton) home.findViewById(R.id.ib_cam_settings)).setChecked(true);
        idle();
        FragmentManager fm = home.getSupportFragmentManager();
        fm.findFragmentByTag("CameraConfigPanelFragment").getView().findViewById(tab).performClick();
        idle();
        return fm.findFragmentById(R.id.fl_cam_config_content);
    }

    /** Taps a row of a settings tab and returns the page it opens. */
    private static Fragment open(HomePageActivity home, Fragment tab, int row) {
        tab.getView().findViewById(row).performClick();
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fl_cam_config_page);
    }

    private static int icon(TextView text) {
        return icon(text.getCompoundDrawables()[2]);
    }

    private static int icon(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static ByteBuffer param(String id) {
        return ByteBuffer.wrap(drone.cameraParam(id)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
