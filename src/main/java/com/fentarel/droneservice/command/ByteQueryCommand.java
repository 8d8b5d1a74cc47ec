/*
 * Sends command code 32 with no body and, when the unsigned status byte at offset+1 is zero, wraps
 * the byte at offset+2 in a Setting; that byte is passed signed, so 0xFF arrives as -1.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.Setting;

public class ByteQueryCommand extends BaseCommand {
	public ByteQueryCommand() {
		super(32);
	}

	@Override
	public Result<Setting> parseResponse(final byte[] payload, final int offset,
			final int length) {
		final int errorCode = 0xff & payload[offset + 1];
		final Result<Setting> result = new Result<Setting>(getCommandCode(), errorCode);
		if (errorCode == 0) {
			Setting setting = new Setting();
			setting.setValue(payload[offset + 2]);
			result.setContext(setting);
		}
		return result;
	}
}
