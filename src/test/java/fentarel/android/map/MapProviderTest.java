package fentarel.android.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fentarel.android.map.sdk.MapViewModel;
import fentarel.android.map.utils.CSConverter;
import fentarel.android.map.waypoint.WaypointUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", application = android.app.Application.class)
public class MapProviderTest {
    private FragmentActivity activity;

    @Before
    public void installGooglePackages() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (String name : new String[]{"com.google.android.apps.maps", "com.android.vending", "com.google.android.gms"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void theGaodeSettingPicksAMapOverGoogle() {
        activity.getSharedPreferences("V18S", Context.MODE_PRIVATE).edit().putBoolean("is_gaode_map_open", true).commit();
        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mapView.getMapProvider());
    }

    @Test
    public void googleMapPlacesACoordinateWaypointWithTheCorrectionOn() {
        activity.getSharedPreferences("V18S", Context.MODE_PRIVATE).edit().putBoolean("is_coordinate_correct_open", true).commit();
        FrameLayout root = new FrameLayout(activity);
        MapView mapView = new MapView(activity);
        assertEquals(2, mapView.getMapProvider());
        root.addView(mapView);
        FrameLayout holder = new FrameLayout(activity);
        holder.setId(View.generateViewId());
        root.addView(holder);
        activity.setContentView(root);
        mapView.getIBase().addLifecycleObserver(activity.getLifecycle());
        shadowOf(Looper.getMainLooper()).idle();
        ViewModelProviders.of(activity).get(MapViewModel.class).getMapLiveData().setValue(mapView);
        Fragment container = WaypointUtils.getMapMarkFragment();
        activity.getSupportFragmentManager().beginTransaction().add(holder.getId(), container, "waypoint_container").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.bt_add_point).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_latitude)).setText("31.31");
        ((EditText) dialog.findViewById(R.id.et_longitude)).setText("120.6");
        dialog.findViewById(R.id.bt_gps_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        com.google.android.gms.maps.MapView google = (com.google.android.gms.maps.MapView) ((ViewGroup) mapView.getChildAt(0)).getChildAt(0);
        Marker marker = (Marker) google.engine.shapes.stream().filter(s -> s instanceof Marker).findFirst().get();
        CSConverter.LatLng shifted = CSConverter.wgs84ToGcj02(31.31, 120.6);
        assertEquals(shifted.latitude, marker.getPosition().latitude, 1e-9);
        assertEquals(shifted.longitude, marker.getPosition().longitude, 1e-9);
    }
}
