/*
 * A process-wide Room database named waypoint_database. getDatabase creates it lazily on first use
 * and returns the same instance afterwards; the waypoint task DAO comes from it.
 */
package fentarel.android.map.waypoint;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class WaypointTaskDatabase extends RoomDatabase {

    public abstract WaypointTaskDao waypointTaskDao();

    private static volatile WaypointTaskDatabase instance;

    public static WaypointTaskDatabase getDatabase(Context context) {
        // The field is volatile, so this unlocked check sees only a fully built instance. The
        // second check inside the lock stops two threads from both building one.
        if (instance == null) {
            synchronized (WaypointTaskDatabase.class) {
                if (instance == null) {
                    // The application context keeps no Activity alive; later calls ignore whatever
                    // context they pass.
                    instance = Room.databaseBuilder(context.getApplicationContext(), WaypointTaskDatabase.class, "waypoint_database").build();
                }
            }
        }
        return instance;
    }

}
