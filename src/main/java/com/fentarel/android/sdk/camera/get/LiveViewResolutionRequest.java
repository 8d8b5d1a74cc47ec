/*
 * Sends a 157-byte frame that sets CAM_LIVEVIEWRES to a width and height pair, then decodes the
 * pair echoed in the reply. beforeSend sizes the payload from the version set in prepare and
 * writes both ints little-endian after the name. handleResponse parses only when returnCode is 0.
 * A 157-byte reply fills responseWidth and responseHeight and sets ackResult to 0, while a longer
 * reply only updates ackResult from byte 155.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LiveViewResolutionRequest extends FrameRequest {
    
    private int width;
    private int height;
    /**
     * These hold the dimensions read back from a 157-byte reply and stay 0 until one is parsed.
     */
    private int responseWidth = 0;
    private int responseHeight = 0;
    private int ackResult = -1;
    
    public LiveViewResolutionRequest(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected void prepare() {
        version = 157;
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
        buf.put(9, sysId);
        buf.put(10, (byte)100);
        byte[] name = "CAM_LIVEVIEWRES".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
        // Width sits at offsets 27 to 30 and height at 31 to 34, so 1280 by 720 is sent as 00 05
        // 00 00 then D0 02 00 00.
        buf.putInt(27, width);
        buf.putInt(31, height);
        // The values end at offset 34, well before this type byte.
        buf.put(155, (byte)11);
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
        if(returnCode == 0)
        {
            ByteBuffer buf = ByteBuffer.wrap(responseData);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            byte[] paramId = new byte[16];
            // paramId
            if(responseData.length == 157)
            {
                System.arraycopy(responseData, 10, paramId, 0, paramId.length);
                // In the reply the pair sits one byte earlier than in the request, at offsets 26
                // to 29 and 30 to 33.
                responseWidth = buf.getInt(26);
                responseHeight = buf.getInt(30);
                int paramType = buf.get(154);
                
                ackResult = 0; 
            }
            else if (responseData.length >= 158)
            {
                ackResult = buf.get(155);
            }

        }
        else
        {
            // A reply of 156 bytes or fewer, or a non-zero returnCode, leaves ackResult at -1.
            Log.w("LIVEVIEW","MavSetRTSPFlowControlRequest failed! Error: "+ returnCode);
        }
    }
    
    @Override
    protected void parseResponse() {
    }

    @Override
    public void onCancel() {
        channel = String.format("%d+%s", Integer.valueOf(323), "CAM_LIVEVIEWRES");
    }

}
