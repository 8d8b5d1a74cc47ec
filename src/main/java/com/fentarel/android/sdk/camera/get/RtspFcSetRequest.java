/*
 * Sends a 156-byte frame that sets CAM_RTSPFC to a one-byte setting, then stores the int value and
 * the acknowledgement read from the reply. The version set in prepare sizes the payload built in
 * beforeSend. handleResponse reads fixed offsets whatever returnCode is, and getValue returns the
 * value found there.
 */
package com.fentarel.android.sdk.camera.get;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RtspFcSetRequest extends FrameRequest {
    
    private int setting;
    private int ackResult = -1;
    private int value = 0;
    
    public RtspFcSetRequest(int param) {
        this.setting = param;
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
        // The 10-byte name leaves offsets 21 to 26 zero before the setting byte.
        byte[] name = "CAM_RTSPFC".getBytes();
        System.arraycopy(name, 0, payload, 11, name.length);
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
        ByteBuffer buf = ByteBuffer.wrap(responseData);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // These reads need a reply of at least 156 bytes, or one of them throws; a byte 155 of
        // 0x80 gives ackResult -128.
        value = buf.getInt(26);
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
        channel = String.format("%d+%s", Integer.valueOf(323), "CAM_RTSPFC");
    }

}
