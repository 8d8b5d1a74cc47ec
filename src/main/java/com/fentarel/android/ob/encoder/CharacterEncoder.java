/*
 * Turns a byte stream into text in fixed-size lines, with the byte-to-character mapping left to
 * subclasses through bytesPerAtom, bytesPerLine and encodeAtom. encode reads one line's worth of
 * bytes at a time, writes an optional prefix, encodes the block atom by atom, and either starts a
 * new line or stops when a block comes back short. encodeBytes wraps that loop for byte arrays and
 * returns the result decoded as ISO-8859-1.
 */
package com.fentarel.android.ob.encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class CharacterEncoder {

    protected abstract int bytesPerAtom();

    protected abstract int bytesPerLine();

    protected abstract void encodeAtom(OutputStream out, byte[] data, int offset, int length) throws IOException;

    /**
     * Fills the buffer one byte at a time until it is full or the stream ends; the return value is
     * the number of bytes stored, 0 meaning nothing was left to read.
     */
    protected int readBlock(InputStream in, byte[] buffer) throws IOException {
        int count = 0;

        for (int index = 0; index < buffer.length; ++count) {
            int read = in.read();
            if (read == -1) {
                break;
            }

            buffer[index] = (byte) read;
            ++index;
        }

        return count;
    }

    protected void encodeLinePrefix(OutputStream out, int length) {
    }

    /**
     * newLine writes through this PrintStream, so setOutput must run before any line break; encode
     * calls it first.
     */
    protected void setOutput(OutputStream out) {
        this.output = new PrintStream(out);
    }

    protected void newLine(OutputStream out) {
        // Ignores the out argument and writes a line separator through the stream set by
        // setOutput.
        this.output.println();
    }

    protected void encodeEnd(OutputStream out) {
    }

    public String encodeBytes(byte[] data) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);

        try {
            this.encode(inStream, outStream);
            // "8859_1" maps each output byte to one character, so the returned string has exactly
            // one char per encoded byte.
            return outStream.toString("8859_1");
        } catch (Exception e) {
            // Any failure in encoding or decoding is rethrown as an Error, dropping the original
            // exception.
            throw new Error("CharacterEncoder.encode internal error");
        }
    }
    public void encode(InputStream in, OutputStream out) throws IOException {
        int numBytes;
        // The buffer holds one output line's worth of input bytes.
        byte[] tmpbuffer = new byte[bytesPerLine()];
        setOutput(out);
        for (;;) {
            numBytes = readBlock(in, tmpbuffer);
            if (numBytes == 0)
                break;
            encodeLinePrefix(out, numBytes);
            // With bytesPerAtom 3 and a 7-byte block, atoms start at 0, 3 and 6, the last carrying
            // only 1 byte.
            for (int k = 0; k < numBytes; k = k + bytesPerAtom()) {
                if (k + bytesPerAtom() <= numBytes)
                    encodeAtom(out, tmpbuffer, k, bytesPerAtom());
                else
                    encodeAtom(out, tmpbuffer, k, numBytes - k);
            }
            // A short block ends encoding without a trailing newline. A full block is always
            // followed by a newline, so with bytesPerLine 57 an input of 114 bytes gives two
            // lines, each ending in a line break, and the next read returns 0.
            if (numBytes < bytesPerLine())
                break;
            else
                newLine(out);
        }
        // Called once after the last block so subclasses can write any closing text.
        encodeEnd(out);
    }

    protected PrintStream output;
}
