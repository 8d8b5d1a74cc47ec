package com.fentarel.android.ob.observable;

import com.fentarel.android.ob.activity.DroneMonitor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Display unit of distances and speeds (0 metres, 1 feet). setUnitMode tells every registered
 * callback through onUnitChanged.
 */
public class UnitObservable {
    private static final UnitObservable INSTANCE = new UnitObservable();
    private final CopyOnWriteArrayList<DroneMonitor.DroneCallback> callbacks = new CopyOnWriteArrayList<>();
    private int unitMode;

    public static UnitObservable getInstance() {
        return INSTANCE;
    }

    public void addCallback(DroneMonitor.DroneCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(DroneMonitor.DroneCallback callback) {
        callbacks.remove(callback);
    }

    public int getUnitMode() {
        return unitMode;
    }

    public void setUnitMode(int unitMode) {
        this.unitMode = unitMode;
        for (DroneMonitor.DroneCallback callback : callbacks) {
            callback.onUnitChanged(unitMode);
        }
    }
}
