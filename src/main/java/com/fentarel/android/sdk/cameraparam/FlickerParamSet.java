/*
 * Builds a 156-byte little-endian request that sets CAM_FLICKER to a one-byte value, and logs the
 * decoded acknowledgement. beforeSend sizes the payload from version, so prepare's value of 156
 * must already be set; with a smaller value the write at 155 throws. handleResponse hex-dumps
 * every reply but parses it only when returnCode is 0.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlickerParamSet extends FrameRequest {
    private int ackResult;

    /**
     * Only the low 8 bits are sent, so 300 goes out as 44.
     */
    int paramValue;

    public FlickerParamSet(int p) {
        paramValue = p;
    }

    @Override
    protected void parseResponse() {
            label = "MavMoreCameraParamsSet_CAM_FLICKER";
    }

    @Override
    protected void prepare() {
        version = 156;
    }

    @Override
    protected String getChannel() {
        // Gives "323+CAM_FLICKER", using the same 323 that onSuccess stores.
        return String.format("%d+%s",323,"CAM_FLICKER");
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
        // The default-charset bytes fill 11–21, and 22–26 stay zero as padding before the value at
        // 27.
        byte[] tmpBytes = "CAM_FLICKER".getBytes();
        System.arraycopy(tmpBytes, 0, payload, 11, tmpBytes.length);
        buffer.put(27,(byte)paramValue);
        buffer.put(155,(byte)1);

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
        HexLogger.logHexCopy(responseData, "camera0_e90", "MavSetFlickerMoreCameraParams");
        if (returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte []paramidbytes = new byte[16];
            System.arraycopy(responseData, 10, paramidbytes, 0, paramidbytes.length);
            byte []paramvaluebytes = new byte[128];
            // These copies span indexes 10–153, and the read at 154 needs at least 155 bytes of
            // responseData.
            System.arraycopy(responseData, 26, paramvaluebytes, 0, paramvaluebytes.length);
            int ack_param_value =  paramvaluebytes[0]&0xFF;
            int ack_param_type= buffer.get(154)&0xff;
            // Replies under 158 bytes report result 0 without reading index 155.
            if (responseData.length < 158) {
                ackResult = 0;
            } else {
                ackResult = buffer.get(155) & 0xFF;
            }
            Log.e("camera0_e90", "mavlink_param_set_ack -> " +" ;ack_param_id:" + new String(paramidbytes)+" ;ack_param_value:" +ack_param_value + " ;ack_param_type:" +ack_param_type + " ;ack_param_result:" +ackResult);
        }

    }
}
