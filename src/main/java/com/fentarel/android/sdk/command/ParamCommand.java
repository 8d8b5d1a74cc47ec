/*
 * Packs twelve 16-bit channel values and an int timestamp into a 51-byte little-endian frame with
 * type byte 0x2A. The constructor only stores the values, and beforeSend lays them out in a fixed
 * order after the timestamp, followed by zero padding and two fixed trailing bytes. Other hooks
 * assign fixed values to inherited FrameRequest fields or do nothing.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ParamCommand extends FrameRequest {

    private short channel1;
    private short channel2;
    private short channel3;
    private short channel4;
    private short channel5;
    private short channel6;
    private short channel7;
    private short channel8;
    private short channel9;
    private short channel10;
    private short channel11;
    private short channel12;
    private int timestamp;

    /**
     * The parameter order matches the payload order: channel1 goes at offset 13 and each later
     * channel two bytes further on, up to channel12 at 35.
     */
    public ParamCommand(short channel1, short channel2, short channel3, short channel4,
                        short channel5, short channel6, short channel7, short channel8,
                        short channel9, short channel10, short channel11, short channel12, int timestamp) {
        this.channel1 = channel1;
        this.channel2 = channel2;
        this.channel3 = channel3;
        this.channel4 = channel4;

        this.channel5 = channel5;
        this.channel6 = channel6;
        this.channel7 = channel7;
        this.channel8 = channel8;

        this.channel9 = channel9;
        this.channel10 = channel10;
        this.channel11 = channel11;
        this.channel12 = channel12;
        this.timestamp = timestamp;
    }

    @Override
    protected void prepare() {
        version = 51;
    }

    @Override
    protected void beforeSend() {
        // prepare must have set version to 51. After the header come the timestamp at 9 to 12, the
        // channels at 13 to 36, six zero shorts at 37 to 48, and the fixed bytes at 49 and 50.
        payload = new byte[version];
        payload[0] = 0x2A;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0x0;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);
        wrapper.putInt(9, timestamp);

        // Each value is stored low byte first, so channel1 = 1500 (0x05DC) becomes 0xDC at 13 and
        // 0x05 at 14.
        wrapper.putShort(13, channel1);
        wrapper.putShort(15, channel2);
        wrapper.putShort(17, channel3);
        wrapper.putShort(19, channel4);

        wrapper.putShort(21, channel5);
        wrapper.putShort(23, channel6);
        wrapper.putShort(25, channel7);
        wrapper.putShort(27, channel8);

        wrapper.putShort(29, channel9);
        wrapper.putShort(31, channel10);
        wrapper.putShort(33, channel11);
        wrapper.putShort(35, channel12);
        
        // These six shorts cover 37 to 48 so that the fixed bytes land at 49 and 50. The new array
        // is already zero, so they leave those bytes at zero.
        wrapper.putShort(37, (short) 0);
        wrapper.putShort(39, (short) 0);
        wrapper.putShort(41, (short) 0);
        wrapper.putShort(43, (short) 0);
        wrapper.putShort(45, (short) 0);
        wrapper.putShort(47, (short) 0);
        // These are the last two of the 51 bytes. Both constants fit a byte without a cast.
        payload[49] = 0xC;
        payload[50] = 0x1;

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 65;
    }

    @Override
    protected void buildRequest() {
        destinationId = 0x76;
    }

    @Override
    protected void parseResponse() {
        retryCount = 0x0;
    }

    @Override
    protected void onFailure() {
        enabled = false;
    }

    @Override
    protected void handleResponse() {

    }
}
