/*
 * Builds a mode 1, option 0 command that reuses the shared speed, yaw and flag.
 */
package com.fentarel.android.ob.waypoint;

class PauseTaskCommand extends BaseWaypointCommand {
    PauseTaskCommand() {
        super(false, 1, speed,0,yawValue,flag);
    }
}
