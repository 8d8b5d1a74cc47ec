/*
 * Builds a 42-byte frame whose float at offset 9 is 1 or 0 according to the constructor's flag,
 * with code 0x8007 at 37; handleResponse reads nothing from the reply.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ToggleRequest extends FrameRequest {
    private boolean active;

    public ToggleRequest(boolean active) {
        this.active = active;
    }

    @Override
    protected void prepare() {
        version = 0x2A;
    }

    @Override
    protected void beforeSend() {
        // Sized from version, which prepare sets to 42, so indices up to 41 are writable.
        payload = new byte[version];
        payload[0] = (byte) 33;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if(active) {
            buffer.putFloat(9, 1);
        } else {
            buffer.putFloat(9, 0);
        }
        // putInt fills bytes 37–40, then the two puts below replace bytes 39 and 40 (zero for
        // 0x8007) with 1, leaving 0x07, 0x80 at 37–38.
        buffer.putInt(37, 0x8007);
        buffer.put(39, (byte)1);
        buffer.put(40, (byte) 1);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x4C;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }


    @Override
    protected void buildRequest() {
        destinationId = (byte) -104;
    }

    @Override
    protected void handleResponse() {
    }

    @Override
    protected void parseResponse() {
        retryCount = 0x8007;
    }

    @Override
    public void onCancel() {
        label = String.format("%d+%d", 0x4C, 0x8007);
    }

}
