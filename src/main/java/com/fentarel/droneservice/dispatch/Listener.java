/*
 * Callback for one event value, invoked by ListenerNotifier for each registered listener.
 */
package com.fentarel.droneservice.dispatch;

/**
 * 监听
 * 
 */

public interface Listener<T> {
    public void onListener(T t);
}
