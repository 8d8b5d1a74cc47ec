/*
 * Builds a 42-byte little-endian frame with two fixed floats followed by one caller integer sent
 * as a float, using the FrameRequest hooks. prepare sets version, and beforeSend uses it as the
 * payload length, so prepare must run first. The other hooks write fixed values into inherited
 * fields, and a reply is not decoded.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SingleFloatRequest extends FrameRequest {
    private int altitude = 0;

    public SingleFloatRequest(int altitude){
        this.altitude = altitude;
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
        // 6.0f and 2.0f occupy offsets 9 to 16, ahead of the caller's value.
        payloadBuffer.putFloat(9,6.0f);
        payloadBuffer.putFloat(13,2.0f);
        // The int altitude is converted to float, so 120 becomes 120.0f at offsets 17 to 20.
        payloadBuffer.putFloat(17,altitude);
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
        // channel becomes "76+32768", the same number that parseResponse stores in retryCount.
        channel = String.format("%d+%d", 76, 32768);
    }
}
