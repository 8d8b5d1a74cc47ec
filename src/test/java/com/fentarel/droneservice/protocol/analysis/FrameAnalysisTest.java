package com.fentarel.droneservice.protocol.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameAnalysisTest {

    @Test
    public void badHeadersAreSkippedAndSplitFramesJoined() throws Exception {
        // What the app writes on channel 1108, read back by the app's parser.
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        FrameAnalysis writer = new FrameAnalysis(4, 64);
        writer.setOutput(wire);
        byte[] body = {0x40, 0x13, 3, 0, 16, 0, 0x55};
        assertEquals(body.length, writer.request(1108, body));
        byte[] frame = wire.toByteArray();
        byte[] badHeader = frame.clone();
        badHeader[2] = 99;

        FrameAnalysis reader = new FrameAnalysis(4, 64);
        LinkedBlockingQueue<byte[]> received = listen(reader, 1108);
        reader.setOutput(new ByteArrayOutputStream());

        // A frame with a bad header checksum, then one split inside its header and inside its body.
        byte[] first = concat(new byte[] {1, 2}, badHeader, Arrays.copyOf(frame, 5));
        List<byte[]> reads = Arrays.asList(first, Arrays.copyOfRange(frame, 5, 10), Arrays.copyOfRange(frame, 10, frame.length));
        for (byte[] chunk : reads) {
            reader.setInput(new Chunk(chunk));
        }

        assertArrayEquals(body, received.poll(5, TimeUnit.SECONDS));
        assertEquals(null, received.poll(500, TimeUnit.MILLISECONDS));
        reader.close();
        writer.close();
    }

    @Test
    public void aReadThatFailsGivesItsBufferBackForTheNextLink() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        FrameAnalysis writer = new FrameAnalysis(1, 64);
        writer.setOutput(wire);
        byte[] body = {0x40, 0x13};
        writer.request(1108, body);

        // One buffer: the link drops with a reset mid-read, and the next link sends a frame.
        FrameAnalysis reader = new FrameAnalysis(1, 64);
        LinkedBlockingQueue<byte[]> received = listen(reader, 1108);
        reader.setOutput(new ByteArrayOutputStream());
        try {
            reader.setInput(new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("Connection reset");
                }
            });
        } catch (IOException expected) {
        }
        reader.close();
        reader.setOutput(new ByteArrayOutputStream());
        reader.setInput(new Chunk(wire.toByteArray()));

        assertArrayEquals(body, received.poll(5, TimeUnit.SECONDS));
        reader.close();
        writer.close();
    }

    private static LinkedBlockingQueue<byte[]> listen(FrameAnalysis reader, final int id) {
        final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        reader.sendRequest(new Request() {
            @Override
            public int getId() {
                return id;
            }

            @Override
            public void handle(AbstractAnalyzer.Packet packet) {
                received.add(Arrays.copyOfRange(packet.getData(), packet.getReadLength(), packet.getDataLength()));
            }

            @Override
            public void onError(Throwable error) {
            }
        });
        return received;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** One read of the accessory: hands over exactly these bytes. */
    private static class Chunk extends InputStream {
        private final byte[] bytes;

        Chunk(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public int read() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            System.arraycopy(bytes, 0, b, off, bytes.length);
            return bytes.length;
        }
    }
}
