/*
 * Packs a timestamp, six float values and a mode byte into a 42-byte little-endian frame with type
 * byte 0x21. The constructor stores the arguments, and beforeSend lays them out contiguously after
 * the header. The other hooks assign fixed values to inherited FrameRequest fields or do nothing.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WaypointCommand extends FrameRequest {

    private long timestamp;
    private float reserved;
    private float roll;
    private float pitch;
    private float yaw;
    private float throttle;
    private float velocityX;
    private float velocityY;
    private int   mode;

    /**
     * Stores each argument as given, with no range checks.
     */
    public WaypointCommand(long timestamp, float reserved, float roll, float pitch,
    float yaw, float throttle, float velocityX, float velocityY, int mode) {
        this.timestamp = timestamp;
        this.reserved = reserved;
        this.roll = roll;
        this.pitch = pitch;
        this.yaw = yaw;
        this.throttle = throttle;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.mode = mode;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // Uses the 42 set by prepare. Layout after the header is the timestamp at 9 to 16, floats
        // at 17 to 40, and mode at 41, the last index.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0x0;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);

        wrapper.putLong(9, timestamp);

        // Each float takes four bytes in IEEE 754 form, low byte first, so roll 1.0f is written as
        // 00 00 80 3F.
        wrapper.putFloat(17, roll);
        wrapper.putFloat(21, pitch);
        wrapper.putFloat(25, yaw);
	wrapper.putFloat(29, throttle);
	wrapper.putFloat(33, velocityX);
        wrapper.putFloat(37, velocityY);

	// Only the low 8 bits of mode survive the cast, so mode 257 is written as 1.
	wrapper.put(41, (byte)mode);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 4000;
    }

    @Override
    protected void buildRequest() {
        destinationId = 0x63;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0;
    }

    @Override
    protected void onFailure() {
        enabled = false;
    }

    @Override
    protected void handleResponse() {

    }
}
