/*
 * Sends command code 22 with no body and, on a zero status, decodes a ControllerVersion from three
 * length-prefixed UTF-8 strings in turn: hardware, firmware and MCU version. Each length is read
 * through readLength, which also checks that the string fits. On failure the version is returned
 * with only the earlier strings set.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.ControllerVersion;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ThreeStringQueryCommand extends BaseCommand {

	public ThreeStringQueryCommand() {
		super(22);
	}

	@Override
	public Result<ControllerVersion> parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		final Result<ControllerVersion> result = new Result<ControllerVersion>(this.getCommandCode(), errorCode);
		if (errorCode == 0) {
			int pos = offset + 2;
			ControllerVersion version = new ControllerVersion();
			short strLength = readLength(payload, pos);
			// A bad first length returns an empty ControllerVersion, still under error code 0.
			if (strLength < 0) {
				result.setContext(version);
				return result;
			}
			pos += 2;
			
			// A zero length leaves the field unset, and the next prefix starts right after this
			// one.
			if (strLength > 0) {
				try {
					version.setHardwareVersion(new String(Arrays.copyOfRange(
							payload, pos, pos + strLength),
							"utf8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// pos now points at the next prefix: a 3-byte hardware string at offset+4 puts the
			// firmware prefix at offset+7.
			pos+=strLength;
			strLength = readLength(payload, pos);
			if (strLength < 0) {
				result.setContext(version);
				return result;
			}
			pos += 2;
			
			if (strLength > 0) {
				try {
					version.setFirmwareVersion(new String(Arrays.copyOfRange(
							payload, pos, pos + strLength),
							"utf8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			pos+=strLength;
			strLength = readLength(payload, pos);
			if (strLength < 0) {
				result.setContext(version);
				return result;
			}
			pos += 2;
			
			if (strLength > 0) {
				try {
					version.setMcuVersion(new String(Arrays.copyOfRange(
							payload, pos, pos + strLength),
							"utf8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			result.setContext(version);
		}
		return result;
	}

	/**
	 * Returns the 2-byte length at pos, or -1 when the prefix is missing, the value is negative,
	 * or the string would run past the array; at pos 4 in a 10-byte array, length 4 passes and 5
	 * fails.
	 */
	private static short readLength(final byte[] payload, final int pos) {
		if (pos < 0 || pos + 2 > payload.length) {
			return -1;
		}
		short strLength = ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos + 2), false);
		if (strLength < 0 || pos + 2 + strLength > payload.length) {
			return -1;
		}
		return strLength;
	}
}
