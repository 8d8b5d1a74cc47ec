/*
 * Builds a 42-byte little-endian frame with type byte 0x21 carrying the floats 3.0 and 2.0 at
 * offsets 9 and 13 and the short 0xF5 at offset 37. The remaining hooks assign fixed values to
 * inherited fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PositionCommand extends FrameRequest {

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // Depends on prepare having set version to 42. Bytes 17 to 36 and 41 stay zero.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0x0;
        
        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        wrapper.putFloat(9, 3.0f);
        wrapper.putFloat(13, 2.0f);
        // Little-endian, so byte 37 is 0xF5 and byte 38 is 0x00.
        wrapper.putShort(37, (short) 0xF5);
        wrapper.put(39, (byte) 0x01);
        wrapper.put(40, (byte) 0x01);
    }

    @Override
    protected void onSuccess() {
        protocolVersion =76;
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x98;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0xF5;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {

    }

    @Override
    public void onCancel() {
        // Formats to "76+245".
        channel = String.format("%d+%d", 76, (short) 0xF5);
    }
}
