/*
 * A map waypoint holding latitude, longitude, height, distance to the previous point, list index
 * and an action code, plus a LiveData that reports height changes. Every setHeight call also
 * overwrites a static default shared by all instances, and new Waypoint() starts from it. So the
 * last height set on any point carries over to points created afterwards. Equality and hashing use
 * only latitude and longitude, so two points at the same spot are equal whatever their height or
 * index.
 */
package fentarel.android.map.waypoint;

import android.arch.lifecycle.MutableLiveData;

import fentarel.android.map.sdk.IMapLatLng;

public class Waypoint implements IMapLatLng {

    /**
     * Shared by all instances: it starts at WaypointConstant.DEFAULT_WAYPOINT_HEIGHT and follows
     * every setHeight call on any waypoint.
     */
    private static float defaultHeight = WaypointConstant.DEFAULT_WAYPOINT_HEIGHT;
    private float height;
    private float disToLast;
    private double lat;
    private double lon;
    private int index;
    private int action;
    private MutableLiveData<Waypoint> waypointLiveData = new MutableLiveData<>();

    public Waypoint() {
        this.height = defaultHeight;
    }

    /**
     * true takes the carried-over shared height; false uses the fixed constant and leaves the
     * shared default untouched.
     */
    public Waypoint(boolean changeDefaultHeight) {
        this.height = changeDefaultHeight ? defaultHeight : WaypointConstant.DEFAULT_WAYPOINT_HEIGHT;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getDisToLast() {
        return disToLast;
    }

    @Override
    public double getMapLatitude() {
        return lat;
    }

    @Override
    public double getMapLongitude() {
        return lon;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        // Only changes of more than 1 are posted. For example, 20 to 20.5 is stored silently,
        // while 20 to 22 notifies observers; postValue delivers on the main thread.
        boolean needChange = Math.abs(this.height - height) > 1;
        this.height = height;
        defaultHeight = height;
        if (needChange)
            waypointLiveData.postValue(this);
    }

    public MutableLiveData<Waypoint> getWaypointLiveData() {
        return waypointLiveData;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setDisToLast(float disToLast) {
        this.disToLast = disToLast;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof Waypoint) {
            Waypoint other = (Waypoint) obj;
            return other.lat == this.lat && other.lon == this.lon;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0. equals treats -0.0 == 0.0 as true, so both must hash
        // alike.
        long latBits = Double.doubleToLongBits(lat + 0.0);
        long lonBits = Double.doubleToLongBits(lon + 0.0);
        return 31 * (int) (latBits ^ (latBits >>> 32)) + (int) (lonBits ^ (lonBits >>> 32));
    }

}
