package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.WifiChannelSettingsFragment;
import com.fentarel.android.ob.view.SpinnerResultView;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.command.TrimCommand;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Wi-Fi channel page and the "more" settings page: units, voice, map, video cache, firmware versions, reset of the drone's parameters. */
public class MoreSettingsTest extends SettingsScreen {

    @Test
    public void unitsVoiceMapAndVideoCacheAreKept() {
        Context app = RuntimeEnvironment.getApplication();
        MoreSettingsFragment more = openTab(3, MoreSettingsFragment.class);
        View view = more.getView();
        view.findViewById(R.id.radio_btn_settings_inch).performClick();
        // the flight screen shows feet at once
        assertEquals(screen.getString(R.string.unit_ft), text(screen.getWindow().getDecorView(), R.id.tv_drone_status_height_unit));
        ((SwitchIOS) view.findViewById(R.id.switch_voice_reminding)).performClick();
        ((SwitchIOS) view.findViewById(R.id.switch_use_gaode_map)).performClick();
        view.findViewById(R.id.tv_cache_capacity).performClick();
        view.findViewById(R.id.tv_16_gb).performClick();
        assertFalse(PreferenceUtils.loadBooleanWithDefault(app, "is_voice_reminding_open", true));
        assertTrue(PreferenceUtils.loadBooleanWithDefault(app, "is_gaode_map_open", false));
        assertEquals(16, PreferenceUtils.loadInt(app, "video_cache_max_capacity"));

        // closed and opened again, the page shows what was chosen
        screen.findViewById(R.id.bt_system_settings_close).performClick();
        idle();
        View again = openTab(3, MoreSettingsFragment.class).getView();
        assertTrue(((RadioButton) again.findViewById(R.id.radio_btn_settings_inch)).isChecked());
        assertFalse(((SwitchIOS) again.findViewById(R.id.switch_voice_reminding)).isSwitchOn());
        assertTrue(((SwitchIOS) again.findViewById(R.id.switch_use_gaode_map)).isSwitchOn());
        assertEquals("16 GB", text(again, R.id.tv_cache_capacity));
    }

    @Test
    public void heightOfTheFlyingDroneShownInFeetOnceSwitched() {
        assertEquals(200, IntelligentModesTest.send(new TimerRequest()));
        assertEquals(200, IntelligentModesTest.send(new RangeCommand()));
        TextView height = screen.findViewById(R.id.tv_drone_status_height);
        // the drone holds its take-off height, 2.5 m; the readout moves only in steps of 0.1 m or more,
        // so it settles on 2.5, or on 2.4 when it last read the climb at 2.4 m
        waitFor(() -> "2.5".equals(height.getText().toString()) || "2.4".equals(height.getText().toString()));
        boolean atTop = "2.5".equals(height.getText().toString());
        openTab(3, MoreSettingsFragment.class).getView().findViewById(R.id.radio_btn_settings_inch).performClick();
        assertEquals(atTop ? "8.2" : "7.9", height.getText().toString());
    }

    @Test
    public void wifiBandAndChannel() {
        View page = openTab(2, WifiChannelSettingsFragment.class).getView();
        SpinnerResultView band = page.findViewById(R.id.tv_wifi_band_spinner);
        SpinnerResultView channel = page.findViewById(R.id.tv_wifi_channel_spinner);
        // the drone picks channel 6 itself
        waitFor(() -> "6".equals(channel.getText().toString()) && band.isEnabled());
        assertEquals(screen.getString(R.string.settings_wifi_channel_auto), band.getText().toString());
        pick(band, screen.getString(R.string.settings_wifi_channel_band_5_8));
        pick(channel, "149");
        // the drone keeps it and says so: the page shows its answer
        waitFor(() -> "149".equals(drone.wifiChannel()) && "149".equals(channel.getText().toString())
                && screen.getString(R.string.settings_wifi_channel_band_5_8).equals(band.getText().toString()));
    }

    @Test
    public void flightScreenClosedRightAfterTheLinkReturnsLeavesNoCrash() throws Exception {
        openTab(2, WifiChannelSettingsFragment.class);
        // the link comes back, and the flight screen with the Wi-Fi page closes within the second
        // before the page reads the channels again
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
        controller.pause().stop().destroy();
        Thread.sleep(2000);
        // the app's crash handler wrote no log (to the app's files, with no external storage)
        assertEquals(0, screen.getFilesDir().listFiles((d, name) -> name.endsWith(".log")).length);
    }

    /** Opens the drop-down under the spinner and taps the entry with this text. */
    private static void pick(SpinnerResultView spinner, String entry) {
        spinner.performClick();
        idle();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(entry)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void firmwareVersionsPage() {
        MoreSettingsFragment more = openTab(3, MoreSettingsFragment.class);
        more.getView().findViewById(R.id.tv_settings_firmware_version).performClick();
        View page = waitShown(FirmwareInfoFragment.class).getView();
        // the drone's firmware bundle FBV_release_1.4.2_BUILD57
        waitFor(() -> "1.4.2".equals(text(page, R.id.tv_flight_control_version)));
    }

    @Test
    public void resetAllParamsOnlyOnTheGround() {
        drone.setParam("COM_LOW_BAT_ACT", 3);
        drone.setParam("RTL_RETURN_ALT2", 70);
        MoreSettingsFragment more = openTab(3, MoreSettingsFragment.class);
        View reset = more.getView().findViewById(R.id.tv_reset_all_settings_argus);

        assertEquals(200, IntelligentModesTest.send(new TimerRequest()));
        assertEquals(200, IntelligentModesTest.send(new RangeCommand()));
        waitFor(() -> DeviceHelper.getInstance().getLandedState() != 1);
        reset.performClick();
        waitFor(() -> tipsShown().contains(screen.getString(R.string.settings_reset_all_argus_land_tips)));
        assertEquals(null, ShadowDialog.getLatestDialog());

        assertEquals(200, IntelligentModesTest.send(new TrimCommand()));
        waitFor(() -> !drone.isFlying() && DeviceHelper.getInstance().getLandedState() == 1);
        reset.performClick();
        idle();
        clickDialogButton(R.string.settings_reset_all_argus_ok);
        waitFor(() -> tipsShown().contains(screen.getString(R.string.settings_reset_all_argus_complete)));
        // the drone put its parameters back to their defaults
        assertEquals(2f, drone.param("COM_LOW_BAT_ACT"), 0f);
        assertEquals(60f, drone.param("RTL_RETURN_ALT2"), 0f);
    }
}
