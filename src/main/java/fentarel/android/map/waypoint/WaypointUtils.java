/*
 * Gives the rest of the app the waypoint container fragment class and its edit and manage entry
 * fragments, and sorts waypoints by their stored index.
 */
package fentarel.android.map.waypoint;

import android.support.v4.app.Fragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import fentarel.android.map.UI.waypoint.WaypointContainerFragment;

public class WaypointUtils {
    public static Class getWaypointContainerClass() {
        return WaypointContainerFragment.class;
    }

    public static Fragment getMapMarkFragment() {
        return WaypointContainerFragment.enterWaypointEditFragment();
    }

    public static Fragment getManageFragment() {
        return WaypointContainerFragment.enterWaypointManageFragment();
    }

    public static void sortWaypointByIndex(List<Waypoint> waypointList) {
        Collections.sort(waypointList, new Comparator<Waypoint>() {
            @Override
            public int compare(Waypoint first, Waypoint second) {
                // Ascending by index: for indexes 2 and 5 the result is 2 - 5 = -3, so 2 comes
                // first. Collections.sort is stable, so equal indexes keep their order.
                return first.getIndex() - second.getIndex();
            }
        });
    }
}
