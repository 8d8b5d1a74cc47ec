// Stand-in for a live-video ingest server (RTMP), on 127.0.0.1: accepts publishing and counts
// the audio and video messages it receives.
package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmpServer {
    private final ServerSocket server;
    /** "app/stream" of every publish request, in order. */
    public final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    public volatile int videoMessages, keyFrames, audioMessages;
    public volatile boolean streamDeleted;

    public RtmpServer() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "RtmpServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String url(String app, String stream) {
        return "rtmp://127.0.0.1:" + port() + "/" + app + "/" + stream;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // buffered up to each flush, so a reply goes out as one write: as several small ones, Nagle held the
            // rest until the client's delayed ACK (about 40 ms a reply)
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            in.readUnsignedByte();
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            out.write(3);
            out.write(new byte[1536]);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);
            send(out, 2, 1, 0, new byte[]{0, 0, 0x10, 0});
            String app = "";
            int chunkSize = 128;
            Map<Integer, int[]> headers = new HashMap<>();
            Map<Integer, ByteArrayOutputStream> bodies = new HashMap<>();
            while (true) {
                int b = in.readUnsignedByte();
                int fmt = b >> 6, csid = b & 0x3f;
                int[] h = headers.computeIfAbsent(csid, k -> new int[4]);
                if (fmt < 3) {
                    int ts = read24(in);
                    if (fmt < 2) {
                        h[0] = read24(in);
                        h[1] = in.readUnsignedByte();
                        if (fmt == 0) {
                            h[2] = Integer.reverseBytes(in.readInt());
                        }
                    }
                    h[3] = ts == 0xFFFFFF ? 1 : 0;
                }
                if (h[3] == 1) {
                    in.readInt(); // extended timestamp, on every chunk of a message that has one
                }
                ByteArrayOutputStream body = bodies.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
                byte[] part = new byte[Math.min(chunkSize, h[0] - body.size())];
                in.readFully(part);
                body.write(part);
                if (body.size() < h[0]) {
                    continue;
                }
                bodies.remove(csid);
                byte[] msg = body.toByteArray();
                if (h[1] == 1) {
                    chunkSize = ((msg[0] & 0x7f) << 24) | ((msg[1] & 0xff) << 16) | ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);
                } else if (h[1] == 9) {
                    videoMessages++;
                    if (msg.length > 1 && msg[0] == 0x17 && msg[1] == 1) {
                        keyFrames++;
                    }
                } else if (h[1] == 8) {
                    audioMessages++;
                } else if (h[1] == 20) {
                    List<Object> cmd = decode(msg);
                    String name = (String) cmd.get(0);
                    double txn = (Double) cmd.get(1);
                    if (name.equals("connect")) {
                        app = String.valueOf(((Map<?, ?>) cmd.get(2)).get("app"));
                        send(out, 3, 20, 0, amf("_result", txn, null, status("NetConnection.Connect.Success")));
                    } else if (name.equals("createStream")) {
                        send(out, 3, 20, 0, amf("_result", txn, null, 1.0));
                    } else if (name.equals("publish")) {
                        published.add(app + "/" + cmd.get(3));
                        send(out, 4, 20, 1, amf("onStatus", 0.0, null, status("NetStream.Publish.Start")));
                    } else if (name.equals("deleteStream")) {
                        streamDeleted = true;
                    }
                }
            }
        } catch (IOException ignored) {
            // client closed the connection
        }
    }

    private static Map<String, Object> status(String code) {
        Map<String, Object> m = new HashMap<>();
        m.put("level", "status");
        m.put("code", code);
        return m;
    }

    private static int read24(DataInputStream in) throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    private static void send(OutputStream out, int csid, int type, int streamId, byte[] body) throws IOException {
        byte[] h = {(byte) csid, 0, 0, 0, (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length,
                (byte) type, (byte) streamId, 0, 0, 0};
        out.write(h);
        out.write(body);
        out.flush();
    }

    private static byte[] amf(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object v : values) {
            write(out, v);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object v) {
        if (v == null) {
            out.write(5);
        } else if (v instanceof Double) {
            out.write(0);
            long bits = Double.doubleToLongBits((Double) v);
            for (int i = 56; i >= 0; i -= 8) {
                out.write((int) (bits >> i));
            }
        } else if (v instanceof String) {
            out.write(2);
            utf(out, (String) v);
        } else {
            out.write(3);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                utf(out, (String) e.getKey());
                write(out, e.getValue());
            }
            out.write(0);
            out.write(0);
            out.write(9);
        }
    }

    private static void utf(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    private static List<Object> decode(byte[] msg) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(msg));
        List<Object> values = new ArrayList<>();
        while (in.available() > 0) {
            values.add(read(in, in.readUnsignedByte()));
        }
        return values;
    }

    private static Object read(DataInputStream in, int type) throws IOException {
        if (type == 0) {
            return in.readDouble();
        } else if (type == 1) {
            return in.readBoolean();
        } else if (type == 2) {
            return in.readUTF();
        } else if (type == 3) {
            Map<String, Object> m = new HashMap<>();
            for (String k = in.readUTF(); ; k = in.readUTF()) {
                int t = in.readUnsignedByte();
                if (t == 9) {
                    return m;
                }
                m.put(k, read(in, t));
            }
        }
        return null;
    }
}
