/*
 * Builds a 14-byte little-endian frame whose bytes 4 and 5 take sysId and compId, followed by a
 * short 1 at offset 9 and single bytes of 1 at offsets 11 to 13. When returnCode is 0, it logs
 * four bytes of the response. The frame ends exactly at index 13, so prepare must keep version at
 * 14 or more for the last put to fit.
 */
package com.fentarel.android.sdk.command;

import android.util.Log;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends a 14-byte frame and logs the fields of a successful response.
 */
public class GeoFenceRequest extends FrameRequest {


    @Override
    protected void prepare() {
        version = 14;
    }

    @Override
    protected void beforeSend() {
        // With version 14, indices 0 to 13 exist. Byte 3 and bytes 6 to 8 stay zero.
        payload = new byte[version];
        payload[0] = 0x05;
        payload[1] = subType;
        payload[2] = priority;
        // Unlike the 42-byte frames, bytes 4 and 5 come from sysId and compId instead of -1
        // and 0.
        payload[4] = sysId;
        payload[5] = compId;

        final ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(9, (short) 1);
        buffer.put(11, (byte) 1);
        buffer.put(12, (byte) 1);
        buffer.put(13, (byte) 1);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 44;
    }

    @Override
    protected void buildRequest() {
        destinationId = -35;
    }

    @Override
    protected void parseResponse() {
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {
        // Only a returnCode of 0 leads to reading responseData; any other value leaves it
        // untouched.
        if (returnCode == 0) {
            final ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            final byte locationCount = responseData[1];
            final byte mapElementCount = responseData[9];
            // Indexes 10 to 13 directly, so a response shorter than 14 bytes throws
            // ArrayIndexOutOfBoundsException. Java bytes print signed, so 0xFF is logged as -1.
            Log.d("MavEnterGeoFenceRequest", "target_system is " + responseData[10] + ", target_component is " + responseData[11] + ", type is "
                    + responseData[12] + ", mission_type is " + responseData[13]);
        }
    }

    @Override
    public void onCancel() {
        // Produces 44+44.
        status = String.format("%d+%d", 44, 44);
    }
}
