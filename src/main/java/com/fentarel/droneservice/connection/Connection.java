package com.fentarel.droneservice.connection;

import com.fentarel.droneservice.ConnectionListener;
import com.fentarel.droneservice.protocol.analysis.Request;

/**
 * A framed link to the remote controller. Frames travel on numbered channels; a Request receives
 * the frames of the channel named by its id.
 */
public interface Connection {

    void open(Object context, ConnectionListener listener);

    void close();

    void addListener(Request request);

    void removeChannel(int channelId);

    /** Writes one frame and waits for the write; returns the body length, or -1. */
    int send(int channelId, byte[] data);

    int sendRange(int channelId, byte[] data, int offset, int length);

    /** Writes one frame without waiting. */
    void deliver(int channelId, byte[] data);
}
