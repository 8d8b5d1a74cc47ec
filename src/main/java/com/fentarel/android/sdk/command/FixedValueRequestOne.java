/*
 * Builds a 42-byte little-endian frame whose content is fixed, apart from the inherited subType
 * and priority, using the FrameRequest hooks. prepare sets version, and beforeSend uses it as the
 * payload length, so prepare must run first. The other hooks assign constant values to
 * protocolVersion, destinationId, retryCount, enabled and channel.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FixedValueRequestOne extends FrameRequest {
    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 33;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte)0xff;
        payload[5] = 0x00;
        ByteBuffer payloadBuffer = ByteBuffer.wrap(payload);
        payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // 0.0f at offset 9 and 1.0f at offset 13 are the only differences from
        // FixedValueRequestTwo, which sends the same pair in the opposite order.
        payloadBuffer.putFloat(9,0.0f);
        payloadBuffer.putFloat(13,1.0f);
        payloadBuffer.putShort(37,(short) 241);
        payloadBuffer.put(39,(byte) 1);
        payloadBuffer.put(40,(byte) 1);

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void handleResponse() {
    }

    @Override
    protected void buildRequest() {
        destinationId = -104;
    }

    @Override
    protected void parseResponse() {
           retryCount = 241;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        // The short cast leaves 241 unchanged, so channel becomes "76+241".
        channel = String.format("%d+%d", 76, (short)241);
    }
}
