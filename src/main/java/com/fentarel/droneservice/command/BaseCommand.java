/*
 * Base for the command classes here: it frames a subclass's body bytes for sending and routes a
 * received frame through the subclass's parseResponse. Subclasses supply a command code and set
 * the protected payload in their constructors. getPayload reads payload each time it is called,
 * and checkResponse expects the Task to be a RawFrame.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.bytes.ChecksumUtils;
import com.fentarel.droneservice.dispatch.Command;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.dispatch.Task;
import com.fentarel.rcdronesercive.RawFrame;

public abstract class BaseCommand extends Command {
	/**
	 * Body bytes placed after the command code; null or empty means a frame with no body.
	 */
	protected byte[] payload;
	protected BaseCommand(int commandCode) {
		super(commandCode);
	}

	@Override
	public byte[] getPayload() {
		byte[] targetPayload;
		short payloadLength;
		if (payload == null || payload.length == 0) {
			// Six bytes: header, secondary code, two length bytes, command code and checksum; the
			// length counts command code and checksum, hence 2.
			targetPayload = new byte[6];
			payloadLength = 2;
		} else {
			// A 3-byte payload gives a 9-byte frame with the payload at indexes 5 to 7, a length
			// field of 5 and the checksum at index 8.
			targetPayload = new byte[6 + payload.length];
			payloadLength = (short) (2 + payload.length);
			System.arraycopy(payload, 0, targetPayload, 5,payload.length);
		}
		
		// frame: header, secondary code, length, command code, payload, checksum
		targetPayload[0] = 0x40;
		targetPayload[1] = getSecondaryCode();
		ByteUtils.writeShort(targetPayload, 2, payloadLength, false);
		targetPayload[4] = (byte) (0xff & this.getCommandCode());
		// The checksum covers every byte before it, so it has to be written after all other
		// fields.
		targetPayload[targetPayload.length - 1] = ChecksumUtils.checksum(targetPayload, 0, targetPayload.length - 1);
		
		return targetPayload;
	}

	@Override
	public boolean checkResponse(Task task, ResponseHandler responseHandler) {
		// Throws ClassCastException if the task is not a RawFrame.
		RawFrame activeTask = RawFrame.class.cast(task);
		activeTask.parseValue();
		// The frame's value field is passed on as the length argument.
		Result result = parseResponse(activeTask.payload, activeTask.offset, activeTask.value);
		activeTask.bind(result, responseHandler);
		return this.requiresReply();
	}
	
	abstract public Result parseResponse(byte[] payload, final int offset, final int length);

	@Override
	public boolean requiresReply() {
		return true;
	}

	@Override
	public int getDestination() {
		return 0x454;
	}

	public byte getSecondaryCode() {
		return 0x31;
	}
}
