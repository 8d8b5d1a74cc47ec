/*
 * Builds a 42-byte little-endian frame whose only float value is 0 at offset 9, with 32768 encoded
 * in the short at offset 37, and assigns fixed inherited values in the other hooks.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 0 as the first float parameter.
 */
public class ZeroRequest extends FrameRequest {

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        // The array length comes from the version set in prepare and starts all zero.
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // 0.0f is four zero bytes, matching what the fresh array holds; the slot at 13 is left as
        // allocated.
        buffer.putFloat(9, 0);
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
    protected void handleResponse() {

    }
}
