/*
 * Sends a 15-byte request and parses each reply into a value and a code held in static fields, so
 * every instance shares and overwrites the same last result. beforeSend clears that shared state,
 * and handleResponse sets it again only when two 16-bit codes in the reply agree, which isReady
 * then reports.
 */
package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LogStateResponse extends FrameRequest {
	// last received values
	private static int lastValue = -1;
	private static short lastCode = -1;
	private static boolean ready;

	@Override
	protected void prepare() {
		version = 0x0F;
	}

	@Override
	protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 6;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = -1;
        payload[5] = 0;

		ByteBuffer buffer = ByteBuffer.wrap(payload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(9, (short)-1);
        buffer.putShort(11, (short)-1);
        buffer.put(13, (byte)1);
        buffer.put(14, (byte)1);

        // The reset runs on every send, so a result from an earlier request is not reported after
        // a new one is built.
        ready = false;
        lastValue = -1;
        lastCode = -1;
	}

	@Override
	protected void onSuccess() {
		protocolVersion = 0x75;
	}

    @Override
    protected void onFailure() {
        enabled = true;
    }


    @Override
	protected void buildRequest() {
		destinationId = (byte) 128;
	}

	@Override
	protected void handleResponse() {
		ByteBuffer buffer = ByteBuffer.wrap(responseData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The wrap writes through to responseData: when its length byte is below 14, byte 23 is
		// zeroed; e.g. length byte 12 gives 2 > 0, clearing the high byte of the short at 22 so
		// currentTask keeps only byte 22.
		int responseLength = 14 - buffer.get(1);
		if (responseLength > 0)
			buffer.put(23, (byte) 0);
		// Reads reach offset 23, so the reply must hold at least 24 bytes.
		int i = buffer.getInt(10);
		int lastData = i & 0xFFFFFFFF;
		buffer.getInt(14);
		short lastTask = buffer.getShort(18);
		buffer.getShort(20);
		short currentTask = buffer.getShort(22);
        // Unequal codes leave the shared fields as they were, so right after a send isReady stays
        // false and both getters return -1.
        if(lastTask == currentTask) {
            lastValue = lastData;
            lastCode = lastTask;
            ready = true;
        }
	}

    @Override
    protected void parseResponse() {
        retryCount = 0;
    }

    /** true once a response with matching codes was parsed */
	public boolean isReady() {
		return ready;
	}

	public int getLastValue() {
		return lastValue;
	}

	public int getLastCode() {
		return lastCode;
	}

    @Override
    protected String getChannel() {
        return "LOG117118";
    }



}
