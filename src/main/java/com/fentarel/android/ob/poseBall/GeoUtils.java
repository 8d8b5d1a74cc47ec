/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees.
 */
package com.fentarel.android.ob.poseBall;

/**
 * Great-circle distance helper
 */
class GeoUtils {

    static float greatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
        float distance = 0;
        lon1 *= 0.01745329251994329;// convert to radian
        lat1 *= 0.01745329251994329;// convert to radian
        lon2 *= 0.01745329251994329;// convert to radian
        lat2 *= 0.01745329251994329;// convert to radian
        try {
            double sinL1 = Math.sin(lon1);
            double sinB1 = Math.sin(lat1);
            double cosL1 = Math.cos(lon1);
            double cosB1 = Math.cos(lat1);
            double sinL2 = Math.sin(lon2);
            double sinB2 = Math.sin(lat2);
            double cosL2 = Math.cos(lon2);
            double cosB2 = Math.cos(lat2);
            double[] x1 = new double[3];
            double[] x2 = new double[3];
            // Each point becomes a unit vector on a sphere from its latitude and longitude.
            x1[0] = cosL1 * cosB1;
            x1[1] = cosB1 * sinL1;
            x1[2] = sinB1;
            x2[0] = cosL2 * cosB2;
            x2[1] = cosB2 * sinL2;
            x2[2] = sinB2;
            // The straight-line gap between the unit vectors is a chord, and asin of half the
            // chord is half the angle between the points, which the constant scales to a distance;
            // if anything throws, the catch leaves the result at 0.
            distance = (float) (Math.asin(Math.sqrt((x1[0] - x2[0]) * (x1[0] - x2[0]) + (x1[1] - x2[1]) * (x1[1] - x2[1])
                    + (x1[2] - x2[2]) * (x1[2] - x2[2])) / 2) * 1.27420015798544E07);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return distance;
    }
}
