/*
 * Builds a 156-byte little-endian request that sets CAM_ISO to a four-byte integer, and logs the
 * decoded acknowledgement. The payload length comes from version, which prepare sets to 156 and
 * beforeSend reads, so the write at index 155 depends on that order. When returnCode is 0,
 * handleResponse extracts the echoed name, the first value byte, the type and the result.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IsoParamSet extends FrameRequest {
    /**
     * Set only by handleResponse, and only on a returnCode 0 reply.
     */
    private int ackResult;

    int paramValue;

    public IsoParamSet(int p) {
        paramValue = p;
    }

    @Override
    protected void parseResponse() {
            label = "MavMoreCameraParamsSet_CAM_ISO";
    }

    @Override
    protected void prepare() {
        version = 156;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = -109;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(9, (byte) 1);
        buffer.put(10, (byte) 100);
        byte[] tmpBytes = "CAM_ISO".getBytes();
        System.arraycopy(tmpBytes, 0, payload, 11, tmpBytes.length);
        // Little-endian int across 27–30: 400 is written as 0x90, 0x01, 0x00, 0x00.
        buffer.putInt(27,paramValue);
        // Type code 5 accompanies the four-byte value.
        buffer.put(155,(byte)5);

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
        destinationId = 78;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "camera0_e90", "MavSetISOMoreCameraParams");
        if (returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte []paramidbytes = new byte[16];
            System.arraycopy(responseData, 10, paramidbytes, 0, paramidbytes.length);
            byte []paramvaluebytes = new byte[128];
            System.arraycopy(responseData, 26, paramvaluebytes, 0, paramvaluebytes.length);
            // Only byte 26 is kept, so an echoed 400 logs as 144.
            int ack_param_value =  paramvaluebytes[0]&0xFF;
            int ack_param_type= buffer.get(154)&0xff;
            // Under 158 bytes the result is taken as 0, but the copies and the read at 154 still
            // require 155 bytes.
            if (responseData.length < 158) {
                ackResult = 0;
            } else {
                ackResult = buffer.get(155) & 0xFF;
            }
            Log.e("camera0_e90", "mavlink_param_set_ack -> " +" ;ack_param_id:" + new String(paramidbytes)+" ;ack_param_value:" +ack_param_value + " ;ack_param_type:" +ack_param_type + " ;ack_param_result:" +ackResult);
        }

    }
}
