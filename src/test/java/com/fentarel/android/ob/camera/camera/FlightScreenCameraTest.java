package com.fentarel.android.ob.camera.camera;

import com.fentarel.android.ob.activity.RealTimeSleep;
import static com.fentarel.android.ob.camera.camera.StandInCamera.drone;
import static com.fentarel.android.ob.camera.camera.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.sdk.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The camera controls of the flight screen: capture button, photo/video switch, record. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = RealTimeSleep.class)
public class FlightScreenCameraTest {
    @After
    public void close() {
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
    public void settingsToggleOpensThePanelAndItsThreeTabs() throws Exception {
        HomePageActivity home = StandInCamera.home();
        ((CompoundButton) home.findViewById(R.id.ib_cam_settings)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = home.getSupportFragmentManager();
        CameraConfigFragment3 panel = (CameraConfigFragment3) fm.findFragmentByTag("CameraConfigFragment3");
        assertTrue(panel.isVisible());
        int[] tabs = {R.id.img_cam_config_head_cameratab, R.id.img_cam_config_head_phototab, R.id.img_cam_config_head_moretab};
        Class<?>[] pages = {CameraConfigFragment.class, CameraConfigFragment2.class, CameraConfigMoreFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            panel.getView().findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[i], fm.findFragmentById(R.id.fl_cam_config_content).getClass());
        }
    }
}
