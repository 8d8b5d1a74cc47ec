/*
 * Sends a 157-byte frame that sets CAM_LIVEVIEWBR to an int bitrate, then reads back the echoed
 * value and the acknowledgement. The version set in prepare sizes the payload, and byte 9 copies
 * sysId. handleResponse parses only when returnCode is 0: a 157-byte reply yields the value, while
 * a longer one yields only the result byte. getValue exposes the value, which stays 0 until a
 * 157-byte reply arrives.
 */
package com.fentarel.android.sdk.camera.get;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LiveViewBitrateRequest extends FrameRequest {
    
    private int bitrate;
    /**
     * Starts at -1 so an unparsed reply can be told apart from a parsed one, which sets either 0
     * or the byte at 155.
     */
    private int ackResult = -1;
    private int value = 0;
    
    public LiveViewBitrateRequest(int param) {
        this.bitrate = param;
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
        byte[] name = "CAM_LIVEVIEWBR".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
        // Written little-endian over offsets 27 to 30, so 2000000 (0x1E8480) is sent as 80 84 1E
        // 00.
        buf.putInt(27, bitrate);
        buf.put(155, (byte)6);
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
                value = buf.getInt(26);
                int paramType = buf.get(154);
                
                ackResult = 0; 
            }
            else if (responseData.length >= 158)
            {
                // Read as signed, so a byte of 0xFF gives -1, the same as the unset state.
                ackResult = buf.get(155);
            }

        }
        else
        {
            // Replies of 156 bytes or fewer fall through both branches, leaving ackResult at -1.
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
        channel = String.format("%d+%s", Integer.valueOf(323), "CAM_LIVEVIEWBR");
    }

}
