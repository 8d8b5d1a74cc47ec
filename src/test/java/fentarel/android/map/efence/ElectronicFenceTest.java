package fentarel.android.map.efence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fentarel.android.map.MapView;
import fentarel.android.map.sdk.CommonCallback;
import fentarel.android.map.utils.CSConverter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", application = android.app.Application.class)
public class ElectronicFenceTest {

    private static <T> T only(AMap map, Class<T> type) {
        return type.cast(map.getMapShapes().stream().filter(type::isInstance).reduce((a, b) -> {
            throw new AssertionError("more than one " + type.getSimpleName());
        }).get());
    }

    private static Marker centre(AMap map) {
        return (Marker) map.getMapShapes().stream().filter(s -> s instanceof Marker && ((Marker) s).draggable).findFirst().get();
    }

    @Test
    public void drawAndMoveTheCircleFence() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        shadowOf(Looper.getMainLooper()).idle();
        mapView.getIBase().updateDronePosition(31.31, 120.60);
        // what MapFragment.onViewCreated does with its map (MapEFenceFunImp)
        new MapEFenceFunImp() {
        }.impEFence(mapView);

        assertTrue(mapView.getIBase().isLoaded());
        IMapEFenceFunction fence = MapEFenceFunAdapter.getInstance().getIMapEFenceFunction();
        double[] moved = new double[2];
        fence.setShape(SHAPE.CIRCLE);
        fence.setShapeCircleCenter(31.31, 120.60);
        fence.setShapeCircleRadius(500);
        fence.setShapeCircleCenterChangeCallback(new CommonCallback() {
            @Override
            public void onLatLonChange(double latitude, double longitude) {
                moved[0] = latitude;
                moved[1] = longitude;
            }
        });
        fence.inEditMode();

        AMap map = ((TextureMapView) ((ViewGroup) mapView.getChildAt(0)).getChildAt(0)).getMap();
        Circle circle = only(map, Circle.class);
        CSConverter.LatLng gcj = CSConverter.wgs84ToGcj02(31.31, 120.60);
        assertEquals(gcj.latitude, circle.getCenter().latitude, 1e-9);
        assertEquals(500, circle.getRadius(), 0);
        assertTrue(circle.dashed);

        // drag the centre marker 100 px to the right
        Point p = map.getProjection().toScreenLocation(centre(map).getPosition());
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, p.x + 100, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, p.x + 100, p.y, 0));
        assertEquals(31.31, moved[0], 1e-4);
        assertTrue(moved[1] > 120.60);
        assertEquals(centre(map).getPosition().longitude, only(map, Circle.class).getCenter().longitude, 1e-9);

        fence.outEditMode();
        assertFalse(only(map, Circle.class).dashed);
        assertFalse(centre(map).visible);
    }
}
