/*
 * Builds an 11-byte payload for a frame request and sets inherited fields from the base class's
 * hook methods. The header fills bytes 0 to 5, leaving byte 3 zero, and bytes 9 and 10 are each
 * set to 1.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ParamListRequest extends FrameRequest {
	@Override
	protected void prepare() {
		version = 0x0B;
	}

	@Override
	protected void beforeSend() {
		// The array is sized by version, which prepare sets to 0x0B (11); the writes at 9 and 10
		// need that length to stay in range.
		payload = new byte[version];
		payload[0] = (byte) 0x02;
		payload[1] = subType;
		payload[2] = priority;
		payload[4] = -1;
		payload[5] = 0;

		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put(0x09, (byte) 0x01);
		buffer.put(0x0A, (byte) 0x01);
	}

	@Override
	protected void onSuccess() {
		protocolVersion = 0x15;
	}

	@Override
	protected void buildRequest() {
		destinationId = (byte) -97;
	}

	@Override
	protected void handleResponse() {
	}

    @Override
    protected void onFailure() {
        enabled = false;
    }



    @Override
    protected void parseResponse() {
        retryCount = 0;
    }


}
