/*
 * Sends command code 18 as a frame with no body and reports only the unsigned status byte at
 * offset+1 as the error code.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.dispatch.Result;

public class SimpleCommand extends BaseCommand {
	public SimpleCommand() {
		super(18);
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}
}
