/*
 * Sends command code 26 whose body is a 2-byte length slot followed by the string's bytes in the
 * platform default charset; the reply is read only for its status.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;

public class StringCommand extends BaseCommand {
	public StringCommand(final String ap_name) {
		super(26);
		byte[] name_bytes = ap_name.getBytes();
		payload = new byte[2 + name_bytes.length];
		// The length counts encoded bytes, not characters.
		ByteUtils.writeInt(payload, 0, name_bytes.length, false);
		System.arraycopy(name_bytes, 0, payload, 2, name_bytes.length);
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}
}
