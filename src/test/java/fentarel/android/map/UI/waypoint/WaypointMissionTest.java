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
    private org.robolectric.android.controller.ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private FrameLayout root;
    private MapView mapView;
    private WaypointTaskViewModel task;

    /** The map in the activity, as MapFragment puts it there and into the activity's MapViewModel. */
    @Before
    public void showMap() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        root = new FrameLayout(activity);
        mapView = new MapView(activity);
        root.addView(mapView);
        activity.setContentView(root);
        mapView.getIBase().addLifecycleObserver(activity.getLifecycle());
        ViewModelProviders.of(activity).get(MapViewModel.class).getMapLiveData().setValue(mapView);
        idle();
    }

    /** The database is an app-wide singleton; each test starts with a new app, so with a new one. */
    @org.junit.After
    public void closeDatabase() throws Exception {
        java.lang.reflect.Field instance = fentarel.android.map.waypoint.WaypointTaskDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((fentarel.android.map.waypoint.WaypointTaskDatabase) instance.get(null)).close();
        instance.set(null, null);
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

    /** Opens the add-point dialog from its button and types a latitude and a longitude. */
    private android.app.Dialog addPointDialog(String latitude, String longitude) {
        click(R.id.bt_add_point);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_latitude)).setText(latitude);
        ((EditText) dialog.findViewById(R.id.et_longitude)).setText(longitude);
        return dialog;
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
    public void addWaypointsByGpsAndUtmCoordinates() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        android.app.Dialog dialog = addPointDialog("45.1234567", "3.0");
        dialog.findViewById(R.id.bt_gps_add).performClick();
        idle();
        assertEquals(1, task.getWaypointList().size());
        assertEquals(45.1234567, task.getWaypointList().get(0).getMapLatitude(), 1e-9);

        dialog = addPointDialog("45", "3");
        ((android.widget.RadioButton) dialog.findViewById(R.id.rb_utm)).setChecked(true);
        // 45 N on the central meridian of zone 31: 0.9996 times the meridian arc of 4984944.38 m
        assertEquals(4982950.4, Double.parseDouble(((EditText) dialog.findViewById(R.id.et_northing)).getText().toString()), 0.1);
        assertEquals(500000, Double.parseDouble(((EditText) dialog.findViewById(R.id.et_easting)).getText().toString()), 0.001);
        assertEquals("31", ((EditText) dialog.findViewById(R.id.et_utm_zone)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_easting)).setText("600000");
        dialog.findViewById(R.id.bt_utm_add).performClick();
        idle();
        assertEquals(2, task.getWaypointList().size());
        assertEquals(44.993, task.getWaypointList().get(1).getMapLatitude(), 0.001);
        assertEquals(4.27, task.getWaypointList().get(1).getMapLongitude(), 0.01);
    }

    @Test
    public void switchingTheCoordinateTypeWithAHalfTypedNumber() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        android.app.Dialog dialog = addPointDialog("-", "3");
        dialog.findViewById(R.id.rb_utm).performClick();
        idle();
        assertEquals(1, ((android.widget.ViewSwitcher) dialog.findViewById(R.id.vs_location_type)).getDisplayedChild());
        assertEquals("", ((EditText) dialog.findViewById(R.id.et_easting)).getText().toString());
    }

    @Test
    public void addingAHalfTypedNumberAddsNoWaypoint() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        android.app.Dialog dialog = addPointDialog(".", "3");
        dialog.findViewById(R.id.bt_gps_add).performClick();
        idle();
        ((EditText) dialog.findViewById(R.id.et_latitude)).setText("");
        dialog.findViewById(R.id.rb_utm).performClick();
        ((EditText) dialog.findViewById(R.id.et_utm_zone)).setText("31");
        ((EditText) dialog.findViewById(R.id.et_easting)).setText(".");
        ((EditText) dialog.findViewById(R.id.et_northing)).setText("4982950");
        dialog.findViewById(R.id.bt_utm_add).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(0, task.getWaypointList().size());
    }

    @Test
    public void addAWaypointAtTheDronesPosition() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        // what DeviceHelper hands on from the drone's telemetry
        fentarel.android.map.location.DroneParamMonitor drone = fentarel.android.map.location.DroneParamMonitor.getInstance();
        drone.updateConnectionType(2);
        drone.updateDronePosition(45.5, 3.25);
        drone.updateDroneAltitude(35f);
        click(R.id.bt_add_drone_point);
        drone.resetDroneLocation();
        drone.updateConnectionType(0);
        assertEquals(1, task.getWaypointList().size());
        assertEquals(45.5, task.getWaypointList().get(0).getMapLatitude(), 1e-9);
        assertEquals(35f, task.getWaypointList().get(0).getHeight(), 0);
        assertEquals(1, markersOnMap());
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
    public void placeAndDeletePoiThenDragAWaypoint() throws InterruptedException {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        tap(100, 100);
        ((android.widget.RadioButton) activity.findViewById(R.id.waypoint_put_1)).setChecked(true);
        idle();
        tap(300, 200);
        fentarel.android.map.waypoint.POI poi = task.getPoiLiveData().getValue();
        TextureMapView map = (TextureMapView) ((ViewGroup) mapView.getChildAt(0)).getChildAt(0);
        com.amap.api.maps.model.LatLng at = map.getMap().getProjection().fromScreenLocation(new android.graphics.Point(300, 200));
        fentarel.android.map.utils.CSConverter.LatLng gps = fentarel.android.map.utils.CSConverter.gcj02ToWgs84(at.latitude, at.longitude);
        assertEquals(gps.latitude, poi.getMapLatitude(), 1e-9);
        assertEquals(2, markersOnMap());
        click(R.id.del_button);
        assertEquals(null, task.getPoiLiveData().getValue());
        assertEquals(1, markersOnMap());

        // back to waypoints: press on the waypoint's icon and drag it
        ((android.widget.RadioButton) activity.findViewById(R.id.waypoint_put_0)).setChecked(true);
        idle();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 95, 0));
        Thread.sleep(150); // the drag starts 100 ms after the press (wall clock)
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 250, 250, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 250, 250, 0));
        idle();
        at = map.getMap().getProjection().fromScreenLocation(new android.graphics.Point(250, 250));
        gps = fentarel.android.map.utils.CSConverter.gcj02ToWgs84(at.latitude, at.longitude);
        assertEquals(gps.longitude, task.getWaypointList().get(0).getMapLongitude(), 1e-9);
        assertEquals(1, task.getWaypointList().size());
    }

    @Test
    public void draggingAWaypointUpdatesTheRouteDistance() throws InterruptedException {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        tap(100, 100);
        tap(300, 100);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 95, 0));
        Thread.sleep(150); // the drag starts 100 ms after the press (wall clock)
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 200, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 200, 100, 0));
        idle();
        fentarel.android.map.waypoint.Waypoint a = task.getWaypointList().get(0), b = task.getWaypointList().get(1);
        float metres = fentarel.android.map.utils.MapUtils.calculateLineDistance(a.getMapLatitude(), a.getMapLongitude(), b.getMapLatitude(), b.getMapLongitude());
        assertEquals((int) metres + "", ((TextView) activity.findViewById(R.id.waypoint_sum_distance)).getText().toString());
    }

    @Test
    public void deletingTheLastWaypointClearsTheMapAndShowsTheHint() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        tap(100, 100);
        click(R.id.del_button);
        assertEquals(0, task.getWaypointList().size());
        assertEquals(0, markersOnMap());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.waypoint_put_1).getVisibility());
    }

    @Test
    public void closingTheAppWhileTheSavePromptIsUp() {
        openWaypoints(WaypointUtils.getMapMarkFragment());
        tap(100, 100);
        click(R.id.exit_button); // unsaved: the save prompt comes up first
        assertTrue(activity.findViewById(R.id.ok) != null);
        controller.pause().stop().destroy(); // the prompt goes with the screen; no exit runs
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void aSecondTaskUnderATakenNameIsNotSaved() throws Exception {
        openWaypoints(WaypointUtils.getManageFragment());
        click(R.id.new_task_button);
        tap(100, 100);
        click(R.id.textView);
        ((EditText) activity.findViewById(R.id.editText)).setText("Bridge");
        click(R.id.ok);
        click(R.id.back_button);
        RecyclerView list = activity.findViewById(R.id.waypoint_list_view);
        await(() -> list.getChildCount() == 1);

        click(R.id.new_task_button);
        tap(200, 100);
        click(R.id.textView);
        ((EditText) activity.findViewById(R.id.editText)).setText("Bridge");
        click(R.id.ok);
        TextView hint = activity.findViewById(R.id.hint_textView);
        assertEquals(activity.getString(R.string.drone_waypoint_same_waypoint_name_tip), hint.getText().toString());
        assertEquals(1, task.getWaypointList().size());
        assertEquals(null, task.getUuid());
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

    @Test
    public void deleteRemovesTheClickedTaskNotTheLoadedOne() throws Exception {
        openWaypoints(WaypointUtils.getManageFragment());
        for (String name : new String[]{"Bridge", "Tower"}) {
            click(R.id.new_task_button);
            tap(100, 100);
            tap(200, 150);
            click(R.id.textView);
            ((EditText) activity.findViewById(R.id.editText)).setText(name);
            click(R.id.ok);
            click(R.id.back_button);
        }
        RecyclerView list = activity.findViewById(R.id.waypoint_list_view);
        await(() -> list.getChildCount() == 2);
        View bridge = rowNamed(list, "Bridge"), tower = rowNamed(list, "Tower");
        tower.findViewById(R.id.task_info_container).performClick(); // loads Tower
        await(() -> "Tower".equals(task.getTaskNameLiveData().getValue()));
        bridge.findViewById(R.id.waypoint_menu_del_button).performClick();
        idle();

        click(R.id.exit_button);
        openWaypoints(WaypointUtils.getManageFragment());
        RecyclerView reopened = activity.findViewById(R.id.waypoint_list_view);
        await(() -> reopened.getChildCount() == 1);
        assertTrue(rowNamed(reopened, "Tower") != null);
    }

    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.task_name_text)).getText().toString())) return row;
        }
        return null;
    }
}
