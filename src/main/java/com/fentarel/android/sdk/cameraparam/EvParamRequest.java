/*
 * Requests the camera parameter CAM_EV and decodes its value as a float. beforeSend writes a
 * 29-byte little-endian frame with the name at offset 13, and getChannel returns "320+CAM_EV". On
 * return code 0, handleResponse converts four value bytes into evValue through
 * ByteUtils.bytesToFloat and logs the reply.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.ByteUtils;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EvParamRequest  extends FrameRequest{
    @Override
    protected void parseResponse() {
        this.label = "MavMoreCameraParamsRequest_CAM_EV";
    }

    @Override
    protected void prepare() {
        this.version = 29;
    }

    @Override
    protected void beforeSend() {
        this.payload = new byte[version];
        this.payload[0] = 20;
        this.payload[1] = this.subType;
        this.payload[2] = this.priority;

        this.payload[4] = this.sysId;
        this.payload[5] = this.compId;
        ByteBuffer wrap = ByteBuffer.wrap(payload);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        // Writing -1 fills bytes 9 and 10 with 0xFF.
        wrap.putShort(9, (short) -1);
        wrap.put(11 ,(byte)1);
        wrap.put(12, (byte)100);

        // The six name bytes fill offsets 13 to 18, and bytes 19 to 28 stay zero.
        byte[] temp = "CAM_EV".getBytes();
        System.arraycopy(temp,0, this.payload, 13, temp.length);
    }

    @Override
    protected void onSuccess() {
        this.protocolVersion = 0X140;
    }

    @Override
    protected void onFailure() {
        this.enabled = true;
    }

    @Override
    protected void buildRequest() {
        this.destinationId = -13;
    }
    @Override
    protected String getChannel() {
        return String.format("%d+%s",0x140,"CAM_EV");
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "fentarel0_e90", "MavGetEVParamsRequest");
        if (returnCode == 0) {
            // The reply holds the count at 10, the index at 12, a 16-byte id at 14, the value at
            // 30 and the type at 158, so it needs at least 159 bytes.
            byte[] paramId = new byte[16];
            ByteBuffer wrap = ByteBuffer.wrap(responseData);
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            int paramCount = wrap.getShort(10) & 0xFFFF;
            int paramIndex = wrap.getShort(12) & 0xFFFF;
            System.arraycopy(responseData, 14, paramId, 0, paramId.length);
            byte[] value = new byte[4];
            // Only the first four value bytes are taken, and their byte order is whatever
            // ByteUtils.bytesToFloat applies.
            System.arraycopy(responseData, 30, value, 0, value.length);
            evValue =  ByteUtils.bytesToFloat(value);
            int paramType = wrap.get(158) & 0xFF;
            Log.e("fentarel0_e90", "mavlink_param_ext_value ->   param_count:"+paramCount
                    +" ;param_index:"+paramIndex+" ;param_id:"+new String(paramId)
                    +" ;param_value:"+evValue+" ;param_type:"+paramType);
        }

    }
    /**
     * Stays 0.0f until a reply with return code 0 has been handled.
     */
    private float evValue;

}
