/*
 * Builds a 42-byte little-endian frame with float values 1 and 1 followed by the three velocities
 * and the yaw rate, with 32768 encoded in the short at offset 37. The remaining hooks assign fixed
 * inherited values.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 1, 1, the three velocities and the yaw rate as float parameters.
 */
public class VelocityRequest extends FrameRequest {

    private int velocityX = 10;
    private int velocityY = 3;
    private int velocityZ = 0;
    private int yawRate = 0;

    /**
     * Keeps the field defaults, so the frame carries 10.0f, 3.0f, 0.0f and 0.0f.
     */
    public VelocityRequest() {
    }

    public VelocityRequest(int velocityX, int velocityY, int velocityZ, int yawRate) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.yawRate = yawRate;
    }

    @Override
    protected void prepare() {

        version = 42;

    }

    @Override
    protected void beforeSend() {

        // Length comes from the version set in prepare. The slot at 33 and byte 41 stay zero.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 1);
        buffer.putFloat(13, 1);
        // The four ints fill the consecutive 4-byte slots 17, 21, 25 and 29 as floats, e.g.
        // velocityX 5 becomes 5.0f.
        buffer.putFloat(17, velocityX);
        buffer.putFloat(21, velocityY);
        buffer.putFloat(25, velocityZ);
        buffer.putFloat(29, yawRate);
        // 0xFFFF - 0x7FFF is 32768, which wraps to the short -32768, bytes 0x00 0x80.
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
