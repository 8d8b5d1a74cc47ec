package com.fentarel.android.sdk.drone.property;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mutable holder of logging state that crosses component or process boundaries as a Parcel.
 */
public class LoggingData implements DroneAttribute {

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<LoggingData> CREATOR = new Parcelable.Creator<LoggingData>() {
        @Override
        public LoggingData createFromParcel(Parcel in) {
            return new LoggingData(in);
        }

        @Override
        public LoggingData[] newArray(int size) {
            return new LoggingData[size];
        }
    };

    private float signalStrength;
    private boolean recording;
    private boolean connected;
    private byte channel;
    private byte mode;
    private byte level;
    private byte status;
    private byte priority;
    private byte flags;
    private float threshold;

    private byte sequence;
    private byte count;
    private byte index;
    private byte limit;

    public LoggingData() {
    }

    public float getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(float signalStrength) {
        this.signalStrength = signalStrength;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public byte getChannel() {
        return channel;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public byte getSequence() {
        return sequence;
    }

    public void setSequence(byte sequence) {
        this.sequence = sequence;
    }

    public byte getCount() {
        return count;
    }

    public void setCount(byte count) {
        this.count = count;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public byte getLimit() {
        return limit;
    }

    public void setLimit(byte limit) {
        this.limit = limit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(signalStrength);
        // Each boolean is written as one byte, 1 or 0.
        dest.writeByte((byte) (recording ? 0x01 : 0x00));
        dest.writeByte((byte) (connected ? 0x01 : 0x00));
        dest.writeByte(channel);
        dest.writeByte(mode);
        dest.writeByte(level);
        dest.writeByte(status);
        dest.writeByte(priority);
        // this. is required because the flags parameter of this method shadows the field.
        dest.writeByte(this.flags);
        dest.writeFloat(threshold);
        dest.writeByte(sequence);
        dest.writeByte(count);
        dest.writeByte(index);
        dest.writeByte(limit);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must go at the same position
     * in both.
     */
    protected LoggingData(Parcel in) {
        signalStrength = in.readFloat();
        // Any nonzero byte reads as true.
        recording = in.readByte() != 0x00;
        connected = in.readByte() != 0x00;
        channel = in.readByte();
        mode = in.readByte();
        level = in.readByte();
        status = in.readByte();
        priority = in.readByte();
        flags = in.readByte();
        threshold = in.readFloat();
        sequence = in.readByte();
        count = in.readByte();
        index = in.readByte();
        limit = in.readByte();
    }
}
