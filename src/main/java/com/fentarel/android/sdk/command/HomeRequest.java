/*
 * Sends a 42-byte frame with no float values and the short 0x8004 at offset 37, then stores byte
 * 12 of the response unsigned in ackResult. ackResult holds -1 until handleResponse runs.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends command 32772 and keeps byte 12 of the response.
 */
public class HomeRequest extends FrameRequest {

    private int ackResult = -1;

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // -32764 as a short is 0x8004, written as bytes 0x04 0x80; read unsigned, this is 32772,
        // the number in onCancel.
        buffer.putShort(37, (short) -32764);
        buffer.put(39, (byte) 1);
        buffer.put(40, (byte) 1);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void buildRequest() {
        destinationId = -104;
    }

    @Override
    protected void parseResponse() {
        // Evaluates to 32772.
        retryCount = 32767 + 5;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {
        // A response of 12 bytes or fewer yields 0 instead of throwing. Otherwise the mask gives a
        // value from 0 to 255, e.g. byte -1 becomes 255.
        if (responseData.length > 12) {
            ackResult = (int) responseData[12] & 0xff;
        } else {
            ackResult = 0;
        }
    }

    @Override
    public void onCancel() {
        status = String.valueOf(76) + "+" + String.valueOf(32772);
    }
}
