/*
 * Builds a 42-byte little-endian frame whose float slots at offsets 9, 13 and 17 carry 9, 2 and
 * the altitude, with 32768 encoded in the short at offset 37. The other hooks only assign fixed
 * values to inherited fields. beforeSend sizes its array from version, so it depends on prepare
 * having set version to 42.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 9, 2 and the altitude as float parameters.
 */
public class AltitudeRequest extends FrameRequest {

    private int altitude = 0;

    public AltitudeRequest(int altitude) {
        this.altitude = altitude;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // A new zero-filled array on each call, so byte 3 and the float slots past offset 20 stay
        // 0.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 9);
        buffer.putFloat(13, 2);
        // The int is widened to float, which is exact only up to 2^24 in magnitude; 16777217 would
        // be sent as 16777216.0.
        buffer.putFloat(17, altitude);
        // (short) 32768 wraps to -32768 and is stored as bytes 0x00 0x80 at 37 and 38, which read
        // unsigned is the 32768 shown in onCancel.
        buffer.putShort(37, (short) 32768);
        buffer.put(39, (byte) 1);
        buffer.put(40, (byte) 1);

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void buildRequest() {
        destinationId = -104;
    }

    @Override
    protected void parseResponse() {
        retryCount = 32768;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        status = String.format("%d+%d", 76, 32768);
    }

    @Override
    protected void handleResponse() {

    }
}
