/*
 * Implements PacketSender by passing each packet to DroneClient's async write on the given port,
 * with a fixed source id.
 */
package com.fentarel.android.ob.util;

import com.fentarel.android.sdk.net.PacketSender;
import com.fentarel.droneservice.DroneClient;

public class ServiceDataReceiver implements PacketSender {
    @Override
    public void send(int portId, byte[] bytes) {
        DroneClient.getInstance().writeAsync(portId, bytes);
    }

    @Override
    public int getSourceId() {
        return 10011;
    }
}
