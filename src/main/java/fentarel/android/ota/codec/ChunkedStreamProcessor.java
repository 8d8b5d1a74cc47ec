/*
 * Reads an input stream block by block and writes each block out in chunks of getChunkSize bytes,
 * with subclasses supplying the sizes and the per-chunk work through protected hooks. process
 * wraps the input in a PushbackInputStream and calls onStart once. It then loops: readBlockLength
 * gives a block's total, writeChunk runs for each full chunk and then once for the rest, and
 * onBlockEnd follows. The loop ends only when an IOException reaches it, which triggers onError.
 * processString runs the same path over a string's bytes and returns the output.
 */
package fentarel.android.ota.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class ChunkedStreamProcessor {

    /**
     * The default reads nothing from the stream and reports every block as getHeaderSize bytes.
     */
    protected int readBlockLength(PushbackInputStream pushbackInputStream, OutputStream outputStream) {
        return getHeaderSize();
    }

    /**
     * The default throws, so process ends at the first chunk unless a subclass overrides this
     * method.
     */
    protected void writeChunk(PushbackInputStream pushbackInputStream, OutputStream outputStream, int chunkSize)
            throws IOException {
        throw new IOException();
    }

    /**
     * Reads one byte at a time into bytes starting at offset. Returns -1 only if the stream ends
     * before the first byte; otherwise it returns the count read, so a count below length means
     * the stream ended.
     */
    protected int readBytes(InputStream inputStream, byte[] bytes, int offset, int length)
            throws IOException {
        for (int i = 0; i < length; i++) {
            int value = inputStream.read();
            if (value == -1) {
                return i == 0 ? -1 : i;
            }
            bytes[i + offset] = (byte) value;
        }
        return length;
    }

    public void process(InputStream inputStream, OutputStream outputStream) {
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
        onStart(pushbackInputStream, outputStream);
        while (true) {
            try {
                int totalBytesInBlock = readBlockLength(pushbackInputStream, outputStream);
                int chunkedBytes = 0;
                // The strict less-than leaves the last chunk to the checks below. For example,
                // with a block of 10 and a chunk of 4, this loop writes 4 and 4 and the else
                // branch writes 2. A block of 8 writes one chunk here and one full chunk below. A
                // block of 0 reaches the else branch with a length of 0.
                while (chunkedBytes + getChunkSize() < totalBytesInBlock) {
                    writeChunk(pushbackInputStream, outputStream, getChunkSize());
                    getChunkSize();
                    chunkedBytes += getChunkSize();
                }
                if (chunkedBytes + getChunkSize() == totalBytesInBlock) {
                    writeChunk(pushbackInputStream, outputStream, getChunkSize());
                    getChunkSize();
                } else {
                    writeChunk(pushbackInputStream, outputStream, totalBytesInBlock - chunkedBytes);
                }
                onBlockEnd(pushbackInputStream, outputStream);
            } catch (IOException e) {
                onError(pushbackInputStream, outputStream);
                return;
            }
        }
    }

    /**
     * This String.getBytes overload keeps only the low 8 bits of each char, so the array has
     * exactly one byte per char.
     */
    public byte[] processString(String string) {
        byte[] byteArray = new byte[string.length()];
        string.getBytes(0, string.length(), byteArray, 0);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        process(byteArrayInputStream, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    protected abstract int getChunkSize();

    protected abstract int getHeaderSize();

    protected void onBlockEnd(PushbackInputStream pushbackInputStream, OutputStream outputStream) {
    }

    protected void onStart(PushbackInputStream pushbackInputStream, OutputStream outputStream) {
    }

    protected void onError(PushbackInputStream pushbackInputStream, OutputStream outputStream) {
    }
}
