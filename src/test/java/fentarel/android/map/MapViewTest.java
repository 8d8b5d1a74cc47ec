package fentarel.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.BitSet;

import fentarel.android.map.sdk.IBase;
import fentarel.android.map.utils.CSConverter;

/** The map as MapFragment and FindDroneFragment feed it: positions from telemetry and the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", application = android.app.Application.class)
public class MapViewTest {
    private MapView mapView;
    private AMap map;

    @Before
    public void showMap() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.getIBase().addLifecycleObserver(activity.getLifecycle());
        shadowOf(Looper.getMainLooper()).idle();
        map = ((TextureMapView) ((ViewGroup) mapView.getChildAt(0)).getChildAt(0)).getMap();
    }

    private LatLng centre() {
        return map.getCameraPosition().target;
    }

    @Test
    public void followsTheDroneUntilTheUserMovesTheMap() {
        IBase base = mapView.getIBase();
        base.updateBackPointPosition(31.31, 120.60);
        base.updateDronePosition(31.31, 120.60);
        base.updateRCPosition(31.3101, 120.6001);
        assertEquals(3, map.getMapShapes().stream().filter(s -> s instanceof Marker).count());
        assertEquals(Constant.CenterPointType.DRONE, base.getCenterPointType());

        // the drone flies north in telemetry steps of about 55 m; the map keeps it near the centre
        for (int i = 1; i <= 20; i++)
            base.updateDronePosition(31.31 + 0.0005 * i, 120.60);
        android.graphics.Point drone = map.getProjection().toScreenLocation(new LatLng(
                CSConverter.wgs84ToGcj02(31.32, 120.60).latitude, CSConverter.wgs84ToGcj02(31.32, 120.60).longitude));
        assertTrue(Math.abs(drone.y - mapView.getHeight() / 2) < 2 * fentarel.android.map.utils.MapCameraUtils.PADDING);

        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 200, 0));
        for (int i = 1; i <= 5; i++)
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 400 - 30 * i, 200, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 250, 200, 0));
        assertEquals(Constant.CenterPointType.NONE, base.getCenterPointType());
        LatLng panned = centre();
        base.updateDronePosition(31.35, 120.65);
        assertEquals(panned.longitude, centre().longitude, 1e-12);

        base.centerBackPoint();
        assertEquals(Constant.CenterPointType.HOME, base.getCenterPointType());
    }

    @Test
    public void compassFollowsTheBearingAndResets() {
        android.view.View compass = new android.view.View(mapView.getContext());
        mapView.setCompassView(compass);
        map.animateCamera(com.amap.api.maps.CameraUpdateFactory.changeBearing(30)); // a two-finger turn
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-30f, compass.getRotation(), 0);
        mapView.resetCompass();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, map.getCameraPosition().bearing, 0);
        assertEquals(0f, compass.getRotation(), 0);
    }

    @Test
    public void findDroneModeDrawsTheTetherToThePhone() {
        BitSet findDrone = new BitSet(8);
        findDrone.set(3);
        mapView.getIBase().init(findDrone);
        mapView.getIBase().updateDronePosition(31.31, 120.60);
        mapView.getIBase().updateRCPosition(31.32, 120.62);
        mapView.getIBase().updateRCPosition(31.33, 120.62);
        Polyline[] lines = map.getMapShapes().stream().filter(s -> s instanceof Polyline).toArray(Polyline[]::new);
        assertEquals(1, lines.length);
        CSConverter.LatLng phone = CSConverter.wgs84ToGcj02(31.33, 120.62);
        assertEquals(phone.latitude, lines[0].getPoints().get(1).latitude, 1e-9);

        mapView.getIBase().centerRC();
        assertTrue(map.getCameraPosition().zoom < 17);
        assertEquals(Constant.CenterPointType.RC, mapView.getIBase().getCenterPointType());
    }
}
