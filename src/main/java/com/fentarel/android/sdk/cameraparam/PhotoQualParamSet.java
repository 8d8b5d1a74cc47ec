/*
 * Builds a 156-byte little-endian request that sets CAM_PHOTOQUAL to one byte, then logs the
 * echoed fields from a returnCode 0 reply. The payload length is taken from version, which prepare
 * sets to 156, so beforeSend relies on that value being in place.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhotoQualParamSet extends FrameRequest {
    private int ackResult;

    int paramValue;

    public PhotoQualParamSet(int p) {
        paramValue = p;
    }

    @Override
    protected void parseResponse() {
            label = "MavMoreCameraParamsSet_CAM_PHOTOQUAL";
    }

    @Override
    protected void prepare() {
        version = 156;
    }

    @Override
    protected void beforeSend() {
        // Unset bytes such as 3 and 6–8 remain zero from allocation.
        payload = new byte[version];
        payload[0] = -109;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Constant bytes at 9 and 10, independent of the value.
        buffer.put(9, (byte) 1);
        buffer.put(10, (byte) 100);
        // The 13 name bytes fill 11–23, leaving 24–26 zero.
        byte[] tmpBytes = "CAM_PHOTOQUAL".getBytes();
        System.arraycopy(tmpBytes, 0, payload, 11, tmpBytes.length);
        // Low 8 bits only, so 260 is sent as 4.
        buffer.put(27,(byte)paramValue);
        buffer.put(155,(byte)1);

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 323;
    }

    @Override
    protected void onFailure() {
        // Sets enabled and leaves ackResult untouched.
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = 78;
    }

    @Override
    protected void handleResponse() {
        // Logs the raw reply before the returnCode check.
        HexLogger.logHexCopy(responseData, "camera0_e90", "MavSetPhotoqualMoreCameraParams");
        if (returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte []paramidbytes = new byte[16];
            System.arraycopy(responseData, 10, paramidbytes, 0, paramidbytes.length);
            byte []paramvaluebytes = new byte[128];
            System.arraycopy(responseData, 26, paramvaluebytes, 0, paramvaluebytes.length);
            // Reads byte 26 unsigned, so 0xFE gives 254.
            int ack_param_value =  paramvaluebytes[0]&0xFF;
            int ack_param_type= buffer.get(154)&0xff;
            // The result stays 0 for replies shorter than 158 bytes; index 155 is read only
            // otherwise.
            if (responseData.length < 158) {
                ackResult = 0;
            } else {
                ackResult = buffer.get(155) & 0xFF;
            }
            Log.e("camera0_e90", "mavlink_param_set_ack -> " +" ;ack_param_id:" + new String(paramidbytes)+" ;ack_param_value:" +ack_param_value + " ;ack_param_type:" +ack_param_type + " ;ack_param_result:" +ackResult);
        }

    }
}
