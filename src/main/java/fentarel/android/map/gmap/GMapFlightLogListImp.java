package fentarel.android.map.gmap;

import android.arch.lifecycle.n;
import android.arch.lifecycle.o;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.d;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.R;
import fentarel.android.map.flightlog.IMapFlightLogList;
import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;

/**
 * Shows one flag marker per flight log location and moves the camera to cover them.
 */
public class GMapFlightLogListImp implements o<c_2>, IMapFlightLogList {

    c_2 map;
    n<c_2> mapLiveData;
    MarkerOptions markerOptions;
    List<LatLng> logLatLngList = new ArrayList<>();
    List<d> markerList = new ArrayList<>();
    int padding;

    @Override
    public <G extends IMapLatLng> void showFlightLog(@Nullable List<G> mapLatLngList) {
        if (null == mapLatLngList) return;
        for (G flightLog : mapLatLngList) {
            logLatLngList.add(GMapUtils.getConvertedLatLng(flightLog.getMapLatitude(), flightLog.getMapLongitude()));
        }
        // Draws at once if the map is ready; otherwise the observer registered in the constructor
        // draws later.
        onChanged(map);
    }

    public GMapFlightLogListImp(n<c_2> mapLiveData) {
        this.mapLiveData = mapLiveData;
        this.map = mapLiveData.getValue();
        padding = 46;
        mapLiveData.observeForever(this);
    }

    private void refreshDisplay() {
        // Options are built on the first draw and reused. Only the position changes before each
        // marker is created.
        if (markerOptions == null) {
            markerOptions = new MarkerOptions();
            markerOptions.a(false);
            markerOptions.a(GMapBitmapDescriptorFactory.fromResource(R.drawable.map_flightlog_flag));
            markerOptions.a(0.5f, 1.0f);
            markerOptions.a(994.0F);
        }

        for (d marker : markerList) {
            marker.a();
        }

        LatLngBounds.a_2 boundsBuilder = new LatLngBounds.a_2();
        for (LatLng latLng : logLatLngList) {
            boundsBuilder.a(latLng);
            markerOptions.a(latLng);
            markerList.add(map.a(markerOptions));
        }
        // With one location the bounds have no extent, so the padding fit is skipped. A point from
        // the bounds is passed with the fixed value 17 instead.
        if (logLatLngList.size() == 1) {
            try {
                map.b(b_2.a(boundsBuilder.a().b, 17.0F));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (logLatLngList.size() > 1) {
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
            mapLiveData.removeObserver(this);
        }
    }
}
