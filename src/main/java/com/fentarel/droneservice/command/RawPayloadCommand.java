/*
 * Sends command code 24 with its own frame layout: a 16-bit value followed by a caller-chosen
 * slice of bytes, with only the status read back.
 */
package com.fentarel.droneservice.command;

import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.bytes.ChecksumUtils;
import com.fentarel.droneservice.dispatch.Result;

public class RawPayloadCommand extends BaseCommand {

	/**
	 * Keeps a reference to the caller's array, so the slice is copied only when getPayload runs
	 * and shows any changes made before then.
	 */
	private byte[] data;
	private int offset,length;
	/**
	 * Sent as two bytes, low byte first; higher bits are dropped.
	 */
	private int value;
	public RawPayloadCommand(int count, byte[] data, int offset, int length) {
		super(24);
		// Rejects null data, a negative offset, a length of zero or less, or a slice running past
		// the end.
		if(data==null||offset<0||length<=0||offset+length>data.length)
			throw new IllegalArgumentException();
		this.data=data;
		this.offset=offset;
		this.length=length;
		this.value=count;
	}

	@Override
	public Result parseResponse(final byte[] payload, final int offset,
			final int length) {
		int errorCode = 0xff & payload[offset + 1];
		return new Result(this.getCommandCode(), errorCode);
	}
	
	@Override
	public byte[] getPayload(){
		// Counts command code, the two value bytes, the data and the checksum: 3 data bytes give
		// 7.
		int payloadLength=2+length+2;
		// header, code, length, command code, 2-byte value, data, checksum
		byte[] buf=new byte[6+length+2];
		buf[0]=0x40;
		buf[1]=this.getSecondaryCode();
		ByteUtils.writeInt(buf,2,payloadLength,false);
		buf[4]=(byte)(0xff&this.getCommandCode());
		buf[5]=(byte)(0xff&value);
		buf[6]=(byte)(0xff&(value>>8));
		System.arraycopy(data, offset, buf, 7, length);
		buf[buf.length-1]=ChecksumUtils.checksum(buf,0, buf.length-1);	
		return buf;
	}

	@Override
	public boolean requiresReply() {
		return true;
	}
}
