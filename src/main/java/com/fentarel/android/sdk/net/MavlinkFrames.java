package com.fentarel.android.sdk.net;

import java.io.ByteArrayOutputStream;

/**
 * MAVLink v2 framing in Java: completes a frame laid out by a request (start byte, sequence,
 * message id, X.25 CRC seeded with the message's CRC_EXTRA) and splits a byte stream into
 * checked frames. Frame layout: 0xFD, len, incompat flags, compat flags, seq, sysid, compid,
 * msg id (3 bytes), payload (len), CRC (2 bytes), signature (13 bytes, when flagged).
 */
public final class MavlinkFrames {

    public static final int STX = 0xFD;
    public static final int HEADER_LENGTH = 10;

    /**
     * CRC_EXTRA used for the drone's own messages (ids 4002-4020, 6000, 9002 ...), whose
     * value is not in the common MAVLink set. Sender and parser both use this one value.
     */
    public static final int CUSTOM_CRC_EXTRA = 0;

    private MavlinkFrames() {
    }

    /** CRC_EXTRA of a message id (MAVLink common set, plus this app's own messages). */
    public static int crcExtra(int msgId) {
        switch (msgId) {
            case 0: return 50;      // HEARTBEAT
            case 1: return 124;     // SYS_STATUS
            case 2: return 137;     // SYSTEM_TIME
            case 20: return 214;    // PARAM_REQUEST_READ
            case 21: return 159;    // PARAM_REQUEST_LIST
            case 22: return 220;    // PARAM_VALUE
            case 23: return 168;    // PARAM_SET
            case 24: return 24;     // GPS_RAW_INT
            case 25: return 23;     // GPS_STATUS
            case 30: return 39;     // ATTITUDE
            case 32: return 185;    // LOCAL_POSITION_NED
            case 33: return 104;    // GLOBAL_POSITION_INT
            case 39: return 254;    // MISSION_ITEM
            case 40: return 230;    // MISSION_REQUEST
            case 43: return 132;    // MISSION_REQUEST_LIST
            case 44: return 221;    // MISSION_COUNT
            case 45: return 232;    // MISSION_CLEAR_ALL
            case 47: return 153;    // MISSION_ACK
            case 65: return 118;    // RC_CHANNELS
            case 70: return 124;    // RC_CHANNELS_OVERRIDE
            case 76: return 152;    // COMMAND_LONG
            case 77: return 143;    // COMMAND_ACK
            case 109: return 185;   // RADIO_STATUS
            case 117: return 128;   // LOG_REQUEST_LIST
            case 118: return 56;    // LOG_ENTRY
            case 122: return 203;   // LOG_REQUEST_END
            case 124: return 87;    // GPS2_RAW
            case 141: return 47;    // ALTITUDE
            case 147: return 154;   // BATTERY_STATUS
            case 148: return 178;   // AUTOPILOT_VERSION
            case 242: return 104;   // HOME_POSITION
            case 245: return 130;   // EXTENDED_SYS_STATE
            case 253: return 83;    // STATUSTEXT
            case 259: return 92;    // CAMERA_INFORMATION
            case 261: return 179;   // STORAGE_INFORMATION
            case 262: return 12;    // CAMERA_CAPTURE_STATUS
            case 265: return 26;    // MOUNT_ORIENTATION
            case 266: return 193;   // LOGGING_DATA
            case 275: return 126;   // CAMERA_TRACKING_IMAGE_STATUS
            case 320: return 243;   // PARAM_EXT_REQUEST_READ
            case 322: return 243;   // PARAM_EXT_VALUE
            case 323: return 78;    // PARAM_EXT_SET
            case 324: return 132;   // PARAM_EXT_ACK
            case 330: return 23;    // OBSTACLE_DISTANCE
            // this app's requests give their own values
            case 4000: return 99;
            case 4001: return 180;
            case 4003: return 218;
            case 4008: return 101;
            case 4011: return 110;
            default: return CUSTOM_CRC_EXTRA;
        }
    }

    /** MAVLink CRC-16/MCRF4XX (X.25) over data[offset, offset+length), then the extra byte. */
    public static int crc(byte[] data, int offset, int length, int extra) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++)
            crc = accumulate(data[i] & 0xFF, crc);
        return accumulate(extra & 0xFF, crc);
    }

    private static int accumulate(int b, int crc) {
        int tmp = (b ^ (crc & 0xFF)) & 0xFF;
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }

    /**
     * Completes a frame laid out without start byte and CRC ([0]=len, [1..2] flags, [3] seq,
     * [4] sysid, [5] compid, [6..8] msg id, payload from [9]).
     */
    public static byte[] finish(byte[] data, int msgId, int seq, int crcExtra) {
        int len = data[0] & 0xFF;
        // MAVLink 2 drops the payload's trailing zero bytes (keeping at least one)
        while (len > 1 && (HEADER_LENGTH - 2 + len >= data.length || data[HEADER_LENGTH - 2 + len] == 0))
            len--;
        byte[] frame = new byte[HEADER_LENGTH + len + 2];
        frame[0] = (byte) STX;
        System.arraycopy(data, 0, frame, 1, Math.min(data.length, HEADER_LENGTH - 1 + len));
        frame[1] = (byte) len;
        frame[4] = (byte) seq;
        frame[7] = (byte) msgId;
        frame[8] = (byte) (msgId >> 8);
        frame[9] = (byte) (msgId >> 16);
        int crc = crc(frame, 1, HEADER_LENGTH - 1 + len, crcExtra);
        frame[HEADER_LENGTH + len] = (byte) crc;
        frame[HEADER_LENGTH + len + 1] = (byte) (crc >> 8);
        return frame;
    }

    /** Builds a whole frame from its payload. */
    public static byte[] build(int msgId, int seq, int sysId, int compId, byte[] payload) {
        byte[] data = new byte[HEADER_LENGTH - 1 + payload.length];
        data[0] = (byte) payload.length;
        data[4] = (byte) sysId;
        data[5] = (byte) compId;
        System.arraycopy(payload, 0, data, HEADER_LENGTH - 1, payload.length);
        return finish(data, msgId, seq, crcExtra(msgId));
    }

    /** Payload lengths of the messages exchanged here (id, length): a shorter payload is read zero-filled up to it. */
    private static final int[] LENGTHS = {0, 9, 1, 31, 20, 20, 22, 25, 23, 23, 24, 30, 30, 28, 32, 28, 33, 28,
            39, 38, 40, 5, 43, 3, 44, 5, 45, 3, 47, 4, 65, 42, 76, 33, 77, 10, 109, 9, 117, 6, 118, 14, 124, 35,
            141, 32, 148, 78, 242, 52, 245, 2, 253, 51, 259, 235, 261, 27, 262, 22, 265, 16, 266, 48, 275, 31,
            320, 20, 322, 149, 323, 147, 324, 146, 330, 158, 4000, 33, 4001, 32, 4002, 32, 4004, 3, 4005, 30,
            4006, 4, 4008, 33, 4010, 13, 4011, 55, 4020, 16, 6000, 5, 9002, 44};

    private static int length(int msgId) {
        for (int i = 0; i < LENGTHS.length; i += 2)
            if (LENGTHS[i] == msgId)
                return LENGTHS[i + 1];
        return 0;
    }

    public static int msgId(byte[] frame) {
        return (frame[7] & 0xFF) | (frame[8] & 0xFF) << 8 | (frame[9] & 0xFF) << 16;
    }

    /** Receives whole frames. */
    public interface FrameListener {
        void onFrame(int msgId, byte[] frame);
    }

    /** Splits received bytes into frames whose CRC checks, keeping a partial frame for later. */
    public static class Parser {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public synchronized int parse(byte[] data, int offset, int length, FrameListener listener) {
            pending.write(data, offset, length);
            byte[] buf = pending.toByteArray();
            int count = 0;
            int pos = 0;
            while (pos < buf.length) {
                if ((buf[pos] & 0xFF) != STX) {
                    pos++;
                    continue;
                }
                if (buf.length - pos < HEADER_LENGTH)
                    break;
                int len = buf[pos + 1] & 0xFF;
                int total = HEADER_LENGTH + len + 2;
                boolean signed = (buf[pos + 2] & 0x01) != 0;
                int size = total + (signed ? 13 : 0);
                if (buf.length - pos < size)
                    break;
                byte[] frame = new byte[total];
                System.arraycopy(buf, pos, frame, 0, total);
                int msgId = msgId(frame);
                int crc = crc(frame, 1, HEADER_LENGTH - 1 + len, crcExtra(msgId));
                int got = (frame[total - 2] & 0xFF) | (frame[total - 1] & 0xFF) << 8;
                if (crc != got) {
                    pos++;
                    continue;
                }
                if (len < length(msgId)) { // a shortened payload, zero-filled (the CRC kept at the end)
                    byte[] full = new byte[HEADER_LENGTH + length(msgId) + 2];
                    System.arraycopy(frame, 0, full, 0, total - 2);
                    System.arraycopy(frame, total - 2, full, full.length - 2, 2);
                    frame = full;
                }
                listener.onFrame(msgId, frame);
                count++;
                pos += size;
            }
            pending.reset();
            pending.write(buf, pos, buf.length - pos);
            return count;
        }
    }
}
