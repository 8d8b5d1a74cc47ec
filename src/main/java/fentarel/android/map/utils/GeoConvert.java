package fentarel.android.map.utils;

/**
 * UTM <-> 经纬度 on the WGS-84 ellipsoid (transverse Mercator series, scale factor 0.9996).
 * Angles are in radians except in DegToRad/RadToDeg.
 */
public class GeoConvert {
    private static final double SM_A = 6378137.0;
    private static final double SM_B = 6356752.314;
    private static final double UTM_SCALE_FACTOR = 0.9996;

    public static double DegToRad(double deg) {
        return deg / 180.0 * Math.PI;
    }

    public static double RadToDeg(double rad) {
        return rad / Math.PI * 180.0;
    }

    private static double ArcLengthOfMeridian(double phi) {
        double n = (SM_A - SM_B) / (SM_A + SM_B);
        double alpha = ((SM_A + SM_B) / 2.0) * (1.0 + Math.pow(n, 2) / 4.0 + Math.pow(n, 4) / 64.0);
        double beta = (-3.0 * n / 2.0) + (9.0 * Math.pow(n, 3) / 16.0) + (-3.0 * Math.pow(n, 5) / 32.0);
        double gamma = (15.0 * Math.pow(n, 2) / 16.0) + (-15.0 * Math.pow(n, 4) / 32.0);
        double delta = (-35.0 * Math.pow(n, 3) / 48.0) + (105.0 * Math.pow(n, 5) / 256.0);
        double epsilon = 315.0 * Math.pow(n, 4) / 512.0;
        return alpha * (phi + beta * Math.sin(2.0 * phi) + gamma * Math.sin(4.0 * phi)
                + delta * Math.sin(6.0 * phi) + epsilon * Math.sin(8.0 * phi));
    }

    private static double UTMCentralMeridian(int zone) {
        return DegToRad(-183.0 + zone * 6.0);
    }

    private static double FootpointLatitude(double y) {
        double n = (SM_A - SM_B) / (SM_A + SM_B);
        double alpha = ((SM_A + SM_B) / 2.0) * (1 + Math.pow(n, 2) / 4 + Math.pow(n, 4) / 64);
        double y_ = y / alpha;
        double beta = (3.0 * n / 2.0) + (-27.0 * Math.pow(n, 3) / 32.0) + (269.0 * Math.pow(n, 5) / 512.0);
        double gamma = (21.0 * Math.pow(n, 2) / 16.0) + (-55.0 * Math.pow(n, 4) / 32.0);
        double delta = (151.0 * Math.pow(n, 3) / 96.0) + (-417.0 * Math.pow(n, 5) / 128.0);
        double epsilon = 1097.0 * Math.pow(n, 4) / 512.0;
        return y_ + beta * Math.sin(2.0 * y_) + gamma * Math.sin(4.0 * y_)
                + delta * Math.sin(6.0 * y_) + epsilon * Math.sin(8.0 * y_);
    }

    private static void MapLatLonToXY(double phi, double lambda, double lambda0, double[] xy) {
        double ep2 = (Math.pow(SM_A, 2) - Math.pow(SM_B, 2)) / Math.pow(SM_B, 2);
        double nu2 = ep2 * Math.pow(Math.cos(phi), 2);
        double N = Math.pow(SM_A, 2) / (SM_B * Math.sqrt(1 + nu2));
        double t = Math.tan(phi);
        double t2 = t * t;
        double l = lambda - lambda0;
        double c = Math.cos(phi);
        double l3coef = 1.0 - t2 + nu2;
        double l4coef = 5.0 - t2 + 9 * nu2 + 4.0 * (nu2 * nu2);
        double l5coef = 5.0 - 18.0 * t2 + (t2 * t2) + 14.0 * nu2 - 58.0 * t2 * nu2;
        double l6coef = 61.0 - 58.0 * t2 + (t2 * t2) + 270.0 * nu2 - 330.0 * t2 * nu2;
        double l7coef = 61.0 - 479.0 * t2 + 179.0 * (t2 * t2) - (t2 * t2 * t2);
        double l8coef = 1385.0 - 3111.0 * t2 + 543.0 * (t2 * t2) - (t2 * t2 * t2);
        xy[0] = N * c * l
                + (N / 6.0 * Math.pow(c, 3) * l3coef * Math.pow(l, 3))
                + (N / 120.0 * Math.pow(c, 5) * l5coef * Math.pow(l, 5))
                + (N / 5040.0 * Math.pow(c, 7) * l7coef * Math.pow(l, 7));
        xy[1] = ArcLengthOfMeridian(phi)
                + (t / 2.0 * N * Math.pow(c, 2) * Math.pow(l, 2))
                + (t / 24.0 * N * Math.pow(c, 4) * l4coef * Math.pow(l, 4))
                + (t / 720.0 * N * Math.pow(c, 6) * l6coef * Math.pow(l, 6))
                + (t / 40320.0 * N * Math.pow(c, 8) * l8coef * Math.pow(l, 8));
    }

    private static void MapXYToLatLon(double x, double y, double lambda0, double[] philambda) {
        double phif = FootpointLatitude(y);
        double ep2 = (Math.pow(SM_A, 2) - Math.pow(SM_B, 2)) / Math.pow(SM_B, 2);
        double cf = Math.cos(phif);
        double nuf2 = ep2 * Math.pow(cf, 2);
        double Nf = Math.pow(SM_A, 2) / (SM_B * Math.sqrt(1 + nuf2));
        double Nfpow = Nf;
        double tf = Math.tan(phif);
        double tf2 = tf * tf;
        double tf4 = tf2 * tf2;
        double x1frac = 1.0 / (Nfpow * cf);
        Nfpow *= Nf;
        double x2frac = tf / (2.0 * Nfpow);
        Nfpow *= Nf;
        double x3frac = 1.0 / (6.0 * Nfpow * cf);
        Nfpow *= Nf;
        double x4frac = tf / (24.0 * Nfpow);
        Nfpow *= Nf;
        double x5frac = 1.0 / (120.0 * Nfpow * cf);
        Nfpow *= Nf;
        double x6frac = tf / (720.0 * Nfpow);
        Nfpow *= Nf;
        double x7frac = 1.0 / (5040.0 * Nfpow * cf);
        Nfpow *= Nf;
        double x8frac = tf / (40320.0 * Nfpow);
        double x2poly = -1.0 - nuf2;
        double x3poly = -1.0 - 2 * tf2 - nuf2;
        double x4poly = 5.0 + 3.0 * tf2 + 6.0 * nuf2 - 6.0 * tf2 * nuf2 - 3.0 * (nuf2 * nuf2) - 9.0 * tf2 * (nuf2 * nuf2);
        double x5poly = 5.0 + 28.0 * tf2 + 24.0 * tf4 + 6.0 * nuf2 + 8.0 * tf2 * nuf2;
        double x6poly = -61.0 - 90.0 * tf2 - 45.0 * tf4 - 107.0 * nuf2 + 162.0 * tf2 * nuf2;
        double x7poly = -61.0 - 662.0 * tf2 - 1320.0 * tf4 - 720.0 * (tf4 * tf2);
        double x8poly = 1385.0 + 3633.0 * tf2 + 4095.0 * tf4 + 1575 * (tf4 * tf2);
        philambda[0] = phif + x2frac * x2poly * (x * x) + x4frac * x4poly * Math.pow(x, 4)
                + x6frac * x6poly * Math.pow(x, 6) + x8frac * x8poly * Math.pow(x, 8);
        philambda[1] = lambda0 + x1frac * x + x3frac * x3poly * Math.pow(x, 3)
                + x5frac * x5poly * Math.pow(x, 5) + x7frac * x7poly * Math.pow(x, 7);
    }

    /**
     * @param lat, lon in radians; xy receives easting and northing in metres
     * @return the zone used
     */
    public static int LatLonToUTMXY(double lat, double lon, int zone, double[] xy) {
        MapLatLonToXY(lat, lon, UTMCentralMeridian(zone), xy);
        xy[0] = xy[0] * UTM_SCALE_FACTOR + 500000.0;
        xy[1] = xy[1] * UTM_SCALE_FACTOR;
        if (xy[1] < 0.0)
            xy[1] = xy[1] + 10000000.0;
        return zone;
    }

    /**
     * @param latlon receives latitude and longitude in radians
     */
    public static void UTMXYToLatLon(double x, double y, int zone, boolean southhemi, double[] latlon) {
        x -= 500000.0;
        x /= UTM_SCALE_FACTOR;
        if (southhemi)
            y -= 10000000.0;
        y /= UTM_SCALE_FACTOR;
        MapXYToLatLon(x, y, UTMCentralMeridian(zone), latlon);
    }
}
