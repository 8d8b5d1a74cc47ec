/*
 * Shared limits and codes for waypoint tasks. MIN_HEIGHT and MAX_HEIGHT also set the ends of the
 * height colour scale that WaypointIndexIconCreator uses for unselected markers.
 */
package fentarel.android.map.waypoint;

public class WaypointConstant {

    /**
     * Waypoint's shared default height starts from this value, and new Waypoint(false) always
     * takes it.
     */
    public static final float DEFAULT_WAYPOINT_HEIGHT = 20;
    public static final float DEFAULT_POI_HEIGHT = 20;
    /**
     * Heights between these bounds map to ratios from 0 to 1 in WaypointIndexIconCreator's
     * gradient.
     */
    public static final float MIN_HEIGHT = 2;
    public static final float MAX_HEIGHT = 120;
    public static final float DEFAULT_WAYPOINT_TASK_SPEED = 3;
    public static final int MIN_WAYPOINT_TASK_COUNT = 1;
    public static final int LINE_TYPE_STRAIGHT = 0;
    public static final int LINE_TYPE_CURVE = 1;
    public static final int MAX_WAYPOINT_NUMBER = 100;
    public static final int MAX_TASK_NAME_LENGTH = 20;

    /**
     * ACTION_NO is 0, the value an int field holds before it is ever set.
     */
    public static final int ACTION_NO = 0;
    public static final int ACTION_TAKE_PHOTO = 1;
    public static final int ACTION_START_RECORD = 2;
    public static final int ACTION_STOP_RECORD = 3;

    public static final int DIRECTION_1_TO_2 = 0;
    public static final int DIRECTION_2_TO_1 = 1;

    public static final int WARNING_TEXT_LEVEL_NORMAL = 0;

    public static final int TASK_STATE_FINISH = 1;
    public static final int TASK_STATE_INTERRUPT = 0;
    public static final int TASK_STATE_IN_WAYPOINT_MODE = 2;

}
