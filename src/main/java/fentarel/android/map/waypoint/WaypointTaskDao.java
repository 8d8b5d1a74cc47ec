/*
 * Data access for stored waypoint tasks keyed by uuid. In WaypointTaskDao_Impl the three column
 * queries all sort by time, newest first.
 */
package fentarel.android.map.waypoint;

import java.util.List;

public interface WaypointTaskDao {

    void insert(WaypointTaskEntry... taskEntries);

    void update(WaypointTaskEntry... taskEntries);

    void delete(String uuid);

    List<String> getAllTaskUUID();

    List<String> getAllTaskName();

    List<Long> getAllTaskTime();

    List<WaypointTaskEntry> getWaypointTaskEntry(String uuid);

}
