/*
 * Sends a 42-byte frame carrying the number 2001 at offsets 37–38 and expects no reply.
 * handleResponse and onCancel do nothing. parseResponse stores the same 2001 in commandId.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Param2001Request extends FrameRequest {

    @Override
    protected void parseResponse() {
        this.commandId = 2001;
    }

    @Override
    protected void prepare() {
        this.packetLength = 42;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        // 33 is packetLength 42 minus the nine bytes before offset 9. Bytes 9–36 and 41 stay zero.
        this.packet[0] = 33;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The value is little-endian, so 2001 (0x07D1) is written as D1 07.
        buffer.putShort(37, (short) 2001);
        buffer.put(39, (byte) 1);
        buffer.put(40, (byte) 100);
    }

    @Override
    protected void onSuccess() {
        this.messageId = 76;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = false;
    }

    @Override
    protected void buildRequest() {
        this.crcExtra = -104;
    }

    @Override
    protected void handleResponse() {
    }

    @Override
    public void onCancel() {
    }
}
