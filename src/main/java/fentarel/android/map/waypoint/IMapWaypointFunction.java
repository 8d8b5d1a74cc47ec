/*
 * Contract for a map waypoint layer: it supplies a touch listener, adds waypoints, centres one by
 * list index, switches display and edit mode, and clears or reloads them all.
 */
package fentarel.android.map.waypoint;

import android.view.View;

public interface IMapWaypointFunction {

    View.OnTouchListener getOnTouchListener();

    void addWaypoint(Waypoint waypoint);

    void turnOn();

    void turnOff();

    void inEditMode();

    void outEditMode();

    void centerWaypoint(int index);

    void clear();

    void loadAllWaypoint();

}
