/*
 * Sends a 156-byte frame that sets the camera parameter CAM_FILEFMT to a one-byte format code,
 * then logs the acknowledgement decoded from the reply. The version set in prepare sizes the
 * payload in beforeSend. getChannel yields the key "323+CAM_FILEFMT", and parseResponse only sets
 * a fixed label. Reply decoding runs only when returnCode is 0, and its outcome is left in
 * ackResult.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileFormatSetRequest extends FrameRequest {
    
    /**
     * Only the low 8 bits of this field reach the frame.
     */
    int format;
    private int ackResult;
    
    public FileFormatSetRequest(int format) {
        super();
        this.format = format;
    }
    @Override
    protected void parseResponse() {
        label = "MavMoreCameraParamsSet_CAM_FILEFMT";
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
        byte[] name = "CAM_FILEFMT".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
        // The cast keeps the low 8 bits, so a format of 258 is sent as 2; bytes 28 to 30 stay
        // zero.
        buf.put(27, (byte)format);
        // The 11-byte name ends at offset 21 and the value at 27, so neither copy reaches this
        // type byte.
        buf.put(155, (byte)1);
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
    protected String getChannel() {
        // With these arguments the format call yields "323+CAM_FILEFMT".
        return String.format("%d+%s", Integer.valueOf(323), "CAM_FILEFMT");
    }
    @Override
    protected void handleResponse() {
        
        HexLogger.logHexCopy(responseData, "fentarel0_e90", "MavSetVidfmtMoreCameraParams");
        if(returnCode == 0)
        {
            ByteBuffer buf = ByteBuffer.wrap(responseData);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            byte[] paramId = new byte[16];
            // A reply shorter than 155 bytes makes one of these copies or the read at 154 throw an
            // IndexOutOfBoundsException.
            System.arraycopy(responseData, 10, paramId, 0, paramId.length);
            byte[] paramValueBytes = new byte[128];
            System.arraycopy(responseData, 26, paramValueBytes, 0, paramValueBytes.length);
            int paramValue = paramValueBytes[0] & 0xFF;
            int paramType = buf.get(154) & 0xFF;
            // Below 158 bytes the result is forced to 0; otherwise byte 155 is masked to an
            // unsigned value, so 0xFF reads as 255.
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
    
}
