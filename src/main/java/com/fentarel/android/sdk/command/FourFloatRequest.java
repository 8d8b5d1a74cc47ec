/*
 * Builds a 42-byte little-endian frame that carries four caller values as floats, and after a
 * reply keeps one status byte for getStatus. prepare sets version, and beforeSend uses it as the
 * payload length. handleResponse reads the inherited responseData into ackResult. The other hooks
 * assign fixed values to inherited fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FourFloatRequest extends FrameRequest {
    private int firstValue;
    private float secondValue;
    private float thirdValue;
    private float fourthValue;
    /**
     * Stays 0 until handleResponse runs, so getStatus returns 0 before any reply arrives.
     */
    private int ackResult;

    public FourFloatRequest(int firstValue, float secondValue) {
        // The two-argument form sends 0 for the third and fourth values.
        this(firstValue, secondValue, 0, 0);
    }

    public FourFloatRequest(int firstValue, float secondValue, int thirdValue, float fourthValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthValue = fourthValue;
    }

    @Override
    protected void prepare() {
        version = 42;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 33;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte)0xff;
        payload[5] = 0x00;
        ByteBuffer payloadBuffer = ByteBuffer.wrap(payload);
        payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The int first value is converted to float, so 5 goes out as 5.0f.
        payloadBuffer.putFloat(9,(float)firstValue);
        payloadBuffer.putFloat(13,secondValue);
        payloadBuffer.putFloat(17,thirdValue);
        payloadBuffer.putFloat(21,fourthValue);
        // 32776 does not fit in a signed short, so the cast gives -32760, which is written as
        // bytes 0x08 and then 0x80.
        payloadBuffer.putShort(37,(short) 32776);
        payloadBuffer.put(39,(byte) 1);
        payloadBuffer.put(40,(byte) 1);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 76;
    }

    @Override
    protected void buildRequest() {
        destinationId = -104;
    }

    @Override
    protected void parseResponse() {
         retryCount = 32776;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }

    @Override
    protected void handleResponse() {
        // Byte 12 is read as unsigned, so 0xC8 gives 200. A reply of 12 bytes or fewer sets 0
        // instead of indexing past the end.
        if(responseData.length> 12) {
            ackResult = responseData[12] & 0xff;
        }else{
            ackResult = 0;
        }
    }

    public int getStatus(){
        return ackResult;
    }


    @Override
    public void onCancel() {
        channel = String.valueOf(76)+ "+" + String.valueOf(32776);
    }
}
