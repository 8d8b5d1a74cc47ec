/*
 * Builds an 18-byte request frame with type byte 0x9, a zero int at offset 9 and five fixed bytes
 * at offsets 13 to 17. Its other hooks are empty or assign fixed values to inherited FrameRequest
 * fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigCommand extends FrameRequest {
    @Override
    protected void prepare() {
        version = 18;
    }

    @Override
    protected void beforeSend() {
        // The array length comes from version, so prepare must already have set it to 18. Bytes 3
        // and 6 to 8 are never written and stay zero.
        payload = new byte[version];
        payload[0] = 0x9;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0x0;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        // Absolute puts leave the buffer position alone. The int fills bytes 9 to 12, and the
        // single bytes after it end at index 17, the last one.
        wrapper.putInt(9, 0);
        wrapper.put(13, (byte) 0x06);
        wrapper.put(14, (byte) 0x08);
        wrapper.put(15, (byte) 0xC0);
        wrapper.put(16, (byte) 0x04);
        wrapper.put(17, (byte) 0x03);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0;
    }

    @Override
    protected void buildRequest() {
        destinationId = 50;
    }

    @Override
    protected void parseResponse() {

    }

    @Override
    protected void onFailure() {
        enabled = false;
    }

    @Override
    protected void handleResponse() {

    }
}
