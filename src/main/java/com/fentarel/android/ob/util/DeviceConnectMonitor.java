/*
 * Keeps two independent connection flags in one process-wide instance and notifies a separate
 * listener list for each flag. The setters ignore a repeated value, so listeners hear only real
 * transitions. As a LifecycleObserver, it clears both listener lists when the lifecycle it
 * observes reaches ON_DESTROY.
 */
package com.fentarel.android.ob.util;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceConnectMonitor implements LifecycleObserver {
    private boolean connected = false;
    private boolean secondaryConnected = false;

    public boolean getConnected() {
        return connected;
    }
    public boolean getSecondaryConnected() {
        return secondaryConnected;
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static DeviceConnectMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceConnectMonitor();
        }
        return instance;
    }

    private static DeviceConnectMonitor instance;

    private DeviceConnectMonitor(){}

    /**
     * Copy-on-write lists let a listener add or remove listeners during notification without
     * disturbing the loop in progress.
     */
    private CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    private CopyOnWriteArrayList<ConnectionListener> secondaryListeners = new CopyOnWriteArrayList<>();
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(){
        listeners.clear();
        secondaryListeners.clear();
    }
    public void setConnected(boolean connected){

        // An equal value returns early, so setting the current state, which starts as false,
        // notifies no one.
        if(this.connected == connected)return;

        this.connected = connected;
        // Listeners get the new value in registration order; a listener added twice is notified
        // twice.
        for(ConnectionListener l : listeners){
            l.onConnectionChanged(this.connected);
        }
    }
    public void setSecondaryConnected(boolean connected){

        if(this.secondaryConnected == connected)return;

        this.secondaryConnected = connected;
        for(ConnectionListener l : secondaryListeners){
            l.onConnectionChanged(this.secondaryConnected);
        }
    }


    public interface ConnectionListener{
        void onConnectionChanged(boolean connected);
    }

    public void addListener(ConnectionListener connectionListener){
        listeners.add(connectionListener);
    }
    public void removeListener(ConnectionListener connectionListener){
        listeners.remove(connectionListener);
    }


    public void addSecondaryListener(ConnectionListener connectionListener){
        secondaryListeners.add(connectionListener);
    }
    public void removeSecondaryListener(ConnectionListener connectionListener){
        secondaryListeners.remove(connectionListener);
    }
}
