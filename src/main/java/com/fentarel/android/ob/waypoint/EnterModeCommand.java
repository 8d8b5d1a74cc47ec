/*
 * Builds a mode 0 command that sets the shared speed and yaw from its arguments and keeps the
 * shared flag.
 */
package com.fentarel.android.ob.waypoint;

class EnterModeCommand extends BaseWaypointCommand {
    EnterModeCommand(float speed, int yawVal) {
        super(false, 0, speed, 0, yawVal,flag);
    }
}
