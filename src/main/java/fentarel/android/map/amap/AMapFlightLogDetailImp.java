/*
 * Draws one recorded flight on an AMap. Each point is converted from WGS-84 to GCJ-02 and joined
 * into a track line. A home icon marks the first point and a drone icon the last, and the camera
 * is fitted to the whole track. Each call replaces the previous track and markers.
 */
package fentarel.android.map.amap;

import android.support.annotation.Nullable;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.Constant;
import fentarel.android.map.R;
import fentarel.android.map.flightlog.IMapFlightLogDetail;
import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.utils.CSConverter;

public class AMapFlightLogDetailImp implements IMapFlightLogDetail {

    /**
     * Options reused across calls; only their position changes between calls.
     */
    MarkerOptions homeMarkerOptions;
    MarkerOptions droneMarkerOptions;

    Marker homeMarker;
    Marker droneMarker;

    Polyline polyline;

    AMap map;

    public AMapFlightLogDetailImp(AMap map) {
        this.map = map;

        homeMarkerOptions = new MarkerOptions();
        homeMarkerOptions.draggable(false);
        homeMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightlog_home));
        // The bottom center of the home icon sits on the first point, while the drone icon is
        // centered on the last.
        homeMarkerOptions.anchor(0.5f, 1.0f);
        homeMarkerOptions.zIndex(996f);

        droneMarkerOptions = new MarkerOptions();
        droneMarkerOptions.draggable(false);
        droneMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_drone_position));
        droneMarkerOptions.anchor(.5f, .5f);
        droneMarkerOptions.zIndex(996f);
    }

    @Override
    public <G extends IMapLatLng> void showFlightTrack(@Nullable List<G> target) {
        if(map == null)
            return;
        // A null list leaves the current track on screen; an empty non-null list removes the old
        // line and markers.
        if(target == null)
            return;

        if(polyline != null)
            polyline.remove();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> list = new ArrayList<>(target.size());

        for(G latLng : target) {
            // Recorded points are WGS-84 and are converted to GCJ-02 before they go into both the
            // bounds and the line.
            CSConverter.LatLng gcjLatLng = CSConverter.wgs84ToGcj02(latLng.getMapLatitude(), latLng.getMapLongitude());
            LatLng tempLatLng = new LatLng(gcjLatLng.latitude, gcjLatLng.longitude);
            builder.include(tempLatLng);
            list.add(tempLatLng);
        }

        polyline = map.addPolyline(getPolylineOptions(list));

        if(homeMarker != null)
            homeMarker.remove();
        if(droneMarker != null)
            droneMarker.remove();

        // Markers are added again only when there is at least one point; with a single point both
        // sit at the same place.
        if(!list.isEmpty()) {
            homeMarkerOptions.position(list.get(0));
            homeMarker = map.addMarker(homeMarkerOptions);

            droneMarkerOptions.position(list.get(list.size() - 1));
            droneMarker = map.addMarker(droneMarkerOptions);
        }

        // The padding is twice the home icon's height, so an icon at the edge of the track stays
        // inside the view; 60 is used when no icon is set.
        int dis = homeMarkerOptions.getIcon() == null? 60 : homeMarkerOptions.getIcon().getHeight() * 2;
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dis));
    }

    /**
     * Track style: width 6 at z-index 994, below the markers at 996.
     */
    private PolylineOptions getPolylineOptions(List<LatLng> target) {
        PolylineOptions options = new PolylineOptions();
        options.setPoints(target);
        options.width(6f);
        options.color(Constant.FLIGHT_LOG_TRACK_LINE_COLOR);
        options.zIndex(994f);
        return options;
    }

}
