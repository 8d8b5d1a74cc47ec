/*
 * Writes the int from the constructor into the MPC_VR_CTL parameter using a 32-byte frame. No data
 * is read back, since handleResponse is empty. onCancel keys the request as "23+MPC_VR_CTL", using
 * the same 23 that is set in messageId.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VrControlRequest extends FrameRequest {
    
    int value;

    public VrControlRequest(int value) {
        this.value = value;
    }

    @Override
    protected void parseResponse() {
    }


    @Override
    protected void prepare() {
        this.packetLength = 32;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        // 23 is packetLength 32 minus the nine bytes before offset 9.
        this.packet[0] = 23;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The value goes out as a 4-byte little-endian int at 9–12.
        buffer.putInt(9, value);
        buffer.put(13, (byte) 1);
        // target_component byte
        buffer.put(14, (byte) 100);
        byte[] bytes = "MPC_VR_CTL".getBytes();
        // The 10 name bytes fill 15–24, and 25–30 stay zero before byte 31.
        System.arraycopy(bytes, 0, this.packet, 15, bytes.length);
        buffer.put(31, (byte) 6);
    }

    @Override
    protected void onSuccess() {
        // set param
        this.messageId = 23;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = true;
    }

    @Override
    protected void buildRequest() {
         this.crcExtra = -88;
    }

    @Override
    public void onCancel() {
        this.responseKey = String.format("%d+%s", Integer.valueOf(23), "MPC_VR_CTL");
    }

    @Override
    protected void handleResponse() {
    }
}
