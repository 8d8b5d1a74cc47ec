/*
 * Builds a 42-byte little-endian frame holding 2.0f twice, followed by the caller's first three
 * values as floats, using the FrameRequest hooks. prepare sets version, and beforeSend uses it as
 * the payload length, so prepare must run first. The other hooks store fixed values in inherited
 * fields, and handleResponse does nothing with a reply.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class QuadValueRequestB extends FrameRequest {
    private int first;
    private int second;
    /**
     * These defaults never take effect, because the only constructor assigns all four fields.
     */
    private int third = 1;
    private int fourth = 0;

    public QuadValueRequestB(int first,int second,int third,int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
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
        payloadBuffer.putFloat(9,2.0f);
        payloadBuffer.putFloat(13,2.0f);
        // first, second and third land at offsets 17, 21 and 25, so second 4 becomes 4.0f at
        // offset 21. Offsets 29 to 36 stay zero.
        payloadBuffer.putFloat(17,first);
        payloadBuffer.putFloat(21,second);
        payloadBuffer.putFloat(25,third);
        // 32768 wraps to -32768 as a short, giving bytes 0x00 and 0x80 at offsets 37 and 38.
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
