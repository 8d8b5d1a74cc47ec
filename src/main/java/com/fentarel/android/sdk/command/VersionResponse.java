/*
 * Sends a 42-byte request with code 0x0208 at 37 and, unlike the similar requests here, -102 at
 * byte 40; on a reply with returnCode 0 it turns the top three bytes of a 32-bit value into a
 * dotted version string returned by getVersion, which is null until then.
 */
package com.fentarel.android.sdk.command;

import android.os.Message;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VersionResponse extends FrameRequest{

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

		buffer.putShort(37, (short) 0x0208);

		buffer.put(39, (byte) 1);
		buffer.put(40, (byte) -102);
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
    protected void parseResponse() {
        retryCount = 0x0208;
    }

	@Override
	protected void handleResponse() {
		if(returnCode == 0) {

			byte[] response = new byte[0x4E];
			// At most 78 bytes are copied from offset 10, limited by the length byte at index 1
			// and the reply size, with the rest left zero.
			int length = Math.min(responseData[1] & 0xFF, Math.min(response.length, responseData.length - 10));
			if (length > 0) {
				System.arraycopy(responseData, 10, response, 0, length);
			}

			ByteBuffer byteBuffer = ByteBuffer.wrap(response);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			int value = byteBuffer.getInt(16);
			value = value & 0xFFFFFFFF;

			// The unsigned shift makes a top byte of 0x80 or more print as 128–255; e.g. value
			// 0x01020304 (bytes 04 03 02 01 at 16–19) yields "1.2.3", the low byte being dropped.
			versionString = ((value & 0xFF000000) >>> 24) + ".";
			versionString += ((value & 0x00FF0000) >> 16) + ".";
			versionString += ((value & 0x0000FF00) >> 8);
		}
	}

	private String versionString;

	public Message getReplyMessage() {
		return replyMessage;
	}

	public String getVersion() {
		return versionString;
	}

    @Override
    public void onCancel() {
        label = String.format("%d+%d", 0x0208, 0x0094);
    }

}
