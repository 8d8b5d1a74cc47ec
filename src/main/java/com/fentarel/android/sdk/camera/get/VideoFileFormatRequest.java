/*
 * Reads the CAM_FILEFMT parameter and keeps the first byte of its value as the file format.
 * beforeSend lays out a 29-byte request, sized from the packetLength that prepare set earlier.
 * handleResponse decodes the reply and logs its fields. getChannel and onCancel produce the same
 * string, "320+CAM_FILEFMT", from the id also placed in messageId and the name written into the
 * packet, so all of them match.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoFileFormatRequest extends FrameRequest {

    private int fileFormat;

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
        // This is 29 − 9: the frame size minus the nine bytes before offset 9.
        this.packet[0] = 20;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(9, (short) -1);
        buffer.put(11, (byte) 1);
        // target_component
        buffer.put(12, (byte) 100);
        byte[] bytes = "CAM_FILEFMT".getBytes();
        // The 11 name bytes fill 13–23, and bytes 24–28 remain zero.
        System.arraycopy(bytes, 0, this.packet, 13, bytes.length);
    }

    // get param
    @Override
    protected void onSuccess() {
        this.messageId = 320;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = true;
    }

    // get param
    @Override
    protected void buildRequest() {
        this.crcExtra = -13;
    }

    @Override
    protected String getChannel() {
        return String.format("%d+%s", Integer.valueOf(320), "CAM_FILEFMT");
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(this.responseData, "vendor0_e90", "MavGetVidFileFmtMoreCameraParams");
        if (this.resultCode == 0) {
            // Offset 158 is read without a length check, so the reply must hold at least 159
            // bytes.
            ByteBuffer buffer = ByteBuffer.wrap(this.responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            int param_count = buffer.getShort(10) & 65535;
            int param_index = buffer.getShort(12) & 65535;
            byte[] param_id = new byte[16];
            System.arraycopy(this.responseData, 14, param_id, 0, param_id.length);
            byte[] param_value = new byte[128];
            System.arraycopy(this.responseData, 30, param_value, 0, param_value.length);
            // Masked to 0–255, so a raw byte of 0xFF gives 255, not -1.
            this.fileFormat = 255 & param_value[0];
            int param_type = 255 & buffer.get(158);
            Log.e("vendor0_e90", "mavlink_param_ext_value ->   param_count:" + param_count + " ;param_index:" + param_index + " ;param_id:" + new String(param_id) + " ;param_value:" + this.fileFormat + " ;param_type:" + param_type);
        }
    }

    public int getFileFormat() {
        // Stays 0 until a reply with resultCode 0 has been handled.
        return this.fileFormat;
    }

    @Override
    public void onCancel() {
        this.responseKey = String.format("%d+%s", Short.valueOf((short) 320), "CAM_FILEFMT");
    }
}
