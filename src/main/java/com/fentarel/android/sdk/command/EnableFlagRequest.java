/*
 * Builds a 42-byte little-endian frame whose float at offset 13 encodes an on/off flag, using the
 * FrameRequest hooks. prepare sets version, and beforeSend uses it as the payload length, so
 * prepare must run first. Bytes 4 and 5 come from the inherited sysId and compId fields, not from
 * the fixed 0xff and 0x00 that the sibling requests write.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EnableFlagRequest extends FrameRequest {
    private boolean turnOn ;

    public EnableFlagRequest(boolean enabled) {
        this.turnOn = enabled;
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void handleResponse() {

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
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer byteBuffer = ByteBuffer.wrap(payload);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(9,2.0f);
        // true is sent as 1.0f and false as 0.0f.
        byteBuffer.putFloat(13,turnOn ? 1.0f: 0.0f);
        // The short 179 is written little-endian, so offsets 37 and 38 get 0xB3 and 0x00.
        byteBuffer.putShort(37,(short) 179);
        byteBuffer.put(39,(byte) 1);
        byteBuffer.put(40,(byte) 1);
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = -104;
    }

    @Override
    protected void parseResponse() {
        retryCount = 179;
    }

    @Override
    public void onCancel() {
        channel = 76 + "+" + 179;
    }
}
