/*
 * Sends a trimmed text string in a 42-byte frame and decodes two numbers from the reply.
 * beforeSend sizes the payload from the version that prepare sets, so prepare must run first.
 * handleResponse copies a bounded slice of responseData into a 13-byte buffer, from which
 * getFirstValue and getSecondValue are filled. getChannel is overridden to return a fixed string,
 * so onCancel does not set channel here.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StringQueryRequest extends FrameRequest {
    private String text ;
    private int firstValue;
    private int secondValue;

    public StringQueryRequest(String text) {
        this.text = text;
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
        // After trimming, the text bytes start at offset 9. More than 33 bytes would not fit in
        // the 42-byte payload, and arraycopy would throw.
        byte[] byteText = text.trim().getBytes();
        System.arraycopy(byteText,0,payload,9,byteText.length);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 4008;
    }

    @Override
    protected void handleResponse() {
        // responseData[1] holds the length of the data starting at offset 10
        byte[] byteResult = new byte[13];
        // With a length byte of 20 and a 30-byte reply, the first step gives min(20,13)=13 and the
        // second gives min(13,20)=13. With a 15-byte reply, the second step gives 5 and the rest
        // of byteResult stays zero.
        int length = Math.min(responseData[1] & 0xff, byteResult.length);
        length = Math.min(length, Math.max(0, responseData.length - 10));
        System.arraycopy(responseData,10,byteResult,0,length);
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteResult);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // This reads reply offsets 14 to 17 as a little-endian int. The next line reads reply
        // offset 22 as a signed byte, so 0xFF yields -1.
        firstValue = byteBuffer.getInt(4);
        secondValue = (int) byteBuffer.get(12);
    }

    @Override
    protected void buildRequest() {
        destinationId = 101;
    }

    @Override
    protected void parseResponse() {
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }


    public int getFirstValue() {
        return firstValue;
    }

    public int getSecondValue() {
        return secondValue;
    }

    @Override
    protected String getChannel() {
        return 4010 + "+" + 76;
    }
}
