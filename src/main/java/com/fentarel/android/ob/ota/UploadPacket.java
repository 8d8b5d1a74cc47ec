package com.fentarel.android.ob.ota;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One packet of the firmware upload, little-endian: sync 0x55 0xAA, type (u16), sequence number
 * or, in a middle ack, the file offset received (u32), data length (u32), data, then a CRC-16/CCITT
 * of everything before it. HEADER_SIZE counts all bytes besides the data.
 */
public class UploadPacket {
    public static final int HEADER_SIZE = 14;
    public boolean isMsgOK;
    public ByteBuffer buffer;
    public int type;
    public int offset;
    private byte[] raw;
    private int rawLen;

    public UploadPacket() {
    }

    public UploadPacket(byte[] data, int len) {
        setData(data, len);
    }

    public void setData(byte[] data, int len) {
        raw = data;
        rawLen = len;
    }

    public void encode(byte type, int seq, byte[] data, int len) {
        buffer = ByteBuffer.allocate(HEADER_SIZE + len).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0x55).put((byte) 0xAA).putShort(type).putInt(seq).putInt(len);
        if (len > 0) {
            // a name goes with its terminating zero, one byte past the bytes given
            buffer.put(java.util.Arrays.copyOf(data, len));
        }
        buffer.putShort((short) crc16(buffer.array(), HEADER_SIZE - 2 + len));
        buffer.flip();
        this.type = type;
        this.offset = seq;
        isMsgOK = true;
    }

    public void decode() {
        isMsgOK = false;
        if (raw == null || rawLen < HEADER_SIZE) {
            return;
        }
        buffer = ByteBuffer.wrap(raw, 0, rawLen).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.get(0) != 0x55 || buffer.get(1) != (byte) 0xAA) {
            return;
        }
        type = buffer.getShort(2) & 0xFFFF;
        offset = buffer.getInt(4);
        int len = buffer.getInt(8);
        if (len < 0 || len > rawLen - HEADER_SIZE) {
            return;
        }
        int crc = buffer.getShort(HEADER_SIZE - 2 + len) & 0xFFFF;
        isMsgOK = crc == crc16(raw, HEADER_SIZE - 2 + len);
    }

    static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
