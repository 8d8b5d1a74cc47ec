/*
 * Builds the exit command, which also resets the shared speed and yaw to 0 for every later
 * command.
 */
package com.fentarel.android.ob.waypoint;

public class ExitModeCommand extends BaseWaypointCommand {
    ExitModeCommand() {
        super(true,0,0,0,0,flag);
    }
}
