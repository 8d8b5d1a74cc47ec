/*
 * Builds a mode 2, option 0 command; its flag argument replaces the shared flag seen by every
 * later command.
 */
package com.fentarel.android.ob.waypoint;

class StartTaskCommand extends BaseWaypointCommand {
    StartTaskCommand(boolean flag) {
        super(false, 2, speed,0,yawValue, flag);
    }
}
