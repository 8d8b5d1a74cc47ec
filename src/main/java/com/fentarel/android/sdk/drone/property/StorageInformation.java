/*
 * Holds storage usage figures for a drone in public fields that also have setters, and copies them
 * through a Parcel. The three short identifiers travel as ints and are narrowed back on read.
 * writeToParcel and the Parcel constructor must keep the same field order, since values are read
 * back by position.
 */
package com.fentarel.android.sdk.drone.property;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageInformation implements DroneAttribute {

    /**
     * Rebuilds instances through the protected Parcel constructor, as the Parcelable contract
     * requires.
     */
    public static final Parcelable.Creator<StorageInformation> CREATOR = new Parcelable.Creator<StorageInformation>() {
        @Override
        public StorageInformation createFromParcel(Parcel in) {
            return new StorageInformation(in);
        }

        @Override
        public StorageInformation[] newArray(int size) {
            return new StorageInformation[size];
        }
    };

    public long timestamp;
    public float total;
    public float used;
    public float remaining;
    public float reserved;
    public float capacity;

    public short storageId;
    public short storageCount;
    public short storageStatus;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public void setUsed(float used) {
        this.used = used;
    }

    public void setRemaining(float remaining) {
        this.remaining = remaining;
    }

    public void setReserved(float reserved) {
        this.reserved = reserved;
    }

    public void setCapacity(float capacity) {
        this.capacity = capacity;
    }

    public short getStorageId() {
        return storageId;
    }

    public void setStorageId(short storageId) {
        this.storageId = storageId;
    }

    public void setStorageCount(short storageCount) {
        this.storageCount = storageCount;
    }

    public short getStorageStatus() {
        return storageStatus;
    }

    public void setStorageStatus(short storageStatus) {
        this.storageStatus = storageStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeFloat(this.total);
        dest.writeFloat(this.used);
        dest.writeFloat(this.remaining);
        dest.writeFloat(this.reserved);
        dest.writeFloat(this.capacity);
        // Each short widens to int for the parcel. Because each value started as a short, the
        // (short) casts on read restore it exactly; for example, -1 stays -1.
        dest.writeInt(this.storageId);
        dest.writeInt(this.storageCount);
        dest.writeInt(this.storageStatus);
    }

    /**
     * Leaves every number at zero until the setters or fields are assigned.
     */
    public StorageInformation() {
    }

    protected StorageInformation(Parcel in) {
        this.timestamp = in.readLong();
        this.total = in.readFloat();
        this.used = in.readFloat();
        this.remaining = in.readFloat();
        this.reserved = in.readFloat();
        this.capacity = in.readFloat();
        this.storageId = (short) in.readInt();
        this.storageCount = (short) in.readInt();
        this.storageStatus = (short) in.readInt();
    }

    @Override
    public String toString() {
        // Gives a labelled summary of five fields only. For id 1, count 2, status 0, used 3.5 and
        // total 16 it yields storage_id:1 storage_count:2 storage_status:0 used:3.5 total:16.0.
        return "storage_id:"+storageId+" storage_count:"+storageCount+" storage_status:"+storageStatus+" used:"+used+" total:"+total;
    }
}
