/*
 * Writes a new CAM_COLORMODE value to the camera and reads back the acknowledgement. The
 * constructor stores the mode, and beforeSend places it in a 156-byte little-endian frame after
 * the parameter name. getChannel returns "323+CAM_COLORMODE", and handleResponse decodes and logs
 * the reply fields when the return code is 0.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ColorModeParamSetRequest extends FrameRequest{
    public ColorModeParamSetRequest(int colorMode) {
        this.value = colorMode;
    }

    /**
     * Only the low eight bits are sent, so 300 goes out as 44.
     */
    int value;
    @Override
    protected void parseResponse() {
        label = "MavMoreCameraParamsSet_CAM_COLORMODE";
    }

    @Override
    protected void prepare() {
        this.version = 156;
    }

    @Override
    protected void beforeSend() {
        // The layout is 1 and 100 at bytes 9 and 10, the name from 11, the value at 27 and a type
        // byte at 155, the last index.
        this.payload = new byte[version];
        this.payload[0] = -109;//-109
        this.payload[1] = this.subType;
        this.payload[2] = this.priority;

        this.payload[4] = this.sysId;
        this.payload[5] = this.compId;
        ByteBuffer wrap = ByteBuffer.wrap(payload);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        wrap.put(9 , (byte)1);
        wrap.put(10, (byte)100);

        byte[] temp = "CAM_COLORMODE".getBytes();
        // The 13-byte name fills offsets 11 to 23, and bytes 24 to 26 stay zero.
        System.arraycopy(temp,0, this.payload, 11, temp.length);//拷贝param_id

        wrap.put(27,(byte)value);
        wrap.put(155, (byte) 1);//ParamType//uint8 paramExtType
    }


    @Override
    protected void onSuccess() {
        this.protocolVersion = 0X143;
    }

    @Override
    protected void onFailure() {
        this.enabled = true;
    }

    @Override
    protected void buildRequest() {
        this.destinationId = 78;
    }
    @Override
    protected String getChannel() {
        return String.format("%d+%s",0x143,"CAM_COLORMODE");
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "fentarel0_e90", "MavSetColormodeMoreCameraParams");
        if (returnCode == 0) {
            ByteBuffer wrap = ByteBuffer.wrap(responseData);
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            byte[] paramId = new byte[16];
            // The reply carries the id at 10, a 128-byte value at 26 and the type at 154, so it
            // needs at least 155 bytes.
            System.arraycopy(responseData, 10, paramId, 0, paramId.length);
            byte[] val = new byte[128];
            System.arraycopy(responseData, 26, val, 0, val.length);
            int paramValue = val[0]&0xff;
            int paramType = wrap.get(154) & 0xFF;
            // A reply shorter than 158 bytes has no result byte, so result falls back to 0. From
            // 158 bytes on, result is read from byte 155.
            if (responseData.length < 158) {
                result = 0;
            } else {
                result = wrap.get(155) & 0xFF;
            }
            Log.e("fentarel0_e90", "mavlink_param_set_ack -> " +
                    " ;ack_param_id:"+new String(paramId)
                    +" ;ack_param_value:"+paramValue+
                    " ;ack_param_type:"+paramType+
                    " ;ack_param_result:"+result);
        }
    }
    private int result;
}
