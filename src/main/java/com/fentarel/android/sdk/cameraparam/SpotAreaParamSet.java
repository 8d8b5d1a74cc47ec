/*
 * Builds a 156-byte little-endian request that sets CAM_SPOTAREA to an x and y pair, one byte
 * each, and logs the acknowledgement from a returnCode 0 reply. getChannel names the request
 * "323+CAM_SPOTAREA". The payload is sized from version, which prepare must have set to 156 for
 * the write at 155 to fit.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpotAreaParamSet extends FrameRequest {
    private int ackResult;

    /**
     * spotX and spotY are each narrowed to 8 bits when sent, so 260 becomes 4.
     */
    int spotX;
    int spotY;

    public SpotAreaParamSet(int x,int y) {
        spotX = x;
        spotY = y;
    }

    @Override
    protected void parseResponse() {
            label = "MavMoreCameraParamsSet_CAM_SPOTAREA";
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
        // The 12 name bytes fill 11–22, and 23–26 stay zero.
        byte[] tmpBytes = "CAM_SPOTAREA".getBytes();
        System.arraycopy(tmpBytes, 0, payload, 11, tmpBytes.length);
        buffer.put(27,(byte)spotX);
        // y sits directly after x, at 28.
        buffer.put(28,(byte)spotY);

        // Type code 3 accompanies the two coordinate bytes.
        buffer.put(155,(byte)3);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 323;
    }

    @Override
    protected void onFailure() {
        // Only sets enabled; ackResult is untouched.
        enabled = true;
    }

    @Override
    protected void buildRequest() {
        destinationId = 78;
    }

    @Override
    protected String getChannel() {
        return String.format("%d+%s",323,"CAM_SPOTAREA");
    }

    @Override
    protected void handleResponse() {
        // Dumps every reply, whatever returnCode is.
        HexLogger.logHexCopy(responseData, "camera0_e90", "MavSetSpotareaMoreCameraParams");
        if (returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte []paramidbytes = new byte[16];
            System.arraycopy(responseData, 10, paramidbytes, 0, paramidbytes.length);
            byte []paramvaluebytes = new byte[128];
            System.arraycopy(responseData, 26, paramvaluebytes, 0, paramvaluebytes.length);
            // Only byte 26 is decoded, unsigned; byte 27 is not logged.
            int ack_param_value =  paramvaluebytes[0]&0xFF;
            int ack_param_type= buffer.get(154)&0xff;
            // The result is 0 when the reply has fewer than 158 bytes; the copies and the read at
            // 154 need 155 bytes.
            if (responseData.length < 158) {
                ackResult = 0;
            } else {
                ackResult = buffer.get(155) & 0xFF;
            }
            Log.e("camera0_e90", "mavlink_param_set_ack -> " + " ;ack_param_id:" + new String(paramidbytes) + " ;ack_param_value:" + ack_param_value + " ;ack_param_type:" + ack_param_type + " ;ack_param_result:" + ackResult);
        }

    }
}
