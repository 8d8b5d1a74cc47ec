package fentarel.android.map.UI.waypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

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
    private MapView mapView;
    private WaypointTaskViewModel task;

    /** The map in the activity, as MapFragment puts it there and into the activity's MapViewModel. */
    @Before
    public void showMap() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        root = new FrameLayout(activity);
        mapView = new MapView(activity);
        root.addView(mapView);
        activity.setContentView(root);
        mapView.getIBase().addLifecycleObserver(activity.getLifecycle());
        ViewModelProviders.of(activity).get(MapViewModel.class).getMapLiveData().setValue(mapView);
        idle();
    }

    /** Opens the waypoint feature over the map as the flight screen does (WaypointFragmentHelper). */
    private void openWaypoints(Fragment container) {
        FrameLayout holder = new FrameLayout(activity);
        holder.setId(View.generateViewId());
        root.addView(holder);
        activity.getSupportFragmentManager().beginTransaction().add(holder.getId(), container, "waypoint_container").commitNow();
        idle();
        task = ViewModelProviders.of(container).get(WaypointTaskViewModel.class);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room answers on its executor thread; waits for it while the main looper runs. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private long markersOnMap() {
        TextureMapView map = (TextureMapView) ((ViewGroup) mapView.getChildAt(0)).getChildAt(0);
        return map.getMap().getMapShapes().stream().filter(s -> s instanceof Marker).count();
    }

    @Test
    public void tappingTheMapAddsWaypoints() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        tap(100, 100);
        tap(200, 150);
        assertEquals(2, task.getWaypointList().size());
        assertEquals(2, markersOnMap());
        TextView sum = activity.findViewById(R.id.waypoint_sum_num);
        assertEquals("2", sum.getText().toString());
    }

    @Test
    public void editHeightActionAndDelete() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        tap(100, 100);
        tap(200, 150);
        tap(300, 200);
        click(R.id.last_point_button);
        assertEquals("2", ((TextView) activity.findViewById(R.id.current_index_text)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.speed_seekBar)).setProgress(380);
        ((Spinner) activity.findViewById(R.id.action_spinner)).setSelection(1);
        idle();
        assertEquals(40f, task.getWaypointList().get(1).getHeight(), 0.01);
        assertEquals(1, task.getWaypointList().get(1).getAction());

        click(R.id.del_button);
        assertEquals(2, task.getWaypointList().size());
        assertEquals(2, markersOnMap());
        assertEquals(1, task.getWaypointList().get(1).getIndex());
    }

    @Test
    public void saveTaskToRoomAndLoadItBack() throws Exception {
        openWaypoints(WaypointUtils.getManageFragment());
        click(R.id.new_task_button);
        tap(100, 100);
        tap(200, 150);
        click(R.id.textView);
        ((EditText) activity.findViewById(R.id.editText)).setText("Bridge");
        click(R.id.ok);
        click(R.id.back_button);
        RecyclerView list = activity.findViewById(R.id.waypoint_list_view);
        await(() -> list.getChildCount() == 1);
        assertEquals("Bridge", ((TextView) list.getChildAt(0).findViewById(R.id.task_name_text)).getText().toString());

        click(R.id.exit_button);
        openWaypoints(WaypointUtils.getManageFragment());
        RecyclerView reopened = activity.findViewById(R.id.waypoint_list_view);
        await(() -> reopened.getChildCount() == 1);
        reopened.getChildAt(0).findViewById(R.id.task_info_container).performClick();
        await(() -> task.getWaypointList().size() == 2);
        idle();
        assertEquals(2, markersOnMap());
        assertEquals("Bridge", task.getTaskNameLiveData().getValue());
    }
}
