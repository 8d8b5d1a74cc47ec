/*
 * Builds a 42-byte little-endian frame with float values 4 and 1, the altitude at offset 17 and
 * explicit zeros at offsets 21 and 25, with 32768 encoded in the short at offset 37. The other
 * hooks assign fixed inherited values. Array length comes from the version set in prepare.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 4, 1, the altitude, 0 and 0 as float parameters.
 */
public class PositionRequest extends FrameRequest {

    private int altitude = 0;

    private int speed = 0;

    public PositionRequest(int altitude) {
        this.altitude = altitude;
        this.speed = 0;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {

        // Fresh zero-filled array, so float slots 29 to 36 and byte 41 stay 0.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 4);
        buffer.putFloat(13, 1);
        // Widened to float, exact for altitudes up to 2^24 in magnitude.
        buffer.putFloat(17, altitude);
        // 0.0f is four zero bytes, the same value the fresh array already holds there.
        buffer.putFloat(21, 0);
        buffer.putFloat(25, 0);
        // 32768 wraps to the short -32768, written as 0x00 0x80.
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
        status = String.format("%d+%d", 76, 32768);
    }

    @Override
    protected void handleResponse() {

    }
}
