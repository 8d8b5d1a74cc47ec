package com.fentarel.android.sdk.media;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * RTMP publishing session for FentarelMediaPublisher: handshake, connect, createStream, publish,
 * then FLV audio and video messages. AMF0 commands only.
 */
class RtmpClient {
    private static final int CHUNK_SIZE = 4096;
    private final String host;
    private final int port;
    private final String app;
    private final String streamName;
    private final String tcUrl;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int inChunkSize = 128;
    private int streamId;
    private final Map<Integer, Chunk> chunks = new HashMap<>();

    private static class Chunk {
        int timestamp, length, type, streamId;
        ByteArrayOutputStream body;
    }

    /** rtmp://host[:port]/app[/...]/stream */
    RtmpClient(String url) throws MediaException {
        try {
            URI uri = new URI(url.trim());
            String path = uri.getRawPath();
            int last = path == null ? -1 : path.lastIndexOf('/');
            if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || last <= 0) {
                throw new MediaException();
            }
            host = uri.getHost();
            port = uri.getPort() > 0 ? uri.getPort() : 1935;
            app = path.substring(1, last);
            streamName = path.substring(last + 1) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            tcUrl = "rtmp://" + host + ":" + port + "/" + app;
        } catch (java.net.URISyntaxException e) {
            throw new MediaException();
        }
    }

    void connect(int timeoutMs) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        handshake();
        sendMessage(2, 1, 0, 0, int32(CHUNK_SIZE));
        Amf cmd = new Amf().string("connect").number(1).beginObject()
                .key("app").string(app).key("type").string("nonprivate")
                .key("tcUrl").string(tcUrl).endObject();
        sendMessage(3, 20, 0, 0, cmd.bytes());
        waitForCommand("_result");
        sendMessage(3, 20, 0, 0, new Amf().string("createStream").number(2).nul().bytes());
        List<Object> created = waitForCommand("_result");
        streamId = created.size() > 3 ? ((Double) created.get(3)).intValue() : 1;
        sendMessage(4, 20, streamId, 0, new Amf().string("publish").number(3).nul()
                .string(streamName).string("live").bytes());
        List<Object> status = waitForCommand("onStatus");
        Object info = status.size() > 3 ? status.get(3) : null;
        if (!(info instanceof Map) || !"NetStream.Publish.Start".equals(((Map<?, ?>) info).get("code"))) {
            throw new IOException("publish refused: " + info);
        }
        socket.setSoTimeout(0);
    }

    void sendVideo(byte[] body, long timestampMs) throws IOException {
        sendMessage(6, 9, streamId, timestampMs, body);
    }

    void sendAudio(byte[] body, long timestampMs) throws IOException {
        sendMessage(5, 8, streamId, timestampMs, body);
    }

    void close() {
        try {
            if (out != null) {
                sendMessage(4, 20, streamId, 0, new Amf().string("deleteStream").number(4).nul().number(streamId).bytes());
            }
        } catch (IOException ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) {
            c1[i] = 0;
        }
        out.write(3);
        out.write(c1);
        out.flush();
        in.readUnsignedByte();
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        in.readFully(new byte[1536]);
        out.write(s1);
        out.flush();
    }

    private synchronized void sendMessage(int csid, int type, int msgStreamId, long timestamp, byte[] body) throws IOException {
        int ts = (int) Math.min(timestamp, 0xFFFFFF);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(body.length + 32);
        buf.write(csid);
        buf.write(ts >> 16);
        buf.write(ts >> 8);
        buf.write(ts);
        buf.write(body.length >> 16);
        buf.write(body.length >> 8);
        buf.write(body.length);
        buf.write(type);
        buf.write(msgStreamId);
        buf.write(msgStreamId >> 8);
        buf.write(msgStreamId >> 16);
        buf.write(msgStreamId >> 24);
        byte[] ext = ts == 0xFFFFFF ? int32((int) timestamp) : new byte[0];
        buf.write(ext, 0, ext.length);
        for (int off = 0; off < body.length; off += CHUNK_SIZE) {
            if (off > 0) {
                buf.write(0xC0 | csid);
                buf.write(ext, 0, ext.length);
            }
            buf.write(body, off, Math.min(CHUNK_SIZE, body.length - off));
        }
        buf.writeTo(out);
        out.flush();
    }

    private List<Object> waitForCommand(String name) throws IOException {
        while (true) {
            Chunk msg = readMessage();
            byte[] payload = msg.body.toByteArray();
            if (msg.type == 1) {
                inChunkSize = ((payload[0] & 0x7f) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
            } else if (msg.type == 20) {
                List<Object> values = Amf.decode(payload);
                if (!values.isEmpty() && "_error".equals(values.get(0))) {
                    throw new IOException("command refused: " + values);
                }
                if (!values.isEmpty() && name.equals(values.get(0))) {
                    return values;
                }
            }
        }
    }

    private Chunk readMessage() throws IOException {
        while (true) {
            int b = in.readUnsignedByte();
            int fmt = b >> 6;
            int csid = b & 0x3f;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
            }
            Chunk c = chunks.get(csid);
            if (c == null) {
                c = new Chunk();
                chunks.put(csid, c);
            }
            if (fmt <= 2) {
                int ts = read24();
                if (fmt <= 1) {
                    c.length = read24();
                    c.type = in.readUnsignedByte();
                    if (fmt == 0) {
                        c.streamId = Integer.reverseBytes(in.readInt());
                    }
                }
                if (ts == 0xFFFFFF) {
                    ts = in.readInt();
                }
                c.timestamp = fmt == 0 ? ts : c.timestamp + ts;
            }
            if (c.body == null) {
                c.body = new ByteArrayOutputStream(c.length);
            }
            byte[] part = new byte[Math.min(inChunkSize, c.length - c.body.size())];
            in.readFully(part);
            c.body.write(part);
            if (c.body.size() >= c.length) {
                Chunk done = new Chunk();
                done.type = c.type;
                done.streamId = c.streamId;
                done.body = c.body;
                c.body = null;
                return done;
            }
        }
    }

    private int read24() throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** AMF0 writer, and a reader for the values a server sends back. */
    static class Amf {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Amf string(String s) {
            buf.write(2);
            return key(s);
        }

        Amf key(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            buf.write(b.length >> 8);
            buf.write(b.length);
            buf.write(b, 0, b.length);
            return this;
        }

        Amf number(double d) {
            buf.write(0);
            long v = Double.doubleToLongBits(d);
            for (int i = 7; i >= 0; i--) {
                buf.write((int) (v >> (8 * i)));
            }
            return this;
        }

        Amf nul() {
            buf.write(5);
            return this;
        }

        Amf beginObject() {
            buf.write(3);
            return this;
        }

        Amf endObject() {
            buf.write(0);
            buf.write(0);
            buf.write(9);
            return this;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }

        static List<Object> decode(byte[] data) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            List<Object> values = new ArrayList<>();
            while (in.available() > 0) {
                values.add(value(in, in.readUnsignedByte()));
            }
            return values;
        }

        private static Object value(DataInputStream in, int marker) throws IOException {
            switch (marker) {
                case 0:
                    return in.readDouble();
                case 1:
                    return in.readUnsignedByte() != 0;
                case 2:
                    return in.readUTF();
                case 3:
                case 8:
                    if (marker == 8) {
                        in.readInt();
                    }
                    Map<String, Object> map = new HashMap<>();
                    while (true) {
                        String k = in.readUTF();
                        int m = in.readUnsignedByte();
                        if (k.isEmpty() && m == 9) {
                            return map;
                        }
                        map.put(k, value(in, m));
                    }
                case 5:
                case 6:
                    return null;
                default:
                    throw new IOException("AMF0 type " + marker);
            }
        }
    }
}
