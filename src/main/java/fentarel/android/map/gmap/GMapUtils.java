/*
 * Converts coordinates between GPS data and the map. With offset false, each method returns its
 * input coordinates unchanged. With offset true, they pass through CSConverter in one direction or
 * the other.
 */
package fentarel.android.map.gmap;

import com.google.android.gms.maps.model.LatLng;

import fentarel.android.map.utils.CSConverter;

public class GMapUtils {

    // when set, coordinates are converted between WGS-84 and GCJ-02
    public static boolean offset = false;

    /**
     * Builds a LatLng ready for the map from raw GPS latitude and longitude, for anything drawn on
     * the map.
     */
    public static LatLng getConvertedLatLng(double lat, double lng) {
        if (!offset) return new LatLng(lat, lng);
        CSConverter.LatLng latLng = CSConverter.wgs84ToGcj02(lat, lng);
        return new LatLng(latLng.latitude, latLng.longitude);
    }

    public static LatLng getConvertedLatLng(LatLng latLng) {
        // With offset off, the same LatLng instance is returned.
        if (!offset) return latLng;
        CSConverter.LatLng convertedLatLng = CSConverter.wgs84ToGcj02(latLng.latitude, latLng.longitude);
        return new LatLng(convertedLatLng.latitude, convertedLatLng.longitude);
    }

    /**
     * This is the reverse direction, used when a position read from the map is stored back as GPS
     * data.
     */
    public static LatLng getGPSLatLng(LatLng latLng) {
        if (!offset) return latLng;
        CSConverter.LatLng gpsLatLng = CSConverter.gcj02ToWgs84(latLng.latitude, latLng.longitude);
        return new LatLng(gpsLatLng.latitude, gpsLatLng.longitude);
    }

}
