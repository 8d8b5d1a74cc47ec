/*
 * Carries one mission update of five ints and two booleans across processes as a Parcelable. All
 * seven values are written as ints in declaration order, and the Parcel constructor reads them
 * back in that same order.
 */
package com.fentarel.droneservice.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class MissionFeedback implements Parcelable {

	public int actionType;
	public int missionStatus;
	public int value;
	public boolean isFlying;
	public boolean isLock;
	public int panAngle;
	public int tiltAngle;
	
	public MissionFeedback() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.actionType);
		dest.writeInt(this.missionStatus);
		dest.writeInt(this.value);
		// Booleans are encoded as a full int of 1 or 0 here, unlike the single byte used in
		// DroneFeedback.
		dest.writeInt(this.isFlying ? 1 : 0);
		dest.writeInt(this.isLock ? 1 : 0);
		dest.writeInt(this.panAngle);
		dest.writeInt(this.tiltAngle);
	}

	public MissionFeedback(Parcel p) {
		this.actionType = p.readInt();
		this.missionStatus = p.readInt();
		this.value = p.readInt();
		// Only the exact value 1 reads as true; any other int, including 2, reads as false.
		this.isFlying = p.readInt() == 1;
		this.isLock = p.readInt() == 1;
		this.panAngle = p.readInt();
		this.tiltAngle = p.readInt();
	}

	@Override
	public String toString() {
		return "MissionFeedback{" +
				"actionType=" + actionType +
				", missionStatus=" + missionStatus +
				", value=" + value +
				", isFlying=" + isFlying +
				", isLock=" + isLock +
				", panAngle=" + panAngle +
				", tiltAngle=" + tiltAngle +
				'}';
	}

	/**
	 * createFromParcel and newArray delegate to the helper methods readFromParcel and createArray,
	 * which do the actual construction.
	 */
	public static final Creator<MissionFeedback> CREATOR = new Creator<MissionFeedback>() {
		@Override
		public MissionFeedback[] newArray(int size) {
			return createArray(size);
		}

		@Override
		public MissionFeedback createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public MissionFeedback readFromParcel(Parcel in) {
			return new MissionFeedback(in);
		}

		public MissionFeedback[] createArray(int size) {
			return new MissionFeedback[size];
		}
	};
}
