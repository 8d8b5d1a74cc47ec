package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.EditText;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.view.ExpSeekView;
import com.fentarel.android.ob.view.FactorySettingsItemView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.drone.StandInDrone;

/** The aircraft settings page, opened from the flight screen's settings button, against the stand-in drone. */
public class DroneSettingsTest extends SettingsScreen {
    /** The settings button tapped where it is drawn, as the panel's own controls below. */
    @Override
    protected DroneSettingsFragment openAircraftPage() {
        IntelligentModesTest.tap(screen.findViewById(R.id.ib_drone_settings));
        return waitShown(DroneSettingsFragment.class);
    }

    @Test
    public void flightLimitsSetAndReadBack() {
        DroneSettingsFragment page = openAircraftPage();
        EditText rtl = page.getView().findViewById(R.id.et_rtl_height);
        EditText limit = page.getView().findViewById(R.id.et_altitude_limit);
        waitFor(() -> "60".equals(rtl.getText().toString()) && "3".equals(limit.getText().toString()));
        // on Wi-Fi alone the drone keeps the limits under its second names, 20-80 m
        enter(limit, "70");
        waitFor(() -> drone.param("MPC_VR_ALT_M") == 70f);
        enter(rtl, "50");
        enter((EditText) page.getView().findViewById(R.id.et_max_vertical_ascent_velocity), "3");
        enter((EditText) page.getView().findViewById(R.id.et_max_vertical_descent_velocity), "2");
        enter((EditText) page.getView().findViewById(R.id.et_max_horizontal_velocity), "8");
        waitFor(() -> drone.param("RTL_RETURN_ALT2") == 50f && drone.param("MPC_Z_VEL_MAX_UP") == 3f
                && drone.param("MPC_Z_VEL_MAX_DN") == 2f && drone.param("MPC_VEL_MANUAL") == 8f);
        enter(limit, "75"); // the limit again, after the return height
        waitFor(() -> drone.param("MPC_VR_ALT_M") == 75f);
        enter(limit, "90");
        assertTrue(tipsShown().contains(screen.getString(R.string.str_warning_out_range)));
        assertEquals(75f, drone.param("MPC_VR_ALT_M"), 0f);

        // closed and opened again, the page reads the drone's values
        IntelligentModesTest.tap(screen.findViewById(R.id.bt_system_settings_close));
        DroneSettingsFragment again = openAircraftPage();
        assertTrue(again != page);
        View view = again.getView();
        waitFor(() -> "75".equals(text(view, R.id.et_altitude_limit)) && "50".equals(text(view, R.id.et_rtl_height))
                && "3".equals(text(view, R.id.et_max_vertical_ascent_velocity))
                && "2".equals(text(view, R.id.et_max_vertical_descent_velocity))
                && "8".equals(text(view, R.id.et_max_horizontal_velocity)));
    }

    @Test
    public void ledLowBatteryActionAndIpsSwitch() {
        DroneSettingsFragment page = openAircraftPage();
        View view = page.getView();
        SwitchIOS lowBattery = view.findViewById(R.id.sw_low_power_rtl);
        waitFor(lowBattery::isSwitchOn); // the drone's action 2 (land) shows as on
        lowBattery.performClick();
        IntelligentModesTest.tap(view.findViewById(R.id.rb_tail_light));
        waitFor(() -> drone.param("COM_LOW_BAT_ACT") == 0f && drone.param("COM_LED_MODE") == 2f);
        assertTrue(((RadioButton) view.findViewById(R.id.rb_tail_light)).isChecked());

        FactorySettingsItemView ips = view.findViewById(R.id.ips_mode_switch_view);
        waitFor(ips::isSwitchEnabled); // on the ground
        ips.findViewById(R.id.sw_status).performClick();
        idle();
        clickDialogButton(R.string.app_confirm); // the warning first
        waitFor(drone::isIpsForced);
        waitFor(ips::isSwitchOn); // the drone's next report shows it forced (the page's first report can come after the tap)
    }

    @Test
    @Config(shadows = PhoneGps.class)
    public void dynamicHomeFollowsThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the phone on the drone's Wi-Fi; the drone's product info is asked for below, as the
        // start page's ConnectionService does on connecting
        StandInCamera.joinDroneWifi();
        View page = openAircraftPage().getView();
        RadioButton dynamic = page.findViewById(R.id.rb_dynamic_home);
        waitFor(dynamic::isShown);
        dynamic.performClick(); // the home is set once the drone's product info is in
        ProductManager.getInstance().refreshProductInfo();
        waitFor(drone::isHomeFollowingPhone);
        // the phone's fix, with 8 satellites in view, goes to the drone
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int i = 1; i <= 8; i++) sky.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        shadowOf(gps).simulateGnssStatus(sky.build());
        Location phone = PhoneGps.fix();
        shadowOf(gps).simulateLocation(phone);
        waitFor(() -> drone.getPhoneFix() != null);
        assertEquals(22.5440, drone.getPhoneFix()[0], 1e-6);
        assertEquals(113.9430, drone.getPhoneFix()[1], 1e-6);

        page.findViewById(R.id.rb_normal_home).performClick();
        waitFor(() -> !drone.isHomeFollowingPhone());
    }

    @Test
    public void controlFeelSetAndReadBack() {
        DroneSettingsFragment page = openAircraftPage();
        page.getView().findViewById(R.id.rl_control_feel).performClick();
        ControlFeelFragment feel = waitShown(ControlFeelFragment.class);
        View view = feel.getView();
        ExpSeekView yaw = view.findViewById(R.id.sb_sensitivity_yaw);
        TextView yawValue = yaw.findViewById(R.id.tv_seekBar_current_value);
        EditText upDown = view.findViewById(R.id.et_input_top_bottom);
        // the drone's yaw rate 200 deg/s and up/down expo 0.6
        waitFor(() -> "200".equals(yawValue.getText().toString()) && upDown.getText().length() > 0);
        assertEquals(0.8, Double.parseDouble(upDown.getText().toString()), 1e-6);

        SeekBar bar = yaw.findViewById(R.id.sb_seekBar);
        bar.setProgress(90); // dragged to 120 deg/s
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        enter(upDown, "0.75");
        waitFor(() -> drone.param("MC_YAWRATE_MAX") == 120f && Math.abs(drone.param("MPC_Z_MAN_EXPO") - 0.5f) < 1e-6);
        assertEquals("120", yawValue.getText().toString());
        enter(upDown, "1.5");
        assertTrue(tipsShown().contains(screen.getString(R.string.str_warning_out_range)));
    }

    @Test
    public void noFlyZoneUnlocksWithItsKey() throws Exception {
        DroneSettingsFragment page = openAircraftPage();
        page.getView().findViewById(R.id.rl_no_fly_zone).performClick();
        NoFlyZoneFragment zone = waitShown(NoFlyZoneFragment.class);
        View view = zone.getView();
        waitFor(() -> screen.getString(R.string.locked).equals(text(view, R.id.tv_unlock_status)));
        EditText key = view.findViewById(R.id.et_the_ban_key);
        key.setText("0123456789abcdef0123456789abcdef");
        view.findViewById(R.id.btn_unblock_zone).performClick();
        waitFor(() -> tipsShown().contains(screen.getString(R.string.unlocked_key_incorrect)));
        key.setText(StandInDrone.ZONE_KEY);
        view.findViewById(R.id.btn_unblock_zone).performClick();
        waitFor(() -> tipsShown().contains(screen.getString(R.string.unlocking_success_tips)));

        // back, and in again: the drone reports the zone unlocked
        view.findViewById(R.id.iv_no_fly_back).performClick();
        idle();
        pastDoubleTapGuard();
        page.getView().findViewById(R.id.rl_no_fly_zone).performClick();
        waitFor(() -> shown(NoFlyZoneFragment.class) != zone && shown(NoFlyZoneFragment.class) != null
                && shown(NoFlyZoneFragment.class).getView() != null);
        View again = shown(NoFlyZoneFragment.class).getView();
        waitFor(() -> screen.getString(R.string.has_unlock).equals(text(again, R.id.tv_unlock_status)));
        assertTrue(!again.findViewById(R.id.et_the_ban_key).isEnabled());
    }

    @Test
    public void noFlyZoneAnswerAfterTheFlightScreenClosed() throws Exception {
        openAircraftPage().getView().findViewById(R.id.rl_no_fly_zone).performClick();
        View view = waitShown(NoFlyZoneFragment.class).getView();
        waitFor(() -> screen.getString(R.string.locked).equals(text(view, R.id.tv_unlock_status)));
        ((EditText) view.findViewById(R.id.et_the_ban_key)).setText("0123456789abcdef0123456789abcdef");
        view.findViewById(R.id.btn_unblock_zone).performClick();
        controller.pause().stop().destroy(); // the flight screen closes before the drone's answer is taken
        Thread.sleep(1000);
        idle(); // the answer comes in, and is taken without a crash
    }
}
