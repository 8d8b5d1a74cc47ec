/*
 * Requests the camera parameter named CAM_COLORMODE and caches its value. beforeSend writes a
 * 29-byte little-endian frame with the name at offset 13, and getChannel returns
 * "320+CAM_COLORMODE". On a zero return code, handleResponse takes the first value byte of the
 * reply as colorMode, which getColorMode returns.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ColorModeParamRequest  extends FrameRequest{
    @Override
    protected void parseResponse() {
        this.label = "MavMoreCameraParamsRequest_CAM_COLORMODE";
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

        // The name's 13 bytes fill offsets 13 to 25, leaving bytes 26 to 28 zero.
        byte[] temp = "CAM_COLORMODE".getBytes();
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
        return String.format("%d+%s",0x140,"CAM_COLORMODE");
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "fentarel0_e90", "MavGetColormodeParamsRequest");
        if (returnCode == 0) {
            // The reply holds the count at 10, the index at 12, a 16-byte id at 14, a 128-byte
            // value at 30 and the type at 158. It must be at least 159 bytes long or the reads
            // throw.
            byte[] paramId = new byte[16];
            ByteBuffer wrap = ByteBuffer.wrap(responseData);
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            int paramCount = wrap.getShort(10) & 0xFFFF;
            int paramIndex = wrap.getShort(12) & 0xFFFF;

            System.arraycopy(responseData, 14, paramId, 0, paramId.length);
            byte[] value = new byte[128];
            System.arraycopy(responseData, 30, value, 0, value.length);
            // Only the first value byte is kept, unsigned, so 0xFF gives 255.
            colorMode = value[0]&0xff;
            int paramType = wrap.get(158) & 0xFF;
            // The id is decoded with its trailing zero bytes kept, so the logged name may end in
            // NUL characters.
            Log.e("fentarel0_e90", "mavlink_param_ext_value ->   param_count:"+paramCount
                    +" ;param_index:"+paramIndex+" ;param_id:"+new String(paramId)
                    +" ;param_value:"+colorMode+" ;param_type:"+paramType);
        }

    }
    private int colorMode;
    public int getColorMode(){
        // Stays 0 until a reply with return code 0 has been handled.
        return colorMode;
    }
}
