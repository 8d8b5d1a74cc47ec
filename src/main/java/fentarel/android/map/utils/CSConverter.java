package fentarel.android.map.utils;

import fentarel.android.map.sdk.IMapLatLng;
import fentarel.android.map.waypoint.POI;
import fentarel.android.map.waypoint.Waypoint;

/**
 * 坐标系转换: GPS (WGS-84) to and from the GCJ-02 system the AMap map draws in. Points outside
 * China are not shifted. Waypoints and POIs keep WGS-84; the map markers use GCJ-02.
 */
public class CSConverter {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static class LatLng {
        public double latitude;
        public double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    public static LatLng wgs84ToGcj02(double lat, double lon) {
        if (outOfChina(lat, lon))
            return new LatLng(lat, lon);
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lon + dLon);
    }

    /**
     * Inverse of wgs84ToGcj02, refined until the forward shift of the result lands on the given
     * point (to well under a centimetre).
     */
    public static LatLng gcj02ToWgs84(double lat, double lon) {
        if (outOfChina(lat, lon))
            return new LatLng(lat, lon);
        double wLat = lat, wLon = lon;
        for (int i = 0; i < 10; i++) {
            LatLng g = wgs84ToGcj02(wLat, wLon);
            double errLat = g.latitude - lat, errLon = g.longitude - lon;
            wLat -= errLat;
            wLon -= errLon;
            if (Math.abs(errLat) < 1e-10 && Math.abs(errLon) < 1e-10)
                break;
        }
        return new LatLng(wLat, wLon);
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /** Stores a map (GCJ-02) position on the waypoint as WGS-84. */
    public static void setLatLng(Waypoint waypoint, com.amap.api.maps.model.LatLng mapLatLng) {
        LatLng gps = gcj02ToWgs84(mapLatLng.latitude, mapLatLng.longitude);
        waypoint.setLat(gps.latitude);
        waypoint.setLon(gps.longitude);
    }

    public static void setLatLng(POI poi, com.amap.api.maps.model.LatLng mapLatLng) {
        LatLng gps = gcj02ToWgs84(mapLatLng.latitude, mapLatLng.longitude);
        poi.setLat(gps.latitude);
        poi.setLon(gps.longitude);
    }

    /** The map (GCJ-02) position of a waypoint or POI kept in WGS-84. */
    public static com.amap.api.maps.model.LatLng getLatLng(IMapLatLng point) {
        LatLng gcj = wgs84ToGcj02(point.getMapLatitude(), point.getMapLongitude());
        return new com.amap.api.maps.model.LatLng(gcj.latitude, gcj.longitude, false);
    }
}
