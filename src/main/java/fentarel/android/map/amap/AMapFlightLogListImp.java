/*
 * Places one flag marker per flight-log location on an AMap, converting each from WGS-84 to
 * GCJ-02, and moves the camera so all of them show; each call first removes the flags from the
 * previous call.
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

import java.util.ArrayList;
import java.util.List;

import fentarel.android.map.R;
import fentarel.android.map.flightlog.IMapFlightLogList;
import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.utils.CSConverter;

public class AMapFlightLogListImp implements IMapFlightLogList {

    /**
     * Markers from the last call, kept so that the next call can remove them.
     */
    List<Marker> markerList;
    MarkerOptions markerOptions;
    AMap map;

    public AMapFlightLogListImp(AMap map) {
        markerList = new ArrayList<Marker>();
        this.map = map;

        markerOptions = new MarkerOptions();
        markerOptions.draggable(false);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_flightlog_flag));
        markerOptions.anchor(0.5f, 1.0f);
        markerOptions.zIndex(994f);
    }

    @Override
    public <G extends IMapLatLng> void showFlightLog(@Nullable List<G> target) {
        if(map == null)
            return;
        // A null list leaves the previous flags in place.
        if(target == null)
            return;

        for(Marker marker : markerList) {
            marker.remove();
        }
        markerList.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The same options object is reused, and its position is changed before each addMarker so
        // each flag lands on its own point.
        for(G latLng : target) {
            CSConverter.LatLng gcjLatLng = CSConverter.wgs84ToGcj02(latLng.getMapLatitude(), latLng.getMapLongitude());
            LatLng tmpLatLng = new LatLng(gcjLatLng.latitude, gcjLatLng.longitude);
            markerOptions.position(tmpLatLng);
            builder.include(tmpLatLng);
            markerList.add(map.addMarker(markerOptions));
        }

        // The padding is twice the flag icon's height, or 60 when no icon is set.
        int dis = (markerOptions.getIcon() == null)? 60 : markerOptions.getIcon().getHeight() * 2;

        // A single point has no extent to fit, so the camera animates to it at zoom 17, using the
        // bounds' northeast corner, which is that point. Two or more points are fitted with the
        // padding, without animation.
        if(target.size() == 1)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(builder.build().northeast, 17f));
        else
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dis));
    }

}
