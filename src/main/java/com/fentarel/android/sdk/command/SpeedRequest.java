/*
 * Builds a 42-byte little-endian frame with float values 3 and 1 followed by the speed limit and
 * climb rate, with 32768 encoded in the short at offset 37. The other hooks assign fixed inherited
 * values.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 3, 1, the speed limit and the climb rate as float parameters.
 */
public class SpeedRequest extends FrameRequest {

    private int speedLimit = 10;

    private int climbRate = 1;

    /**
     * Keeps the field defaults, so the frame carries 10.0f and 1.0f.
     */
    public SpeedRequest() {
    }

    public SpeedRequest(int speedLimit, int climbRate) {
        this.speedLimit = speedLimit;
        this.climbRate = climbRate;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // Fresh zero-filled array of the version set in prepare; float slots 25 to 36 stay 0.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        final ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 3);
        buffer.putFloat(13, 1);
        // The ints are widened to floats, e.g. speedLimit 15 and climbRate 2 become 15.0f and 2.0f
        // at offsets 17 and 21.
        buffer.putFloat(17, speedLimit);
        buffer.putFloat(21, climbRate);
        // 32768 wraps to the short -32768, bytes 0x00 0x80.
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
