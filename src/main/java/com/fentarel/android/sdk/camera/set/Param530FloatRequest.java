/*
 * Sends the constructor's int as a float in a 42-byte frame numbered 530 and expects no reply.
 * onCancel still sets the response key "76+530", made of messageId and that number.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Param530FloatRequest extends FrameRequest {
    
    private int value = 0;
    
    public Param530FloatRequest(int value) {
        this.value = value;
    }

    @Override
    protected void parseResponse() {
        this.commandId = 530;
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
        // The int is converted to float at 13–16, so 3 becomes 00 00 40 40. Above 16777216
        // precision drops: 16777217 is sent as 16777216.
        buffer.putFloat(13, (float) value);
        // Bytes 17–36 stay zero, and 530 goes out as 12 02.
        buffer.putShort(37, (short) 530);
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
        this.responseKey = String.format("%d+%d", Integer.valueOf(76), Short.valueOf((short) 530));
    }
}
