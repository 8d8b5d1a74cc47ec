/*
 * Sends a 42-byte request with one integer written as a float at byte 9 and the short 0x20E (526)
 * at byte 37. The reply is not decoded.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ParamFloatShortRequest extends FrameRequest {
    private int floatValue = 0;

    public ParamFloatShortRequest() {
        this(0);
    }

    /**
     * Only this value varies between instances; every other payload byte is fixed.
     */
    public ParamFloatShortRequest(int _floatValue){
        floatValue = _floatValue;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0x20e;
    }

    @Override
    protected void prepare() {
        version = 0x2a;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];

        payload[0] = (byte) 0x21;

        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // The int widens to float and fills bytes 9–12. Bytes 13–36 stay zero.
        bb.putFloat(9, floatValue);

        // 0x20E matches retryCount and onCancel's second number.
        bb.putShort(0x25, (short) 0x20e);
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

    /**
     * No reply bytes are read here.
     */
    @Override
    protected void handleResponse() {
    }

    @Override
    public void onCancel() {
        // Gives "76+526".
        channel = String.format("%d+%d", 76, (short) 0x20e);
    }
}
