package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 14-byte request of type 0x05; a successful response carries
 * the x, y, z position and the heading.
 */

public class PositionStatePacket extends FrameRequest{

    private float positionX = 0.0F;
    private float positionY = 0.0F;
    private float positionZ = 0.0F;
    private float heading = 0.0F;

    @Override
    protected void prepare() {
        version = 14;
    }

    @Override
    protected void beforeSend() {

        // 14 bytes from prepare(); the last flag byte at offset 13 fills the final index.
        payload = new byte[version];
        payload[0] = 0x05;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = sysId;
        payload[5] = compId;

        ByteBuffer buf = ByteBuffer.wrap(payload);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // The array is already zero at offsets 9 and 10; this write covers both as one short.
        buf.putShort(9, (short) 0);

        buf.put(11, (byte) 1);
        buf.put(12, (byte) 1);
        buf.put(13, (byte) 1);
    }

    @Override
    protected void buildRequest() {
        destinationId = (byte) 0xe6;
    }

    @Override
    protected void parseResponse() {
        //not used
    }

    @Override
    protected void handleResponse() {
        // On a non-zero returnCode the fields keep their previous values, 0.0 until a successful
        // response.
        if(returnCode == 0){

            ByteBuffer buf = ByteBuffer.wrap(responseData);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            byte responseSubType = responseData[1];
            buf.get(9);
            // The reply is the fence item: x, y and z (its centre and height) at 26, 30 and 34,
            // and its param 1 (the radius) at 10, read as heading; responseData needs at least 38
            // bytes or getFloat throws IndexOutOfBoundsException.
            positionX = buf.getFloat(26);
            positionY = buf.getFloat(30);
            positionZ  = buf.getFloat(34);
            heading = buf.getFloat(10);
        }

    }

    @Override
    protected void onSuccess() {
        protocolVersion = 40;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    public void onCancel() {
        channel = String.format("%d+%d",
                40,
                40);
    }

    public float getPositionX(){
        return positionX;
    }

    public float getPositionY(){
        return positionY;
    }

    public float getPositionZ(){
        return positionZ;
    }

    public float getHeading(){
        return heading;
    }
}
