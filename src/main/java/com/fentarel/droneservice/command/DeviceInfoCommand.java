/*
 * Builds the body for command code 23 from a DeviceInfo. Name, model, serial and hardware strings
 * each follow a length slot, then come four timestamp bytes, then the firmware string behind its
 * own length slot. The reply is read only for its status byte.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.DeviceInfo;

public class DeviceInfoCommand extends BaseCommand {
	public DeviceInfoCommand(final DeviceInfo info) {
		super(23);
		// getBytes() with no argument uses the platform default charset, so lengths count those
		// encoded bytes, not characters.
		byte[] name_bytes = info.getName().getBytes();
		byte[] model_bytes = info.getModel().getBytes();
		byte[] serial_bytes = info.getSerial().getBytes();
		byte[] hardware_bytes = info.getHardware().getBytes();
		long timestamp = info.getTimestamp();
		// Only the low 32 bits of the timestamp are kept, lowest byte first.
		byte[] timestamp_bytes = new byte[4];
		timestamp_bytes[0] = (byte) (timestamp & 0xff);
		timestamp_bytes[1] = (byte) (timestamp >> 8 & 0xff);
		timestamp_bytes[2] = (byte) (timestamp >> 16 & 0xff);
		timestamp_bytes[3] = (byte) (timestamp >> 24 & 0xff);
		byte[] firmware_bytes = info.getFirmware().getBytes();
		// The 10 covers five 2-byte length slots. For example, name "AB" with one-byte model,
		// serial, hardware and firmware gives 10+2+1+1+1+4+1 = 20 bytes.
		payload = new byte[10 + name_bytes.length + model_bytes.length + serial_bytes.length + hardware_bytes.length + timestamp_bytes.length + firmware_bytes.length];
		ByteUtils.writeInt(payload, 0, name_bytes.length, false);
		System.arraycopy(name_bytes, 0, payload, 2, name_bytes.length);

		// Each later offset is the sum of all earlier slots and strings; with the 2-byte name
		// above, the model length goes at index 4 and its bytes start at 6.
		ByteUtils.writeInt(payload, 2 + name_bytes.length, model_bytes.length, false);
		System.arraycopy(model_bytes, 0, payload, 4 + name_bytes.length,model_bytes.length);
		
		ByteUtils.writeInt(payload, 4 + name_bytes.length+ model_bytes.length, serial_bytes.length, false);
		System.arraycopy(serial_bytes, 0, payload, 6 + name_bytes.length+ model_bytes.length, serial_bytes.length);
		
		ByteUtils.writeInt(payload, 6 + name_bytes.length+ model_bytes.length+serial_bytes.length, hardware_bytes.length, false);
		System.arraycopy(hardware_bytes, 0, payload, 8 + name_bytes.length+ model_bytes.length+serial_bytes.length, hardware_bytes.length);
		
		// The timestamp has no length slot, so the firmware slot follows it directly.
		System.arraycopy(timestamp_bytes, 0, payload, 8 + name_bytes.length+ model_bytes.length+serial_bytes.length+hardware_bytes.length, timestamp_bytes.length);
		
		ByteUtils.writeInt(payload, 8 + name_bytes.length + model_bytes.length+serial_bytes.length+hardware_bytes.length+timestamp_bytes.length, firmware_bytes.length, false);
		System.arraycopy(firmware_bytes, 0, payload,10 + name_bytes.length+model_bytes.length+serial_bytes.length+hardware_bytes.length+timestamp_bytes.length, firmware_bytes.length);
	
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}
}
