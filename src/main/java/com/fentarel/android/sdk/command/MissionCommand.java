package com.fentarel.android.sdk.command;

import com.fentarel.android.sdk.net.FrameRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MissionCommand extends FrameRequest {

    private long timestamp;
    private int frameId;
    private int sourceId;
    private int targetId;
    private int mode;
    private int flags2;
    private int channel13;
    private int valueA;
    private int valueB;
    private int count;
    private int level;
    private int extra;

    /**
     * In this short form, mode and extra default to 0xFF, count to 3, and flags2 and channel13 to
     * 0.
     */
    public MissionCommand(long timestamp, int frameId, int sourceId, int targetId,
                          int valueA, int valueB, int level) {
        this.timestamp = timestamp;
        this.frameId = frameId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.mode = 0xFF;
        this.flags2 = 0;
        this.channel13 = 0;
        this.valueA = valueA;
        this.valueB = valueB;
        this.count = 3;
        this.level = level;
        this.extra = 0xFF;
    }

    /**
     * Values are not range-checked here. beforeSend narrows them, so only the low 16 or 8 bits of
     * the short and byte fields are sent.
     */
    public MissionCommand(long timestamp, int frameId, int sourceId, int targetId, int mode, int flags2, int channel13, int valueA, int valueB, int count, int level, int extra) {
        this.timestamp = timestamp;
        this.frameId = frameId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.mode = mode;
        this.flags2 = flags2;
        this.channel13 = channel13;
        this.valueA = valueA;
        this.valueB = valueB;
        this.count = count;
        this.level = level;
        this.extra = extra;
    }

    @Override
    protected void prepare() {
        // The payload is 44 bytes, and the last write is the byte at offset 43.
        version = 44;
    }

    @Override
    protected void beforeSend() {
        payload = new byte[version];
        payload[0] = 0x23;
        payload[1] = subType;
        payload[2] = priority;
        payload[4] = (byte) 0xFF;
        payload[5] = 0x0;

        ByteBuffer wrapper = ByteBuffer.wrap(payload);
        wrapper.order(ByteOrder.LITTLE_ENDIAN);

        // The long fills bytes 9–16, and the ints follow at 17, 21, 25 and 29, ending at 32.
        wrapper.putLong(9, timestamp);
        wrapper.putInt(17, frameId);
        wrapper.putInt(21, sourceId);
        wrapper.putInt(25, targetId);

        wrapper.putInt(29, mode);

        // These casts keep only the low 16 bits; e.g. 70000 is sent as 4464.
        wrapper.putShort(33, (short) flags2);
        wrapper.putShort(35, (short) channel13);

        wrapper.putShort(37, (short) valueA);
        wrapper.putShort(39, (short) valueB);

        // These casts keep only the low 8 bits; e.g. 300 is sent as 44.
        wrapper.put(41, (byte) count);
        wrapper.put(42, (byte) level);
        wrapper.put(43, (byte) extra);
    }

    @Override
    protected void onSuccess() {
        protocolVersion = 0x7C;
    }

    @Override
    protected void buildRequest() {
        destinationId = 0x57;
    }

    @Override
    protected void parseResponse() {

    }

    @Override
    protected void onFailure() {
        enabled = false;
    }

    @Override
    protected void handleResponse() {

    }

}
