/*
 * Sends command code 30 with a one-byte mode value and reads the reply only for its status byte at
 * offset+1. The constructor is private, so the three factories are the only way in, sending 1, 0
 * and 2.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.dispatch.Result;

public class ModeCommand extends BaseCommand {
	private ModeCommand(final byte mode) {
		super(30);
		payload = new byte[1];
		payload[0] = mode;
	}

	public static ModeCommand createEnable() {
		return new ModeCommand((byte) 0x01);
	}

	public static ModeCommand createDisable() {
		return new ModeCommand((byte) 0x00);
	}

	public static ModeCommand createToggle() {
		return new ModeCommand((byte) 0x02);
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}
}
