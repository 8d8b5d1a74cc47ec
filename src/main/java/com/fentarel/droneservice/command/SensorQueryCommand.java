/*
 * Sends command code 1 with no body and, on a zero status, decodes a ControllerBattery from the
 * bytes after the status.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.ControllerBattery;
import java.util.Arrays;

public class SensorQueryCommand extends BaseCommand {
	public SensorQueryCommand() {
		super(1);
	}

	@Override
	public Result<ControllerBattery> parseResponse(byte[] payload,final int offset, final int length) {
		final int errorCode = 0xff & payload[offset + 1];
		Result<ControllerBattery> result = new Result<ControllerBattery>(getCommandCode(),
				errorCode);
		if (errorCode == 0) {
			ControllerBattery battery = new ControllerBattery();
			// Capacity is the raw signed byte.
			battery.setCapacity(payload[offset + 2]);
			// Temperature is a 2-byte value in tenths of a unit; 253 becomes 25.3.
			battery.setTemperature(ByteUtils.readShort(Arrays.copyOfRange(payload, offset + 3, offset+5),false)/10f);
			// Only the value 1 counts as charging; any other byte reads as not charging.
			battery.setCharging(payload[offset + 5]==1);
			result.setContext(battery);
		}
		return result;
	}

}
