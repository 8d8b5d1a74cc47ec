/*
 * Builds a 156-byte little-endian request that sets CAM_SHUTTERSPD to a float, and logs the
 * acknowledgement from a returnCode 0 reply. beforeSend allocates version bytes, so prepare must
 * already have set it to 156. The float occupies four bytes starting at 27, and the type code sits
 * at the last index.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShutterSpeedParamSet extends FrameRequest {
    private int ackResult;


    /**
     * Sent as a 4-byte IEEE 754 float, with no range check applied.
     */
    float shutterSpeed;

    public ShutterSpeedParamSet(float p) {
        shutterSpeed = p;

    }

    @Override
    protected void parseResponse() {
            label = "MavMoreCameraParamsSet_CAM_SHUTTERSPD";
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
        // The 14 name bytes fill 11–24, leaving 25–26 zero.
        byte[] tmpBytes = "CAM_SHUTTERSPD".getBytes();
        System.arraycopy(tmpBytes, 0, payload, 11, tmpBytes.length);
        // Little-endian at 27–30: 0.5f (0x3F000000) is written as 00 00 00 3F.
        buffer.putFloat(27,shutterSpeed);
        // Type code 9 accompanies the float.
        buffer.put(155,(byte)9);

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
        HexLogger.logHexCopy(responseData, "camera0_e90", "MavSetShutterspdMoreCameraParams");
        if (returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte []paramidbytes = new byte[16];
            System.arraycopy(responseData, 10, paramidbytes, 0, paramidbytes.length);
            byte []paramvaluebytes = new byte[128];
            System.arraycopy(responseData, 26, paramvaluebytes, 0, paramvaluebytes.length);
            // Only byte 26 is decoded, as an unsigned integer; a float is not rebuilt from the
            // value bytes.
            int ack_param_value =  paramvaluebytes[0]&0xFF;
            int ack_param_type= buffer.get(154)&0xff;
            // Replies shorter than 158 bytes give result 0, and at least 155 bytes are needed to
            // reach this check.
            if (responseData.length < 158) {
                ackResult = 0;
            } else {
                ackResult = buffer.get(155) & 0xFF;
            }
            Log.e("camera0_e90", "mavlink_param_set_ack -> " +" ;ack_param_id:" + new String(paramidbytes)+" ;ack_param_value:" +ack_param_value + " ;ack_param_type:" +ack_param_type + " ;ack_param_result:" +ackResult);
        }

    }
}
