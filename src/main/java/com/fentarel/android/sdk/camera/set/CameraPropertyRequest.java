/*
 * Sends a 156-byte request that names "CAM_PROPERTY" and carries a fixed text value. On a zero
 * return code, it reads back the echoed id, value, type and result byte. It keeps the first 14
 * value bytes as propertyValue only when the result byte is 0.
 */
package com.fentarel.android.sdk.camera.set;

import android.os.Message;
import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraPropertyRequest extends FrameRequest {
    private final String tag;

    public CameraPropertyRequest() {
        tag = this.getClass().getSimpleName();
    }

    @Override
    protected void parseResponse() {
    }

    @Override
    protected void prepare() {
        this.version = 156;
    }

    @Override
    protected void beforeSend() {
        // Request layout: single bytes at 9 and 10, a 16-byte name field at 11–26, a 128-byte
        // value field at 27–154, and one byte at 155.
        this.payload = new byte[this.version];
        this.payload[0] = -109;
        this.payload[1] = this.subType;
        this.payload[2] = this.priority;
        this.payload[4] = this.sysId;
        this.payload[5] = this.compId;
        ByteBuffer bb = ByteBuffer.wrap(this.payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(9, (byte) 1);
        bb.put(10, (byte) 100);
        String channel = "CAM_PROPERTY";
        byte[] data = channel.getBytes();
        // "CAM_PROPERTY" is 12 bytes, so bytes 23–26 of the name field stay zero.
        System.arraycopy(data, 0, this.payload, 11, data.length);
        byte[] apiValueBytes = "api_level=YNC_FETCH_PROP".getBytes();
        // The text is 24 bytes and fills 27–50; the rest of the value field stays zero.
        System.arraycopy(apiValueBytes, 0, this.payload, 27, apiValueBytes.length);
        bb.put(155, (byte) 0x05);
    }

    @Override
    protected void onSuccess() {
        this.protocolVersion = 0x143;
    }

    @Override
    protected void onFailure() {
        this.enabled = true;
    }

    @Override
    protected void buildRequest() {
        this.destinationId = 0x4e;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(this.responseData, "camsdk0_e90", "MavSetISOMoreCameraParams");
        if (this.returnCode == 0) {
            int index = 0;
            ByteBuffer bb = ByteBuffer.wrap(this.responseData);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            index = 10;
            byte[] ack_param_id = new byte[16];
            System.arraycopy(this.responseData, index, ack_param_id, 0, ack_param_id.length);
            index = 26;
            byte[] ack_param_value = new byte[128];
            // Reply layout: id at 10–25, value at 26–153 and type at 154. The reply therefore
            // needs at least 155 bytes, or arraycopy or get throws.
            System.arraycopy(this.responseData, index, ack_param_value, 0, ack_param_value.length);
            byte[] data = new byte[14];
            System.arraycopy(ack_param_value, 0, data, 0, data.length);
            // Only 14 bytes are kept, and new String uses the platform charset. Zero bytes are not
            // stripped, so a shorter value carries trailing NUL characters.
            String value = new String(data);
            index = 154;
            int ack_param_type = bb.get(index) & 0xff;
            // A reply too short to hold byte 155 (under 158 bytes) is treated as result 0, which
            // stores the value.
            if (this.responseData.length < 158) {
                this.ackResult = 0;
            } else {
                index = 155;
                this.ackResult = bb.get(index) & 0xff;
            }

            String err = "mavlink_param_set_ack ->  " +
                            ";ack_param_id:" + new String(ack_param_id) +
                            " ;ack_param_value:" + value +
                            " ;ack_param_type:" + ack_param_type +
                            " ;ack_param_result:" + this.ackResult;
            if (this.ackResult == 0) {
                // On a non-zero result, propertyValue keeps its previous value, which is null
                // before any success.
                propertyValue = value;
            }
            Log.d(tag, err);
        }
    }

    private int ackResult;
    private String propertyValue;

    public String getPropertyValue() {
        return propertyValue;
    }

    @Override
    public void onCancel() {
        // Gives "323+CAM_PROPERTY"; 323 equals the 0x143 that onSuccess sets.
        channel = String.format("%d+%s", 323, "CAM_PROPERTY");
    }

    public Message getMessage() {
        return replyMessage;
    }
}
