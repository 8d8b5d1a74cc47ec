/*
 * Decodes little-endian binary telemetry frames into typed values and hands them to every
 * registered TelemetryListener. Callers take the single shared dispatcher from getInstance,
 * register listeners, then pass each received frame with its message id to dispatch. Dispatch
 * first checks the frame against the length byte at index 1, then picks a decoding branch by
 * message id. Each branch reads fields at fixed offsets and calls one listener callback per
 * listener, synchronously on the caller's thread. Message ids that no branch handles are dropped
 * without notice.
 */
package com.fentarel.android.sdk.net.listener;

import com.fentarel.android.sdk.net.listener.model.Attitude;
import com.fentarel.android.sdk.net.listener.model.DeviceState;
import com.fentarel.android.sdk.net.listener.model.FlightStatus;
import com.fentarel.android.sdk.net.listener.model.Pose;
import com.fentarel.android.sdk.net.listener.model.TelemetryData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Listeners are registered on the shared instance, so code that builds its own instance with new
 * does not see their registrations.
 */
public class TelemetryDispatcher {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static TelemetryDispatcher instance;
    /**
     * A concurrent queue lets listeners be added or removed from other threads, even while
     * dispatch is iterating, without a ConcurrentModificationException; a change made
     * mid-iteration may or may not be seen by that dispatch.
     */
    private ConcurrentLinkedQueue<TelemetryListener> listeners = new ConcurrentLinkedQueue<TelemetryListener>();

    /**
     * Synchronized so that two threads calling this for the first time at once cannot create two
     * instances.
     */
    public static synchronized TelemetryDispatcher getInstance() {
        if (instance == null) {
            instance = new TelemetryDispatcher();
        }
        return instance;
    }

    /**
     * The queue keeps duplicates, so a listener added twice is notified twice per frame; a null
     * listener is rejected by the queue with a NullPointerException.
     */
    public void addListener(TelemetryListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence only, so a listener added twice must be removed twice.
     */
    public void removeListener(TelemetryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Decodes a frame by message id and notifies all listeners.
     * Frames shorter than the declared payload length plus 12 bytes are ignored.
     */
    public void dispatch(int messageId, byte[] data) {
        // Returns before any decoding when nobody would receive the result; a null data array only
        // fails once a listener exists.
        if (listeners.isEmpty()) return;
        // Index 1 must exist before the payload length can be read from it.
        if (data.length < 2) return;
        int payloadLen = data[1] & 0xFF;
        // Example: a length byte of 8 requires at least 20 bytes, so each branch can read byte 11
        // or earlier without its own check.
        if (data.length < payloadLen + 10 + 2) return;
        switch (messageId) {
            case 0x00: {
                if (data.length < 18) break;
                // Frames whose bytes 5 and 6 are not both 1 are skipped without any callback.
                if (data[5] != 1 || data[6] != 1) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // byte 10 carries eight single-bit flags
                int stateBits = data[10];
                // Each flag is masked before shifting, so the sign extension of byte 10 cannot
                // leak in: with only bit 7 set, stateBits is -128, yet visionState is 1.
                int cust1State = (stateBits) & 0x01;
                int byodState = (stateBits & (1 << 1)) >> 1;
                int byodExists = (stateBits & (1 << 2)) >> 2;
                int rcut1State = (stateBits & (1 << 3)) >> 3;
                int radarState = (stateBits & (1 << 4)) >> 4;
                int absState = (stateBits & (1 << 5)) >> 5;
                int tofState = (stateBits & (1 << 6)) >> 6;
                int visionState = (stateBits & (1 << 7)) >> 7;
                // Read as signed bytes, so a raw 0xFF arrives as -1, unlike the two fields below,
                // which are masked to 0 to 255.
                byte dsmMode = bb.get(12);
                byte dsmTxNumber = bb.get(13);
                int flightFlags = bb.get(16) & 0xFF;
                int flightCount = bb.get(17) & 0xFF;
                FlightStatus fs = new FlightStatus();
                fs.setCust1State(cust1State);
                fs.setByodState(byodState);
                fs.setByodExists(byodExists);
                fs.setRcut1State(rcut1State);
                fs.setRadarState(radarState);
                fs.setAbsState(absState);
                fs.setTofState(tofState);
                fs.setVisionState(visionState);
                fs.setDsmMode(dsmMode);
                fs.setDsmTxNumber(dsmTxNumber);
                fs.setFlightCount(flightCount);
                fs.setFlightFlags(flightFlags);
                for (TelemetryListener l : listeners) l.onFlightStatus(fs);
                break;
            }
            case 0x01: {
                if (data.length < 26) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Unsigned 16-bit value from bytes 24 and 25, with the low byte first: bytes 0x10,
                // 0x27 give 10000.
                int soc = bb.getShort(24) & 0xFFFF;
                int temperature = 0;
                // The temperature is optional; a frame of 26 to 40 bytes reports 0.
                if (data.length >= 41) {
                    temperature = bb.get(40) & 0xFF;
                }
                for (TelemetryListener l : listeners) l.onIntPair(soc, temperature);
                break;
            }
            case 0x16: {
                if (data.length < 35) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                float altitude = bb.getFloat(10);
                int vx = bb.getShort(14) & 0xFFFF;
                int vy = bb.getShort(16) & 0xFFFF;
                byte[] c16 = new byte[16];
                // Bytes 18 to 33 are copied into a new array, so listeners holding it do not share
                // storage with the frame.
                System.arraycopy(data, 18, c16, 0, 16);
                int flightState = bb.get(34) & 0xFF;
                float finalAltitude = altitude;
                // in state 6 the same four bytes are read as an integer
                if (flightState == 0x06) {
                    // The integer is converted to a float value, so bytes encoding 1000 give an
                    // altitude of 1000.0; integers above 2^24 may lose their low digits.
                    int s = bb.getInt(10);
                    finalAltitude = s & 0xFFFFFFFF;
                }
                Attitude att = new Attitude();
                att.setAltitude(finalAltitude);
                att.setVx(vx);
                att.setVy(vy);
                att.setRawBytes(c16);
                att.setFlightState(flightState);
                for (TelemetryListener l : listeners) l.onAttitude(att);
                break;
            }
            case 0x18: {
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Byte 39 is the only field, so shorter frames produce no callback at all.
                if (data.length > 39) {
                    int switchState = bb.get(39) & 0xFF;
                    for (TelemetryListener l : listeners) l.onSwitchState(switchState);
                }
                break;
            }
            case 0x1E: {
                if (data.length < 26) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Bytes 10 to 13 are not read in this message; the three floats occupy 14 to 25.
                float n = bb.getFloat(14);
                float e = bb.getFloat(18);
                float d = bb.getFloat(22);
                for (TelemetryListener l : listeners) l.onVector3(n, e, d);
                break;
            }
            case 0x20: {
                if (data.length < 38) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Six consecutive floats span bytes 14 to 37, hence the minimum of 38.
                float s = bb.getFloat(14);
                float x = bb.getFloat(18);
                float y = bb.getFloat(22);
                float z = bb.getFloat(26);
                float pitch = bb.getFloat(30);
                float yaw = bb.getFloat(34);
                Pose pose = new Pose();
                pose.setS(s);
                pose.setX(x);
                pose.setY(y);
                pose.setZ(z);
                pose.setPitch(pitch);
                pose.setYaw(yaw);
                for (TelemetryListener l : listeners) l.onPose(pose);
                break;
            }
            case 0x21: {
                if (data.length < 26) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Three signed ints at bytes 14 to 25 are required; the fields below are read only
                // when the frame is long enough to hold them.
                int d1 = bb.getInt(14);
                int d2 = bb.getInt(18);
                int d3 = bb.getInt(22);
                int d4 = 0;
                short s1 = 0, s2 = 0;
                int s3 = 0;
                // trailing fields are optional and default to zero
                if (data.length >= 30) d4 = (bb.getInt(26));
                if (data.length >= 32) s1 = (bb.getShort(30));
                if (data.length >= 34) s2 = (bb.getShort(32));
                // The short is widened with its sign kept, so bytes 0xFF, 0xFF give -1.
                if (data.length >= 36) s3 = (bb.getShort(34));
                DeviceState ds = new DeviceState();
                ds.setD1(d1);
                ds.setD2(d2);
                ds.setD3(d3);
                ds.setD4(d4);
                ds.setS1(s1);
                ds.setS2(s2);
                ds.setS3(s3);
                for (TelemetryListener l : listeners) l.onDeviceState(ds);
                break;
            }
            case 0x1770: {
                if (data.length < 13) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                int serial = bb.get(12) & 0xFF;
                int camCount = 0, camType = 0;
                // The camera fields are read only when the frame is exactly 17 bytes; frames of 13
                // to 16 or of 18 and more bytes report 0 for both.
                if (data.length == 17) {
                    camCount = bb.get(13) & 0xFF;
                    camType = bb.get(14) & 0xFF;
                }
                for (TelemetryListener l : listeners) l.onTrimValues(serial, camCount, camType);
                break;
            }
            case 0xFD: {
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                int severity = bb.get(10) & 0xFF;
                // The text length is the payload length minus one; a length byte of 0 gives an
                // empty string. Because of the check at the top, byte 11 plus this length never
                // passes the end of the frame.
                byte[] st = new byte[Math.max(0, (data[1] & 0xFF) - 1)];
                System.arraycopy(data, 11, st, 0, st.length);
                // Decoded with the platform default charset.
                String str = new String(st);
                for (TelemetryListener l : listeners) l.onText(severity, str);
                break;
            }
            case 0x109: {
                if (data.length < 26) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                float x = bb.getFloat(14);
                float y = bb.getFloat(18);
                float z = bb.getFloat(22);
                float w = 0;
                // Like the optional fields in message 0x21, w falls back to 0 for frames of 26 to
                // 29 bytes.
                if (data.length >= 30) w = bb.getFloat(26);
                for (TelemetryListener l : listeners) l.onQuaternion(x, y, z, w);
                break;
            }
            case 0xFA5: {
                if (data.length < 40) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                float g1 = bb.getFloat(10);
                float g2 = bb.getFloat(14);
                float g3 = bb.getFloat(18);
                float g4 = bb.getFloat(22);
                float g5 = bb.getFloat(26);
                float g6 = bb.getFloat(30);
                float g7 = bb.getFloat(34);
                // The two bytes after the seven floats are passed first, as the listener's msgId
                // and itemId arguments.
                int g8 = bb.get(38) & 0xFF;
                int g9 = bb.get(39) & 0xFF;
                float[] values = new float[]{g1, g2, g3, g4, g5, g6, g7};
                for (TelemetryListener l : listeners) l.onFloatArray(g8, g9, values);
                break;
            }
            case 0x14A: {
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Only frames of exactly 170 bytes are decoded; any other length is ignored.
                if (data.length == 170) {
                    // six channels, each the average of two unsigned 16-bit values
                    ((Buffer) bb).position(78);
                    int[] adIDs = new int[6];
                    for (int i = 0; i < adIDs.length; i++) {
                        // Each channel adds two consecutive unsigned 16-bit values, starting at
                        // byte 78 and ending at byte 101, then halves the sum with integer
                        // division: 100 and 301 give 200. The sum is at most 131070, so it fits in
                        // an int.
                        adIDs[i] = (bb.getChar() & 0xFFFF) + (bb.getChar() & 0xFFFF);
                        adIDs[i] = adIDs[i] / 2;
                    }
                    ((Buffer) bb).position(166);
                    int num_ad = bb.get() & 0xFF;
                    int flag = bb.get() & 0xFF;
                    for (TelemetryListener l : listeners) l.onChannels(num_ad, adIDs, flag);
                }
                break;
            }
            case 0xFA2: {
                if (data.length < 18) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                float f1 = bb.getFloat(10);
                float f2 = bb.getFloat(14);
                for (TelemetryListener l : listeners) l.onPair(f1, f2);
                break;
            }
            case 0xF5: {
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // No length check is needed here, because the check at the top already guarantees
                // at least 12 bytes.
                int value = bb.get(11) & 0xFF;
                for (TelemetryListener l : listeners) l.onByteValue(value);
            	break;
            }
            case 0x41: {
                if (data.length < 52) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Only byte 51 is used, which is why 52 bytes are required.
                int value = bb.get(51) & 0xFF;
                for (TelemetryListener l : listeners) l.onStatusByte(value);
                break;
            }
            case 0x8D: {
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                float value = 0.0F;
                // Frames shorter than 34 bytes still notify listeners, with a value of 0.0.
                if (data.length >= 34) {
                    value = bb.getFloat(30);
                }
                for (TelemetryListener l : listeners) l.onValue(value);
                break;
            }
            case 0xF2: {
                if (data.length < 22) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Three signed ints at bytes 10 to 21; no masking, so high-bit values arrive
                // negative.
                int f1 = bb.getInt(10);
                int f2 = bb.getInt(14);
                int f3 = bb.getInt(18);
                for (TelemetryListener l : listeners) l.onIntTriple(f1, f2, f3);
                break;
            }
            case 0x232A: {
                if (data.length < 39) break;
                ByteBuffer bb = ByteBuffer.wrap(data);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                long e1 = bb.getInt(10) & 0xFFFFFFFF;         // E1 (sign-extended)
                int e2 = bb.getShort(14) & 0xFFFF;           // E2
                int e3 = bb.getShort(16) & 0xFFFF;           // E3
                int e4 = bb.getShort(18) & 0xFFFF;           // E4
                short e5 = bb.getShort(20);                   // E5 (signed)
                int e6 = bb.getShort(22) & 0xFFFF;           // E6
                // Bytes 24 and 25 are not read, and neither are bytes 34 to 37 before E11.
                int e7 = bb.getShort(26) & 0xFFFF;           // E7
                int e8 = bb.getShort(28) & 0xFFFF;           // E8
                int e9 = bb.getShort(30) & 0xFFFF;           // E9
                int e10 = bb.getShort(32) & 0xFFFF;          // E10
                int e11 = bb.get(38) & 0xFF;                  // E11

                TelemetryData td = new TelemetryData();
                td.setE1(e1);
                td.setE2(e2);
                td.setE3(e3);
                td.setE4(e4);
                td.setE5(e5);
                td.setE6(e6);
                td.setE7(e7);
                td.setE8(e8);
                td.setE9(e9);
                td.setE10(e10);
                td.setE11(e11);
                // Like every object-building branch, a new object is built for each frame, and
                // that same object is passed to all listeners.
                for (TelemetryListener l : listeners) l.onTelemetryData(td);
                break;
            }
        }
    }
}
