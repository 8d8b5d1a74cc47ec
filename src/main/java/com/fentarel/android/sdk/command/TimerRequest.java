/*
 * Builds a 42-byte little-endian frame with float values 1 and 0 and the short 400 at offset 37,
 * and assigns fixed inherited values in the other hooks.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends command 400 with float parameters 1 and 0.
 */
public class TimerRequest extends FrameRequest {

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // Zero-filled, so float slots 17 to 36 and byte 41 stay 0.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        final ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 1);
        buffer.putFloat(13, 0);
        // 400 fits in a short unchanged, stored as bytes 0x90 0x01.
        buffer.putShort(37, (short) 400);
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
        retryCount = 400;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        // The short cast leaves 400 as it is, giving 76+400.
        status = String.format("%d+%d", 76, (short) 400);
    }

    @Override
    protected void handleResponse() {

    }
}
