/*
 * Builds a 156-byte little-endian request that sets CAM_PHOTOMODE to a two-byte value, and logs
 * the acknowledgement fields for returnCode 0 replies. The version of 156 set by prepare is the
 * length beforeSend allocates, so it must be set first.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhotoModeParamSet extends FrameRequest {
    /**
     * Updated only by a returnCode 0 reply.
     */
    private int ackResult;

    int paramValue;

    public PhotoModeParamSet(int p) {
        paramValue = p;
    }

    @Override
    protected void parseResponse() {
            label = "MavMoreCameraParamsSet_CAM_PHOTOMODE";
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
        // The 13 name bytes fill 11–23, and 24–26 stay zero.
        byte[] tmpBytes = "CAM_PHOTOMODE".getBytes();
        System.arraycopy(tmpBytes, 0, payload, 11, tmpBytes.length);
        // Short little-endian at 27–28: 258 becomes 0x02 then 0x01, and values above 65535 lose
        // their high bits.
        buffer.putShort(27,(short)paramValue);
        // Type code 11 accompanies the two-byte value.
        buffer.put(155,(byte)11);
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
        // Hex-dumps every reply, including failed ones.
        HexLogger.logHexCopy(responseData, "camera0_e90", "MavSetPhotoModeCameraParams");
        if (returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte []paramidbytes = new byte[16];
            System.arraycopy(responseData, 10, paramidbytes, 0, paramidbytes.length);
            byte []paramvaluebytes = new byte[128];
            System.arraycopy(responseData, 26, paramvaluebytes, 0, paramvaluebytes.length);
            // Only byte 26 is decoded, unsigned; any further value bytes are ignored.
            int ack_param_value =  paramvaluebytes[0]&0xFF;
            int ack_param_type= buffer.get(154)&0xff;
            // Replies under 158 bytes yield result 0; below 155 bytes, the earlier copies and the
            // read at 154 throw.
            if (responseData.length < 158) {
                ackResult = 0;
            } else {
                ackResult = buffer.get(155) & 0xFF;
            }
            Log.e("camera0_e90", "mavlink_param_set_ack -> " +" ;ack_param_id:" + new String(paramidbytes)+" ;ack_param_value:" +ack_param_value + " ;ack_param_type:" +ack_param_type + " ;ack_param_result:" +ackResult);
        }

    }
}
