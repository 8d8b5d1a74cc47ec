/*
 * Sends a 42-byte request with three integers written as little-endian floats at 9, 13 and 17, and
 * the short 2000 at 37. It then replaces returnCode with byte 12 of a zero-return-code reply.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 参数类型默认是float
 */
public class ParamFloatRequest extends FrameRequest {

    private int floatValue1 = 0;
    private int floatValue2 = 0;
    /**
     * These defaults match the no-argument constructor: 0, 0 and 1.
     */
    private int floatValue3 = 1;

    public ParamFloatRequest() {
        this(0, 0, 1);
    }

    public ParamFloatRequest(int _floatValue1, int _floatValue2, int _floatValue3){
        floatValue1 = _floatValue1;
        floatValue2 = _floatValue2;
        floatValue3 = _floatValue3;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0x7d0;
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

        // Each int widens to float, so values beyond 2^24 lose precision; for example, 16,777,217
        // is sent as 16,777,216.
        bb.putFloat(9, floatValue1);

        bb.putFloat(13, floatValue2);

        bb.putFloat(17, floatValue3);

        // 0x7D0 is 2000, the same number as retryCount and the one in onCancel's channel.
        bb.putShort(0x25, (short) 0x7d0);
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
        if (returnCode == 0) {
            ByteBuffer bb = ByteBuffer.wrap(responseData);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            int index = 0xc;
            int value = bb.get(index) & 0xff;
            // After this, returnCode holds the reply's byte 12 (0–255) instead of the 0 that
            // passed the check. Any non-zero byte there is visible as a failure code.
            returnCode = value;
        }
    }

    @Override
    public void onCancel() {
        // Gives "76+2000"; 76 equals the 0x4C that onSuccess sets.
        channel = String.format("%d+%d", 76, (short) 2000);
    }
}
