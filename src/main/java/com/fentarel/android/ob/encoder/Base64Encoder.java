package com.fentarel.android.ob.encoder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 (RFC 2045 alphabet): atoms of 3 bytes become 4 characters, '=' pads a short last atom,
 * and a line break follows every 57 input bytes (76 characters).
 */
public class Base64Encoder extends CharacterEncoder {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    @Override
    protected int bytesPerAtom() {
        return 3;
    }

    @Override
    protected int bytesPerLine() {
        return 57;
    }

    @Override
    protected void encodeAtom(OutputStream out, byte[] data, int offset, int length) throws IOException {
        int a = data[offset] & 0xff;
        int b = length > 1 ? data[offset + 1] & 0xff : 0;
        int c = length > 2 ? data[offset + 2] & 0xff : 0;
        out.write(ALPHABET[a >>> 2]);
        out.write(ALPHABET[((a << 4) | (b >>> 4)) & 0x3f]);
        out.write(length > 1 ? ALPHABET[((b << 2) | (c >>> 6)) & 0x3f] : '=');
        out.write(length > 2 ? ALPHABET[c & 0x3f] : '=');
    }
}
