/*
 * Builds a fixed 42-byte request frame. The payload length comes from version, so prepare must run
 * before beforeSend for the frame to be 42 bytes long. beforeSend writes the header and the
 * little-endian fields, and the other hooks only assign inherited fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 42-byte request of type 0x21 carrying the value 1.0 and the id 0x800D.
 */

public class ConfigPacket extends FrameRequest {


    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {

        // Bytes 3, 6 to 8 and 41 are never written, so they stay zero.
        payload = new byte[version];

        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xff;
        payload[5] = 0;

        ByteBuffer buf = ByteBuffer.wrap(payload);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // The float fills offsets 9 to 12 in little-endian order, so 1.0f goes in low byte first.
        buf.putFloat(9, 1.0f);

        // 29 + 8 = 37, so the short fills bytes 37 and 38; little-endian puts 0x0D first and then
        // 0x80.
        buf.putShort(29 + 8, (short) 0x800D);

        buf.put(29 + 10, (byte) 1);
        buf.put(29 + 11, (byte) 1);
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x98;
    }

    @Override protected void parseResponse() {
        retryCount = 32781;
    }

    @Override
    protected void handleResponse() {  }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        // Produces "76+32781".
        channel = String.format("%d+%d",
                76,
                32781);
    }
}
