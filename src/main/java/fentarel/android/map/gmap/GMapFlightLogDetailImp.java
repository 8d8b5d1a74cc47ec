package fentarel.android.map.gmap;

import android.arch.lifecycle.n;
import android.arch.lifecycle.o;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.e;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.Constant;
import fentarel.android.map.R;
import fentarel.android.map.flightlog.IMapFlightLogDetail;
import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;

/**
 * Shows a flight track as a line, with the home marker at the first point and the drone marker at
 * the last. Drawing waits until the LiveData supplies a map.
 */
public class GMapFlightLogDetailImp implements o<c_2>, IMapFlightLogDetail {

    c_2 map;
    n<c_2> mapLiveData;
    e polyline;
    d droneMarker, homeMarker;
    MarkerOptions homeMarkerOptions = new MarkerOptions();
    MarkerOptions droneMarkerOptions = new MarkerOptions();
    List<LatLng> trackLatLngList = new ArrayList<>();
    int padding;

    public GMapFlightLogDetailImp(n<c_2> mapLiveData) {
        this.mapLiveData = mapLiveData;
        // The map may still be null here. The observer below delivers it later, and onChanged
        // removes itself after the first non-null map.
        this.map = mapLiveData.getValue();
        homeMarkerOptions.a(false);
        homeMarkerOptions.a(GMapBitmapDescriptorFactory.fromResource(R.drawable.map_flightlog_home));
        homeMarkerOptions.a(0.5f, 1.0f);
        homeMarkerOptions.a(996.0F);
        droneMarkerOptions.a(false);
        droneMarkerOptions.a(GMapBitmapDescriptorFactory.fromResource(R.drawable.map_drone_position));
        droneMarkerOptions.a(0.5f, 0.5f);
        droneMarkerOptions.a(996.0F);
        // Edge margin used when fitting the camera to the track bounds.
        padding = 69;
        mapLiveData.observeForever(this);
    }

    @Override
    public <G extends IMapLatLng> void showFlightTrack(@Nullable List<G> mapLatLngList) {
        // A null list is ignored. Points are appended to earlier ones, not replacing them.
        if (null == mapLatLngList) return;
        for (G latLng : mapLatLngList) {
            trackLatLngList.add(GMapUtils.getConvertedLatLng(latLng.getMapLatitude(), latLng.getMapLongitude()));
        }
        // Draws at once if the map is ready; otherwise the pending observer draws when it arrives.
        onChanged(map);
    }

    private void refreshDisplay() {
        if (polyline != null) {
            polyline.a();
        }

        LatLngBounds.a_2 boundsBuilder = new LatLngBounds.a_2();
        for (LatLng latLng : trackLatLngList) {
            boundsBuilder.a(latLng);
        }

        polyline = map.a(getPolylineOptions(trackLatLngList));
        if (null != homeMarker) {
            homeMarker.a();
        }
        if (null != droneMarker) {
            droneMarker.a();
        }
        // Markers and the camera move need at least one point. An empty track only redraws the
        // line.
        if (!trackLatLngList.isEmpty()) {
            homeMarkerOptions.a(trackLatLngList.get(0));
            homeMarker = map.a(homeMarkerOptions);
            droneMarkerOptions.a(trackLatLngList.get(trackLatLngList.size() - 1));
            droneMarker = map.a(droneMarkerOptions);
            // Any exception from fitting the camera is only printed, and the drawn track and
            // markers stay in place.
            try {
                map.a(b_2.a(boundsBuilder.a(), padding));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onChanged(@Nullable c_2 googleMap) {
        map = googleMap;
        if (null != map) {
            refreshDisplay();
            // Drawing happens once per map; later map values are not observed.
            mapLiveData.removeObserver(this);
        }
    }

    private PolylineOptions getPolylineOptions(List<LatLng> trackLatLngList) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.a(trackLatLngList);
        polylineOptions.a(6.0F);
        polylineOptions.a(Constant.FLIGHT_LOG_TRACK_LINE_COLOR);
        polylineOptions.b(994.0F);
        return polylineOptions;
    }
}
