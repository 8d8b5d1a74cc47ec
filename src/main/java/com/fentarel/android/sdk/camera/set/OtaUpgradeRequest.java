/*
 * Sends a path string as the value of CAM_OTAUPGRADE in a 158-byte frame and keeps the reply's
 * result code. beforeSend places the name at offset 13 and the path bytes from offset 29.
 * handleResponse logs the raw reply, then copies resultCode into errorCode for getErrorCode.
 * parseResponse and getChannel both use "323+CAM_OTAUPGRADE", while messageId is set to 320.
 */
package com.fentarel.android.sdk.camera.set;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OtaUpgradeRequest extends FrameRequest {

    private int errorCode;
    private String path;
    public boolean enabled;

    public OtaUpgradeRequest(String path) {
        this.path = path;
    }

    @Override
    protected void parseResponse() {
        this.requestTag = "323+CAM_OTAUPGRADE";
    }


    @Override
    protected void prepare() {
        this.packetLength = 158;
    }

    @Override
    protected void beforeSend() {
        this.packet = new byte[this.packetLength];
        this.packet[0] = -109;
        this.packet[1] = this.incompatFlags;
        this.packet[2] = this.compatFlags;
        this.packet[4] = this.systemId;
        this.packet[5] = this.componentId;
        ByteBuffer buffer = ByteBuffer.wrap(this.packet);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(9, (short) -1);
        buffer.put(11, (byte) 1);
        
        // target_component
        buffer.put(12, (byte) 100);
        
        byte[] otaupgrades = "CAM_OTAUPGRADE".getBytes();
        byte[] bytes = new byte[16];
        // CAM_OTAUPGRADE is 14 bytes, so the 16-byte id is the name followed by two zero bytes.
        System.arraycopy(otaupgrades, 0, bytes, 0, otaupgrades.length);
        if ("CAM_OTAUPGRADE".length() < bytes.length) {
            bytes["CAM_OTAUPGRADE".length()] = 0;
        }
        // param_id[16]
        System.arraycopy(bytes, 0, this.packet, 13, bytes.length);
        byte[] value = new byte[128];
        // path must be non-null and at most 128 bytes once encoded. A longer path makes the copy throw
        // IndexOutOfBoundsException.
        byte[] pathBytes = this.path.getBytes();
        System.arraycopy(pathBytes, 0, value, 0, pathBytes.length);
        // Only pathBytes.length bytes of value reach the packet. A 128-byte path therefore ends at
        // offset 156, leaving byte 157 for the type, and a shorter path is followed by zeros
        // already in the packet.
        if (pathBytes.length<value.length) {
            value[pathBytes.length] = 0;
        }

        // param_value[128]
        System.arraycopy(value, 0, this.packet, 29, pathBytes.length);
        
        //param_type
        this.packet[157] = 11;
    }

    @Override
    protected void onSuccess() {
        this.messageId = 320;
    }

    @Override
    protected void onFailure() {
        this.needsResponse = true;
    }

    @Override
    protected void buildRequest() {
        this.crcExtra = -13;
    }

    @Override
    protected void handleResponse() {
        HexLogger.logHexCopy(this.responseData, "vendor", "MavTriggerOTARequest");
        
        // errorCode takes resultCode whatever its value, and reads 0 until a reply has been
        // handled.
        this.errorCode = this.resultCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    protected String getChannel() {
        return "323+CAM_OTAUPGRADE";
    }

}
