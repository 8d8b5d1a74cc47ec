package com.fentarel.rcdronesercive;

import com.fentarel.droneservice.DroneService;
import com.fentarel.droneservice.bytes.ByteUtils;
import com.fentarel.droneservice.dispatch.Command;
import com.fentarel.droneservice.dispatch.ListenerNotifier;
import com.fentarel.droneservice.dispatch.Task;
import com.fentarel.droneservice.model.HardwareEvent;
import com.fentarel.droneservice.parse.DroneFeedback;
import com.fentarel.droneservice.protocol.Protocol;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * 解析数据，生成{@link Task}.
 */
public class DroneProtocolParser implements Protocol {

    private final boolean enabled = false;
    private WeakReference<DroneService.ServiceBinder> listenerRef;

    private ListenerNotifier<DroneFeedback> feedbackPool;
    private ListenerNotifier<HardwareEvent> parameterPool;
    private ListenerNotifier<byte[]> bytesPool;

    @Override
    public Task parse(byte[] frame, int offset, int length) {
        // Bytes at offset + 1 and offset + 4 are read, so five are needed within length.
        if (!hasBytes(frame, offset, length, 5)) {
            return null;
        }
        int magicField = frame[offset + 1];
        // Masked to 0..255; unmasked, byte 0x80 would be -128 and no case would match.
        final int cmdId = frame[offset + 4] & 0xff;
        boolean validField = (magicField == 0x13 || magicField == 0x15);

        if (!validField) {
            return null;
        }

        switch (cmdId) {
            case 0x80:
                return parseFeedback(frame, offset, length);
            case 0x81:
                return parseParameter(frame, offset, length);
            case 0x82:
                return parseRawData(frame, offset, length);
        }

        // Unknown command ids still yield a task whose value holds the frame length.
        return new RawFrame(cmdId, frame, offset, length);
    }

    @Override
    public byte[] encode(Command msg) {
        byte[] payload = msg != null ? msg.getPayload() : null;
        // Never null: a null command or payload encodes as an empty array.
        return payload != null ? payload : new byte[0];
    }

    @Override
    public void setListener(DroneService.ServiceBinder listener) {
        // The binder is only weakly held, so get() may return null once it is collected.
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public int getVersion() {
        return 1108;
    }

    private static boolean hasBytes(byte[] frames, int offset, int length, int count) {
        return frames != null && offset >= 0 && frames.length - offset >= length && length >= count;
    }

    private Task parseFeedback(byte[] frames, int offset, int length) {
        // The last field read is at offset + 38, so 39 bytes are needed.
        if (!hasBytes(frames, offset, length, 39)) {
            return null;
        }
        if (feedbackPool == null) {
            DroneService.ServiceBinder listener = listenerRef != null ? listenerRef.get() : null;
            if (listener == null) {
                return null;
            }
            feedbackPool = new ListenerNotifier<>(34, new DroneFeedback(), listener);
        }

        DroneFeedback fb = feedbackPool.getValue();
        // Raw integers scaled by 1e-7, e.g. 473977420 gives about 47.39774.
        fb.latitude = ByteUtils.readInt(Arrays.copyOfRange(frames, offset + 4, offset + 8), false) * 1e-7F;
        fb.longitude = ByteUtils.readInt(Arrays.copyOfRange(frames, offset + 8, offset + 12), false) * 1e-7F;
        fb.altitude = ByteUtils.readInt(Arrays.copyOfRange(frames, offset + 12, offset + 16), false) * .01F;

        float vx = ByteUtils.readShort(Arrays.copyOfRange(frames, offset + 16, offset + 18), false) * .01F;
        float vy = ByteUtils.readShort(Arrays.copyOfRange(frames, offset + 18, offset + 20), false) * .01F;
        float vz = ByteUtils.readShort(Arrays.copyOfRange(frames, offset + 20, offset + 22), false) * .01F;

        // Sum of horizontal squares, e.g. vx 3 and vy 4 give horizontal speed 5; speed adds vz.
        float VXY = vx * vx + vy * vy;
        fb.speed = (float) Math.sqrt(vz * vz + VXY);
        fb.vSpeed = vz;
        fb.hSpeed = (float) Math.sqrt(VXY);
        // Byte 22 packs bit 7 as GPS use, bits 6-5 as fix type (0..3) and bits 4-0 as satellites
        // (0..31); 0xAC gives true, 1, 12.
        fb.gpsUsed = ((frames[offset + 22] & 0x80) >> 7) > 0;
        fb.fixType = (frames[offset + 22] & 0x60) >> 5;
        fb.satellitesNum = frames[offset + 22] & 0x1f;
        // 0.1 steps above 5, e.g. raw 120 gives 17.0.
        fb.voltage = ((frames[offset + 23] & 0xff) * .1f) + 5.0f;
        fb.current = (frames[offset + 24] & 0xff) * .5f;
        fb.roll = ByteUtils.readShort(Arrays.copyOfRange(frames, offset + 25, offset + 27), false) * .01f;
        fb.pitch = ByteUtils.readShort(Arrays.copyOfRange(frames, offset + 27, offset + 29), false) * .01f;
        fb.yaw = ByteUtils.readShort(Arrays.copyOfRange(frames, offset + 29, offset + 31), false) * .01f;
        fb.imuStatus = frames[offset + 31] & 0xff;
        fb.baroStatus = frames[offset + 32] & 0xff;
        fb.pressCompassStatus = frames[offset + 33] & 0xff;
        fb.fMode = frames[offset + 34] & 0xff & 0x7f;
        fb.errorFlags = frames[offset + 35] & 0xff;
        fb.gimbalStatus = frames[offset + 36] & 0xff;
        fb.accuracy = (frames[offset + 37] & 0xff) * 0.05f;
        // Not masked, so this keeps the signed range -128..127.
        fb.rawStatus = frames[offset + 38];

        return feedbackPool;
    }

    private Task parseRawData(byte[] frames, int offset, int length) {
        if (!hasBytes(frames, offset, length, 4)) {
            return null;
        }
        if (bytesPool == null) {
            DroneService.ServiceBinder listener = listenerRef != null ? listenerRef.get() : null;
            // Without a live listener no pool is made and the frame is dropped; the next frame
            // retries.
            if (listener == null) {
                return null;
            }
            bytesPool = new ListenerNotifier<>(50, null, listener);
        }

        // Drops two bytes after offset and the last two of the frame; the 4-byte minimum keeps the
        // range non-negative, empty at exactly four bytes.
        byte[] data = Arrays.copyOfRange(frames, offset + 2, offset + length - 2);
        bytesPool.setValue(data);

        return bytesPool;
    }

    private Task parseParameter(byte[] frames, int offset, int length) {
        if (!hasBytes(frames, offset, length, 8)) {
            return null;
        }
        if (parameterPool == null) {
            DroneService.ServiceBinder listener = listenerRef != null ? listenerRef.get() : null;
            if (listener == null) {
                return null;
            }
            parameterPool = new ListenerNotifier<>(18, new HardwareEvent(), listener);
        }

        HardwareEvent parameter = parameterPool.getValue();
        parameter.setHwId(frames[offset + 6] & 0xff);
        parameter.setValue(frames[offset + 7] & 0xff);
        return parameterPool;
    }
}
