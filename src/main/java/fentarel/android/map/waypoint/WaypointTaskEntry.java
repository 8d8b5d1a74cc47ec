/*
 * Describes one saved waypoint task: a uuid key, a name, a timestamp, and lists of waypoints and
 * POIs. The nested converters turn those lists into JSON text and back with Gson. Each new entry
 * gets a random UUID. Equality looks only at the task name.
 */
package fentarel.android.map.waypoint;

import android.support.annotation.NonNull;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.UUID;

public class WaypointTaskEntry {
    @NonNull
    private String uuid;
    private String taskName;
    private long time;

    private List<Waypoint> waypointList;
    private List<POI> poiList;

    public WaypointTaskEntry(String taskName) {
        this.taskName = taskName;
        // Both constructors assign a fresh random UUID; callers that update an existing task
        // overwrite it with setUuid.
        this.uuid = UUID.randomUUID().toString();
    }

    public WaypointTaskEntry(String taskName, long time) {
        this(taskName);
        this.time = time;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<Waypoint> getWaypointList() {
        return waypointList;
    }

    public void setWaypointList(List<Waypoint> waypointList) {
        this.waypointList = waypointList;
    }

    public List<POI> getPoiList() {
        return poiList;
    }

    public void setPoiList(List<POI> poiList) {
        this.poiList = poiList;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof WaypointTaskEntry) {
            // Only names are compared: uuid, time and lists are ignored. A null name on obj
            // becomes the text "null" through string concatenation, and an entry with a null name
            // equals nothing but itself.
            return (("" + ((WaypointTaskEntry) obj).taskName).equals(taskName));
        }
        return false;
    }

    public static class WaypointConverter {
        public static List<Waypoint> fromString(String strList) {
            // Parses a JSON array into a list of Waypoint through the TypeToken's generic type;
            // the raw List cast drops the generic check.
            return (List) new Gson().fromJson(strList, new TypeToken<List<Waypoint>>() {
            }.getType());
        }

        public static String fromWaypointList(List<Waypoint> list) {
            // Any field named waypointLiveData, in any class reached while serialising, is left
            // out of the JSON.
            return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // 跳过waypointLiveData
                    return field.getName().equals("waypointLiveData");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            }).create().toJson(list);
        }
    }

    public static class POIConverter {
        public static List<POI> fromString(String strList) {
            return (List) new Gson().fromJson(strList, new TypeToken<List<POI>>() {
            }.getType());
        }

        public static String fromPOIList(List<POI> list) {
            // POIs are written with a default Gson, with no fields excluded.
            return new Gson().toJson(list);
        }
    }
}
