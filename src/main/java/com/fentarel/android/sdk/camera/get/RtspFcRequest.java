/*
 * Requests the CAM_RTSPFC parameter in a 29-byte frame and keeps the one-byte flow-control value
 * from the reply. prepare must run before beforeSend, because beforeSend sizes the packet from
 * packetLength. The remaining hooks only assign messageId, crcExtra, needsResponse and the
 * response key. getFlowControl returns whatever handleResponse last stored, or 0 if no accepted
 * reply has arrived.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RtspFcRequest extends FrameRequest {
    private int status = -1;
    private int flowControl = 0;

    @Override
    protected void parseResponse() {
    }

    @Override
    protected void prepare() {
        this.packetLength = 29;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        // With nine bytes ahead of offset 9, byte 0 is 29 − 9 = 20.
        this.packet[0] = 20;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(9, (short) -1);
        buffer.put(11, (byte) 1);
        buffer.put(12, (byte) 100);
        // The ten name bytes fill 13–22, and 23–28 stay zero.
        byte[] bytes = "CAM_RTSPFC".getBytes();
        System.arraycopy(bytes, 0, this.packet, 13, bytes.length);
    }

    @Override
    protected void onSuccess() {
        this.messageId = 320;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = true;
    }

    @Override
    protected void buildRequest() {
        this.crcExtra = -13;
    }

    @Override
    protected void handleResponse() {
        if (this.resultCode == 0) {
            byte[] param_id = new byte[16];
            // The value sits at offset 30, but the reply must hold at least 160 bytes. Shorter
            // replies, and any non-zero resultCode, leave flowControl as it was.
            if (this.responseData.length > 159) {
                ByteBuffer buffer = ByteBuffer.wrap(this.responseData);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.getShort(10);
                buffer.getShort(12);
                System.arraycopy(this.responseData, 14, param_id, 0, param_id.length);
                // Stored signed, so raw bytes 128–255 become -128 to -1.
                this.flowControl = buffer.get(30);
                buffer.get(158);
                this.status = 0;
            } else {
                this.status = -1;
            }
        } else {
            Log.w("RTSPFC", "MavGetRTSPFlowControlRequest failed! Error: " + this.resultCode);
        }
    }

    public int getFlowControl() {
        return this.flowControl;
    }

    @Override
    public void onCancel() {
        // Gives "320+CAM_RTSPFC", which joins messageId to the name written at offset 13.
        this.responseKey = String.format("%d+%s", Short.valueOf((short) 320), "CAM_RTSPFC");
    }
}
