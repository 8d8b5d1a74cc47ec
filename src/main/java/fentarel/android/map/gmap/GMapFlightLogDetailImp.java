/*
 * Shows a recorded flight track on a GoogleMap that may not exist yet. The map arrives through a
 * MutableLiveData, which this object observes until a non-null map appears; it then draws and
 * stops observing. showFlightTrack converts each point to map coordinates, appends it to the
 * stored track and calls onChanged with the current map, so drawing happens at once if the map is
 * ready, or later when the LiveData delivers it. refreshDisplay replaces the polyline, puts a home
 * marker on the first point and a drone marker on the last, and fits the camera to all points.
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.Constant;
import fentarel.android.map.R;
import fentarel.android.map.flightlog.IMapFlightLogDetail;
import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.utils.GMapBitmapDescriptorFactory;

public class GMapFlightLogDetailImp implements Observer<GoogleMap>, IMapFlightLogDetail {

    GoogleMap map;
    MutableLiveData<GoogleMap> mapLiveData;
    Polyline polyline;
    Marker droneMarker, homeMarker;
    MarkerOptions homeMarkerOptions = new MarkerOptions();
    MarkerOptions droneMarkerOptions = new MarkerOptions();
    List<LatLng> trackLatLngList = new ArrayList<>();
    /**
     * Pixel padding kept between the track's bounding box and the map edges when the camera is
     * fitted.
     */
    int padding;

    public GMapFlightLogDetailImp(MutableLiveData<GoogleMap> mapLiveData) {
        this.mapLiveData = mapLiveData;
        // This can be null while the map is still loading, in which case the map reaches onChanged
        // later.
        this.map = mapLiveData.getValue();
        homeMarkerOptions.draggable(false);
        homeMarkerOptions.icon(GMapBitmapDescriptorFactory.fromResource(R.drawable.map_flightlog_home));
        // The home icon is anchored at its bottom center, so its tip rests on the first track
        // point.
        homeMarkerOptions.anchor(0.5f, 1.0f);
        homeMarkerOptions.zIndex(996.0F);
        droneMarkerOptions.draggable(false);
        droneMarkerOptions.icon(GMapBitmapDescriptorFactory.fromResource(R.drawable.map_drone_position));
        droneMarkerOptions.anchor(0.5f, 0.5f);
        droneMarkerOptions.zIndex(996.0F);
        padding = 69;
        // observeForever needs no lifecycle owner. If the LiveData already holds a map, onChanged
        // runs immediately.
        mapLiveData.observeForever(this);
    }

    @Override
    public <G extends IMapLatLng> void showFlightTrack(@Nullable List<G> mapLatLngList) {
        if (null == mapLatLngList) return;
        for (G latLng : mapLatLngList) {
            trackLatLngList.add(GMapUtils.getConvertedLatLng(latLng.getMapLatitude(), latLng.getMapLongitude()));
        }
        // With a null map, onChanged does nothing and the track waits until the LiveData supplies
        // a map.
        onChanged(map);
    }

    private void refreshDisplay() {
        if (polyline != null) {
            polyline.remove();
        }

        // The bounds builder would throw on build() with no points included, so the camera is
        // moved only when the track is non-empty.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLng : trackLatLngList) {
            boundsBuilder.include(latLng);
        }

        polyline = map.addPolyline(getPolylineOptions(trackLatLngList));
        if (null != homeMarker) {
            homeMarker.remove();
        }
        if (null != droneMarker) {
            droneMarker.remove();
        }
        // For an empty track the polyline is drawn empty, no markers are added and the camera
        // stays where it is.
        if (!trackLatLngList.isEmpty()) {
            homeMarkerOptions.position(trackLatLngList.get(0));
            homeMarker = map.addMarker(homeMarkerOptions);
            droneMarkerOptions.position(trackLatLngList.get(trackLatLngList.size() - 1));
            droneMarker = map.addMarker(droneMarkerOptions);
            try {
                // newLatLngBounds with padding throws if the map has not been laid out yet. The
                // exception is printed, and the markers remain while the camera does not move.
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
            // Because the observer is removed after the first non-null map, later maps posted to
            // the LiveData are not seen.
            mapLiveData.removeObserver(this);
        }
    }

    private PolylineOptions getPolylineOptions(List<LatLng> trackLatLngList) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(trackLatLngList);
        polylineOptions.width(6.0F);
        polylineOptions.color(Constant.FLIGHT_LOG_TRACK_LINE_COLOR);
        polylineOptions.zIndex(994.0F);
        return polylineOptions;
    }
}
