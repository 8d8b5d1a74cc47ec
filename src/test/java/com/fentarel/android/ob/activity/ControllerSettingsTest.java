package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.support.v4.content.LocalBroadcastManager;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.CalibrateCompleteFragment;
import com.fentarel.android.ob.activity.fragment.CalibrateProgressFragment;
import com.fentarel.android.ob.activity.fragment.CalibrationFragment;
import com.fentarel.android.ob.activity.fragment.ControllerConnectFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.FactorySettingsItemView;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.control.ControlChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/** The controller settings with the stand-in remote controller plugged in, linked to the stand-in drone. */
@Config(shadows = AccessoryUsbManager.class)
public class ControllerSettingsTest extends SettingsScreen {
    private final RemoteController rc = new RemoteController();

    @Before
    public void plugIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        rc.linkDrone(drone.getPort());
        AccessoryUsbManager.controller = rc;
        UsbManager usb = app.getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("Fentarel", "RC", "remote controller", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.usb.accessory.action.ATTACH"));
        waitFor(() -> UsbControllerHelper.getInstance().isConnected());
    }

    @After
    public void unplug() throws Exception {
        UsbControllerHelper.getInstance().release();
        ControlChannel.stop();
        RequestRouter.setFlag(false);
        rc.detach();
    }

    @Test
    public void stickModeGoesToTheController() {
        View page = openTab(1, ControllerSettingsFragment.class).getView();
        page.findViewById(R.id.radio_btn_mode_us).performClick();
        waitFor(() -> rc.channelMap[0] == 2);
        assertArrayEquals(new byte[]{2, 3, 0, 1, 6, -1, -1, -1}, rc.channelMap);
        waitFor(() -> ((RadioButton) page.findViewById(R.id.radio_btn_mode_us)).isChecked());
    }

    @Test
    public void wheelAndCustomKey() throws Exception {
        // the flight screen opened again now that the app's drone service is bound, as after the
        // start page: it then hears the controller's keys
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        screen = controller.get();
        idle();
        View page = openTab(1, ControllerSettingsFragment.class).getView();
        page.findViewById(R.id.rb_wheel_iso).performClick();
        assertEquals(2, PreferenceUtils.getInt("controller wheel right key", 0));
        // the custom key set to switch map and camera: a press on the controller swaps them
        page.findViewById(R.id.rb_custom_map).performClick();
        boolean mapInFront = HomePageActivity.debugEnabled;
        rc.sendHardwareEvent(4, 0);
        waitFor(() -> HomePageActivity.debugEnabled != mapInFront);
    }

    @Test
    public void manualModeWithTheController() {
        DroneSettingsFragment aircraft = openAircraftPage();
        FactorySettingsItemView manual = aircraft.getView().findViewById(R.id.manual_mode_switch_view);
        waitFor(manual::isSwitchEnabled); // on the ground, with the controller
        manual.findViewById(R.id.sw_status).performClick();
        idle();
        clickDialogButton(R.string.app_confirm);
        waitFor(drone::isManualForced);
        manual.setSwitchChecked(false);
        waitFor(manual::isSwitchOn); // as the drone reports it
    }

    @Test
    public void pairTheControllerWithACamera() {
        rc.cameras.put("V18S_A1", new RemoteController.Camera("V18S_A1", "12345678", "2.1.0", "SN-A1", 2, 5745, -40));
        View settings = openTab(1, ControllerSettingsFragment.class).getView();
        settings.findViewById(R.id.rl_controller_bind_flight).performClick();
        View page = waitShown(ControllerConnectFragment.class).getView();
        page.findViewById(R.id.rl_repeat_search).performClick();
        ListView cameras = page.findViewById(R.id.lv_drone_serial_number);
        waitFor(() -> cameras.getAdapter() != null && cameras.getAdapter().getCount() == 1);
        cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
        idle();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) findFirst(password.getWindow().getDecorView(), EditText.class)).setText("12345678");
        clickDialogButton(R.string.app_connect);
        waitFor(() -> rc.boundCamera != null && page.findViewById(R.id.tv_drone_serial_num).isShown());
        assertEquals("V18S_A1", rc.boundCamera.ssid);
    }

    @Test
    public void stickCalibrationRunsToItsEnd() {
        View page = openStickCalibration();
        Button next = page.findViewById(R.id.btn_calibration_next);
        waitFor(() -> "0%".equals(text(page, R.id.tv_leftWheel_left))); // the controller's readings shown
        next.performClick(); // sticks at rest: the controller enters calibration
        waitFor(() -> rc.calibrating && !next.isEnabled() && screen.getString(R.string.settings_rocker_calibration_completed)
                .equals(next.getText().toString()));
        // each stick and the wheel pushed to one end and then the other
        rc.moveSticks(1, 1, 1, 1, 1);
        waitFor(() -> "100%".equals(text(page, R.id.tv_topRocker_value)) && "100%".equals(text(page, R.id.tv_leftRocker_value))
                && "100%".equals(text(page, R.id.tv_right_topRocker_value))
                && "100%".equals(text(page, R.id.tv_right_leftRocker_value))
                && "100%".equals(text(page, R.id.tv_leftWheel_right)));
        rc.moveSticks(-1, -1, -1, -1, -1);
        waitFor(next::isEnabled);
        next.performClick();
        waitShown(CalibrateCompleteFragment.class);
        assertTrue(rc.calibrated && !rc.calibrating);
    }

    @Test
    public void stickCalibrationPushedDownHalfwayAsksFirst() {
        View page = openStickCalibration();
        Button next = page.findViewById(R.id.btn_calibration_next);
        waitFor(() -> "0%".equals(text(page, R.id.tv_leftWheel_left)));
        next.performClick();
        waitFor(() -> rc.calibrating && !next.isEnabled());
        rc.moveSticks(1, 1, 1, 1, 1);
        waitFor(() -> "100%".equals(text(page, R.id.tv_leftWheel_right)));
        rc.moveSticks(-0.5, -0.5, -0.5, -0.5, -0.5); // each stick and the wheel only half way to the other end
        waitFor(next::isEnabled);
        next.performClick();
        idle();
        clickDialogButton(R.string.settings_rocker_calibrate_again);
        assertTrue(rc.calibrating && !rc.calibrated && !next.isEnabled());
    }

    /** Opens the stick calibration page from the controller settings. */
    private View openStickCalibration() {
        // the page refuses while a drone is connected: the drone, linked through the controller, is switched off
        waitFor(() -> DeviceHelper.getInstance().getConnectionMode() == 2);
        drone.stop();
        waitFor(() -> { // the link is lost 3 s after the last heartbeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return !DeviceHelper.getInstance().isConnected();
        });
        View settings = openTab(1, ControllerSettingsFragment.class).getView();
        settings.findViewById(R.id.rl_controller_calibration).performClick();
        waitShown(CalibrationFragment.class).getView().findViewById(R.id.btn_start_calibration).performClick();
        return waitShown(CalibrateProgressFragment.class).getView();
    }

    private static View findFirst(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
