/*
 * Sends a 156-byte frame that sets CAM_LIVEVIEWFPS to an int frame rate, with type byte 0 at
 * offset 155, then parses the echoed value and the acknowledgement. The version set in prepare
 * sizes the payload that beforeSend fills. handleResponse acts only when returnCode is 0, and
 * getValue returns the value taken from a 157-byte reply, or 0 if none was parsed. onFailure sets
 * enabled to false.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LiveViewFpsRequest extends FrameRequest {
    
    private int fps;
    private int ackResult = -1;
    private int value = 0;
    
    public LiveViewFpsRequest(int param) {
        this.fps = param;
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
        buf.put(9, sysId);
        buf.put(10, (byte)100);
        // The 15-byte name spans offsets 11 to 25, leaving one zero byte at 26 before the value.
        byte[] name = "CAM_LIVEVIEWFPS".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
        // A rate of 30 goes out as 1E 00 00 00 at offsets 27 to 30.
        buf.putInt(27, fps);
        buf.put(155, (byte)0);
    }
    @Override
    protected void onSuccess() {
        protocolVersion = 323;
    }

    @Override
    protected void onFailure() {
        enabled = false;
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
                value = buf.getInt(26);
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
            // Reached only for a non-zero returnCode, which is logged as a warning; value keeps
            // its earlier contents.
            Log.w("LIVEVIEW","MavSetRTSPFlowControlRequest failed! Error: "+ returnCode);
        }
    }
    
    public int getValue() {
        return value;
    }
    
    @Override
    protected void parseResponse() {
    }

    @Override
    public void onCancel() {
        channel = String.format("%d+%s", Integer.valueOf(323), "CAM_LIVEVIEWFPS");
    }

}
