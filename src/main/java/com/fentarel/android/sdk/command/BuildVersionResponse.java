/*
 * Sends a 42-byte request with float 1.0 at offsets 9 and 13 and code 0x8005 at 37, then on a
 * reply with returnCode 0 reads two signed 16-bit numbers that getVersionText joins as
 * "<major>_BUILD<build>". Until such a reply arrives both numbers stay 0, so the text reads
 * "0_BUILD0".
 */
package com.fentarel.android.sdk.command;

import android.os.Message;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BuildVersionResponse extends FrameRequest{

   private int buildVersion;
   private int majorVersion;

    @Override
    protected void prepare() {
        version = 0x2A;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];

        payload[0] = (byte) 0x21;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;

        ByteBuffer buffer = ByteBuffer.wrap(payload);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putFloat(9, 1f);
        buffer.putFloat(13, 1f);
        buffer.putShort(37, (short) 0x8005);

        buffer.put(39, (byte) 1);
        buffer.put(40, (byte) 1);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x4C;
    }

    @Override
    protected void onFailure() {
        enabled = true;
    }


    @Override
    protected void buildRequest() {
        destinationId = (byte) -104;
    }

    @Override
    protected void handleResponse() {
        if(returnCode == 0) {
            ByteBuffer buffer = ByteBuffer.wrap(responseData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // getShort(12) reads bytes 12 and 13, so at least 14 bytes are needed; shorter replies
            // leave both fields unchanged.
            if(responseData.length > 13) {
                // Both shorts are sign-extended into the int fields, so bytes FF FF give -1.
                majorVersion = buffer.getShort(10);
                buildVersion = buffer.getShort(12);
            }
        }
    }

    @Override
    protected void parseResponse() {
        // -32763 is 0x8005 taken as a signed 16-bit value, the same code written at offset 37.
        retryCount = -32763;
    }

    @Override
    protected String getChannel() {
        return String.valueOf(4006);
    }

    public String getVersionText() {
        // E.g. majorVersion 2 and buildVersion 15 give "2_BUILD15".
        return String.valueOf(majorVersion)+"_BUILD"+String.valueOf(buildVersion);
    }

    public Message getReplyMessage() {
        return replyMessage;
    }

}
