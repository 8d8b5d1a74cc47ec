/*
 * Builds a 42-byte little-endian frame in which one caller integer, sent as a float, is the only
 * variable field, using the FrameRequest hooks. prepare sets version, and beforeSend uses it as
 * the payload length, so prepare must run first. The other hooks assign fixed values to inherited
 * fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SingleIntRequest extends FrameRequest {
    private int value = 0;

    public SingleIntRequest(int value){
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
        // Only offset 25 carries a value, so offsets 9 to 24 stay zero. A value of 4 goes out as
        // 4.0f.
        payloadBuffer.putFloat(25,(float) value);
        payloadBuffer.putShort(37,(short) 241);
        payloadBuffer.put(39,(byte) 1);
        // Byte 40 is 154 here, while DualIntRequest and the similar 42-byte requests write 1.
        payloadBuffer.put(40,(byte) 154);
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
        channel = String.format("%d+%d", 76, (short)241);
    }
}
