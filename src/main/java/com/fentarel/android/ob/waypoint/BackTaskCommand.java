/*
 * Builds a mode 2, option 1 waypoint command; speed, yaw and flag are the class-wide values left
 * by the previous command.
 */
package com.fentarel.android.ob.waypoint;

public class BackTaskCommand extends BaseWaypointCommand {
    BackTaskCommand() {
        super(false,2, speed, 1, yawValue,flag);
    }
}
