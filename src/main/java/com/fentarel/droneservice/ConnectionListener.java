/*
 * Receives notice when the service's transport connects or disconnects.
 */
package com.fentarel.droneservice;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
