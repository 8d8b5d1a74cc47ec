/*
 * Sends a 12-byte request frame and keeps byte 10 of the response as the status that getStatus
 * returns. It only reads the response when returnCode is 0. prepare must set version before
 * beforeSend, since version sizes the payload. responseData must hold at least 11 bytes for the
 * read at offset 10.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 12-byte request of type 0x03; a successful response carries
 * the status byte at offset 10.
 */

public class StatusPacket extends FrameRequest{

    private short statusByte = 0;

    @Override
    protected void prepare() {
        version = 12;
    }

    @Override
    protected void beforeSend() {

        payload = new byte[version];

        payload[0] = 0x03;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;

        ByteBuffer buf = ByteBuffer.wrap(payload);

        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 9 to 11 are set to 1, up to the last index of the 12-byte payload.
        buf.put(9, (byte) 1);
        buf.put(10, (byte) 1);
        buf.put(11, (byte) 1);
    }


    @Override
    protected void buildRequest() {
        destinationId = (byte) 0x84;
    }

    @Override
    protected void parseResponse() {
        //do nothing, not used
    }

    @Override
    protected void handleResponse() {

        // Unless returnCode is 0, statusByte keeps its previous value, 0 at first.
        if (returnCode == 0) {
            ByteBuffer buf = ByteBuffer.wrap(responseData);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            byte responseSubType = responseData[1];
            buf.get(9);

            // The byte is sign-extended into the short, so a response byte of 0xFF is stored as
            // -1.
            statusByte = buf.get(10);
        }
    }


    @Override
    protected void onSuccess() {
        protocolVersion = 43;
    }



    @Override
    protected void onFailure() {
        enabled = true;
    }


    @Override
    public void onCancel() {
        channel = String.format("%d+%d",
                43, 43);
    }

    /**
     * Widening keeps the sign, so raw status bytes above 127 come back negative.
     */
    public int getStatus() {
        return (int) statusByte;
    }

}
