/*
 * Builds a 12-byte frame with type byte 3. Bytes 4 and 5 come from the inherited sysId and compId
 * fields, and three one-valued bytes end the frame. getMessage gives callers the inherited
 * replyMessage.
 */
package com.fentarel.android.sdk.command;

import android.os.Message;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatusRequest extends FrameRequest {

    @Override
    protected void prepare() {
        version = 12;
    }

    @Override
    protected void beforeSend() {
        // Needs prepare to have set version to 12 first. Bytes 3 and 6 to 8 stay zero.
        payload = new byte[version];
        payload[0] = 3;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        // Only single bytes are written here, so little-endian order has no effect. Indexes 9 to
        // 11 are the last three bytes.
        wrapper.put(9, (byte) 1);
        wrapper.put(10, (byte) 1);
        wrapper.put(11, (byte) 1);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 45;
    }


    @Override
    protected void buildRequest() {
        destinationId = -24;
    }

    @Override
    protected void parseResponse() {
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {
    }

    @Override
    public void onCancel() {
        // Formats to "45+45".
        channel = String.format("%d+%d", 45, 45);
    }

    /**
     * Returns the same Message object held in the inherited replyMessage field.
     */
    public Message getMessage() {
        return replyMessage;
    }
}
