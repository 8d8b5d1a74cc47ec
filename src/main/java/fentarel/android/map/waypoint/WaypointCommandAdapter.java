/*
 * Static holder for the one IWaypointCommand implementation in use. It stays null until
 * setWaypointCommandImp is called, so callers of getIWaypointCommand must check for null.
 */
package fentarel.android.map.waypoint;

import android.support.annotation.Nullable;

public class WaypointCommandAdapter {

    private static IWaypointCommand iWaypointCommand;

    private WaypointCommandAdapter() {
    }

    public static void setWaypointCommandImp(IWaypointCommand iWaypointCommand) {
        WaypointCommandAdapter.iWaypointCommand = iWaypointCommand;
    }

    @Nullable
    public static IWaypointCommand getIWaypointCommand() {
        return iWaypointCommand;
    }

}
