package com.fentarel.control;

import com.fentarel.droneservice.DroneService;
import com.fentarel.droneservice.dispatch.Listener;
import com.fentarel.droneservice.protocol.analysis.AbstractAnalyzer;
import com.fentarel.droneservice.protocol.analysis.ByteSlice;
import com.fentarel.droneservice.protocol.analysis.Request;
import com.fentarel.droneservice.support.RcLog;
import com.fentarel.rcdronesercive.DroneProtocolParser;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The protocol the app gives DroneClient: remote controller commands and replies on channel 1108
 * (DroneProtocolParser), and the MAVLink the controller tunnels on channel 10011, handed to the
 * listeners as ByteSlices.
 */
public class ControlChannel extends DroneProtocolParser {
    public static final int CHANNEL_ID = 10011;

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void stop() {
        listeners.clear();
    }

    @Override
    public void setListener(DroneService.ServiceBinder binder) {
        super.setListener(binder);
        binder.sendMessage(new Request() {
            @Override
            public int getId() {
                return CHANNEL_ID;
            }

            @Override
            public void handle(AbstractAnalyzer.Packet packet) {
                ByteSlice slice = new ByteSlice(packet.getData(), packet.getReadLength(), packet.getDataLength());
                for (Listener listener : listeners) {
                    listener.onListener(slice);
                }
            }

            @Override
            public void onError(Throwable error) {
                RcLog.error("receive mavlink channel error:", error);
            }
        });
    }
}
