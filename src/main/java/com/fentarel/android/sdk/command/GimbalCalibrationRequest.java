/*
 * Builds a 42-byte little-endian payload for a frame request and sets inherited fields from the
 * base class's hook methods. beforeSend reads the payload length from version, so version must
 * already hold the 0x2A set in prepare.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GimbalCalibrationRequest extends FrameRequest {

	@Override
	protected void prepare() {
		version = 0x2A;
	}

	@Override
	protected void beforeSend() {
		// 0x2A gives 42 bytes, indices 0 to 41; the highest write is at index 40, so every write
		// fits.
		payload = new byte[version];

		payload[0] = (byte) 0x21;
		payload[1] = subType;
		payload[2] = priority;
		payload[4] = -1;
		payload[5] = 0;

		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.putFloat(0x09, 0f);
		buffer.putFloat(0x19, 1f);
		// Little-endian, so 0xF1 goes to index 37 and zero to index 38.
		buffer.putShort(0x25, (short) 0xf1);

		buffer.put(0x27, (byte) 1);
		buffer.put(0x28, (byte) -102);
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

	}

    @Override
    protected void parseResponse() {
        retryCount = 0xF1;
    }

    @Override
    public void onCancel() {
        // Formats to "76+241".
        label = String.format("%d+%d", 0x4C, (short) 0xF1);
    }
}
