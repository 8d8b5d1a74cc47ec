/*
 * Builds a 42-byte little-endian frame with float values 9 and 1 and the altitude at offset 17,
 * with 32768 encoded in the short at offset 37. The other hooks assign fixed inherited values.
 * beforeSend takes its array length from the version written in prepare.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 9, 1 and the altitude as float parameters.
 */
public class HeightRequest extends FrameRequest {

    private int altitude = 0;

    public HeightRequest(int altitude) {

        this.altitude = altitude;
    }

    @Override
    protected void prepare() {

        version = 42;

    }

    @Override
    protected void beforeSend() {
        // Zero-filled on allocation, so float slots 21 to 36 and byte 41 stay 0.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 9);
        buffer.putFloat(13, 1);
        // Widened to float, e.g. 120 becomes 120.0f in bytes 17 to 20.
        buffer.putFloat(17, altitude);
        // 32768 cast to short is -32768, stored as 0x00 0x80.
        buffer.putShort(37, (short) (0xFFFF - 0x7FFF));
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
        retryCount = 0xFFFF - 0x7FFF;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        // Produces 76+32768.
        status = String.format("%d+%d", 76, 32768);
    }

    @Override
    protected void handleResponse() {

    }
}
