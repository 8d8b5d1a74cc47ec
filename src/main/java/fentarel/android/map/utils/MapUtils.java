/*
 * Computes the straight-line distance between two points with AMapUtils. The Google LatLng
 * overload and the raw-coordinate overload copy their values into AMap LatLng objects and delegate
 * to the AMap version, so all three give the same result for the same coordinates.
 */
package fentarel.android.map.utils;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

public class MapUtils {

    public static float calculateLineDistance(LatLng target1, LatLng target2) {
        return AMapUtils.calculateLineDistance(target1, target2);
    }

    public static float calculateLineDistance(com.google.android.gms.maps.model.LatLng target1, com.google.android.gms.maps.model.LatLng target2) {
        return calculateLineDistance(new LatLng(target1.latitude, target1.longitude),
                new LatLng(target2.latitude, target2.longitude));
    }

    public static float calculateLineDistance(double lat1, double lon1,
                                       double lat2, double lon2) {
        return calculateLineDistance(new LatLng(lat1, lon1), new LatLng(lat2, lon2));
    }
}
