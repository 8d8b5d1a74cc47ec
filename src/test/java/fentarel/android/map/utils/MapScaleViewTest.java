package fentarel.android.map.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fentarel.android.map.MapView;
import fentarel.android.map.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", application = android.app.Application.class)
public class MapScaleViewTest {

    /** The label the scale bar draws after the map has centred on a drone, with the RC some way off. */
    private String scaleLabel(int unit, double rcLat) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSharedPreferences("configs", Context.MODE_PRIVATE).edit().putInt("unite_setting_mode_key", unit).commit();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        shadowOf(Looper.getMainLooper()).idle();
        mapView.getIBase().updateDronePosition(31.31, 120.60);
        mapView.getIBase().updateRCPosition(rcLat, 120.60);
        mapView.getIBase().centerRC();
        MapScaleView scale = mapView.findViewById(R.id.mapScaleView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(scale.getWidth(), scale.getHeight(), Bitmap.Config.ARGB_8888));
        scale.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    @Test
    public void metresAndFeet() {
        // zoom 18.7 there: 0.3146 m a pixel, and the bar is 120 px wide, so it spans 48 to 120 px
        assertEquals("20m", scaleLabel(0, 31.3105));
        assertEquals("50ft", scaleLabel(1, 31.3105));
    }

    @Test
    public void milesLabelMatchesTheBarInFeet() {
        // zoom 7.46 there: 735.7 m a pixel; 200000 ft take 83 px, and are 37.88 miles
        assertEquals("37.9mi", scaleLabel(1, 32.5));
    }
}
