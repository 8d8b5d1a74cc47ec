/*
 * Sets the camera parameter CAM_PROPERTY to the text "visual_mode=" followed by the given number,
 * then logs the acknowledgement from the reply. The constructor turns the text into bytes once.
 * beforeSend copies those bytes into a 156-byte payload sized by the version set in prepare, and
 * hex-logs the frame before it goes out. handleResponse hex-logs every reply but decodes only when
 * returnCode is 0, and getChannel names the key "323+CAM_PROPERTY".
 */
package com.fentarel.android.sdk.camera.get;

import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VisualModeRequest extends FrameRequest {
    
    private byte paramBytes[];
    private int ackResult;
    
    public VisualModeRequest(int param) {
        super();
        // For param 2 this is the 13 bytes of "visual_mode=2"; the longest int, -2147483648, gives
        // 23 bytes.
        paramBytes = ("visual_mode=" + param).getBytes();
    }

    @Override
    protected String getChannel() {
        return String.format("%d+%s", Integer.valueOf(323), "CAM_PROPERTY");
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
    protected void parseResponse() {
        label = "MavMoreCameraParamsSet_CAM_PROPERTY";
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
        ByteBuffer buf = ByteBuffer.wrap(payload);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(9, (byte)1);
        buf.put(10, (byte)100);
        byte[] name = "CAM_PROPERTY".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
        // The text starts at 11+16, just past the 16-byte name field, and even 23 bytes end by
        // offset 49, clear of the type byte at 155.
        System.arraycopy(paramBytes, 0, payload, 11+16, paramBytes.length);
        buf.put(155, (byte)1);
        HexLogger.logHexCopy(payload, "VFStateCameraParams", "sendParams:");
    }
    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "VFStateCameraParams", "resultParams:");
        if(returnCode == 0)
        {
            ByteBuffer buf = ByteBuffer.wrap(responseData);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            byte[] paramId = new byte[16];
            // A reply shorter than 155 bytes makes one of these copies or the read at 154 throw.
            System.arraycopy(responseData, 10, paramId, 0, paramId.length);
            byte[] paramValueBytes = new byte[128];
            System.arraycopy(responseData, 26, paramValueBytes, 0, paramValueBytes.length);
            int paramValue = paramValueBytes[0] & 0xFF;
            int paramType = buf.get(154) & 0xFF;
            // Below 158 bytes the result is taken as 0; otherwise byte 155 is read unsigned.
            if(responseData.length < 158)
            {
                ackResult = 0; 
            }
            else
            {
                ackResult = buf.get(155) & 0xFF;   
                
            }
            // The last field prints the whole 128-byte value region as text, with its trailing
            // zero bytes included.
            SdkLog.info("VFStateCameraParams", "mavlink_param_set_ack -> "
                    + " ;ack_param_id:" + (new String(paramId))
                    + " ;ack_param_value:" + paramValue
                    + " ;ack_param_type:" + paramType
                    + " ;ack_param_result:" + ackResult
                    + ";ack_param_value_:" + new String(paramValueBytes));
        }
    }

}
