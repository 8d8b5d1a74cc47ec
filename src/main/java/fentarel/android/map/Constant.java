/*
 * Collects map constants shared across the app as implicitly public static final interface fields:
 * map-type codes, marker stacking levels, per-provider zoom bounds, and line widths and colors,
 * with colors parsed from hex strings once when the interface initializes.
 */
package fentarel.android.map;

import android.graphics.Color;

/**
 * Define some const value for whole app.
 */
public interface Constant {
    public String APP_DEFAULT_SP = "V18S";

    public String MAP_TYPE = "map_type";

    public int MAP_TYPE_NOT_SELECTED = 0;
    public int MAP_TYPE_GAODE = 1;

    public int MAP_TYPE_GOOGLE_GMS = 2;

    public int MAP_TYPE_GOOGLE_WEB = 3;

    /**
     * Levels step down by one from 999, so LEVEL1 stacks above LEVEL10.
     */
    public int MARKER_ZINDEX_LEVEL1 = 999;
    public int MARKER_ZINDEX_LEVEL2 = 998;
    public int MARKER_ZINDEX_LEVEL3 = 997;
    public int MARKER_ZINDEX_LEVEL4 = 996;
    public int MARKER_ZINDEX_LEVEL5 = 995;
    public int MARKER_ZINDEX_LEVEL6 = 994;
    public int MARKER_ZINDEX_LEVEL7 = 993;
    public int MARKER_ZINDEX_LEVEL8 = 992;
    public int MARKER_ZINDEX_LEVEL9 = 991;
    public int MARKER_ZINDEX_LEVEL10 = 990;

    public int FLIGHT_LOG_TRACK_LINE_WIDTH = 6;
    public int FLIGHT_LOG_TRACK_LINE_COLOR = Color.parseColor("#ff0030");

    /**
     * The default zoom of 17 lies inside both provider ranges.
     */
    public int GMAP_ZOOM_MAX = 21;
    public int GMAP_ZOOM_MIN = 2;

    public int AMAP_ZOOM_MAX = 20;
    public int AMAP_ZOOM_MIN = 3;

    public int MAP_ZOOM_DEFAULT = 17;

    public int WAYPOINT_LINE_WIDTH = 6;
    public int WAYPOINT_LINE_COLOR_NORMAL = Color.parseColor("#00e899");

    public int FIND_DRONE_LINE_COLOR = Color.parseColor("#00b7ee");

    public static enum CenterPointType{
        NONE,
        RC,
        HOME,
        DRONE
    }

}
