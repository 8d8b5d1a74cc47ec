/*
 * Sends command code 19 with no body and, on a zero status, decodes a CameraInfo. It reads a
 * 2-byte length and that many UTF-8 bytes for ssid, the same for ip, then a 2-byte frequency and a
 * 2-byte level. Each read is checked first with checkRange, and a failed check throws into the
 * outer catch. The context then holds whatever fields were set before the reply ran out.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.CameraInfo;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class InfoQueryCommand extends BaseCommand {
	public InfoQueryCommand() {
		super(19);
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		final Result result = new Result(this.getCommandCode(), errorCode);
		if (errorCode == 0) {
			final CameraInfo info = new CameraInfo();
			int pos = offset + 2;
			try {
				short strLength;
				checkRange(payload, pos, 2);
				strLength=ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos + 2),false);
				pos+=2;
				// A negative length also fails here, since checkRange rejects a negative count.
				checkRange(payload, pos, strLength);
				// A zero length leaves ssid unset and moves pos only past the prefix.
				if (strLength > 0) {
					try {
						info.setSsid(new String(Arrays.copyOfRange(payload, pos, pos + strLength),"utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				pos+=strLength;
				checkRange(payload, pos, 2);
				strLength=ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos + 2),false);
				pos+=2;
				checkRange(payload, pos, strLength);
				if (strLength > 0) {
					try {
						info.setIp(new String(Arrays.copyOfRange(payload, pos, pos + strLength),"utf-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				pos+=strLength;
				// One check covers both remaining shorts, so a reply that has room only for
				// frequency sets neither.
				checkRange(payload, pos, 4);
				info.setFrequency(ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos + 2),false));
				pos+=2;
				info.setLevel(ByteUtils.readShort(Arrays.copyOfRange(payload, pos, pos + 2),false));
			} catch (Exception e) {
				e.printStackTrace();
			}
			result.setContext(info);
		}

		return result;
	}

	/**
	 * Throws IndexOutOfBoundsException when pos or count is negative or the count bytes from pos
	 * would not all lie inside payload; pos 10 with count 4 fails on a 13-byte array.
	 */
	private static void checkRange(final byte[] payload, final int pos, final int count) {
		if (count < 0 || pos < 0 || pos + count > payload.length) {
			throw new IndexOutOfBoundsException();
		}
	}
}
