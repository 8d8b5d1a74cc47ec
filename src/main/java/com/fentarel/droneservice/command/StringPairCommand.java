/*
 * Sends command code 17 whose body is two UTF-8 strings, each behind a 2-byte length, and reads
 * the reply only for its status.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;

public class StringPairCommand extends BaseCommand {

	public StringPairCommand(final String option, final String value) {
		super(17);
		
		try {
			byte[] option_bytes = option.getBytes("utf-8");
			byte[] value_bytes = value.getBytes("utf-8");
			// For option "ab" and value "xyz" the body is 9 bytes: length at 0, "ab" at 2 and 3,
			// length at 4, "xyz" at 6 to 8.
			payload = new byte[ 4 + option_bytes.length + value_bytes.length];
			ByteUtils.writeShort(payload, 0, (short) option_bytes.length, false);
			System.arraycopy(option_bytes, 0, payload, 2, option_bytes.length);
			ByteUtils.writeShort(payload, 2 + option_bytes.length, (short) value_bytes.length, false);
			System.arraycopy(value_bytes, 0, payload, 4 + option_bytes.length, value_bytes.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}

}
