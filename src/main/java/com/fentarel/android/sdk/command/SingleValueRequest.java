/*
 * Builds a 42-byte frame with floats 9 and 0 at offsets 9 and 13, the constructor's int as a float
 * at 17, and code 0x8000 at 37, then hands the reply to the inherited parseHeader. getFirstCount
 * and getSecondCount return the inherited responseCode and responseValue fields.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SingleValueRequest extends FrameRequest {
	private int value = 0;

	public SingleValueRequest(int value) {
		this.value = value;
	}

	@Override
	protected void prepare() {
		version = 0x2A;
	}

	@Override
	protected void beforeSend() {
		payload = new byte[version];
		payload[0] = (byte) 33;
		payload[1] = subType;
		payload[2] = priority;
		payload[4] = -1;
		payload[5] = 0;
		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putFloat(9, 9);
		buffer.putFloat(13, 0);
		// The int is widened to float, which is exact only up to 2^24 in magnitude; 16777217 is
		// sent as 16777216.0.
		buffer.putFloat(17, value);
        buffer.putShort(37, (short)0x8000);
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
		parseHeader(responseData);
	}

    @Override
    protected void parseResponse() {
        retryCount = 0x8000;
    }

    @Override
    public void onCancel() {
        label = String.format("%d+%d", 0x4C, 0x8000);
    }

    public int getFirstCount() {
		return responseCode;
	}

	public int getSecondCount() {
		return responseValue;
	}

}
