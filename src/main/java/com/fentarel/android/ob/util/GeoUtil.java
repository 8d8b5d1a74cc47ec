package com.fentarel.android.ob.util;

import android.location.Location;

public class GeoUtil {

    static double TWO_PI = 6.28318530712;
    static double DEG_TO_RAD = 0.01745329252;
    static double EARTH_RADIUS = 6370693.5;

    /**
     * Takes longitude before latitude, unlike distanceBetween. The result is in meters on a sphere
     * of radius 6,370,693.5 m.
     */
    public static double greatCircleDistance(double long1, double lat1,
                                             double long2, double lat2) {
        //  Compute the distance between two points on the earth
        //	as a great circle arc on a sphere, using the spherical law of cosines

        //  long1, lat1:  Longitude and latitude of point 1, in degrees.
        //	long2, lat2:  Longitude and latitude of point 2, in degrees.
        double long1rad = long1 * DEG_TO_RAD;
        double lat1rad = lat1 * DEG_TO_RAD;
        double long2rad = long2 * DEG_TO_RAD;
        double lat2rad = lat2 * DEG_TO_RAD;
        double arcsine = Math.sin(lat1rad) * Math.sin(lat2rad)
                + Math.cos(lat1rad) * Math.cos(lat2rad) * Math.cos(long1rad - long2rad);
        // Rounding can push the cosine just outside [-1, 1], where Math.acos returns NaN.
        if (arcsine > 1.0) {
            arcsine = 1.0;
        } else if (arcsine < -1.0) {
            arcsine = -1.0;
        }
        arcsine = Math.acos(arcsine);
        return EARTH_RADIUS * arcsine;
    }

    /**
     * Takes latitude first and uses Android's ellipsoid computation. The result in meters has only
     * float precision.
     */
    public static double distanceBetween(double latitude1, double longitude1,
                                             double latitude2, double longitude2) {
        float[] result = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, result);
        return result[0];
    }


    public static double e7ToDegrees(int degreeE7) {
        // For example, 1234567890 becomes 123.456789 degrees.
        return (((double) degreeE7) / 1e7);
    }
}
