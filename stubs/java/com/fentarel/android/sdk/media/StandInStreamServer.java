// Stand-in for the drone's live-video server (RTSP on the drone). It listens on 127.0.0.1 (port
// 8554, or a free one when given 0: the stand-in player reads URLs without a port from it) and
// answers each client's request line with a plain H.264 Annex-B stream of frameCount pictures, each
// a few filler bytes, about 30 a second: every 30th an IDR after SPS and PPS, the others P; then closes.
package com.fentarel.android.sdk.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInStreamServer implements AutoCloseable {
    private static final byte[] START = {0, 0, 0, 1};

    /** The port the stand-in video server listens on. */
    static volatile int port = 8554;

    private final ServerSocket server;
    private final int frameCount;
    private volatile String lastRequest;

    public StandInStreamServer(int port, int frameCount) throws IOException {
        this.server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        StandInStreamServer.port = server.getLocalPort();
        this.frameCount = frameCount;
        Thread t = new Thread(this::serve, "stand-in-video");
        t.setDaemon(true);
        t.start();
    }

    /** The request line of the last client, e.g. "PLAY rtsp://127.0.0.1/live RTSP/1.0". */
    public String getLastRequest() {
        return lastRequest;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0 && c != '\n') line.append((char) c);
                lastRequest = line.toString().trim();
                OutputStream out = client.getOutputStream();
                for (int i = 0; i < frameCount; i++) {
                    if (i % 30 == 0) { // a key frame each second, its headers before it
                        write(out, 0x67, 0x42, 0x00, 0x1f);        // SPS
                        write(out, 0x68, 0xce, 0x3c, 0x80);        // PPS
                    }
                    write(out, i % 30 == 0 ? 0x65 : 0x41, 0x88, i & 0x7f, 0x10); // IDR, then P
                    out.flush();
                    Thread.sleep(33);
                }
            } catch (IOException | InterruptedException e) {
                // client gone or server closed
            }
        }
    }

    private static void write(OutputStream out, int... nal) throws IOException {
        out.write(START);
        for (int b : nal) out.write(b);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
