package com.fentarel.android.ob.waypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.fentarel.android.ob.camera.camera.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fentarel.android.map.MapView;
import fentarel.android.map.R;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.WaypointUIStateViewModel;
import fentarel.android.map.waypoint.WaypointUtils;
import stubs.drone.StandInDrone;

/** Starting a mission with the stand-in drone on 127.0.0.1, as the flight screen's waypoint button does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", application = Application.class)
public class WaypointUploadTest {
    private StandInDrone drone;

    @After
    public void stopDrone() {
        if (drone != null) drone.stop();
    }

    @Test
    public void aMissionIsRefusedWhileTheDroneIsOnTheGround() throws Exception {
        drone = StandInCamera.newDrone().start();
        StandInCamera.linkTo(drone);
        WaypointFragmentHelper.registerCommandImpl();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        MapView mapView = new MapView(activity);
        root.addView(mapView);
        FrameLayout holder = new FrameLayout(activity);
        holder.setId(View.generateViewId());
        root.addView(holder);
        activity.setContentView(root);
        ViewModelProviders.of(activity).get(MapViewModel.class).getMapLiveData().setValue(mapView);
        Fragment container = WaypointUtils.getMapMarkFragment();
        activity.getSupportFragmentManager().beginTransaction().add(holder.getId(), container, "waypoint_container").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        for (int x : new int[]{100, 200}) {
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }

        activity.findViewById(R.id.start_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.cancel).performClick(); // execute without saving
        shadowOf(Looper.getMainLooper()).idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        SeekBar slider = settings.findViewById(R.id.slide_to_start_seekBar);
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        WaypointUIStateViewModel ui = ViewModelProviders.of(container).get(WaypointUIStateViewModel.class);
        assertEquals(Integer.valueOf(1), ui.getCommandStateLiveData().getValue());

        for (int i = 0; i < 500 && !Integer.valueOf(3).equals(ui.getCommandStateLiveData().getValue()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the drone answers the waypoint mode command with a refusal on the ground
        assertEquals(Integer.valueOf(3), ui.getCommandStateLiveData().getValue());
        assertTrue(settings.isShowing());
    }
}
