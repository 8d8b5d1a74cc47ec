/*
 * Builds a 42-byte little-endian frame with no float values and the short 241 at offset 37, and
 * assigns fixed inherited values in the remaining hooks.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends command 241 without float parameters.
 */
public class LimitRequest extends FrameRequest {

    @Override
    protected void prepare() {

        version = 42;

    }

    @Override
    protected void beforeSend() {

        // The float slots from 9 to 36 stay zero in the freshly allocated array.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // 0xFF - 14 is 241, stored as bytes 0xF1 0x00.
        buffer.putShort(37, (short) (0xFF - 14));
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
        retryCount = 0xFF - 14;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        // Produces 76+241.
        status = String.format("%d+%d", 76, (short) 241);
    }

    @Override
    protected void handleResponse() {

    }
}
