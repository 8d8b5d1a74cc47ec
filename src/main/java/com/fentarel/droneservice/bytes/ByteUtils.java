/*
 * Converts between byte arrays and 16- or 32-bit integers in either byte order, and finds a byte
 * pattern inside a region of an array. The read methods return -1 instead of throwing when too few
 * bytes remain. The write methods need room for two bytes at the offset.
 */
package com.fentarel.droneservice.bytes;

import java.util.Arrays;

public class ByteUtils {

	public static int readInt(byte[] data, boolean bigEndian){
		return readInt(data, 0, bigEndian);
	}
	/**
	 * Assembles four bytes starting at offset. With bigEndian the byte at offset is the most
	 * significant, so {01,02,03,04} gives 0x01020304; little-endian gives 0x04030201. Fewer than
	 * four remaining bytes yields -1, which is also the decoded value of FF FF FF FF.
	 */
	public static int readInt(byte[] data, int offset, boolean bigEndian) {
		if (data.length < offset + 4) {
			// a two-byte buffer is read as a sign-extended short
			if (data.length == 2)
				return readShort(
						Arrays.copyOfRange(data, offset, offset + 2), bigEndian).shortValue();
			return -1;
		}

		int val;
		byte b0;
		byte b1;
		byte b2;
		byte b3;
		if (bigEndian) {
			if (data.length < offset + 4) {
				byte[] nd = new byte[offset + 4];
				System.arraycopy(data, 0, nd, offset + 4 - data.length,
						data.length);
				data = nd;
			}
			b0 = data[offset + 3];
			b1 = data[offset + 2];
			b2 = data[offset + 1];
			b3 = data[offset + 0];
		} else {
			if (data.length < offset + 4) {
				byte[] nd = new byte[offset + 4];
				System.arraycopy(data, 0, nd, offset, data.length);
				data = nd;
			}
			b0 = data[offset + 0];
			b1 = data[offset + 1];
			b2 = data[offset + 2];
			b3 = data[offset + 3];
		}

		// The top byte needs no mask because the shift by 24 pushes its sign bits out of the int.
		// The lower bytes are masked so that a byte such as 0x80 adds 0x80, not 0xFFFFFF80.
		val = ((b3 << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF));

		return val;
	}
	public static Short readShort(byte[] data, boolean bigEndian){
		return readShort(data,0, bigEndian);
	}
	/**
	 * Little-endian {34,12} yields 0x1234, sign-extended as a short. A negative offset, or fewer
	 * than two bytes after the offset, returns -1.
	 */
	public static Short readShort(byte[] data, int offset, boolean bigEndian) {
		if(offset < 0)
			return -1;
		if (data.length - offset < 2)
			return -1;
		byte b0;
		byte b1;
		if (bigEndian) {
			b0 = data[offset+1];
			b1 = data[offset+0];
		} else {
			b0 = data[offset + 0];
			b1 = data[offset + 1];
		}
		return (short) (b1 << 8 | b0 & 0xFF);
	}
	public static void writeShort(byte[] data,int offset,short val,boolean bigEndian){
		if(bigEndian){
			data[offset+1] = (byte)(val & 0xFF);
			data[offset] = (byte)((val >> 8) & 0xFF);
		}else{
			data[offset] = (byte)(val & 0xFF);
			data[offset+1] = (byte)((val >> 8) & 0xFF);
		}
	}
	// writes only the low two bytes of val
	public static void writeInt(byte[] data,int offset,int val,boolean bigEndian){
		if(bigEndian){
			data[offset+1] = (byte)(val & 0xFF);
			data[offset] = (byte)((val >> 8) & 0xFF);
		}else{
			data[offset] = (byte)(val & 0xFF);
			data[offset+1] = (byte)((val >> 8) & 0xFF);
		}
	}
	
	public static int indexOf(byte[] src, int srcStart, int srcLen, byte[] target){
		return indexOf(src, srcStart, srcLen, target, 0, target.length);
	}
	
	/**
	 * Returns the match position relative to srcStart, not the absolute index: searching from
	 * srcStart 10 with a match at array index 13 returns 3. An empty target matches at 0 whenever
	 * srcLen is positive.
	 */
	public static int indexOf(byte[] src, int srcStart, int srcLen,
			byte[] target, int targetStart, int targetCount) {
		int i;
		for (i = 0; i < srcLen; i++) {
			if (srcLen - i < targetCount)
				break;
			int j;
			for (j = 0; j < targetCount; j++) {
				if (src[srcStart + i + j] != target[targetStart + j])
					break;
			}
			if (j == targetCount)
				return i;

		}
		return -1;
	}
}
