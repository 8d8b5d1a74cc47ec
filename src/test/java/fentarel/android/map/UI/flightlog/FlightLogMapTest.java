package fentarel.android.map.UI.flightlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import fentarel.android.map.MapView;
import fentarel.android.map.sdk.CommonCallback;
import fentarel.android.map.utils.CSConverter;
import fentarel.android.map.waypoint.POI;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", application = android.app.Application.class)
public class FlightLogMapTest {

    private static POI point(double lat, double lon) {
        POI p = new POI();
        p.setLat(lat);
        p.setLon(lon);
        return p;
    }

    @Test
    public void flightTrackIsDrawnInViewAndSnapshotted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapFlightLogDetailFragment fragment = new MapFlightLogDetailFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        List<POI> log = Arrays.asList(point(31.3111, 120.6021), point(31.3311, 120.6621), point(31.3711, 120.6821));
        fragment.showFlightTrack(log);

        AMap map = ((TextureMapView) ((ViewGroup) ((MapView) fragment.getView()).getChildAt(0)).getChildAt(0)).getMap();
        Polyline track = (Polyline) map.getMapShapes().stream().filter(s -> s instanceof Polyline).findFirst().get();
        List<LatLng> drawn = track.getPoints();
        assertEquals(3, drawn.size());
        CSConverter.LatLng last = CSConverter.wgs84ToGcj02(31.3711, 120.6821);
        assertEquals(last.longitude, drawn.get(2).longitude, 1e-9);
        assertEquals(2, map.getMapShapes().stream().filter(s -> s instanceof Marker).count());
        // the camera fits the whole track in the view
        View view = fragment.getView();
        for (LatLng p : drawn) {
            Point s = map.getProjection().toScreenLocation(p);
            assertEquals(true, s.x >= 0 && s.x <= view.getWidth() && s.y >= 0 && s.y <= view.getHeight());
        }

        Bitmap[] shot = new Bitmap[1];
        ((MapView) view).getIAdvance().snapShot(new CommonCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap data) {
                shot[0] = data;
            }
        });
        assertNotNull(shot[0]);
        assertEquals(view.getWidth(), shot[0].getWidth());
    }
}
