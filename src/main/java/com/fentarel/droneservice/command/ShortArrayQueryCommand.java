/*
 * Sends command code 4 with no body and, on a zero status, decodes four curves into a
 * JoystickCurves. The reply holds four count bytes at offset+2 to offset+5. All curve values
 * follow, packed as 2-byte entries in curve order, with each curve starting where the previous one
 * ends.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.JoystickCurves;
import java.util.Arrays;

public class ShortArrayQueryCommand extends BaseCommand {
	public ShortArrayQueryCommand() {
		super(4);
	}

	@Override
	public Result<JoystickCurves> parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		final Result<JoystickCurves> result = new Result<JoystickCurves>(
				this.getCommandCode(), errorCode);
		if (errorCode == 0) {
			JoystickCurves curves = new JoystickCurves();
			// Counts are signed bytes, so 128 and above read as negative.
			int len1 = payload[offset + 2];
			int len2 = payload[offset + 3];
			int len3 = payload[offset + 4];
			int len4 = payload[offset + 5];

			// If a count is negative or the values would run past the array, the result still
			// carries error code 0, but with an empty JoystickCurves.
			if (len1 < 0 || len2 < 0 || len3 < 0 || len4 < 0
					|| offset + 6 + (len1 + len2 + len3 + len4) * 2 > payload.length) {
				result.setContext(curves);
				return result;
			}

			// A zero count leaves that curve unset.
			if (len1 > 0) {
				final int[] maps = new int[len1];
				for (int i = 0; i < len1; i++) {
					// With counts 2, 1, 0, 3, curve 1 reads at offset+6 and +8, curve 2 at
					// offset+10, and curve 4 at offset+12, +14 and +16, so offset+18 bytes are
					// needed.
					int pos = offset + 6 + i * 2;
					maps[i] = ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos+2), false);
				}
				curves.setCurve1(maps);
			}

			if (len2 > 0) {
				final int[] maps = new int[len2];
				for (int i = 0; i < len2; i++) {
					int pos = offset + 6 + len1 * 2 + i * 2;
					maps[i] = ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos+2), false);
				}
				curves.setCurve2(maps);
			}
			if (len3 > 0) {
				final int[] maps = new int[len3];
				for (int i = 0; i < len3; i++) {
					int pos = offset + 6 + len1 * 2 + len2*2 + i * 2;
					maps[i] = ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos+2), false);
				}
				curves.setCurve3(maps);
			}

			if (len4 > 0) {
				final int[] maps = new int[len4];
				for (int i = 0; i < len4; i++) {
					int pos = offset + 6 + len1 * 2 + len2*2 + len3*2 + i * 2;
					maps[i] = ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos+2), false);
				}
				curves.setCurve4(maps);
			}
			result.setContext(curves);
		}
		return result;
	}

}
