/*
 * Builds the same 41-byte request as CameraControlRequest. The only differences are the short at
 * byte 37 and retryCount, both 0x9C5 (2501) here instead of 2500. No reply fields are read.
 */
package com.fentarel.android.sdk.cameraparam;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraControlRequestAlt extends FrameRequest {

    @Override
    protected void parseResponse() {
        retryCount = 0x9c5;
    }

    @Override
    protected void prepare() {
        version = 0x29;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];

        payload[0] = (byte) 0x20;

        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Little-endian order writes 0xC5 at 37 and 0x09 at 38.
        bb.putShort(0x25, (short) 0x9c5);
        int index = 39;
        bb.put(index, (byte) 1);
        index = 40;
        bb.put(index, (byte) 100);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x4c;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x98;
    }

    @Override
    protected void handleResponse() {

    }
}
