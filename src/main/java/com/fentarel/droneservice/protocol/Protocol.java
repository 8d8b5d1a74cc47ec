/*
 * Declares a versioned codec that encodes commands to bytes, parses a byte range into a task, and
 * reports to a service binder.
 */
package com.fentarel.droneservice.protocol;

import com.fentarel.droneservice.DroneService;
import com.fentarel.droneservice.dispatch.Command;
import com.fentarel.droneservice.dispatch.Task;

public interface Protocol {

    void setListener(DroneService.ServiceBinder task);

    int getVersion();

    byte[] encode(Command command);

    Task parse(byte[] buffer, int position, int length);

}
