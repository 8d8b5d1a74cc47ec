/*
 * Builds a fixed 41-byte little-endian command frame: prepare sets the length, beforeSend fills
 * the header bytes and a constant tail, and the other hooks assign fixed field values. The
 * response is not parsed.
 */
package com.fentarel.android.sdk.cameraparam;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraCommandRequest  extends FrameRequest {
    @Override
    protected void parseResponse() {
        retryCount = 529;
    }

    @Override
    protected void prepare() {
        this.version = 41;
    }

    @Override
    protected void beforeSend() {
        // The size comes from version, so prepare must have run first. Bytes 3 and 6 to 36 stay
        // zero.
        this.payload = new byte[version];
        this.payload[0] = 0x20;
        this.payload[1] = this.subType;
        this.payload[2] = this.priority;

        this.payload[4] = this.sysId;
        this.payload[5] = this.compId;
        ByteBuffer wrap = ByteBuffer.wrap(payload);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        // 529 is 0x0211, so byte 37 gets 0x11 and byte 38 gets 0x02.
        wrap.putShort(37, (short) 529);
        wrap.put(39, (byte) 1);
        wrap.put(40, (byte) 100);
    }

    @Override
    protected void onSuccess() {
        this.protocolVersion = 0x4c;
    }


    @Override
    protected void onFailure() {
        this.enabled = true;
    }

    @Override
    protected void buildRequest() {
        this.destinationId = -104;
    }

    @Override
    protected void handleResponse() {
    }
    @Override
    public void onCancel() {
        // 0x4c is 76, so the channel becomes "76+529".
        channel=String.format("%d+%d",0x4c,(short) 529);
    }
}
