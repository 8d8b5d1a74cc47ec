/*
 * Sends command code 36 with no body and, on a zero status, decodes Credentials from two
 * length-prefixed UTF-8 strings after the status byte, username then password. Each read is
 * bounds-checked first, and a failed check throws into the outer catch. The credentials set so far
 * are still returned as the context.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.Credentials;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class StringPairQueryCommand extends BaseCommand {

	public StringPairQueryCommand() {
		super(36);
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		final Result result = new Result(this.getCommandCode(), errorCode);
		if (errorCode == 0) {
			final Credentials credentials = new Credentials();
			int pos= offset + 2;
			try {
				checkRange(payload, pos, 2);
				short strLength = ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos+2), false);
				pos+=2;
				// A negative length fails this check too; when the first string is rejected,
				// neither field is set.
				checkRange(payload, pos, strLength);
				// A zero length leaves username unset and moves pos only past the prefix.
				if (strLength > 0) {
					try {
						credentials.setUsername(new String(Arrays.copyOfRange(payload,
								pos, pos + strLength),"utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				pos+=strLength;
				checkRange(payload, pos, 2);
				strLength=ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos+2), false);
				pos+=2;
				checkRange(payload, pos, strLength);
				if (strLength > 0) {
					try {
						credentials.setPassword(new String(Arrays.copyOfRange(payload, pos, pos
								+ strLength),"utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			result.setContext(credentials);
		}
		return result;
	}

	/**
	 * Throws IndexOutOfBoundsException when pos or count is negative or the range passes the end
	 * of payload; pos 5 with count 3 fits an 8-byte array, count 4 does not.
	 */
	private static void checkRange(final byte[] payload, final int pos, final int count) {
		if (count < 0 || pos < 0 || pos + count > payload.length) {
			throw new IndexOutOfBoundsException();
		}
	}

}
