/*
 * Great-circle distance in meters between two latitude/longitude points given in degrees, computed
 * from the chord between their unit vectors.
 */
package com.fentarel.android.ob.compassBall;

class GeoMath {
    static float distanceMeters(final double lat1, final double lon1, final double lat2, final double lon2) {
        double dis = 0.0f;
        try {
            final double DEG_TO_RAD = 0.01745329251994329;
            // a b 点从角度转为弧度
            final double a1 = lon1 * DEG_TO_RAD;
            final double b1 = lat1 * DEG_TO_RAD;
            final double a2 = lon2 * DEG_TO_RAD;
            final double b2 = lat2 * DEG_TO_RAD;

            final double earthDiameter = 1.27420015798544E07;
            double t1, t2, t3, tt;

            t1 = Math.cos(b1) * Math.cos(a1);
            t2 = Math.cos(b1) * Math.sin(a1);
            t3 = Math.sin(b1);
            final double[] tc1 = { t1, t2, t3 };

            t1 = Math.cos(b2) * Math.cos(a2);
            t2 = Math.cos(b2) * Math.sin(a2);
            t3 = Math.sin(b2);
            final double[] tc2 = { t1, t2, t3 };

            tt = (tc1[0] - tc2[0]) * (tc1[0] - tc2[0]) + (tc1[1] - tc2[1]) * (tc1[1] - tc2[1]) + (tc1[2] - tc2[2]) * (tc1[2] - tc2[2]);
            // Half the chord is the sine of half the central angle, so asin times the diameter
            // gives the arc: one degree of latitude comes to about 111,195 m.
            tt = Math.sqrt(tt) / 2f;
            dis = Math.asin(tt) * earthDiameter;
        } catch (final Throwable e) {
            e.printStackTrace();
            return 0;
        }
        return (float) dis;
    }

}
