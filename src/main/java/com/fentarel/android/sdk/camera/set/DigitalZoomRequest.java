/*
 * Sends a 156-byte frame that sets CAM_DZOOM to a mode chosen in the constructor: 4 when isZoom is
 * true, 5 otherwise. The frame expects no reply, and both handleResponse and onCancel do nothing.
 * The header layout matches the other 156-byte set frames, with the type byte at 155.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DigitalZoomRequest extends FrameRequest {
    
    int mode;
    
    public DigitalZoomRequest(boolean isZoom) {
        if (isZoom) {
            mode = 4;
        } else {
            mode = 5;
        }
    }

    @Override
    protected void parseResponse() {
    }


    @Override
    protected void prepare() {
        this.packetLength = 156;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        // As a byte, -109 is 147 unsigned, which is 156 minus the nine bytes before offset 9.
        this.packet[0] = -109;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(9, (byte) 1);
        buffer.put(10, (byte) 100);
        
        byte[] param = "CAM_DZOOM".getBytes();
        // CAM_DZOOM takes offsets 11–19, and 20–26 stay zero.
        System.arraycopy(param, 0, this.packet, 11, param.length);
        // Writes the mode as a 4-byte little-endian int at 27–30, so mode 4 becomes 04 00 00 00.
        buffer.putInt(27, (short) mode);
        
        buffer.put(155, (byte) 9);
    }

    @Override
    protected void onSuccess() {
        this.messageId = 323;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = false;
    }

    @Override
    protected void buildRequest() {
        this.crcExtra = 78;
    }

    @Override
    protected void handleResponse() {
        
    }

    @Override
    public void onCancel() {
    }
    
}
