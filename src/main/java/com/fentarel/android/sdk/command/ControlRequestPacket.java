/*
 * Builds a 13-byte request frame whose payload length is taken from the version set in prepare.
 * beforeSend fills the header with the type, subType, priority, sysId and compId, then sets bytes
 * 9 to 12 to 1. Byte 12 is the last index, so the frame is filled to its end.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 13-byte request of type 0x04 with the flag bytes 9 to 12 set.
 */

public class ControlRequestPacket extends FrameRequest {


    @Override
    protected void prepare() {
        version = 13;

    }

    @Override
    protected void beforeSend() {
        // Bytes 3 and 6 to 8 are not written and stay zero.
        payload = new byte[version];

        payload[0] = 0x04;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;

        ByteBuffer buf = ByteBuffer.wrap(payload);
        // Byte order has no effect here, since only single bytes are written.
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put(9, (byte) 1);
        buf.put(10, (byte) 1);
        buf.put(11, (byte) 1);
        buf.put(12, (byte) 1);
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x99;
    }

    @Override
    protected void parseResponse() {
        //not used
    }

    @Override
    protected void handleResponse() {
        //not used
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 47;
    }

    @Override
    protected void onFailure() {
        enabled = false;
    }

    @Override
    public void onCancel() {
        // Yields "47+47".
        channel = String.format("%d+%d",
                47, 47);
    }
}
