/*
 * Sends a 156-byte set request that names "CAM_WBMODE" and carries one value byte at offset 27. On
 * a zero return code, it parses the reply's id, value, type and result fields and logs them. The
 * layout matches SetVidresParam except for the name, and there is no getChannel override here.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetWbmodeParam extends FrameRequest {
    int value;
    private int ackResult;

    public SetWbmodeParam( int value ) {
        // Only the low 8 bits are sent.
        this.value = value;
    }

    @Override
    protected void parseResponse() {
        label = "MavMoreCameraParamsSet_CAM_WBMODE";
    }

    @Override
    protected void prepare() {
        version = 156;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = (byte) 0x93;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int index = 9;
        bb.put(index, (byte) 1);
        index += 1;
        bb.put(index, (byte) 100);
        index += 1;
        String channel = "CAM_WBMODE";
        byte[] data = channel.getBytes();
        // The 10-byte name fills 11–20, leaving 21–26 zero.
        System.arraycopy(data, 0, payload, index, data.length);
        index = 27;
        // The cast keeps the low byte, so 256 is sent as 0.
        bb.put(index, (byte) value);
        index = 155;
        bb.put(index, (byte) 0x01);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 323;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = 0x4e;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "camsdk0_e90", "MavSetWbmodeMoreCameraParams");
        if (returnCode == 0) {
            int index = 0;
            ByteBuffer bb = ByteBuffer.wrap(responseData);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            index = 10;
            byte[] ack_param_id = new byte[16];
            System.arraycopy(responseData, index, ack_param_id, 0, ack_param_id.length);
            index = 26;
            byte[] ack_param_value = new byte[128];
            System.arraycopy(responseData, index, ack_param_value, 0, ack_param_value.length);
            // This shadows the field; the logged value is the reply's first value byte.
            int value = ack_param_value[0] & 0xff;
            index = 154;
            int ack_param_type = bb.get(index) & 0xff;
            // Replies under 158 bytes log a result of 0. Replies shorter than 155 bytes throw
            // during the copy or at get(154).
            if(responseData.length < 158) {
                ackResult = 0;
            } else {
                index = 155;
                ackResult = bb.get(index) & 0xff;
            }
            Log.e("camsdk0_e90",
                    "mavlink_param_set_ack ->  " +
                            ";ack_param_id:" + new String(ack_param_id) +
                            " ;ack_param_value:" + value +
                            " ;ack_param_type:" + ack_param_type +
                            " ;ack_param_result:" + ackResult
            );
        }
    }
}
