/*
 * Sends a 156-byte frame that writes the text "storage_location=N" into the CAM_PROPERTY
 * parameter, then logs the acknowledgement. The constructor fixes the payload text once, and
 * beforeSend copies it into the value field after the name. handleResponse decodes the echoed id,
 * value, type and result byte. parseResponse sets requestTag and getChannel returns a fixed
 * channel, and both are tied to CAM_PROPERTY.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StorageLocationRequest extends FrameRequest {

    private byte[] payload;
    private int storageLocation;
    
    private int ackResult;

    public StorageLocationRequest(int storageLocation) {
        this.storageLocation = storageLocation;
        // For storageLocation 1 the text is "storage_location=1", 18 bytes. Even -2147483648 gives
        // only 28 bytes, which fits the 128-byte value area at 27–154.
        payload = ("storage_location=" + storageLocation).getBytes();
    }


    @Override
    protected void onSuccess() {
        messageId = 323;
    }

    @Override
    protected void onFailure() {
        needsResponse = true;
    }

    @Override
    protected void buildRequest() {
        crcExtra = 78;
    }

    @Override
    protected void parseResponse() {
        requestTag = "MavMoreCameraParamsSet_CAM_PROPERTY";
    }

    @Override
    protected void prepare() {
        this.packetLength = 156;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        // As a byte, -109 reads as 147 unsigned, which is packetLength 156 minus the nine bytes
        // before offset 9.
        this.packet[0] = -109;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(9, (byte) 1);
        buffer.put(10, (byte) 100);
        byte[] param = "CAM_PROPERTY".getBytes();
        // The 12-byte name fills 11–22, and 23–26 stay zero before the value starts at 27.
        System.arraycopy(param, 0, this.packet, 11, param.length);
        System.arraycopy(this.payload, 0, this.packet, 27, this.payload.length);
        
        buffer.put(155, (byte) 1);
        HexLogger.logHexCopy(this.packet, "VFStateCameraParams", "sendParams:");
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(this.responseData, "VFStateCameraParams", "resultParams:");
        if (this.resultCode == 0) {
            // Copying 128 value bytes from offset 26 and reading offset 154 need a reply of at
            // least 155 bytes, or the copy or get throws.
            ByteBuffer buffer = ByteBuffer.wrap(this.responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            byte[] param_id = new byte[16];
            System.arraycopy(this.responseData, 10, param_id, 0, param_id.length);
            byte[] param_value = new byte[128];
            System.arraycopy(this.responseData, 26, param_value, 0, param_value.length);
            int paramValue = 255 & param_value[0];
            int param_type = 255 & buffer.get(154);
            
            // A reply that has no byte 155 counts as result 0.
            if (this.responseData.length < 158) {
                this.ackResult = 0;
            } else {
                this.ackResult = buffer.get(155) & 255;
            }
            Log.i("response", "mavlink_param_set_ack ->  ;ack_param_id:" + new String(param_id) + " ;ack_param_value:" + paramValue + " ;ack_param_type:" + param_type + " ;ack_param_result:" + this.ackResult + ";ack_param_value_:"+new String(param_value));
            
        }
    }

    @Override
    protected String getChannel() {
        return "323+CAM_PROPERTYstorage_location";
    }
    
}
