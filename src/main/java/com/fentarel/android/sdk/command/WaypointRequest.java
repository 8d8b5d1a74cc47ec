/*
 * Builds a 41-byte little-endian frame with a first byte of 0x20, seven caller floats in
 * consecutive 4-byte slots from offset 9 to 36, and two caller shorts filling bytes 37 to 40. Its
 * other hooks assign fixed values of their own: 4001, -76 and a retryCount of 0.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes seven float values and two short values into a 41-byte frame.
 */
public class WaypointRequest extends FrameRequest {

    private float latitude = 0;
    private float longitude = 0;
    private float altitude = 0;
    private float heading = 0;
    private float velocityX = 0;
    private float velocityY = 0;
    private float velocityZ = 0;
    private short flags3 = 0;
    private short mode = 0;

    public WaypointRequest(float latitude, float longitude,
                           float altitude, float heading, float velocityX,
                           float velocityY, float velocityZ, short flags3, short mode) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.heading = heading;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.flags3 = flags3;
        this.mode = mode;

    }

    @Override
    protected void prepare() {
        // The writes end exactly at index 40, so this must stay at 41 or more.
        version = 41;
    }

    @Override
    protected void beforeSend() {
        // Bytes 3 and 6 to 8 are the only ones left at zero.
        payload = new byte[version];
        payload[0] = 0x20;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Floats are stored as given, with no int widening, so fractional values such as 12.5f
        // survive.
        buffer.putFloat(9, latitude);
        buffer.putFloat(13, longitude);
        buffer.putFloat(17, altitude);
        buffer.putFloat(21, heading);
        buffer.putFloat(25, velocityX);
        buffer.putFloat(29, velocityY);
        buffer.putFloat(33, velocityZ);
        // Little-endian, e.g. a mode of 1 becomes bytes 0x01 0x00 at 39 and 40; a negative short
        // is stored as its two's complement.
        buffer.putShort(37, flags3);
        buffer.putShort(39, mode);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 4001;
    }

    @Override
    protected void buildRequest() {
        destinationId = -76;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        // Produces 4001+4004.
        status = String.format("%d+%d", 4001, 4004);
    }

    @Override
    protected void handleResponse() {

    }
}
