/*
 * Builds a 42-byte little-endian frame with type byte 0x21 holding the float 1.0 at offset 9 and
 * the 16-bit value 0x800C at offset 37. Other hooks assign fixed values to inherited fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GimbalCommand extends FrameRequest {
    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // Sized from version, so prepare must run first. Bytes 13 to 36 are left zero.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0x0;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        wrapper.putFloat(9, 1.0f);
        // As a short this is -32756, written as byte 0x0C at 37 and 0x80 at 38.
        wrapper.putShort(37, (short) 0x800C);
        wrapper.put(39, (byte) 0x01);
        wrapper.put(40, (byte) 0x01);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x98;
    }

    @Override
    protected void parseResponse() {
        // Held as the int 32780, which is the unsigned reading of those same 16 bits.
        retryCount = 0x800C;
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
        // Gives "76+32780".
        channel = String.format("%d+%d", 76, 32780);
    }
}
