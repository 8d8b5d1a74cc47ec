package com.fentarel.android.sdk.command;

import android.os.Message;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 47-byte position request of type 38 carrying x, y, altitude and heading
 * together with a flag word, a protocol id and four mode bytes.
 */

public class GpsPositionPacket extends FrameRequest {

    private float positionX;
    private float positionY;
    private float positionZ;
    private float heading;
    private short flagWord;
    private short protocolId;
    private byte modeA;
    private byte modeB;
    private byte modeC;
    private byte modeD;


    /**
     * <li>to set the flagword, ProtocalId and some modes</li>
     *
     * @param x        value of x
     * @param y        value of y
     * @param altitude value of altitude
     * @param heading  value of heading
     */
    public GpsPositionPacket(float x, float y, float altitude, float heading) {
        // Only the four coordinates come from the caller; the flag word, protocol id and mode
        // bytes are fixed here.
        positionX = x;
        positionY = y;
        positionZ = altitude;
        this.heading = heading;

        flagWord = 0;
        protocolId = 5003;
        modeA = 0;
        modeB = 1;
        modeC = 0;
        modeD = 1;
    }

    @Override
    protected void prepare() {
        version = 47;
    }

    /**
     * Writes the position values, the flag word, the protocol id
     * and the mode bytes into the payload.
     */
    @Override
    protected void beforeSend() {

        // 47 bytes from prepare(); the write at offset 46 uses the last byte, so a smaller version
        // makes the absolute puts throw IndexOutOfBoundsException.
        payload = new byte[version];

        payload[0] = 38;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xff;
        payload[5] = 0;

        ByteBuffer buf = ByteBuffer.wrap(payload);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Each float takes four little-endian bytes: x at 9 to 12, three zero floats at 13 to 24,
        // then y at 25.
        buf.putFloat(9, positionX);
        buf.putFloat(13, 0);
        buf.putFloat(17, 0);
        buf.putFloat(21, 0);
        buf.putFloat(25, positionY);
        buf.putFloat(29, positionZ);
        buf.putFloat(33, heading);
        // Shorts take two bytes: flagWord at 37 to 38, protocolId at 39 to 40, where 5003 is
        // written as 0x8B, 0x13.
        buf.putShort(37, flagWord);
        buf.putShort(39, protocolId);

        buf.put(41, (byte) 1);
        buf.put(42, (byte) 1);

        buf.put(43, modeA);
        buf.put(44, modeB);
        buf.put(45, modeC);
        buf.put(46, modeD);
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0xfe;
    }

    @Override
    protected void parseResponse() {
        //not used
    }

    @Override
    protected void handleResponse() {
        //not used
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 39;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        channel = String.format("%d+%d",
                39,
                39);
    }

    public Message getMessage() {
        return replyMessage;
    }

    public float getPositionX() {
        return positionX;
    }
}
