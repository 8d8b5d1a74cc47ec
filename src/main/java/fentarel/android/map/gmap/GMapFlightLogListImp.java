/*
 * Marks the positions of a list of flight logs with flag markers on a GoogleMap delivered through
 * a MutableLiveData. It waits for the map the same way: showFlightLog converts and appends
 * positions, and onChanged draws once a map exists and then stops observing. refreshDisplay takes
 * the earlier markers off the map, adds one flag per stored position and frames the camera. A
 * single position is zoomed in at level 17, while several positions are fitted with padding.
 */
package fentarel.android.map.gmap;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.R;
import fentarel.android.map.flightlog.IMapFlightLogList;
import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;

public class GMapFlightLogListImp implements Observer<GoogleMap>, IMapFlightLogList {

    GoogleMap map;
    MutableLiveData<GoogleMap> mapLiveData;
    MarkerOptions markerOptions;
    List<LatLng> logLatLngList = new ArrayList<>();
    List<Marker> markerList = new ArrayList<>();
    int padding;

    @Override
    public <G extends IMapLatLng> void showFlightLog(@Nullable List<G> mapLatLngList) {
        if (null == mapLatLngList) return;
        for (G flightLog : mapLatLngList) {
            logLatLngList.add(GMapUtils.getConvertedLatLng(flightLog.getMapLatitude(), flightLog.getMapLongitude()));
        }
        onChanged(map);
    }

    public GMapFlightLogListImp(MutableLiveData<GoogleMap> mapLiveData) {
        this.mapLiveData = mapLiveData;
        this.map = mapLiveData.getValue();
        // Pixel padding used only when several positions are fitted into view.
        padding = 46;
        mapLiveData.observeForever(this);
    }

    private void refreshDisplay() {
        // The marker options are built on the first draw and reused for every later flag.
        if (markerOptions == null) {
            markerOptions = new MarkerOptions();
            markerOptions.draggable(false);
            markerOptions.icon(GMapBitmapDescriptorFactory.fromResource(R.drawable.map_flightlog_flag));
            markerOptions.anchor(0.5f, 1.0f);
            markerOptions.zIndex(994.0F);
        }

        // Flags drawn earlier are removed from the map before the full list is drawn again.
        for (Marker marker : markerList) {
            marker.remove();
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : logLatLngList) {
            boundsBuilder.include(latLng);
            markerOptions.position(latLng);
            markerList.add(map.addMarker(markerOptions));
        }
        // A single position gives bounds of zero size, so the camera centers on it at zoom 17
        // instead. The northeast corner is that same point.
        if (logLatLngList.size() == 1) {
            try {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(boundsBuilder.build().northeast, 17.0F));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (logLatLngList.size() > 1) {
            try {
                // All flags are fitted with the padding, and failures such as a map not yet laid
                // out are caught and printed.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onChanged(@Nullable GoogleMap googleMap) {
        map = googleMap;
        if (null != map) {
            refreshDisplay();
            mapLiveData.removeObserver(this);
        }
    }
}
