/*
 * Sends a 42-byte frame with the number 2501 at offsets 37–38 and reads a status byte back.
 * parseResponse keeps 2501 in commandId. onCancel builds the key "76+2501" from messageId and that
 * number.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Param2501Request extends FrameRequest {

    @Override
    protected void parseResponse() {
        this.commandId = 2501;
    }

    @Override
    protected void prepare() {
        this.packetLength = 42;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        this.packet[0] = 33;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // 2501 is 0x09C5, so bytes 37–38 hold C5 09.
        buffer.putShort(37, (short) 2501);
        buffer.put(39, (byte) 1);
        buffer.put(40, (byte) 100);
    }

    @Override
    protected void onSuccess() {
        this.messageId = 76;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = true;
    }

    @Override
    protected void buildRequest() {
        this.crcExtra = -104;
    }

    @Override
    protected void handleResponse() {
        if (this.resultCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(this.responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // On resultCode 0, byte 12 of the reply replaces it as 0–255, so a non-zero byte there
            // turns success into that code. The reply needs at least 13 bytes.
            this.resultCode = 255 & buffer.get(12);
        }
    }

    @Override
    public void onCancel() {
        this.responseKey = String.format("%d+%d", Integer.valueOf(76), Short.valueOf((short) 2501));
    }
}
