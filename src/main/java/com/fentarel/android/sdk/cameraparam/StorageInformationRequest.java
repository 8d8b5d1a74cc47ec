/*
 * Requests storage information for one component and decodes the reply into capacities, an id and
 * a status. The constructor stores the component, and beforeSend writes it as a float into a
 * 41-byte little-endian frame with a constant tail. handleResponse copies a bounded slice of the
 * reply and, on return code 0, reads 27 bytes of fields from it. onCancel sets a channel string
 * that includes the component.
 */
package com.fentarel.android.sdk.cameraparam;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.util.HexLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StorageInformationRequest extends FrameRequest{
    public StorageInformationRequest(int component) {
        sourceId = component;
    }

    @Override
    protected void parseResponse() {
        retryCount = 525;
    }

    @Override
    protected void prepare() {
        this.version = 41;
    }

    @Override
    protected void beforeSend() {
        this.payload = new byte[version];
        this.payload[0] = 0x20;
        this.payload[1] = this.subType;
        this.payload[2] = this.priority;

        this.payload[4] = this.sysId;
        this.payload[5] = this.compId;
        ByteBuffer wrap = ByteBuffer.wrap(payload);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        // The component is widened to float, so 1 becomes 1.0f in bytes 9 to 12.
        wrap.putFloat(9, sourceId);
        // 525 is 0x020D, stored as 0x0D at byte 37 and 0x02 at byte 38.
        wrap.putShort(37, (short) 525);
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

        HexLogger.logHexCopy(responseData, "fentarel0_e90", "MavGetStorageInformationRequest");
        byte[] temp = new byte[27];
        // The copy length is the unsigned length byte at index 1, capped at 27 and at what the
        // reply holds past offset 10, and never below 0. For example, if byte 1 is 18 and the
        // reply has 40 bytes, min(18, 27) = 18 and min(18, 30) = 18, so 18 bytes are copied. The
        // rest of temp stays zero, so missing fields read as 0.
        int length = Math.min(responseData[1] & 0xFF, temp.length);
        length = Math.max(0, Math.min(length, responseData.length - 10));
        System.arraycopy(responseData, 10, temp, 0, length);
        // The copy runs before the return code is checked, so the reply must hold at least two
        // bytes even when the request has failed.
        ByteBuffer wrap = ByteBuffer.wrap(temp);
        if (returnCode == 0) {
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            // The fields sit at fixed offsets in temp: an int at 0, five floats from 4 to 20, then
            // single bytes at 24, 25 and 26.
            int time_boot_ms = wrap.getInt(0);
            totalCapacity = wrap.getFloat(4);
            usedCapacity = wrap.getFloat(8);
            float available_capacity = wrap.getFloat(12);
            float read_speed = wrap.getFloat(16);
            float write_speed = wrap.getFloat(20);
            storageId = wrap.get(24)&0xff;
            int storage_count = wrap.get(25)&0xff;
            storageStatus = wrap.get(26)&0xff;
            Log.i("response", "mavlink_storage_information ->" +
                    "   time_boot_ms:" + time_boot_ms +
                    " ;total_capacity:" + totalCapacity +
                    " ;used_capacity:" + usedCapacity +
                    " ;available_capacity:" + available_capacity +
                    " ;read_speed:" + read_speed +
                    " ;write_speed:" + write_speed +
                    " ;storage_id:" + storageId +
                    " ;storage_count:" + storage_count +
                    " ;status:" + storageStatus
            );
        }
    }
    private int sourceId;

    @Override
    public void onCancel() {
        // With component 1 the channel becomes "525+261+1".
        channel = "525+261+"+sourceId;
    }

    private float totalCapacity;
    private float usedCapacity;
    /**
     * Stays -1 until a reply with return code 0 has been handled.
     */
    private int storageId =  -1;
    private int storageStatus;
}
