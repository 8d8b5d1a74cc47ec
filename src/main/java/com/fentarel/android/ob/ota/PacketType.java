package com.fentarel.android.ob.ota;

/**
 * Packet types of the firmware upload to the drone (see UploadPacket): requests the app sends and
 * the drone's answers.
 */
public class PacketType {
    public static final byte TYPE_FILE_NAME = 1;
    public static final byte TYPE_FILE_DATA = 2;
    public static final byte TYPE_FILE_DATA_BEGIN = 3;
    public static final byte TYPE_FILE_DATA_END = 4;
    public static final byte TYPE_FILE_RENAME = 5;

    public static final int TYPE_ACK_FILE_NAME = 0x81;
    public static final int TYPE_ACK_FILEDATA_MIDDLE = 0x82;
    public static final int TYPE_ACK_FILE_ACHIEVED = 0x84;
    public static final int TYPE_ACK_FILE_RENAME = 0x85;
    public static final int TYPE_ACK_FILE_BROKEN = 0x90;
    public static final int TYPE_ACK_FILE_ABORTED = 0x91;
    public static final int TYPE_ACK_WRONG_MSG_ID = 0x92;
    public static final int TYPE_ACK_CRC_ERROR = 0x93;
}
