package fentarel.android.map.waypoint;

import fentarel.android.map.sdk.IMapLatLng;

/**
 * 兴趣点: one point of interest of a waypoint task, in GPS (WGS-84) coordinates. Stored with Gson,
 * so it holds plain fields only.
 */
public class POI implements IMapLatLng {
    private double lat;
    private double lon;
    private float height = WaypointConstant.DEFAULT_POI_HEIGHT;

    @Override
    public double getMapLatitude() {
        return lat;
    }

    @Override
    public double getMapLongitude() {
        return lon;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
