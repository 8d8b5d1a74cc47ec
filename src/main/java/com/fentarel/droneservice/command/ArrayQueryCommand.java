/*
 * Sends command code 16 with no body and decodes the reply into an array of WifiNetwork entries.
 * Each entry is a 2-byte name length, the UTF-8 name, a 2-byte frequency and a 2-byte level, and
 * the next entry starts right after it. A reply that runs short yields only the entries that fit
 * completely.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.WifiNetwork;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ArrayQueryCommand extends BaseCommand {
	public ArrayQueryCommand() {
		super(16);
	}

	@Override
	public Result<WifiNetwork[]> parseResponse(final byte[] payload, final int offset, final int length) {
		final int errorCode = 0xff & payload[offset + 1];
		final Result result = new Result(getCommandCode(), errorCode);
		if (errorCode == 0) {
			// The count is a signed byte, so values of 128 and up read as negative and, like zero,
			// leave the context unset.
			final int len = payload[offset + 2];
			if (len > 0) {
				final WifiNetwork[] networks = new WifiNetwork[len];
				int pos = 3;
				int count = 0;
				
				for (int i = 0; i < len; i++) {
					WifiNetwork net = new WifiNetwork();
					final int pos1 = offset + pos;
					final int namePos = pos1 + 2;
					if (namePos > payload.length) {
						break;
					}
					int nameLength=ByteUtils.readShort(Arrays.copyOfRange(payload, pos1, namePos), false);
					// Stops before any entry whose name plus its four trailing bytes would run
					// past the array, so a truncated reply keeps only the whole entries before it.
					if (nameLength < 0 || namePos + nameLength + 4 > payload.length) {
						break;
					}
					try {
						int nameEnd = namePos + nameLength;
						net.setSsid(new String(Arrays.copyOfRange(payload, namePos, nameEnd),"utf-8"));
						net.setFrequency(ByteUtils.readShort(Arrays.copyOfRange(payload, nameEnd, nameEnd + 2),false));
						net.setLevel(ByteUtils.readShort(Arrays.copyOfRange(payload, nameEnd + 2, nameEnd + 4),false));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// entry: name length, name, frequency, level
					pos += nameLength + 6;
					networks[i] = net;
					count++;
				}
				// With a count of 3 but only two complete entries, count is 2 and the array is
				// trimmed to length 2 so it holds no null slots.
				result.setContext(count == len ? networks : Arrays.copyOf(networks, count));
			}
		}
		return result;
	}

}
