/*
 * Sends command code 6 with an 8-byte body holding channels 1 to 8 of a JoystickMap, in the order
 * ByteSettingsQueryCommand reads them back; the reply is read only for its status byte.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.JoystickMap;

public class SettingsCommand extends BaseCommand {
	public SettingsCommand(final JoystickMap maps) {
		super(6);
		payload = new byte[8];
		// Each cast keeps the low 8 bits, so 300 is sent as 44, and 200 is stored as -56 but reads
		// back as 200 when masked.
		payload[0] = (byte) maps.getChannel1();
		payload[1] = (byte) maps.getChannel2();
		payload[2] = (byte) maps.getChannel3();
		payload[3] = (byte) maps.getChannel4();
		payload[4] = (byte) maps.getChannel5();
		payload[5] = (byte) maps.getChannel6();
		payload[6] = (byte) maps.getChannel7();
		payload[7] = (byte) maps.getChannel8();
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}

}
