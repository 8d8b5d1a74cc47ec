/*
 * Holds the state of the waypoint task being edited or run: its name, ordered waypoints, single
 * POI, counters, values reported back during a run, and flight settings. The name and POI are
 * LiveData for the UI; the waypoint list is plain and shared with saved entries. clear resets the
 * task fields when another task is loaded or a new one starts.
 */
package fentarel.android.map.waypoint;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointTaskViewModel extends ViewModel {
    private MutableLiveData<String> taskNameLiveData = new MutableLiveData<>();
    /**
     * A CopyOnWriteArrayList, so iterating it while another thread adds or removes points works
     * over a stable snapshot.
     */
    private List<Waypoint> waypointList = new CopyOnWriteArrayList<>();
    private MutableLiveData<POI> poiLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> sumNumLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> curWaypointIndex = new MutableLiveData<>();

    private MutableLiveData<Integer> backDataRemainNumLiveData = new MutableLiveData<>();
    private MutableLiveData<Float> backDataRemainDistanceLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> backDataDirectionLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> backDataTaskStateLiveData = new MutableLiveData<>();

    private boolean edited;
    private String uuid;
    private int lineType = WaypointConstant.LINE_TYPE_STRAIGHT;
    private float flightSpeed = 3.0f;
    /**
     * Static speed bounds are shared by every instance, so the setters change them everywhere;
     * setFlightSpeed stores its value as given.
     */
    private static float minFlightSpeed = 1.0f;
    private static float maxFlightSpeed = 5.0f;
    private boolean useSameHeight;

    public MutableLiveData<Integer> getSumNumLiveData() {
        return sumNumLiveData;
    }

    public List<Waypoint> getWaypointList() {
        return waypointList;
    }

    public List<POI> getPOIList() {
        // Builds a new list with zero or one POI from the current LiveData value; changing it does
        // not change the editor.
        List<POI> poiList = new ArrayList<POI>(1);
        if (poiLiveData.getValue() != null) {
            poiList.add(poiLiveData.getValue());
        }
        return poiList;
    }

    public MutableLiveData<String> getTaskNameLiveData() {
        return taskNameLiveData;
    }

    public MutableLiveData<Integer> getCurWaypointIndex() {
        return curWaypointIndex;
    }

    public MutableLiveData<POI> getPoiLiveData() {
        return poiLiveData;
    }

    public MutableLiveData<Integer> getBackDataRemainNumLiveData() {
        return backDataRemainNumLiveData;
    }

    public MutableLiveData<Float> getBackDataRemainDistanceLiveData() {
        return backDataRemainDistanceLiveData;
    }

    public MutableLiveData<Integer> getBackDataDirectionLiveData() {
        return backDataDirectionLiveData;
    }

    public MutableLiveData<Integer> getBackDataTaskStateLiveData() {
        return backDataTaskStateLiveData;
    }

    public float getFlightSpeed() {
        return flightSpeed;
    }

    public void setFlightSpeed(float flightSpeed) {
        this.flightSpeed = flightSpeed;
    }

    public static float getMinFlightSpeed() {
        return minFlightSpeed;
    }

    public static void setMinFlightSpeed(float minFlightSpeed) {
        WaypointTaskViewModel.minFlightSpeed = minFlightSpeed;
    }

    public static float getMaxFlightSpeed() {
        return maxFlightSpeed;
    }

    public static void setMaxFlightSpeed(float maxFlightSpeed) {
        WaypointTaskViewModel.maxFlightSpeed = maxFlightSpeed;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public boolean isEdited() {
        return edited;
    }

    /**
     * 该方法线程安全
     */
    synchronized public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isUseSameHeight() {
        return useSameHeight;
    }

    public void setUseSameHeight(boolean useSameHeight) {
        this.useSameHeight = useSameHeight;
    }

    /**
     * Resets all task values.
     */
    public void clear() {
        useSameHeight = false;
        uuid = null;
        // postValue updates are delivered later on the main thread, so getValue right after clear
        // can still return the old values.
        taskNameLiveData.postValue(null);
        waypointList.clear();

        // The POI is only posted when one is set, which avoids a needless null notification.
        if (poiLiveData.getValue() != null) {
            poiLiveData.postValue(null);
        }

        // The count resets to 0, while the current index resets to null. flightSpeed, lineType,
        // edited and the reported values are left unchanged.
        sumNumLiveData.postValue(0);
        curWaypointIndex.postValue(null);
    }

    /**
     * A task can be executed only when it has at least one waypoint.
     */
    public boolean canExecute() {
        return !waypointList.isEmpty();
    }
}
