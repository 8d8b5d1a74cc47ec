/*
 * Sends a 41-byte little-endian frame carrying three coordinates as floats, and on a zero return
 * code reads a command id and a result byte back from the reply. The constructors fix the
 * coordinates, prepare sets the frame length, beforeSend lays out the bytes, and handleResponse
 * decodes the reply into the commandId and result fields.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CaptureImageRequest extends FrameRequest {
    private int posX = 0;
    private int posY = 0;
    private int posZ = 1;
    private int commandId;
    private int result;
    public CaptureImageRequest() {
        // The coordinates default to 0, 0, 1.
        this(0,0,1);
    }


    public CaptureImageRequest(int posX, int posY, int posZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }

    @Override
    protected void parseResponse() {
        retryCount = 2000;
    }

    @Override
    protected void prepare() {
        this.version = 41;
    }

    @Override
    protected void beforeSend() {
        // The length comes from the version set in prepare. Bytes 3, 6 to 8 and 21 to 36 stay
        // zero.
        this.payload = new byte[version];
        this.payload[0] = 0x20;
        this.payload[1] = this.subType;
        this.payload[2] = this.priority;

        this.payload[4] = this.sysId;
        this.payload[5] = this.compId;
        ByteBuffer wrap = ByteBuffer.wrap(payload);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        // The ints are widened to floats in four-byte slots at 9, 13 and 17, so a posZ of 1
        // becomes 1.0f in bytes 17 to 20.
        wrap.putFloat(9, this.posX);
        wrap.putFloat(13, this.posY);
        wrap.putFloat(17, this.posZ);
        // 2000 is 0x07D0, stored as 0xD0 at byte 37 and 0x07 at byte 38.
        wrap.putShort(37, (short) 2000);
        wrap.put(39, (byte) 1);
        wrap.put(40, (byte) 100);
    }
    @Override
    protected void onSuccess() {
        this.protocolVersion = 0x4c;
    }


    @Override
    protected void onFailure() {
        this.enabled = true;
    }

    @Override
    protected void buildRequest() {
        this.destinationId = -104;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(responseData, "fentarel0_e90", "MavCaptureImageRequest");
        if (returnCode == 0) {
            ByteBuffer wrap = ByteBuffer.wrap(responseData);
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            // The masks keep both values unsigned: a short of -1 reads as 65535 and a byte of -1
            // as 255. The reply needs at least 13 bytes.
            commandId = wrap.getShort(10) & 0xFFFF;
            result = wrap.get(12) & 0xFF;
            Log.e("fentarel0_e90", "mavlink_command_ack ->   commandID:" + commandId + " ;result:" + result);
        }
    }
}
