/*
 * Stand-in for the USB remote controller (the hardware is not available here). It plays the
 * accessory end of the AOA stream: it reads the app's 8-byte-header channel frames from a loopback
 * socket whose app-side descriptor it hands out as the accessory's ParcelFileDescriptor, answers
 * the remote controller commands on channel 1108 from the state it keeps (visible camera networks,
 * bound camera, stick curves, channel map, versions, battery, control mode), and relays the
 * MAVLink tunnelled on channel 10011 to a peer (the stand-in drone) and back.
 */
package stubs.rc;

import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteController {
    public static final int RC_CHANNEL = 1108;
    public static final int MAVLINK_CHANNEL = 10011;

    /** Receives the MAVLink frames the app tunnels to the drone. */
    public interface MavlinkPeer {
        void onMavlink(RemoteController controller, byte[] frame);
    }

    /** A camera Wi-Fi the controller can see. */
    public static class Camera {
        public final String ssid;
        public final String password;
        public final String version;
        public final String serial;
        public final int type;
        public final int frequency;
        public final int level;

        public Camera(String ssid, String password, String version, String serial, int type, int frequency, int level) {
            this.ssid = ssid;
            this.password = password;
            this.version = version;
            this.serial = serial;
            this.type = type;
            this.frequency = frequency;
            this.level = level;
        }
    }

    public final Map<String, Camera> cameras = new LinkedHashMap<>();
    public volatile Camera boundCamera;
    /** The last bind's password did not join the camera's Wi-Fi. */
    public volatile boolean bindFailed;
    public int[][] curves = {{0, 1024, 2048, 3072, 4095}, {0, 2048, 4095}, {0, 2048, 4095}, {0, 2048, 4095}};
    public byte[] channelMap = {1, 2, 3, 4, 5, 6, 7, 8};
    public String hardwareVersion = "H1.0";
    public String firmwareVersion = "F1.0.0";
    public String mcuVersion = "M1.0";
    public String controllerType = "RC-1";
    public int batteryCapacity = 80;
    public float batteryTemperature = 25.5f;
    public boolean charging;
    public int controlMode;
    /** Commands received on channel 1108, by code, in order. */
    public final List<Integer> receivedCodes = new ArrayList<>();
    /** MAVLink frames received on channel 10011. */
    /** The firmware the app uploaded (commands 23, 24) and the MD5 it sent to install it (26). */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile String firmwareMd5;
    public final List<byte[]> receivedMavlink = new ArrayList<>();
    public volatile MavlinkPeer mavlinkPeer;

    private volatile SocketChannel appSide;
    private volatile boolean appClosed;
    private Socket socket;
    private OutputStream out;
    private int sequence;

    /**
     * Opens the stream and returns the app's end as the accessory's descriptor, as
     * UsbManager.openAccessory would.
     */
    public synchronized ParcelFileDescriptor open() throws IOException {
        if (appSide != null && !appClosed) {
            return null; // like the accessory device: one open at a time
        }
        ServerSocketChannel server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        socket = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort());
        appSide = server.accept();
        appClosed = false;
        server.close();
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> readLoop(in), "RemoteController");
        reader.setDaemon(true);
        reader.start();
        final FileDescriptor fd = descriptorOf(appSide);
        // The base descriptor is a closed one, so the platform's own close never touches the socket.
        return new ParcelFileDescriptor(new FileDescriptor()) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                // Closed through the descriptor the app's streams share, so the number is given
                // up once and no later close of those streams can reach a socket that reuses it.
                appClosed = true;
                new FileOutputStream(fd).close();
            }
        };
    }

    /**
     * Links the controller to a drone listening for MAVLink datagrams on 127.0.0.1:port (the
     * stand-in drone): what the app tunnels on channel 10011 goes to the drone, and what the drone
     * sends comes back to the app on 10011.
     */
    public void linkDrone(int port) throws IOException {
        final DatagramSocket radio = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final InetSocketAddress drone = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        mavlinkPeer = (controller, frame) -> {
            try {
                radio.send(new DatagramPacket(frame, frame.length, drone));
            } catch (IOException ignored) {
            }
        };
        Thread downlink = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    radio.receive(packet);
                    sendMavlink(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            } catch (IOException ignored) {
                radio.close();
            }
        }, "RemoteController-radio");
        downlink.setDaemon(true);
        downlink.start();
    }

    /**
     * Unplugs the controller: its end of the stream closes. If the app is closing the accessory,
     * that is let finish first, so the app's reader ends on its own closed descriptor.
     */
    public void detach() throws IOException, InterruptedException {
        for (int i = 0; i < 100 && appSide != null && !appClosed; i++) {
            Thread.sleep(20);
        }
        if (socket != null) {
            socket.close();
        }
    }

    /** Sends a MAVLink frame from the drone to the app on channel 10011. */
    public void sendMavlink(byte[] frame) throws IOException {
        writeFrame(MAVLINK_CHANNEL, frame);
    }

    /** Sends a key/wheel event (reply code 0x81) to the app. */
    public void sendHardwareEvent(int hwId, int value) throws IOException {
        byte[] body = {0x40, 0x13, 0, 0, (byte) 0x81, 0, (byte) hwId, (byte) value, 0};
        body[2] = (byte) (body.length - 4);
        body[body.length - 1] = crc8(body, body.length - 1);
        writeFrame(RC_CHANNEL, body);
    }

    public synchronized void writeFrame(int channel, byte[] body) throws IOException {
        byte[] header = new byte[8];
        header[0] = 0x66;
        header[1] = 0x66;
        header[2] = (byte) body.length;
        header[3] = (byte) (body.length >> 8);
        header[4] = (byte) channel;
        header[5] = (byte) (channel >> 8);
        header[6] = (byte) sequence++;
        header[7] = crc8(header, 7);
        out.write(header);
        out.write(body);
        out.flush();
    }

    private void readLoop(InputStream in) {
        try {
            byte[] header = new byte[8];
            while (true) {
                readFully(in, header, 0, 2);
                if (header[0] != 0x66 || header[1] != 0x66) {
                    continue;
                }
                readFully(in, header, 2, 6);
                if (crc8(header, 7) != header[7]) {
                    continue;
                }
                int length = (header[2] & 0xff) | (header[3] & 0xff) << 8;
                int channel = (header[4] & 0xff) | (header[5] & 0xff) << 8;
                byte[] body = new byte[length];
                readFully(in, body, 0, length);
                if (channel == RC_CHANNEL) {
                    onCommand(body);
                } else if (channel == MAVLINK_CHANNEL) {
                    synchronized (receivedMavlink) {
                        receivedMavlink.add(body);
                    }
                    MavlinkPeer peer = mavlinkPeer;
                    if (peer != null) {
                        peer.onMavlink(this, body);
                    }
                }
            }
        } catch (IOException ignored) {
            // unplugged
        }
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new IOException("closed");
            }
            off += n;
            len -= n;
        }
    }

    /** Command: 0x40, 0x31, length (code + payload + checksum) LE, code, payload, checksum. */
    private void onCommand(byte[] cmd) throws IOException {
        if (cmd.length < 6 || cmd[0] != 0x40 || crc8(cmd, cmd.length - 1) != cmd[cmd.length - 1]) {
            return;
        }
        int code = cmd[4] & 0xff;
        synchronized (receivedCodes) {
            receivedCodes.add(code);
        }
        int p = 5;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int error = 0;
        switch (code) {
            case 1: // battery
                data.write(batteryCapacity);
                putShort(data, Math.round(batteryTemperature * 10));
                data.write(charging ? 1 : 0);
                break;
            case 4: // stick curves
                for (int[] c : curves) {
                    data.write(c.length);
                }
                for (int[] c : curves) {
                    for (int v : c) {
                        putShort(data, v);
                    }
                }
                break;
            case 5: // channel map
                data.write(channelMap, 0, 8);
                break;
            case 6: // set channel map
                System.arraycopy(cmd, p, channelMap, 0, 8);
                break;
            case 16: // visible networks
                data.write(cameras.size());
                for (Camera c : cameras.values()) {
                    putString(data, c.ssid);
                    putShort(data, c.frequency);
                    putShort(data, c.level);
                }
                break;
            case 17: { // bind camera: ssid, password; accepted, then the controller joins its Wi-Fi
                String ssid = readString(cmd, p);
                String password = readString(cmd, p + 2 + ssid.getBytes(StandardCharsets.UTF_8).length);
                Camera c = cameras.get(ssid);
                if (c == null) {
                    error = 1;
                } else if (c.password.equals(password)) {
                    boundCamera = c;
                    bindFailed = false;
                } else {
                    bindFailed = true;
                }
                break;
            }
            case 18: // unbind
                boundCamera = null;
                break;
            case 19: { // bound camera: ssid, version, frequency, type; 0x80 after a failed bind
                if (bindFailed) {
                    error = 0x80;
                    break;
                }
                Camera c = boundCamera;
                putString(data, c == null ? "" : c.ssid);
                putString(data, c == null ? "" : c.version);
                putShort(data, c == null ? 0 : c.frequency);
                putShort(data, c == null ? -1 : c.type);
                break;
            }
            case 21:
                putString(data, controllerType);
                break;
            case 22:
                putString(data, hardwareVersion);
                putString(data, firmwareVersion);
                putString(data, mcuVersion);
                break;
            case 30:
                controlMode = cmd[p];
                break;
            case 32: // camera state: 2 once a camera is bound
                data.write(boundCamera == null ? 0 : 2);
                break;
            case 36: { // bound camera's serial and password
                Camera c = boundCamera;
                putString(data, c == null ? "" : c.serial);
                putString(data, c == null ? "" : c.password);
                break;
            }
            case 23: // firmware upgrade starts: the chunks follow
                synchronized (firmware) {
                    firmware.reset();
                }
                break;
            case 24: // firmware chunk: sequence number (u16), bytes
                synchronized (firmware) {
                    firmware.write(cmd, p + 2, cmd.length - p - 3);
                }
                break;
            case 26: // the firmware's MD5: install it
                firmwareMd5 = readString(cmd, p);
                break;
            case 35:
                break;
            default:
                error = 0xff;
        }
        byte[] d = data.toByteArray();
        // Reply: 0x40, 0x13, length (code + error + data + checksum) LE, code, error, data, checksum.
        byte[] reply = new byte[7 + d.length];
        reply[0] = 0x40;
        reply[1] = 0x13;
        reply[2] = (byte) (3 + d.length);
        reply[3] = (byte) ((3 + d.length) >> 8);
        reply[4] = (byte) code;
        reply[5] = (byte) error;
        System.arraycopy(d, 0, reply, 6, d.length);
        reply[reply.length - 1] = crc8(reply, reply.length - 1);
        writeFrame(RC_CHANNEL, reply);
    }

    private static void putShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static void putString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        putShort(out, b.length);
        out.write(b, 0, b.length);
    }

    private static String readString(byte[] b, int pos) {
        int len = (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
        return new String(b, pos + 2, len, StandardCharsets.UTF_8);
    }

    /** CRC-8, polynomial 0x07, computed bit by bit. */
    static byte crc8(byte[] b, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return (byte) crc;
    }

    /** The descriptor of the app's socket end, so it can stand behind a ParcelFileDescriptor. */
    private static FileDescriptor descriptorOf(SocketChannel channel) throws IOException {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
