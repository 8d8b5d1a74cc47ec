/*
 * Builds a 42-byte little-endian frame carrying a mode from the constructor and a float from
 * setValue, using the FrameRequest hooks. prepare sets version, and beforeSend uses it as the
 * payload length, so prepare must run first. setValue only affects a frame if it is called before
 * beforeSend builds the payload; otherwise 0.0f is sent.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ValueSetRequest extends FrameRequest {
    private int mode = 0;
    private int index = 0;
    private float value = 0.0f;

    public ValueSetRequest(int mode){
        this.mode = mode;
        this.index = 0;
    }

    public void setValue(float value) {
        this.value = value;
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
        // Fixed floats 4.0f and 2.0f fill offsets 9 to 16. Mode, a fixed 1.0f and the value follow
        // at offsets 17, 21 and 25, so mode 3 is sent as 3.0f.
        payloadBuffer.putFloat(9,4.0f);
        payloadBuffer.putFloat(13,2.0f);
        payloadBuffer.putFloat(17,(float) mode);
        payloadBuffer.putFloat(21,1.0f);
        payloadBuffer.putFloat(25,value);
        // The cast wraps 32768 to -32768, written as bytes 0x00 and then 0x80.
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
