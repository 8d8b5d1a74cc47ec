/*
 * Static helpers with no shared state that convert between byte arrays and ints, longs, floats,
 * hex text and UTF-8 strings. Multi-byte values use little-endian order unless a flag says
 * otherwise.
 */
package com.fentarel.android.sdk.util;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;

/**
 * Description: Byte utilities
 */
public class ByteUtils {

    /**
     * Returns -1 when fewer than four bytes follow off, which is indistinguishable from a decoded
     * -1. Example: {01,02,03,04} gives 0x04030201 when littleEndian is true and 0x01020304 when it
     * is false.
     */
    public static int bytesToInt(byte[] bytes, int off, boolean littleEndian) {
        if (bytes.length < off + 4) {
            return -1;
        }

        byte b3 = 0;
        byte b2 = 0;
        byte b1 = 0;
        byte b0 = 0;

        if (!littleEndian) {
            b3 = bytes[off + 3];
            b2 = bytes[off + 2];
            b1 = bytes[off + 1];
            b0 = bytes[off + 0];
        } else {
            b0 = bytes[off + 3];
            b1 = bytes[off + 2];
            b2 = bytes[off + 1];
            b3 = bytes[off + 0];
        }

        // b0 needs no mask because shifting by 24 pushes its sign-extension bits out. The other
        // bytes are masked so a negative byte cannot set the bits above it.
        return (b0 << 24) | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8
                | (b3 & 0xFF);
    }

    /**
     * long to bytes
     */
    public static byte[] longToBytes(long x) {

        // Least significant byte first; 0x0102 becomes {02, 01, 0, 0, 0, 0, 0, 0}. Both log
        // writers append timestamps in this layout.
        byte[] buffer = new byte[8];

        buffer[0] = (byte) (x & 0xFF);
        buffer[1] = (byte) ((x >> 8) & 0xFF);
        buffer[2] = (byte) ((x >> 16) & 0xFF);
        buffer[3] = (byte) ((x >> 24) & 0xFF);
        buffer[4] = (byte) ((x >> 32) & 0xFF);
        buffer[5] = (byte) ((x >> 40) & 0xFF);
        buffer[6] = (byte) ((x >> 48) & 0xFF);
        buffer[7] = (byte) ((x >> 56) & 0xFF);

        return buffer;
    }

    public static int bytesToIntLittleEndian(byte[] bytes) {
        // Reads only indexes 0 to 3 and needs at least four bytes. Each term is masked after
        // shifting, so {0,0,0,0x80} gives 0x80000000, which is negative.
        return (bytes[0] & 0xFF) | (bytes[1] << 8 & 0xFF00) | (bytes[2] << 16 & 0xFF0000) | (bytes[3] << 24 & 0xFF000000);
    }

    public static float bytesToFloat(byte[] bytes) {
        // Reinterprets the bits as an IEEE 754 float; {00,00,80,3F} gives 1.0f.
        return Float.intBitsToFloat(bytesToIntLittleEndian(bytes));
    }

    /**
     * bytes to hex string
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        // Null and empty input both return null rather than "".
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Two lowercase digits per byte, zero-padded: {0x0A,(byte)0xFF} gives "0aff".
            int intValue = 0x000000FF & bytes[i];
            String string = Integer.toHexString(intValue);

            if (string.length() < 2) {
                sb.append(0);
            }
            sb.append(string);

        }
        return sb.toString();
    }

    public static String bytesToString(@NonNull byte[] bytes) {
        int finalLength = 0;
        // Strips trailing zero bytes. The cut is counted in bytes and applied before decoding.
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] != 0) {
                finalLength = i + 1;
                break;
            }
        }
        // An all-zero or empty array leaves finalLength at 0 and yields "".
        int length = Math.min(bytes.length, finalLength);
        String resultString = null;
        try {
            resultString = new String(bytes, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return resultString;
    }

    public static String bytesToNullTerminatedString(@NonNull byte[] bytes) {
        int length = 0;
        // Stops at the first zero byte, or takes the whole array if none exists. {'a','b',0,'c'}
        // gives "ab", whereas bytesToString keeps "ab\0c".
        for (int i=0; i<bytes.length; i++) {
            if (bytes[i] != 0) {
                length++;
            } else {
                break;
            }
        }
        String resultString = null;
        try {
            resultString = new String(bytes, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return resultString;
    }
}
