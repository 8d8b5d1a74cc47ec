package com.fentarel.droneservice.bytes;

public class ChecksumUtils {
	static char[] table = {};

	// table-driven checksum over 'stop' bytes beginning at 'start'
	public static byte checksum(byte[] content, int start, int stop) {
		int crc = 0;
		for (int i = start; i < start + stop; i++) {
			int b = content[i];
			crc = table[(crc ^ b) & 0xFF];
		}
		return (byte) crc;

	}
}
