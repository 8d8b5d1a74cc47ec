/*
 * Carries one snapshot of drone logging and link state as a Parcelable, so it can be passed
 * between Android components. Plain fields are filled through setters. The packed state word and
 * the 15-byte sensor array are only decoded when read, by the bit-test and index getters.
 * writeToParcel and the Parcel constructor must list every field in the same order and at the same
 * width, because a Parcel is read back by position.
 */
package com.fentarel.android.sdk.drone.property;

import android.os.Parcel;
import android.os.Parcelable;

public class LoggingData implements DroneAttribute {

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the protected
     * constructor, and newArray only allocates a null-filled array.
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

    /*
     * Sensor and positioning state carried further on in the same payload (this app's reading of
     * it): flag bits of the 24-bit word at payload offset 11 besides recording (0x04) and failsafe
     * (0x08): 0x01 GPS mode, 0x02 IPS mode, 0x10 GPS position, 0x20 IPS position, 0x40 valid;
     * and the bytes at payload offsets 25-33 (GPS, barometer, speed sensor, IMU 1, IMU 2, compass,
     * magnetometer, position state, control type) and 38-43 (manual state, IPS flow state, manual
     * flow state, gimbal pitch state, gimbal pitch mode, sub-mode).
     */
    private int stateFlags;
    /**
     * Starts at 15 bytes so every getter index from 0 to 14 is in range before any payload
     * arrives. The Parcel constructor reads into this existing array, so a parcelled array must be
     * exactly 15 bytes long for readByteArray to accept it.
     */
    private byte[] sensorStates = new byte[15];

    public LoggingData() {
    }

    /**
     * Stores the raw word with no decoding. For example, 0x51 makes isGpsMode, hasGpsPosition and
     * isValid true, and isIpsMode and hasIpsPosition false. Bits 0x04 and 0x08 have no accessor
     * here, and recording is kept in its own field.
     */
    public void setStateFlags(int stateFlags) {
        this.stateFlags = stateFlags;
    }

    /**
     * Keeps the given array itself, not a copy. It must hold at least 15 bytes or the sensor
     * getters throw ArrayIndexOutOfBoundsException, and exactly 15 to survive a parcel round trip.
     */
    public void setSensorStates(byte[] sensorStates) {
        this.sensorStates = sensorStates;
    }

    /**
     * Each mode and position test masks a single bit, so several can be true at once.
     */
    public boolean isGpsMode() {
        return (stateFlags & 0x01) != 0;
    }

    public boolean isIpsMode() {
        return (stateFlags & 0x02) != 0;
    }

    public boolean hasGpsPosition() {
        return (stateFlags & 0x10) != 0;
    }

    public boolean hasIpsPosition() {
        return (stateFlags & 0x20) != 0;
    }

    public boolean isValid() {
        return (stateFlags & 0x40) != 0;
    }

    /**
     * Sensor getters return raw signed bytes at fixed indexes. A payload byte above 127 reads back
     * negative, so mask it with 0xFF to get the unsigned value.
     */
    public byte getGpsStatus() {
        return sensorStates[0];
    }

    public byte getBarometerStatus() {
        return sensorStates[1];
    }

    public byte getSpeederStatus() {
        return sensorStates[2];
    }

    public byte getImu1Status() {
        return sensorStates[3];
    }

    public byte getImu2Status() {
        return sensorStates[4];
    }

    public byte getCompassStatus() {
        return sensorStates[5];
    }

    public byte getMagStatus() {
        return sensorStates[6];
    }

    public byte getPositionState() {
        return sensorStates[7];
    }

    public byte getControlType() {
        return sensorStates[8];
    }

    public byte getManualState() {
        return sensorStates[9];
    }

    public byte getIpsFlowState() {
        return sensorStates[10];
    }

    public byte getManualFlowState() {
        return sensorStates[11];
    }

    public byte getGimbalPitchState() {
        return sensorStates[12];
    }

    public byte getGimbalPitchMode() {
        return sensorStates[13];
    }

    public byte getSubMode() {
        return sensorStates[14];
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
        // Booleans go out as one byte each, 1 or 0. The order of writes here is the layout that
        // the Parcel constructor repeats field by field.
        dest.writeFloat(signalStrength);
        dest.writeByte((byte) (recording ? 0x01 : 0x00));
        dest.writeByte((byte) (connected ? 0x01 : 0x00));
        dest.writeByte(channel);
        dest.writeByte(mode);
        dest.writeByte(level);
        dest.writeByte(status);
        dest.writeByte(priority);
        // The parameter named flags shadows the field, so this. is what selects the stored byte.
        dest.writeByte(this.flags);
        dest.writeFloat(threshold);
        dest.writeByte(sequence);
        dest.writeByte(count);
        dest.writeByte(index);
        dest.writeByte(limit);
        // The state word is written as a full int, and the sensor array with a length prefix that
        // readByteArray checks on the way back.
        dest.writeInt(stateFlags);
        dest.writeByteArray(sensorStates);
    }

    protected LoggingData(Parcel in) {
        signalStrength = in.readFloat();
        // Any nonzero byte reads as true, matching the 1/0 encoding used in writeToParcel.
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
        stateFlags = in.readInt();
        in.readByteArray(sensorStates);
    }
}
