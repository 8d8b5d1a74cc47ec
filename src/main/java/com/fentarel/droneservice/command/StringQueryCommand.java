/*
 * Sends command code 21 with no body and sets the context to the string held as a 2-byte length
 * plus UTF-8 bytes after the status byte.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class StringQueryCommand extends BaseCommand {

	public StringQueryCommand() {
		super(21);
	}

	@Override
	public Result<String> parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		final Result<String> result = new Result<String>(this.getCommandCode(), errorCode);
		// Without the two length bytes after the status, the context stays null even though the
		// error code may be 0.
		if (errorCode == 0 && offset + 4 <= payload.length) {
			short strLength = ByteUtils.readShort(Arrays.copyOfRange(payload, offset + 2, offset + 4), false);
			// A zero, negative or too-long length also leaves the context null; length 5 needs
			// offset+9 bytes.
			if (strLength > 0 && offset + 4 + strLength <= payload.length) {
				try {
					result.setContext(new String(Arrays.copyOfRange(
							payload, offset + 4, offset + strLength + 4),
							"utf8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		}
		return result;
	}

}
