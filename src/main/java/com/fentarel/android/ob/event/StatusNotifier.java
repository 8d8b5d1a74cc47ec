/*
 * Broadcasts integer status codes to registered observers through one lazily created shared
 * instance.
 */
package com.fentarel.android.ob.event;

import java.util.Observable;

public class StatusNotifier extends Observable {

    private static StatusNotifier instance;

    public static StatusNotifier getInstance() {
        if (instance == null) {
            instance = new StatusNotifier();
        }
        return instance;
    }

    private StatusNotifier() {
    }

    public void postStatus(int newStatus) {
        // notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(newStatus);
    }
}
