/*
 * Stand-in for the drone (flight controller and camera) that the app reaches over UDP MAVLink v2.
 * It plays the drone on 127.0.0.1: a heartbeat and a telemetry stream computed from the state it
 * keeps (armed, landed/flying, position, battery, camera parameters, flight parameters, mission,
 * flight logs), and answers to what the app sends. Run: java -cp target/classes
 * stubs.drone.StandInDrone [port]   (default 14600; the app's factory setting points at it).
 * openUploadPort() adds the firmware upload the app makes over TCP (UploadPacket frames): it
 * checks each packet's CRC, keeps the file, acks as PacketType says, then unpacks it (a zip) and
 * reports the upgrade in telemetry message 6000.
 */
package stubs.drone;

import com.fentarel.android.sdk.net.MavlinkFrames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StandInDrone {
    private static final double METERS_PER_DEG = 111320.0;
    private static final long TICK_MS = 200;

    // landed states of EXTENDED_SYS_STATE
    private static final int ON_GROUND = 1, IN_AIR = 2, TAKEOFF = 3, LANDING = 4;

    private final DatagramSocket socket;
    private final MavlinkFrames.Parser parser = new MavlinkFrames.Parser();
    /** Where the app's datagrams come from (its port 14550); telemetry goes there. */
    private volatile SocketAddress app;
    private volatile boolean running;
    private Thread receiver, ticker;
    private int seq;
    private final long bootTime = System.currentTimeMillis();

    // flight state
    private boolean armed;
    private int landedState = ON_GROUND;
    private int mainMode = 3, subMode = 0;
    private final double homeLat = 22.5431, homeLon = 113.9425, homeAltMsl = 20.0;
    private double lat = homeLat, lon = homeLon, alt; // alt above home, metres
    private double targetAlt;
    private double[] goTo; // lat, lon, alt
    private float vx, vy, vz; // commanded velocity north/east/down, m/s
    private long velocityUntil;
    private float yaw;
    private float gimbalPitch;
    private boolean ipsForced, manualForced;
    private boolean cinema; // cinema flight (sub-mode 1), as the app's 0x800B asks for it
    /** The key that unlocks the no-fly zone for this drone, as its maker would issue it. */
    public static final String ZONE_KEY = "5EA1D0C2B7F94E3A8C61D2F0A9B3E47C";
    private long zoneUnlockedUntil; // s since 1970, 0 while locked
    private final int[] sticks = {2048, 2048, 2048, 2048}; // channels 1-4 of the last RC_CHANNELS
    private int lastAux = -1; // channel 7 of the last RC_CHANNELS; the gimbal follows it when it moves
    private double battery = 100.0;
    private int smartTask; // sub-command of 0x8000 in progress
    private float[] smartParams = new float[7];
    private int taskState; // 1 idle, 2 running, 3 done
    private long taskStart;
    private double[] phoneFix; // lat, lon the app last reported for the phone
    private boolean homeFollowsPhone; // dynamic home: the home point is the phone's fix
    /** The firmware's flight API level, as AUTOPILOT_VERSION reports it (the app gates features on it). */
    public volatile int flightApiLevel = 1;
    private double[] journeyStart; // where a journey turns back to, while flying out
    // a waypoint mission (task 5): the uploaded waypoints, the one flown to, and whether the route
    // is flown back towards its first point
    private List<double[]> route;
    private int routeNext;
    private boolean routeBack;
    private long flightStart;

    // camera state
    private final Map<String, byte[]> cameraParams = new LinkedHashMap<>();
    private final Map<String, Integer> cameraParamTypes = new LinkedHashMap<>();
    private boolean recording;
    private long recordStart;
    private int imageCount;
    private float storageUsedMb;
    // the target the camera tracks: centre x, y and width, height as 0..1 of the image, from the
    // app's visual tracking stream; reported while that stream keeps coming
    private float[] trackBox;
    private long trackBoxAt;

    // compass and gyro calibration: the text lines a flight controller sends while the drone is
    // turned side by side (compass) or held still (gyro), one every 800 ms here (the app counts a
    // compass calibration not yet under way 3 s after its start as failed); -1 when no
    // calibration runs
    private static final String[] COMPASS_CAL_LINES = {"[cal] calibration started: 2 mag",
            "[cal] hold vehicle still on a pending side", "[cal] Continue rotation for down",
            "[cal] Continue rotation for back", "[cal] Continue rotation for right", "[cal] progress <100>",
            "[cal] calibration done: mag"};
    private static final String[] GYRO_CAL_LINES = {"[cal] calibration started: 2 gyro", "[cal] progress <50>",
            "[cal] progress <100>", "[cal] calibration done: gyro"};
    private String[] calLines = COMPASS_CAL_LINES;
    private int compassCalLine = -1;
    private long compassCalNext;

    private void stepCompassCalibration() {
        if (compassCalLine < 0 || System.currentTimeMillis() < compassCalNext)
            return;
        statusText(6, calLines[compassCalLine++]);
        compassCalNext = System.currentTimeMillis() + 800;
        if (compassCalLine == calLines.length)
            compassCalLine = -1;
    }

    private int gimbalCalProgress = -1; // -1 when the gimbal is not calibrating

    private void stepGimbalCalibration() {
        if (gimbalCalProgress < 0)
            return;
        gimbalCalProgress += 25;
        ByteBuffer ack = payload(10);
        ack.putShort(0, (short) 241).put(2, (byte) 0).put(3, (byte) gimbalCalProgress);
        send(77, ack);
        if (gimbalCalProgress >= 100)
            gimbalCalProgress = -1;
    }

    // flight parameters (PARAM_VALUE)
    private final Map<String, float[]> params = new LinkedHashMap<>(); // value, type
    private final Map<String, float[]> paramDefaults = new LinkedHashMap<>();

    // missions and waypoint uploads
    private final List<byte[]> mission = new ArrayList<>();
    private int missionExpected;
    private final Map<Integer, byte[]> uploadedPoints = new LinkedHashMap<>();

    // flight logs: {start time s, size bytes}
    private final List<long[]> logs = new ArrayList<>();

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public StandInDrone(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket.setSoTimeout(100);
        float[][] defaults = {{2.5f, 9}, {30f, 9}, {1f, 6}, {2f, 6}, {3f, 9}, {60f, 9}, {1f, 6}, {1f, 6},
                {0, 6}, {0, 6}, {0, 6}, {0, 6}, {3f, 9}, {1f, 9}, {5f, 9}, {0.6f, 9}, {0.6f, 9}, {0.6f, 9},
                {200f, 9}, {20f, 9}, {5f, 9}};
        String[] names = {"LNDMC_ALT_MAX", "RTL_RETURN_ALT", "COM_LED_MODE", "COM_LOW_BAT_ACT", "MPC_VR_ALT_M",
                "RTL_RETURN_ALT2", "EKF2_AID_MASK", "GF_ACTION", "MAV_VEHICLE_ID1", "MAV_VEHICLE_ID2",
                "MAV_VEHICLE_ID3", "MAV_VEHICLE_ID4", "MPC_Z_VEL_MAX_UP", "MPC_Z_VEL_MAX_DN", "MPC_VEL_MANUAL",
                "MPC_Z_MAN_EXPO", "MPC_YAW_EXPO", "MPC_XY_MAN_EXPO", "MC_YAWRATE_MAX", "MPC_JERK_MAX",
                "MPC_ACC_HOR"};
        for (int i = 0; i < names.length; i++) {
            params.put(names[i], defaults[i].clone());
            paramDefaults.put(names[i], defaults[i].clone());
        }
        // the firmware bundle's version text the version pages read (branch, version, build)
        cameraParams.put("CAM_FWBUNDLEVER", Arrays.copyOf("FBV_release_1.4.2_BUILD57\n".getBytes(StandardCharsets.US_ASCII), 128));
        cameraParamTypes.put("CAM_FWBUNDLEVER", 11);
    }

    /** True once the app has been heard from (telemetry flows to it from then on). */
    public boolean isLinked() {
        return app != null;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The value of the camera parameter the app last set under this id (128 bytes), or null. */
    public synchronized byte[] cameraParam(String id) {
        byte[] value = cameraParams.get(id);
        return value == null ? null : value.clone();
    }

    /** The ids of the camera parameters the app has set, in the order first set. */
    public synchronized List<String> cameraParamIds() {
        return new ArrayList<>(cameraParams.keySet());
    }

    /** The flight parameter's value as the drone keeps it, or null. */
    public synchronized Float param(String name) {
        float[] v = params.get(name);
        return v == null ? null : v[0];
    }

    /** Sets a flight parameter as an earlier session left it. */
    public synchronized void setParam(String name, float value) {
        params.get(name)[0] = value;
    }

    /** The Wi-Fi channel setting the drone keeps ("g_auto,N", "auto,N" or a channel). */
    public synchronized String wifiChannel() {
        return wifiChannel;
    }

    /** The first item (param 1) of the mission the app last uploaded, e.g. a fence circle's radius, or NaN. */
    public synchronized float missionParam1() {
        return mission.isEmpty() ? Float.NaN : ByteBuffer.wrap(mission.get(0)).order(ByteOrder.LITTLE_ENDIAN).getFloat(0);
    }

    public synchronized boolean isManualForced() {
        return manualForced;
    }

    public synchronized boolean isIpsForced() {
        return ipsForced;
    }

    public synchronized int imageCount() {
        return imageCount;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized boolean isArmed() {
        return armed;
    }

    /** The charge the battery reports, in percent. */
    public synchronized void setBattery(double percent) {
        battery = percent;
    }

    /** The phone's position the app last sent (latitude, longitude), or null. */
    public synchronized double[] getPhoneFix() {
        return phoneFix;
    }

    /** Dynamic home: the app asked that the home point follow the phone's fixes. */
    public synchronized boolean isHomeFollowingPhone() {
        return homeFollowsPhone;
    }

    public synchronized boolean isCinema() {
        return cinema;
    }

    /** Latitude, longitude and height above home. */
    public synchronized double[] position() {
        return new double[]{lat, lon, alt};
    }

    public synchronized boolean isFlying() {
        return landedState != ON_GROUND;
    }

    /** Channels 1 to 4 of the app's last stick frame (683..3413, 2048 centred). */
    public synchronized int[] sticks() {
        return sticks.clone();
    }

    /** The gimbal's pitch in degrees, as MOUNT_ORIENTATION reports it. */
    public synchronized float gimbalPitch() {
        return gimbalPitch;
    }

    /** Starts the receive and telemetry threads. */
    public StandInDrone start() {
        running = true;
        receiver = new Thread(this::receiveLoop, "stand-in-drone-rx");
        ticker = new Thread(this::tickLoop, "stand-in-drone-tx");
        receiver.setDaemon(true);
        ticker.setDaemon(true);
        receiver.start();
        ticker.start();
        return this;
    }

    public void stop() {
        running = false;
        socket.close();
        try {
            if (uploadServer != null) uploadServer.close();
        } catch (IOException ignored) {
        }
        try {
            if (receiver != null) receiver.join(1000);
            if (ticker != null) ticker.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14600;
        StandInDrone drone = new StandInDrone(port).start();
        System.out.println("stand-in drone on 127.0.0.1:" + drone.getPort() + ", firmware upload on TCP port " + drone.openUploadPort());
        Runtime.getRuntime().addShutdownHook(new Thread(drone::stop));
        while (drone.running)
            Thread.sleep(1000);
    }

    // ------------------------------------------------------------------ link

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            app = packet.getSocketAddress();
            parser.parse(packet.getData(), packet.getOffset(), packet.getLength(), this::onFrame);
        }
    }

    private void tickLoop() {
        long tick = 0;
        while (running) {
            synchronized (this) {
                step(TICK_MS / 1000.0);
                if (tick % 5 == 0) sendSlowTelemetry();
                sendFastTelemetry();
                stepCompassCalibration();
                stepGimbalCalibration();
            }
            tick++;
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void send(int msgId, ByteBuffer payload) {
        send(msgId, 1, 1, payload);
    }

    private synchronized void send(int msgId, int sysId, int compId, ByteBuffer payload) {
        if (app == null)
            return; // nothing is sent until the app has been heard from
        byte[] frame = MavlinkFrames.build(msgId, seq++, sysId, compId, Arrays.copyOf(payload.array(), payload.capacity()));
        try {
            socket.send(new DatagramPacket(frame, frame.length, app));
        } catch (IOException ignored) {
            // the app is not listening (yet)
        }
    }

    private static ByteBuffer payload(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private int bootMs() {
        return (int) (System.currentTimeMillis() - bootTime);
    }

    // ------------------------------------------------------------------ simulation

    private void step(double dt) {
        if (armed) battery = Math.max(0, battery - (isFlyingNow() ? 0.05 : 0.01));
        if (!isFlyingNow()) return;
        double north = 0, east = 0, up = 0;
        if (landedState == TAKEOFF) {
            up = Math.min(1.5 * dt, targetAlt - alt);
            if (alt + up >= targetAlt - 0.01) {
                landedState = IN_AIR;
                mainMode = 4;
                subMode = 3; // loiter
                statusText(6, "Takeoff complete");
            }
        } else if (landedState == LANDING) {
            up = -Math.min(1.0 * dt, alt);
            if (alt + up <= 0.01) {
                touchDown();
                return;
            }
        } else if (mainMode == 4 && subMode == 5) { // return to launch
            double[] d = offset(homeLat, homeLon);
            double dist = Math.hypot(d[0], d[1]);
            if (dist < 1) {
                landedState = LANDING;
                subMode = 6;
            } else {
                double v = Math.min(5 * dt, dist);
                north = d[0] / dist * v;
                east = d[1] / dist * v;
            }
        } else if (goTo != null) {
            double[] d = offset(goTo[0], goTo[1]);
            double dist = Math.hypot(d[0], d[1]);
            double v = Math.min((goTo.length > 3 ? goTo[3] : 5) * dt, dist); // a mission's speed, else 5 m/s
            if (dist > 0.01) {
                north = d[0] / dist * v;
                east = d[1] / dist * v;
            }
            up = Math.max(-dt, Math.min(dt, goTo[2] - alt));
            if (dist < 0.5 && Math.abs(goTo[2] - alt) < 0.2) goTo = null;
        } else if (System.currentTimeMillis() < velocityUntil) {
            north = vx * dt;
            east = vy * dt;
            up = -vz * dt;
        }
        lat += north / METERS_PER_DEG;
        lon += east / (METERS_PER_DEG * Math.cos(Math.toRadians(lat)));
        alt = Math.max(0, alt + up);
        if (north != 0 || east != 0) yaw = (float) Math.atan2(east, north);
    }

    private boolean isFlyingNow() {
        return landedState != ON_GROUND;
    }

    /** North and east metres from the drone to a point. */
    private double[] offset(double toLat, double toLon) {
        return new double[]{(toLat - lat) * METERS_PER_DEG,
                (toLon - lon) * METERS_PER_DEG * Math.cos(Math.toRadians(lat))};
    }

    private void touchDown() {
        alt = 0;
        landedState = ON_GROUND;
        armed = false;
        mainMode = 3;
        subMode = 0;
        goTo = null;
        long seconds = (System.currentTimeMillis() - flightStart) / 1000;
        logs.add(new long[]{flightStart / 1000, 4096 + seconds * 2048});
        statusText(6, "Landed, disarmed");
    }

    // ------------------------------------------------------------------ telemetry

    private void sendSlowTelemetry() {
        ByteBuffer hb = payload(9);
        hb.put(2, (byte) mainMode).put(3, (byte) subMode);
        hb.put(4, (byte) 2); // quadrotor
        hb.put(5, (byte) 12); // PX4 autopilot
        hb.put(6, (byte) ((armed ? 0x80 : 0) | 0x01 | 0x10 | 0x08));
        hb.put(7, (byte) (isFlyingNow() ? 4 : 3));
        hb.put(8, (byte) 3);
        send(0, hb);

        ByteBuffer sys = payload(31);
        int voltage = (int) (10500 + battery * 21);
        sys.putShort(14, (short) voltage);
        sys.putShort(16, (short) (armed ? (isFlyingNow() ? 1500 : 200) : 50));
        sys.put(30, (byte) Math.round(battery));
        send(1, sys);

        ByteBuffer ext = payload(2);
        ext.put(1, (byte) landedState);
        send(245, ext);

        ByteBuffer home = payload(52);
        home.putInt(0, (int) Math.round(homeLat * 1e7)).putInt(4, (int) Math.round(homeLon * 1e7))
                .putInt(8, (int) Math.round(homeAltMsl * 1000));
        home.putFloat(24, 1f);
        send(242, home);

        ByteBuffer bat = payload(44);
        bat.putInt(0, battery < 20 ? 1 : 0);
        bat.putShort(4, (short) 5000);
        bat.putShort(6, (short) (5000 * battery / 100));
        bat.putShort(8, (short) Math.round(battery));
        bat.putShort(10, (short) (25 + (armed ? 10 : 0)));
        bat.putShort(12, (short) voltage);
        for (int i = 0; i < 3; i++) bat.putShort(16 + 2 * i, (short) (voltage / 3));
        bat.put(28, (byte) 1);
        bat.putShort(42, (short) (12 + logs.size()));
        send(9002, bat);

        ByteBuffer radio = payload(9);
        radio.put(4, (byte) 200).put(5, (byte) 190).put(6, (byte) 100);
        send(109, radio);

        ByteBuffer logging = payload(48);
        logging.putFloat(7, 90f);
        // flags: GPS mode, recording, GPS position, valid; sensor bytes 25-33 stay 0 (normal), 39 and 40
        // the forced IPS and manual states, 43 the sub-mode (1 cinema flight, 0 normal)
        // the flight controller records its log (0x04) while the drone flies
        logging.putInt(11, 0x01 | (isFlyingNow() ? 0x04 : 0) | 0x10 | 0x40);
        logging.put(39, (byte) (ipsForced ? 1 : 0)).put(40, (byte) (manualForced ? 1 : 0));
        logging.put(43, (byte) (cinema ? 1 : 0));
        logging.put(16, (byte) 40);
        logging.putFloat(21, recording ? (System.currentTimeMillis() - recordStart) / 1000f : 0f);
        send(266, logging);

        if (smartTask != 0) {
            float[] feedback = taskFeedback();
            ByteBuffer task = payload(30);
            for (int i = 0; i < 7; i++) task.putFloat(4 * i, feedback[i]);
            task.put(28, (byte) smartTask).put(29, (byte) taskState);
            send(4005, task);
        }
    }

    private void sendFastTelemetry() {
        int time = bootMs();
        ByteBuffer att = payload(28);
        att.putInt(0, time).putFloat(4, 0.01f * (float) Math.sin(time / 1000.0)).putFloat(8, -0.02f)
                .putFloat(12, yaw);
        send(30, att);

        int latE7 = (int) Math.round(lat * 1e7), lonE7 = (int) Math.round(lon * 1e7);
        ByteBuffer pos = payload(28);
        pos.putInt(0, time).putInt(4, latE7).putInt(8, lonE7)
                .putInt(12, (int) Math.round((homeAltMsl + alt) * 1000)).putInt(16, (int) Math.round(alt * 1000));
        pos.putShort(26, (short) Math.round((Math.toDegrees(yaw) + 360) % 360 * 100));
        send(33, pos);

        ByteBuffer gps = payload(30);
        gps.putLong(0, time * 1000L).putInt(8, latE7).putInt(12, lonE7)
                .putInt(16, (int) Math.round((homeAltMsl + alt) * 1000));
        gps.putShort(20, (short) 80).putShort(22, (short) 120);
        gps.put(28, (byte) 3).put(29, (byte) 14);
        send(24, gps);

        ByteBuffer altitude = payload(32);
        altitude.putLong(0, time * 1000L).putFloat(8, (float) (homeAltMsl + alt))
                .putFloat(12, (float) (homeAltMsl + alt)).putFloat(16, (float) alt).putFloat(20, (float) alt)
                .putFloat(28, (float) alt);
        send(141, altitude);

        double[] d = new double[]{(lat - homeLat) * METERS_PER_DEG,
                (lon - homeLon) * METERS_PER_DEG * Math.cos(Math.toRadians(lat))};
        ByteBuffer local = payload(28);
        local.putInt(0, time).putFloat(4, (float) d[0]).putFloat(8, (float) d[1]).putFloat(12, (float) -alt);
        send(32, local);

        if (trackBox != null && System.currentTimeMillis() - trackBoxAt < 1000) {
            // CAMERA_TRACKING_IMAGE_STATUS: the tracked rectangle's corners, status 1 (tracking),
            // mode 2 (rectangle), target data 1 (in the status message)
            ByteBuffer track = payload(31);
            track.putFloat(0, Float.NaN).putFloat(4, Float.NaN).putFloat(8, Float.NaN)
                    .putFloat(12, trackBox[0] - trackBox[2] / 2).putFloat(16, trackBox[1] - trackBox[3] / 2)
                    .putFloat(20, trackBox[0] + trackBox[2] / 2).putFloat(24, trackBox[1] + trackBox[3] / 2);
            track.put(28, (byte) 1).put(29, (byte) 2).put(30, (byte) 1);
            send(275, 1, 100, track);
        }

        ByteBuffer mount = payload(16);
        mount.putInt(0, time).putFloat(8, gimbalPitch).putFloat(12, (float) Math.toDegrees(yaw));
        send(265, mount);
    }

    private void statusText(int severity, String text) {
        ByteBuffer p = payload(51);
        p.put(0, (byte) severity);
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < Math.min(50, t.length); i++) p.put(1 + i, t[i]);
        send(253, p);
    }

    // ------------------------------------------------------------------ requests

    private synchronized void onFrame(int msgId, byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame, 10, frame.length - 12).slice().order(ByteOrder.LITTLE_ENDIAN);
        switch (msgId) {
            case 76:
                onCommand(in);
                break;
            case 65: { // RC_CHANNELS from the app's on-screen sticks: channel 7 (683..3413) tilts the gimbal, +20 to -90 degrees
                for (int i = 0; i < 4; i++) sticks[i] = in.getShort(4 + 2 * i);
                int aux = in.getShort(16);
                if (aux != lastAux) gimbalPitch = 20f - (Math.max(683, Math.min(3413, aux)) - 683) * 110f / 2730f;
                lastAux = aux;
                break;
            }
            case 323:
                onParamExtSet(in);
                break;
            case 320:
                onParamExtRead(in);
                break;
            case 20:
                sendParamValue(text(in, 4, 16));
                break;
            case 21:
                for (String name : params.keySet()) sendParamValue(name);
                break;
            case 23: {
                String name = text(in, 6, 16);
                // read as the type the drone keeps the parameter in: an INT32 one (6) comes as the int's bytes
                int type = params.containsKey(name) ? (int) params.get(name)[1] : in.get(22) & 0xFF;
                params.put(name, new float[]{type == 6 ? in.getInt(0) : in.getFloat(0), type});
                sendParamValue(name);
                break;
            }
            case 44: // MISSION_COUNT: the app uploads a mission
                missionExpected = in.getShort(0) & 0xFFFF;
                mission.clear();
                if (missionExpected == 0) missionAck(0);
                else missionRequest(0);
                break;
            case 39: { // MISSION_ITEM
                int seqNo = in.getShort(28) & 0xFFFF;
                if (seqNo == mission.size()) mission.add(copy(in, 38));
                if (mission.size() < missionExpected) missionRequest(mission.size());
                else missionAck(0);
                break;
            }
            case 45: // MISSION_CLEAR_ALL
                mission.clear();
                missionAck(0);
                break;
            case 43: { // MISSION_REQUEST_LIST
                ByteBuffer count = payload(5);
                count.putShort(0, (short) mission.size());
                send(44, count);
                break;
            }
            case 40: { // MISSION_REQUEST
                int seqNo = in.getShort(0) & 0xFFFF;
                if (seqNo < mission.size()) {
                    ByteBuffer item = payload(38);
                    item.put(mission.get(seqNo));
                    send(39, item);
                } else {
                    missionAck(13); // invalid sequence
                }
                break;
            }
            case 117: // LOG_REQUEST_LIST
                onLogList(in.getShort(0) & 0xFFFF, in.getShort(2) & 0xFFFF);
                break;
            case 124: { // the phone's GPS fix (GPS follow, follow car): followed while that task runs
                phoneFix = new double[]{in.getInt(8) / 1e7, in.getInt(12) / 1e7};
                if (smartTask == 4 && taskState == 2 && isFlyingNow())
                    goTo = new double[]{phoneFix[0], phoneFix[1], alt};
                break;
            }
            case 4001: { // go to a point (orbit's centre): 1 accepted, 0 refused on the ground
                ByteBuffer reply = payload(3);
                if (isFlyingNow()) {
                    goTo = new double[]{in.getFloat(0), in.getFloat(4), in.getFloat(8)};
                    reply.put(2, (byte) 1);
                } else {
                    reply.put(2, (byte) 0);
                }
                send(4004, reply);
                break;
            }
            case 4000: // visual tracking: the target's width and height (8, 12) and centre (16, 20) as 0..1 of the image; 0 wide while none is chosen
                if (in.getFloat(8) > 0 && in.getFloat(12) > 0) {
                    trackBox = new float[]{in.getFloat(16), in.getFloat(20), in.getFloat(8), in.getFloat(12)};
                    trackBoxAt = System.currentTimeMillis();
                }
                break;
            case 4003: { // attitude / IMU sample
                ByteBuffer reply = payload(32);
                reply.putFloat(0, 0.01f).putFloat(4, -0.02f).putFloat(8, yaw)
                        .putFloat(12, isFlyingNow() ? 0.5f : 0f).putFloat(16, 0f).putFloat(20, 0f)
                        .putFloat(24, -9.81f).putShort(28, (short) 3).putShort(30, (short) (bootMs() / 100));
                send(4002, reply);
                break;
            }
            case 4011: { // waypoint upload, one point per frame
                int index = in.getShort(48);
                int total = in.getShort(50);
                if (index == 0) uploadedPoints.clear(); // a new mission
                uploadedPoints.put(index, copy(in, 55));
                ByteBuffer reply = payload(16);
                reply.putInt(0, index);
                reply.put(15, (byte) (uploadedPoints.size() >= total ? 1 : 0));
                send(4020, reply);
                break;
            }
            case 4008: { // no-fly zone unlock with a key: 1 unlocked, 4 wrong key
                boolean right = ZONE_KEY.equals(text(in, 0, 33));
                if (right) zoneUnlockedUntil = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
                sendZoneStatus(right ? 1 : 4);
                break;
            }
            default:
                break;
        }
    }

    private static byte[] copy(ByteBuffer in, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length && i < in.capacity(); i++) out[i] = in.get(i);
        return out;
    }

    private static String text(ByteBuffer in, int offset, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + max && i < in.capacity() && in.get(i) != 0; i++)
            sb.append((char) in.get(i));
        return sb.toString();
    }

    private void onCommand(ByteBuffer in) {
        float[] p = new float[7];
        for (int i = 0; i < 7; i++) p[i] = in.getFloat(4 * i);
        int command = in.getShort(28) & 0xFFFF;
        int result = 0, progress = 0, param2 = 0, reason = 0;
        switch (command) {
            case 400: // arm / disarm
                if (p[0] == 1f) {
                    if (battery < 10) result = 1;
                    else armed = true;
                } else if (isFlyingNow()) { // the app's emergency stop: the motors stop and the drone drops
                    touchDown();
                } else {
                    armed = false;
                }
                if (result == 0) statusText(6, armed ? "Armed" : "Disarmed");
                break;
            case 176: // set mode: main mode p2, auto sub mode p3
                mainMode = (int) p[1];
                subMode = (int) p[2];
                if (mainMode == 4 && subMode == 2) { // take off
                    if (!armed || isFlyingNow()) {
                        result = 1;
                    } else {
                        landedState = TAKEOFF;
                        targetAlt = 2.5;
                        flightStart = System.currentTimeMillis();
                        statusText(6, "Taking off");
                    }
                } else if (mainMode == 4 && subMode == 6) { // land
                    if (!isFlyingNow()) result = 1;
                    else landedState = LANDING;
                } else if (mainMode == 4 && subMode == 5) { // return
                    if (!isFlyingNow()) result = 1;
                }
                break;
            case 520: {
                ByteBuffer v = payload(78);
                v.putLong(0, 0xE4EFL).putLong(8, 0x1234_5678_9ABCL).putInt(16, (1 << 24) | (4 << 16) | (2 << 8));
                v.putShort(32, (short) 0x26AC).putShort(34, (short) 2).putShort(52, (short) 57).put(58, (byte) flightApiLevel);
                send(148, v);
                break;
            }
            case 521: {
                ByteBuffer c = payload(235);
                c.putInt(0, bootMs()).putInt(4, (2 << 16) | (1 << 8) | 7).putFloat(8, 4.5f)
                        .putShort(24, (short) 3840).putShort(26, (short) 2160);
                byte[] vendor = "Stand-in".getBytes(StandardCharsets.US_ASCII);
                byte[] model = "V18S02".getBytes(StandardCharsets.US_ASCII);
                for (int i = 0; i < vendor.length; i++) c.put(30 + i, vendor[i]);
                for (int i = 0; i < model.length; i++) c.put(62 + i, model[i]);
                send(259, c);
                break;
            }
            case 525: {
                int storageId = (int) p[0];
                ByteBuffer s = payload(27);
                s.putInt(0, bootMs()).putFloat(4, 30000f).putFloat(8, storageUsedMb).putFloat(12, 30000f - storageUsedMb)
                        .putFloat(16, 90f).putFloat(20, 60f);
                s.put(24, (byte) storageId).put(25, (byte) 1).put(26, (byte) 2);
                send(261, s);
                break;
            }
            case 527:
                sendCaptureStatus();
                break;
            case 2000: // take a photo
                imageCount++;
                storageUsedMb += 6;
                break;
            case 2500: // start video
                if (recording) result = 1;
                else {
                    recording = true;
                    recordStart = System.currentTimeMillis();
                }
                break;
            case 2501: // stop video
                if (!recording) result = 1;
                else {
                    recording = false;
                    storageUsedMb += (System.currentTimeMillis() - recordStart) / 1000f * 8;
                }
                break;
            case 526: // format storage
                storageUsedMb = 0;
                break;
            case 241: // calibration: p2 = 1 starts the compass one, p1 = 1 the gyro one, p5 = 1 the
                // gimbal's (its progress then comes in further acks, a quarter a tick), all zero cancels
                progress = 100;
                if (p[4] == 1f) {
                    progress = 0;
                    gimbalCalProgress = 0;
                } else if (p[1] == 1f || p[0] == 1f) {
                    calLines = p[1] == 1f ? COMPASS_CAL_LINES : GYRO_CAL_LINES;
                    compassCalLine = 0;
                    compassCalNext = System.currentTimeMillis();
                } else if (compassCalLine >= 0 && p[0] == 0f && p[1] == 0f && p[2] == 0f && p[3] == 0f
                        && p[4] == 0f && p[5] == 0f && p[6] == 0f) {
                    compassCalLine = -1;
                    statusText(6, "[cal] calibration cancelled");
                }
                break;
            case 0x8000: // smart flight task, sub-command in p1
                if ((int) p[0] != 0 && !isFlyingNow()) {
                    result = 1;
                    reason = 56; // the reason the app shows: on the ground
                } else onSmartTask(p);
                break;
            case 0x8004: // home point
                break;
            case 0x8005: {
                ByteBuffer v = payload(4);
                v.putShort(0, (short) 3).putShort(2, (short) 1207);
                send(4006, v);
                break;
            }
            case 0x8008: // move: north, east, down velocity
                if (!isFlyingNow()) result = 1;
                else {
                    vx = p[0];
                    vy = p[1];
                    vz = p[2];
                    velocityUntil = System.currentTimeMillis() + 1000;
                }
                break;
            case 0x8009: // no-fly zone status: 0 locked, 1 unlocked (until the time sent)
                sendZoneStatus(zoneUnlockedUntil > 0 ? 1 : 0);
                break;
            case 0x800C: // gimbal
                gimbalPitch = p[1];
                break;
            case 245: // parameter storage: p1 = 2 or 3 puts every parameter back to its default
                if (p[0] >= 2f)
                    for (Map.Entry<String, float[]> d : paramDefaults.entrySet())
                        params.put(d.getKey(), d.getValue().clone());
                break;
            case 0x8006: // forced IPS (optical flow) positioning on/off, p1
                ipsForced = p[0] == 1f;
                break;
            case 0x8007: // manual (attitude) mode on/off, p1
                manualForced = p[0] == 1f;
                break;
            case 529: // reset camera settings: the camera forgets the settings the app set (its firmware version and clock stay)
                cameraParams.keySet().removeIf(id -> !"CAM_FWBUNDLEVER".equals(id) && !"CAM_SYSTEMTIME".equals(id));
                cameraParamTypes.keySet().retainAll(cameraParams.keySet());
                break;
            case 0x800B: // cinema flight on/off, p1
                cinema = p[0] == 1f;
                break;
            case 179: // set home: p1 = 2, the home follows the phone's fixes (p2 1 on, 0 off)
                if (p[0] == 2f) homeFollowsPhone = p[1] == 1f;
                break;
            case 530: case 0x800D:
            case 2001:
                break;
            default:
                result = 3; // unsupported
                break;
        }
        ByteBuffer ack = payload(10);
        ack.putShort(0, (short) command).put(2, (byte) result).put(3, (byte) progress).putInt(4, param2)
                .put(9, (byte) reason); // a refusal's reason, in the ack's last byte
        send(77, ack);
    }

    /**
     * A smart-flight command: p1 the task (1 orbit me, 2 orbit a point, 3 journey, 4 GPS follow /
     * follow car, 6 one-movie, 9 visual follow; 0 leaves any task), p2 what to do (0 enter the
     * task, 2 start it with the values from p3 on, 1 stop it), p3.. the task's values.
     */
    private void onSmartTask(float[] p) {
        smartTask = (int) p[0];
        int action = (int) p[1];
        if (smartTask == 0 || action == 0) {
            taskState = 1; // entered (or left): idle
            Arrays.fill(smartParams, 0f);
            route = null;
        } else if (action == 2) {
            taskState = 2; // running
            System.arraycopy(p, 2, smartParams, 0, 5);
            taskStart = System.currentTimeMillis();
            if (smartTask == 3) { // journey: out the sent distance (p3) ahead, climbing, then back
                journeyStart = new double[]{lat, lon, alt};
                double out = p[2];
                goTo = new double[]{lat + out * Math.cos(yaw) / METERS_PER_DEG,
                        lon + out * Math.sin(yaw) / (METERS_PER_DEG * Math.cos(Math.toRadians(lat))), alt + out / 4};
            }
            if (smartTask == 5) startRoute(p[4] == 1f);
        } else {
            taskState = 1; // stopped: idle again, values kept
            if (smartTask == 3 || smartTask == 5) goTo = null; // a journey or a mission holds where it is
        }
    }

    /**
     * Starts (or resumes) the uploaded waypoints in their order at the mission speed (p4), or with
     * back set flies them back towards the first one.
     */
    private void startRoute(boolean back) {
        if (!back && (route == null || routeBack || routeNext >= route.size())) {
            route = new ArrayList<>();
            for (byte[] point : uploadedPoints.values()) {
                ByteBuffer b = ByteBuffer.wrap(point).order(ByteOrder.LITTLE_ENDIAN);
                if (b.getShort(52) == 0) // waypoints; a POI (1) is only looked at
                    route.add(new double[]{b.getFloat(0), b.getFloat(4), b.getFloat(8), Math.max(1f, smartParams[1])});
            }
            routeNext = 0;
            routeBack = false;
        } else if (back && route != null && !routeBack) {
            routeBack = true;
            routeNext = Math.min(routeNext, route.size() - 1) - 1; // back to the point before the last reached
        }
        if (route == null || routeNext < 0 || routeNext >= route.size()) taskState = 3;
        else goTo = route.get(routeNext);
    }

    /** TASK_STATE_FEEDBACK's seven values, as the task's screen reads them. */
    private float[] taskFeedback() {
        float[] f = new float[7];
        float elapsed = (System.currentTimeMillis() - taskStart) / 1000f;
        switch (smartTask) {
            case 2: // radius, height offset, distance to the centre, direction, speed, speed limit, altitude offset
                f[0] = smartParams[0];
                f[2] = smartParams[0];
                f[3] = smartParams[2];
                f[4] = smartParams[1];
                f[5] = 10f;
                break;
            case 3: // journey: out to the point set at the start, then back; done once back
                f[0] = 1f;
                f[1] = (float) battery;
                f[3] = yaw;
                f[4] = (float) alt;
                f[5] = recording ? 1f : 0f;
                if (taskState == 2 && goTo == null && journeyStart != null) {
                    goTo = journeyStart;
                    journeyStart = null;
                } else if (taskState == 2 && goTo == null) {
                    taskState = 3;
                }
                break;
            case 5: // waypoints: direction (0 out, 1 back), points left to reach, metres to the next one
                if (route == null) break;
                if (taskState == 2 && goTo == null) { // the point is reached: on to the next one
                    routeNext += routeBack ? -1 : 1;
                    if (routeNext < 0 || routeNext >= route.size()) taskState = 3;
                    else goTo = route.get(routeNext);
                }
                f[0] = routeBack ? 1 : 0;
                f[1] = routeBack ? routeNext + 1 : route.size() - routeNext;
                double[] toNext = goTo == null ? new double[2] : offset(goTo[0], goTo[1]);
                f[2] = (float) Math.hypot(toNext[0], toNext[1]);
                break;
            case 6: // one movie: progress of a 10 s scene
                f[0] = taskState == 2 ? Math.min(1f, elapsed / 10f) : 0f;
                if (taskState == 2 && f[0] >= 1f) taskState = 3;
                break;
            default:
                System.arraycopy(smartParams, 0, f, 0, 7);
                break;
        }
        return f;
    }

    private void sendCaptureStatus() {
        ByteBuffer s = payload(22);
        s.putInt(0, bootMs()).putInt(4, recording ? (int) (System.currentTimeMillis() - recordStart) : 0)
                .putFloat(8, 30000f - storageUsedMb);
        s.put(16, (byte) 0).put(17, (byte) (recording ? 1 : 0)).putInt(18, imageCount);
        send(262, s);
    }

    private void sendZoneStatus(int kind) {
        ByteBuffer z = payload(13);
        z.putInt(4, (int) zoneUnlockedUntil);
        z.put(12, (byte) kind);
        send(4010, z);
    }

    private void onParamExtSet(ByteBuffer in) {
        String id = text(in, 2, 16);
        byte[] value = new byte[128];
        for (int i = 0; i < 128; i++) value[i] = in.get(18 + i);
        int type = in.capacity() > 146 ? in.get(146) & 0xFF : 0;
        int result = id.isEmpty() ? 2 : 0;
        if ("WIRELESS_PROP".equals(id)) {
            value = wirelessProp(value);
        } else if ("CAM_PROPERTY".equals(id) // a fetch ("api_level=..._FETCH_PROP"): the camera's API level
                && new String(value, StandardCharsets.US_ASCII).contains("FETCH_PROP")) {
            value = Arrays.copyOf("api_level=T_03".getBytes(StandardCharsets.US_ASCII), 128);
        } else if (result == 0) {
            cameraParams.put(id, value);
            cameraParamTypes.put(id, type);
        }
        ByteBuffer ack = payload(146);
        byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < idBytes.length; i++) ack.put(i, idBytes[i]);
        for (int i = 0; i < 128; i++) ack.put(16 + i, value[i]);
        ack.put(144, (byte) type).put(145, (byte) result);
        send(324, ack);
    }

    // the Wi-Fi link's properties, as "key=value" texts under WIRELESS_PROP: the channel list,
    // the signal per channel and the channel in use ("g_auto,N" when the drone picks it, "auto,N"
    // when it picks within one band, else the channel number)
    private static final String WIFI_CHANNELS = "1,6,11,36,149";
    private static final String WIFI_SIGNALS = "-48,-61,-55,-66,-72";
    private String wifiChannel = "g_auto,6";

    private byte[] wirelessProp(byte[] request) {
        int end = 0;
        while (end < request.length && request[end] != 0) end++;
        String text = new String(request, 0, end, StandardCharsets.US_ASCII);
        int eq = text.indexOf('=');
        String key = eq < 0 ? text : text.substring(0, eq);
        String arg = eq < 0 ? "" : text.substring(eq + 1);
        String answer = arg;
        if (key.equals("ch_list")) {
            answer = WIFI_CHANNELS;
        } else if (key.equals("signal_q")) {
            answer = WIFI_SIGNALS;
        } else if (key.equals("wifi_ch")) {
            if (arg.equals("AUTO")) wifiChannel = "g_auto,6";
            else if (arg.equals("AUTO24")) wifiChannel = "auto,6";
            else if (arg.equals("AUTO58")) wifiChannel = "auto,149";
            else if (!arg.equals("PROP_READ")) wifiChannel = arg;
            answer = wifiChannel;
        }
        byte[] out = new byte[128];
        byte[] reply = (key + "=" + answer).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(reply, 0, out, 0, Math.min(reply.length, out.length));
        return out;
    }

    private void onParamExtRead(ByteBuffer in) {
        String id = text(in, 4, 16);
        int index = new ArrayList<>(cameraParams.keySet()).indexOf(id);
        byte[] value = cameraParams.get(id);
        ByteBuffer out = payload(149);
        out.putShort(0, (short) cameraParams.size()).putShort(2, (short) index);
        byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < idBytes.length; i++) out.put(4 + i, idBytes[i]);
        if (value != null) for (int i = 0; i < 128; i++) out.put(20 + i, value[i]);
        Integer type = cameraParamTypes.get(id);
        out.put(148, (byte) (type == null ? 0 : type));
        send(322, out);
    }

    private void sendParamValue(String name) {
        float[] v = params.get(name);
        if (v == null) return;
        ByteBuffer out = payload(25);
        if (v[1] == 6) out.putInt(0, (int) v[0]);
        else out.putFloat(0, v[0]);
        out.putShort(4, (short) params.size())
                .putShort(6, (short) new ArrayList<>(params.keySet()).indexOf(name));
        byte[] id = name.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < Math.min(16, id.length); i++) out.put(8 + i, id[i]);
        out.put(24, (byte) v[1]);
        send(22, out);
    }

    private void missionRequest(int seqNo) {
        ByteBuffer r = payload(5);
        r.putShort(0, (short) seqNo);
        send(40, r);
    }

    private void missionAck(int type) {
        ByteBuffer r = payload(4);
        r.put(2, (byte) type);
        send(47, r);
    }

    private void onLogList(int start, int end) {
        int last = logs.isEmpty() ? 0 : logs.size();
        if (logs.isEmpty()) {
            send(118, payload(14));
            return;
        }
        for (int id = Math.max(1, start); id <= Math.min(end, last); id++) {
            long[] log = logs.get(id - 1);
            ByteBuffer e = payload(14);
            e.putInt(0, (int) log[0]).putInt(4, (int) log[1]).putShort(8, (short) id)
                    .putShort(10, (short) logs.size()).putShort(12, (short) last);
            send(118, e);
        }
    }

    // ------------------------------------------------------------------ firmware upload (TCP)

    private ServerSocket uploadServer;
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private String uploadName, uploadTarget;
    private long lastAck;

    /** Accepts firmware uploads on 127.0.0.1 (a free port, returned); call it after start(). */
    public int openUploadPort() throws IOException {
        uploadServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (running) {
                try (Socket s = uploadServer.accept()) {
                    readUpload(new DataInputStream(s.getInputStream()), s.getOutputStream());
                } catch (IOException e) {
                    // closed by the app or by stop()
                }
            }
        }, "stand-in-drone-upload");
        t.setDaemon(true);
        t.start();
        return uploadServer.getLocalPort();
    }

    /** The bytes of the last file uploaded, and the names it was sent and renamed under. */
    public synchronized byte[] uploadedFile() {
        return uploaded.toByteArray();
    }

    public synchronized String[] uploadedNames() {
        return new String[]{uploadName, uploadTarget};
    }

    // packet: 0x55 0xAA, type u16, seq/offset u32, length u32, data, CRC-16/CCITT (little-endian)
    private void readUpload(DataInputStream in, OutputStream out) throws IOException {
        byte[] head = new byte[12];
        while (running) {
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (h.get(0) != 0x55 || h.get(1) != (byte) 0xAA)
                return; // out of step: the app starts again on a new connection
            int type = h.getShort(2) & 0xFFFF, len = h.getInt(8);
            byte[] packet = Arrays.copyOf(head, 12 + len + 2);
            in.readFully(packet, 12, len + 2);
            int crc = (packet[12 + len] & 0xFF) | (packet[13 + len] & 0xFF) << 8;
            if (crc != crc16(packet, 12 + len)) {
                ack(out, 0x93, 0, true); // CRC error
                continue;
            }
            byte[] data = Arrays.copyOfRange(packet, 12, 12 + len);
            int size;
            synchronized (this) {
                if (type == 1) { // file name: a new file starts
                    uploadName = cString(data);
                    uploaded.reset();
                } else if (type == 2) {
                    uploaded.write(data, 0, len);
                } else if (type == 5) { // rename: the file is in place
                    uploadTarget = cString(data);
                }
                size = uploaded.size();
            }
            if (type == 1) {
                ack(out, 0x81, 0, true);
            } else if (type == 2) { // the offset received so far, when the link is free
                ack(out, 0x82, size, false);
            } else if (type == 4) { // end of data
                ack(out, 0x84, size, true);
            } else if (type == 5) {
                ack(out, 0x85, 0, true);
                byte[] file = uploadedFile();
                new Thread(() -> upgrade(file), "stand-in-drone-upgrade").start();
            } else {
                ack(out, 0x92, 0, true); // wrong message id
            }
        }
    }

    /**
     * The app reads one packet per socket read, so acks are spaced 150 ms apart; a middle ack
     * that would come sooner is left out.
     */
    private void ack(OutputStream out, int type, int offset, boolean wait) throws IOException {
        long gap = lastAck + 150 - System.currentTimeMillis();
        if (gap > 0) {
            if (!wait) return;
            try {
                Thread.sleep(gap);
            } catch (InterruptedException e) {
                return;
            }
        }
        ByteBuffer b = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x55).put((byte) 0xAA).putShort((short) type).putInt(offset).putInt(0);
        b.putShort((short) crc16(b.array(), 12));
        out.write(b.array());
        out.flush();
        lastAck = System.currentTimeMillis();
    }

    /** Unpacks the firmware; reports (state, percent, code): 6 unpacked (code 3 failed), 2 progress, 1 done (code 2). */
    private void upgrade(byte[] file) {
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries++;
        } catch (IOException e) {
            entries = 0;
        }
        int[][] steps = entries == 0 ? new int[][]{{6, 0, 3}} : new int[][]{{6, 0, 0}, {2, 50, 0}, {1, 100, 2}};
        for (int[] step : steps) {
            ByteBuffer p = payload(5);
            p.put(2, (byte) step[0]).put(3, (byte) step[1]).put(4, (byte) step[2]);
            send(6000, p);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String cString(byte[] data) {
        int n = 0;
        while (n < data.length && data[n] != 0) n++;
        return new String(data, 0, n, StandardCharsets.UTF_8);
    }

    private static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
