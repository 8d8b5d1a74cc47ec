/*
 * Sets CAM_PHOTOMODE by packing a mode byte, an interval and a duration into the value field of a
 * 156-byte frame, then logs the acknowledgement. The constructor takes photoMode, interval and
 * duration in that order, and beforeSend writes them at fixed offsets after the name.
 * handleResponse decodes the echoed id, value, type and result. onCancel keys the request as
 * "323+CAM_PHOTOMODE".
 */
package com.fentarel.android.sdk.camera.set;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhotoModeRequest extends FrameRequest {

    private int duration;
    private int interval;
    int photoMode;

    private int ackResult;
    
    public PhotoModeRequest(int photoMode, int interval, int duration) {
        this.photoMode = photoMode;
        this.duration = duration;
        this.interval = interval;
    }

    @Override
    protected void parseResponse() {
    }


    @Override
    protected void prepare() {
        this.packetLength = 156;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        this.packet[0] = -109;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(9, (byte) 1);
        buffer.put(10, (byte) 100);
        
        byte[] param = "CAM_PHOTOMODE".getBytes();
        // The 13-byte name fills 11–23, and 24–26 stay zero.
        System.arraycopy(param, 0, this.packet, 11, param.length);
        // Only the low byte is kept, so 257 is sent as 1.
        buffer.put(27, (byte) photoMode);
        
        // The interval keeps its low 16 bits, so 70000 goes out as 4464. Bytes 30–31 stay zero
        // before the duration.
        buffer.putShort(28, (short) interval);
        // The duration is a full little-endian int at 32–35.
        buffer.putInt(32, duration);
        
        buffer.put(155, (byte) 11);
    }

    @Override
    protected void onSuccess() {
        this.messageId = 323;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = true;
    }

    @Override
    protected void buildRequest() {
        this.crcExtra = 78;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(this.responseData, "vendor0_e90", "MavSetPhotoModeCameraParams");
        if (this.resultCode == 0) {
            // Reads reach offset 154, so a reply shorter than 155 bytes throws.
            ByteBuffer buffer = ByteBuffer.wrap(this.responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] param_id = new byte[16];
            System.arraycopy(this.responseData, 10, param_id, 0, param_id.length);
            byte[] param_value = new byte[128];
            System.arraycopy(this.responseData, 26, param_value, 0, param_value.length);
            int paramValue = 255 & param_value[0];
            int param_type = 255 & buffer.get(154);
            // Without byte 155, the result is taken as 0.
            if (this.responseData.length < 158) {
                this.ackResult = 0;
            } else {
                this.ackResult = 255 & buffer.get(155);
            }
            Log.e("vendor0_e90", "mavlink_param_set_ack ->  ;ack_param_id:" + new String(param_id) + " ;ack_param_value:" + paramValue + " ;ack_param_type:" + param_type + " ;ack_param_result:" + this.ackResult);
        }
    }

    @Override
    public void onCancel() {
        this.responseKey = String.format("%d+%s", Integer.valueOf(323), "CAM_PHOTOMODE");
    }
}
