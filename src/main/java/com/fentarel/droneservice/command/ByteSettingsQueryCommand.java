/*
 * Sends command code 5 with no body and, on a zero status, reads eight consecutive bytes from
 * offset+2 to offset+9 into channels 1 to 8 of a JoystickMap.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.JoystickMap;

public class ByteSettingsQueryCommand extends BaseCommand {
	public ByteSettingsQueryCommand() {
		super(5);
	}

	@Override
	public Result<JoystickMap> parseResponse(final byte[] payload, final int offset, final int length) {
		final int errorCode = 0xff & payload[offset + 1];
		Result<JoystickMap> result = new Result<JoystickMap>(getCommandCode(), errorCode);
		if (errorCode == 0) {
			final JoystickMap maps = new JoystickMap();
			// Each byte is masked with 0xff so values run 0 to 255; 0xC8 becomes 200 rather than
			// -56. A reply shorter than offset+10 bytes throws ArrayIndexOutOfBoundsException.
			maps.setChannel1(0xff & payload[offset + 2]);
			maps.setChannel2(0xff & payload[offset + 3]);
			maps.setChannel3(0xff & payload[offset + 4]);
			maps.setChannel4(0xff & payload[offset + 5]);
			maps.setChannel5(0xff & payload[offset + 6]);
			maps.setChannel6(0xff & payload[offset + 7]);
			maps.setChannel7(0xff & payload[offset + 8]);
			maps.setChannel8(0xff & payload[offset + 9]);
			result.setContext(maps);
		}
		return result;
	}

}
