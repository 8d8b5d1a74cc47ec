/*
 * Builds a 42-byte little-endian command frame that carries two caller-supplied integers as
 * floats, using the FrameRequest hooks. prepare sets version, and beforeSend uses it as the
 * payload length, so prepare has to run first. The other hooks write fixed values into the
 * inherited destinationId, protocolVersion, retryCount, enabled and channel fields. handleResponse
 * does nothing with a reply.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DualIntRequest extends FrameRequest {
    /**
     * The initial values 10 and 1 are always replaced, because the only constructor assigns both
     * fields.
     */
    private int timeout = 10;
    private int retries = 1;

    public DualIntRequest(int timeout,int retries){
        this.timeout = timeout;
        this.retries = retries;
    }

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
        payloadBuffer.putFloat(9,3.0f);
        payloadBuffer.putFloat(13,2.0f);
        // Timeout and retries go out as four-byte floats at offsets 17 and 21, so a timeout of 10
        // becomes 10.0f.
        payloadBuffer.putFloat(17,timeout);
        payloadBuffer.putFloat(21,retries);
        // 32768 does not fit in a signed short, so the cast gives -32768, which is written as
        // bytes 0x00 and then 0x80 at offsets 37 and 38.
        payloadBuffer.putShort(37,(short) 32768);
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
          retryCount = 32768;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        channel = String.format("%d+%d", 76, 32768);
    }
}
