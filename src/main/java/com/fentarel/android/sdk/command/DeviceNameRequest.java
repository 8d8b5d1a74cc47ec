/*
 * Sends a 29-byte frame that carries up to 16 bytes of the name given to the constructor, and on a
 * reply with returnCode 0 reads one number at offset 10 as either an int or a float, chosen by a
 * type byte at offset 34. The same name becomes label in onCancel.
 */
package com.fentarel.android.sdk.command;

import android.os.Message;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceNameRequest extends FrameRequest {
    /**
     * Stays -1 unless a reply with type 6 is parsed.
     */
    private int intValue = -1;
    private float floatValue;
    private String name;

    public DeviceNameRequest(String name) {
        this.name = name;
    }

	@Override
	protected void prepare() {
		version = 0x1D;
	}

	@Override
	protected void beforeSend() {
		payload = new byte[version];
		payload[0] = (byte) 20; // 0x14
		payload[1] = subType;
		payload[2] = priority;
		payload[4] = -1;
		payload[5] = 0;
		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(9, (short) -1);
		buffer.put(11, (byte) 1);
		buffer.put(12, (byte) 1);
        // getBytes uses the platform default charset and throws NullPointerException for a null
        // name.
        byte[] bytes = name.getBytes();
        // The name area is bytes 13–28, exactly the 16 bytes left in the 29-byte payload; longer
        // names are cut to their first 16 bytes and shorter ones leave the rest zero.
        if(bytes.length >= 16) {
            System.arraycopy(bytes, 0, payload, 13, 16);
        } else {
            System.arraycopy(bytes, 0, payload, 13, bytes.length);
        }
	}

	@Override
	protected void onSuccess() {
		protocolVersion = 0x14;
	}

    @Override
    protected void onFailure() {
        enabled = true;
    }


	@Override
	protected void buildRequest() {
		destinationId = (byte) -42;
	}

	@Override
	protected void handleResponse() {
		if(returnCode == 0) {
			ByteBuffer buffer = ByteBuffer.wrap(responseData);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			int type = buffer.get(34) & 0xFF;
			// For type 6 the four bytes are an int that is also copied into floatValue, so 7 gives
			// intValue 7 and floatValue 7.0; any other type reads them as a float and leaves
			// intValue as it was.
			if(type == 6) {
                intValue = buffer.getInt(10);
                floatValue = intValue;
            } else {
                floatValue = buffer.getFloat(10);
            }
		}
	}

    @Override
    protected void parseResponse() {
        retryCount = 0;
    }

    public float getFloatValue() {
		return floatValue;
	}

    public int getIntValue() {
        return intValue;
    }

    public Message getReplyMessage() {
        return replyMessage;
    }

    @Override
    public void onCancel() {
        label = name;
    }
}
