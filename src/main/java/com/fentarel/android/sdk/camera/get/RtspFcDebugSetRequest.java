/*
 * Sends a 157-byte frame that sets CAM_RTSPFCDEBUG to a one-byte setting, then reads an int value
 * and the acknowledgement from any reply. The payload size comes from the version set in prepare.
 * handleResponse decodes without checking returnCode or the reply length, and getValue returns the
 * last int read.
 */
package com.fentarel.android.sdk.camera.get;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RtspFcDebugSetRequest extends FrameRequest {
    
    private int setting;
    private int ackResult = -1;
    private int value = 0;
    
    public RtspFcDebugSetRequest(int param) {
        this.setting = param;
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
        byte[] name = "CAM_RTSPFCDEBUG".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
        // Only the low 8 bits are sent, so 257 goes out as 1.
        buf.put(27, (byte)setting);
        buf.put(155, (byte)2);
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
        // A reply shorter than 156 bytes makes the read at 155 throw, after value has already been
        // taken from offsets 26 to 29 if the reply reaches 30 bytes.
        ByteBuffer buf = ByteBuffer.wrap(responseData);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        value = buf.getInt(26);
        // Read as signed, so results above 127 come back negative.
        ackResult = buf.get(155);
    }
    
    public int getValue() {
        return value;
    }
    
    @Override
    protected void parseResponse() {
    }

    @Override
    public void onCancel() {
        channel = String.format("%d+%s", Integer.valueOf(323), "CAM_RTSPFCDEBUG");
    }

}
