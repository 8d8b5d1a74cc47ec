/*
 * Tracks a first and a second coordinate pair and reports the great-circle distance between them,
 * truncated to one decimal. While not pending, a new point is kept only if it moves that distance
 * by at least 0.1 from the last computed one, or if any coordinate is -1. Smaller drift is dropped
 * entirely. A coordinate of exactly -1.0 marks its point as unset and makes the distance -1.
 */
package com.fentarel.android.ob.control.state;

import com.fentarel.android.ob.util.GeoUtil;
import com.fentarel.android.ob.util.UnitConverter;

public class LocationState {
    private double firstLat;
    private double firstLng;
    private double secondLat;
    private double secondLng;
    private float distance;
    private boolean enabled;

    public LocationState() {
        enabled = true;
        firstLat = -1.0;
        firstLng = -1.0;
        secondLat = -1.0;
        secondLng = -1.0;
    }

    public void updateFirst(double lat, double lng) {
        if (enabled) {
            firstLat = lat;
            firstLng = lng;
        } else if (enabled = isChanged(lat, lng, secondLat, secondLng)){
            firstLat = lat;
            firstLng = lng;
        }
    }

    public void updateSecond(double lat, double lng) {
        if (enabled) {
            secondLat = lat;
            secondLng = lng;
        } else if (enabled = isChanged(firstLat, firstLng, lat, lng)){
            secondLat = lat;
            secondLng = lng;
        }
    }

    public float computeDistance() {
        // The cached distance changes only here, so the change test compares against the last call
        // of this method or getRoundedDistance.
        distance = distanceBetween(firstLat, firstLng, secondLat, secondLng);
        return distance;
    }

    public float getRoundedDistance() {
        float meters = computeDistance();
        // The -1 check keeps the unset marker from being converted.
        return meters == -1.0f ? -1.0f : (int)(UnitConverter.metersToFeet(meters) * 10) / 10.0f;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
        enabled = true;
        firstLat = -1.0;
        firstLng = -1.0;
        secondLat = -1.0;
        secondLng = -1.0;
    }

    private float distanceBetween(double firstLat, double firstLng,
                                  double secondLat, double secondLng) {
        if (firstLng != -1.0 && firstLat != -1.0
                && secondLng != -1.0 && secondLat != -1.0) {
            // GeoUtil receives longitude before latitude and the second point before the first.
            // The result is scaled by 10 and cut to an int, so 1234.56 becomes 1234.5.
            return (int)(float)(GeoUtil.greatCircleDistance(
                    secondLng,
                    secondLat,
                    firstLng,
                    firstLat) * 10) / 10.0f;
        }
        return -1.0f;
    }

    private boolean isChanged(
            double firstLat, double firstLng, double secondLat, double secondLng) {
        return Math.abs(distance - distanceBetween(firstLat, firstLng, secondLat, secondLng)) >= 0.1f ||
                isInvalid(firstLat, firstLng) || isInvalid(secondLat, secondLng);
    }

    private boolean isInvalid(double lat, double lng) {
        return lat == -1.0 || lng == -1.0;
    }
}
