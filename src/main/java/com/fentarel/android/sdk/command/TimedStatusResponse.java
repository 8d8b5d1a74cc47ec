/*
 * Sends a 42-byte request with float 1 at offset 9 and code 0x8009 at 37, then parses every reply,
 * whatever its returnCode, into a response time and a status byte and logs both. Parsing goes
 * through a 13-byte copy, so short replies read as zeros instead of running past the array.
 */
package com.fentarel.android.sdk.command;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TimedStatusResponse extends FrameRequest {
    private long responseTime;
    private int status5;

    @Override
    protected void prepare() {
        version = 0x2A;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = (byte) 33;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(9, 1);
        buffer.putShort(37, (short)0x8009);
        buffer.put(39, (byte)1);
        buffer.put(40, (byte) 1);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x4C;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected String getChannel() {
        // Yields the fixed text "4010+76".
        return "4010+76";
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) -104;
    }

    @Override
    protected void handleResponse() {
        byte[] response = new byte[0x0D];
        // Takes at most 13 bytes from offset 10, capped by the length byte at index 1 and by the
        // reply size; a 12-byte reply copies just 2, leaving time and status 0.
        int length = Math.min(responseData[1] & 0xFF, Math.min(response.length, responseData.length - 10));
        if (length > 0) {
            System.arraycopy(responseData, 10, response, 0, length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(response);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The int is sign-extended into the long, so bytes FF FF FF FF give -1 rather than
        // 4294967295.
        responseTime = buffer.getInt(0x04);
        // Byte 12 is the last one of the copy, reply offset 22; it is sign-extended as well.
        status5 = buffer.get(0x0C);
        Log.d("TAG_TL", "get response time:"+responseTime+" status:"+status5);
    }

    @Override
    protected void parseResponse() {
        retryCount = 0x8009;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public int getStatus() {
        return status5;
    }
}
