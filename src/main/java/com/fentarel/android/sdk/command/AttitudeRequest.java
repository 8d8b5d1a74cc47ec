/*
 * Builds a 42-byte little-endian frame carrying the float values 2 and 1, then the three position
 * ints as floats at offsets 17, 21 and 25, with 32768 encoded in the short at offset 37. The
 * remaining hooks assign fixed values to inherited fields. beforeSend uses the version set by
 * prepare as the array length, so the writes up to index 40 need it to stay at 42.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 2, 1 and the three positions as float parameters; the heading is not sent.
 */
public class AttitudeRequest extends FrameRequest {

    private int positionX = 0;
    private int positionY = 0;
    /**
     * The default 1 never reaches the frame, because the only constructor overwrites it.
     */
    private int positionZ = 1;
    private int heading = 0;

    public AttitudeRequest(int positionX, int positionY, int positionZ, int heading) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.positionZ = positionZ;
        this.heading = heading;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {

        // Fresh zero-filled array, so bytes 3, 6 to 8 and 29 to 36 stay 0.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 2);
        buffer.putFloat(13, 1);

        buffer.putFloat(17, positionX);
        buffer.putFloat(21, positionY);
        buffer.putFloat(25, positionZ);

        // 0xFFFF - 0x7FFF is 32768; the short cast wraps it to -32768, stored little-endian as
        // 0x00 0x80.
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
        // Produces the text 76+32768.
        status = String.format("%d+%d", 76, 32768);
    }

    @Override
    protected void handleResponse() {
    }
}
