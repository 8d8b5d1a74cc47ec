/*
 * Sends command code 35 with a one-byte body holding the caller's value and reads back only the
 * unsigned status byte at offset+1 as the error code; createReset sends the value 0.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.dispatch.Result;

public class ByteFlagCommand extends BaseCommand {
	public ByteFlagCommand(byte value) {
		super(35);
		payload = new byte[1];
		payload[0] = value;
	}

	public static ByteFlagCommand createReset() {
		return new ByteFlagCommand((byte) 0);
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}
}
