package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import mapstub.MapEngine;
import mapstub.MapSurface;

/**
 * The geofence panel against the stand-in drone. A class of its own: the built fence keeps the
 * app's link busy for some seconds after its screen is gone, which a following test would race.
 */
public class GeofenceTest extends SettingsScreen {

    @Test
    public void geofenceCircleBuiltOnTheDrone() {
        // what the map's fence button sends once the drone is located
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.fentarel.android.action.OPEN_ELECTRONIC_FENCE_UI"));
        View page = waitShown(ElectronicFenceFragment.class).getView();
        SeekBar height = page.findViewById(R.id.sb_eletronic_fence_setting_height);
        // the height starts from the drone's altitude limit (3 m), held at the panel's lowest, 20 m
        waitFor(() -> height.getProgress() == 0);
        SeekBar radius = page.findViewById(R.id.sb_eletronic_fence_setting_radius);
        radius.setProgress(80); // 100 m
        TextView build = page.findViewById(R.id.bt_eletronic_fence_build);
        build.performClick();
        waitFor(() -> screen.getString(R.string.action_end).equals(build.getText().toString()));
        // the drone takes the fence's action and its height (20 m) as the altitude limit
        waitFor(() -> drone.param("GF_ACTION") == 2f && drone.param("MPC_VR_ALT_M") == 20f);
        assertEquals(100f, drone.missionParam1(), 0f); // the circle's radius
        assertTrue(screen.mapFragment.isMapReady()); // the map holds the built fence
        // the link drops a moment and comes back: the map draws the fence the drone keeps
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ViewGroup map = screen.mapFragment.getView().findViewById(R.id.mapView);
        List<MapEngine.Shape> shapes = ((MapSurface) ((ViewGroup) map.getChildAt(0)).getChildAt(0)).engine.shapes;
        waitFor(() -> shapes.stream().anyMatch(s -> s instanceof MapEngine.CircleShape));
        MapEngine.CircleShape fence = (MapEngine.CircleShape) shapes.stream().filter(s -> s instanceof MapEngine.CircleShape).findFirst().get();
        assertEquals(100, fence.radius, 0);
        assertEquals(drone.position()[0], fence.lat, 0.01); // round the drone (the map shifts it in China)
        assertEquals(drone.position()[1], fence.lon, 0.01);
    }
}
