package fentarel.android.map.utils;

/**
 * A point of two doubles; the map code keeps latitude in x and longitude in y.
 */
public class PointD {
    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
