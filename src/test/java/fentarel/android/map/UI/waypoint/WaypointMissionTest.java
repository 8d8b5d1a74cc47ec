package fentarel.android.map.UI.waypoint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fentarel.android.map.MapView;
import fentarel.android.map.R;
import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.waypoint.WaypointTaskViewModel;
import fentarel.android.map.waypoint.WaypointUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", application = android.app.Application.class)
public class WaypointMissionTest {
    private FragmentActivity activity;
    private FrameLayout root;
    private WaypointTaskViewModel task;

    /** The map and the waypoint container as the flight screen joins them (MapFragment, WaypointFragmentHelper). */
    @Before
    public void openWaypointEditor() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        root = new FrameLayout(activity);
        MapView mapView = new MapView(activity);
        root.addView(mapView);
        FrameLayout holder = new FrameLayout(activity);
        holder.setId(View.generateViewId());
        root.addView(holder);
        activity.setContentView(root);
        mapView.getIBase().addLifecycleObserver(activity.getLifecycle());
        ViewModelProviders.of(activity).get(MapViewModel.class).getMapLiveData().setValue(mapView);
        activity.getSupportFragmentManager().beginTransaction()
                .add(holder.getId(), WaypointUtils.getMapMarkFragment(), "waypoint_container").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        task = ViewModelProviders.of(activity.getSupportFragmentManager().findFragmentByTag("waypoint_container"))
                .get(WaypointTaskViewModel.class);
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingTheMapAddsWaypoints() {
        tap(100, 100);
        tap(200, 150);
        assertEquals(2, task.getWaypointList().size());
        TextView sum = activity.findViewById(R.id.waypoint_sum_num);
        assertEquals("2", sum.getText().toString());
    }
}
