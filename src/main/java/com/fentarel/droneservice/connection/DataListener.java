package com.fentarel.droneservice.connection;

/**
 * Receives the bytes of one incoming frame body: data[offset, offset + length).
 */
public interface DataListener {
    void onData(byte[] data, int offset, int length);
}
