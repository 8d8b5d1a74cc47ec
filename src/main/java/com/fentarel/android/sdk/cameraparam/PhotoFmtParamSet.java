/*
 * Builds a 156-byte little-endian request that sets CAM_PHOTOFMT to one byte. For a returnCode 0
 * reply, it logs the echoed name, value, type and result. The version set by prepare is the
 * payload length that beforeSend uses, so it must be 156 before the payload is built, or the write
 * at 155 fails.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhotoFmtParamSet extends FrameRequest {
    private int ackResult;

    /**
     * Narrowed to a byte when sent, so 257 becomes 1.
     */
    int paramValue;

    public PhotoFmtParamSet(int p) {
        paramValue = p;
    }

    @Override
    protected void parseResponse() {
            label = "MavMoreCameraParamsSet_CAM_PHOTOFMT";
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
        // The 12 name bytes land at 11–22, and the rest up to 26 stays zero.
        byte[] tmpBytes = "CAM_PHOTOFMT".getBytes();
        System.arraycopy(tmpBytes, 0, payload, 11, tmpBytes.length);
        buffer.put(27,(byte)paramValue);
        // Type code 1 goes with the one-byte value.
        buffer.put(155,(byte)1);

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 323;
    }

    @Override
    protected void onFailure() {
        // Only sets enabled; ackResult keeps whatever an earlier reply left.
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = 78;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "camera0_e90", "MavSetPhotofmtMoreCameraParams");
        if (returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte []paramidbytes = new byte[16];
            System.arraycopy(responseData, 10, paramidbytes, 0, paramidbytes.length);
            byte []paramvaluebytes = new byte[128];
            // Needs responseData of at least 155 bytes, covering the copy up to 153 and the read
            // at 154.
            System.arraycopy(responseData, 26, paramvaluebytes, 0, paramvaluebytes.length);
            // Takes the first byte only, unsigned, so 0x80 logs as 128.
            int ack_param_value =  paramvaluebytes[0]&0xFF;
            int ack_param_type= buffer.get(154)&0xff;
            if (responseData.length < 158) {
                ackResult = 0;
            } else {
                ackResult = buffer.get(155) & 0xFF;
            }
            Log.e("camera0_e90", "mavlink_param_set_ack -> " +" ;ack_param_id:" + new String(paramidbytes)+" ;ack_param_value:" +ack_param_value + " ;ack_param_type:" +ack_param_type + " ;ack_param_result:" +ackResult);
        }

    }
}
