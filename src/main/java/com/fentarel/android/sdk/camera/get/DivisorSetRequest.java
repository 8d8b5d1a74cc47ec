/*
 * Builds a 156-byte frame that sets the camera parameter named CAM_DIVISOR to an int, then logs
 * the parameter-set acknowledgement found in the reply. prepare sets version, and beforeSend uses
 * version as the payload length, so version must be set before the payload is built. The name goes
 * at offset 11 and the little-endian value at offset 27, while the other hooks set fixed routing
 * and state fields. handleResponse decodes the reply only when returnCode is 0 and keeps the
 * outcome in ackResult.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DivisorSetRequest extends FrameRequest {
    
    /**
     * setting is the value written into the frame; ackResult holds the decoded acknowledgement,
     * which is forced to 0 when the reply is too short to carry one.
     */
    private int setting, ackResult;
    
    public DivisorSetRequest(int binValue) {
        this.setting = binValue;
    }

    @Override
    protected void prepare() {
        version = 156;
    }
    @Override
    protected void beforeSend() {
        // The array is sized from version, so it is 156 bytes once prepare has run; bytes 3 and 6
        // to 8 are left zero.
        payload = new byte[version];
        payload[0] = -109;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;
        ByteBuffer buf = ByteBuffer.wrap(payload);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Byte 9 is fixed at 1 here instead of copying sysId.
        buf.put(9, (byte)1);
        buf.put(10, (byte)100);
        // The 11-byte ASCII name fills offsets 11 to 21, and offsets 22 to 26 stay zero, which
        // ends the name before the value at 27.
        byte[] name = "CAM_DIVISOR".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
        // Written little-endian over offsets 27 to 30, so a setting of 3 becomes 03 00 00 00.
        buf.putInt(27, setting);
        buf.put(155, (byte)5);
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
        HexLogger.logHexCopy(responseData, "fentarel0_e90", "MavSetTimeLapseCameraParams");
        if(returnCode == 0)
        {
            ByteBuffer buf = ByteBuffer.wrap(responseData);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            byte[] paramId = new byte[16];
            // The reply holds the id at offsets 10 to 25 and the value at 26 to 153, so a reply
            // shorter than 155 bytes makes one of these copies or the read at 154 throw.
            System.arraycopy(responseData, 10, paramId, 0, paramId.length);
            byte[] paramValueBytes = new byte[128];
            System.arraycopy(responseData, 26, paramValueBytes, 0, paramValueBytes.length);
            // Only the first value byte is kept, so an int of 300 stored little-endian logs as 44.
            int paramValue = paramValueBytes[0] & 0xFF;
            int paramType = buf.get(154) & 0xFF;
            // Replies under 158 bytes are taken as result 0; only longer ones have byte 155 read
            // as an unsigned result from 0 to 255.
            if(responseData.length < 158)
            {
                ackResult = 0; 
            }
            else
            {
                ackResult = buf.get(155) & 0xFF;   
                
            }
            Log.e("fentarel0_e90", "mavlink_param_set_ack -> "
                    + " ;ack_param_id:" + (new String(paramId))
                    + " ;ack_param_value:" + paramValue
                    + " ;ack_param_type:" + paramType
                    + " ;ack_param_result:" + ackResult
                    );
        }
    }
    @Override
    protected void parseResponse() {
    }

    @Override
    public void onCancel() {
        channel = String.format("%d+%s", Integer.valueOf(323), "CAM_DIVISOR");
    }

}
