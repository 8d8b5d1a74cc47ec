/*
 * Holds a flat set of numeric readings, flags and status codes as public fields and carries them
 * across processes as an Android Parcelable. writeToParcel and the Parcel constructor must stay in
 * lockstep, because both walk the same fields with the same types in the same order. Adding or
 * moving a field means changing both at the same position. Booleans travel as single bytes, and
 * CREATOR rebuilds the object on the receiving side.
 */
package com.fentarel.droneservice.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class DroneFeedback implements Parcelable {

	public int fskRssi;

	public float voltage;

	public float current;

	public float altitude;
	
	public float latitude;

	public float longitude;

	public float gpsHeading;
	public boolean gpsUsed;
	public int fixType;

	public int satellitesNum;

	public float roll;
	public float yaw;
	public float pitch;

	public int motorStatus;
	public int imuStatus;
	public int gpsStatus;
	public int cgpsStatus;
	public int pressCompassStatus;

	public int fMode;
	public boolean gpsPosUsed;
	public int vehicleType;

	public int errorFlags;

	public float gyroRate;

	public float vSpeed; // vertical speed

	public float hSpeed; // horizontal speed

	public float speed; // vertical and horizontal speed together

	public int baroStatus;

	public int gimbalStatus;

	public float accuracy;

	public int rawStatus;

	/**
	 * Builds a debug text of the fields. speed, baroStatus, gimbalStatus, accuracy and rawStatus
	 * are not included, so they never appear in this output.
	 */
	public String toString() {
		return "DroneFeedback{" +
                "fskRssi=" + fskRssi +
                ", voltage=" + voltage +
                ", current=" + current +
                ", altitude=" + altitude +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                "" + gpsHeading +
                ", gpsUsed=" + gpsUsed +
                ", fixType=" + fixType +
                ", satellitesNum=" + satellitesNum +
                ", roll=" + roll +
                "" + yaw +
                ", pitch=" + pitch +
                ", motorStatus=" + motorStatus +
                ", imuStatus=" + imuStatus +
                ", gpsStatus=" + gpsStatus +
                ", cgpsStatus=" + cgpsStatus +
                ", pressCompassStatus=" + pressCompassStatus +
                ", fMode=" + fMode +
                ", gpsPosUsed=" + gpsPosUsed +
                ", vehicleType=" + vehicleType +
                ", errorFlags=" + errorFlags +
                "" + gyroRate +
                ", vSpeed=" + vSpeed +
                ", hSpeed=" + hSpeed +
                '}';

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in a fixed sequence with no tags or count. The reader recovers them only
	 * by reading the same types in the same order, and any mismatch shifts every later value
	 * without an error.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.fskRssi);
		dest.writeFloat(this.voltage);
		dest.writeFloat(this.current);
		dest.writeFloat(this.altitude);
		dest.writeFloat(this.latitude);
		dest.writeFloat(this.longitude);
		dest.writeFloat(this.gpsHeading);
		// A boolean takes one byte, 1 for true and 0 for false.
		dest.writeByte((byte) (this.gpsUsed ? 1 : 0));
		dest.writeInt(this.fixType);
		dest.writeInt(this.satellitesNum);
		dest.writeFloat(this.roll);
		dest.writeFloat(this.yaw);
		dest.writeFloat(this.pitch);
		dest.writeInt(this.motorStatus);
		dest.writeInt(this.imuStatus);
		dest.writeInt(this.gpsStatus);
		dest.writeInt(this.cgpsStatus);
		dest.writeInt(this.pressCompassStatus);
		dest.writeInt(this.fMode);
		dest.writeByte((byte) (this.gpsPosUsed ? 1 : 0));
		dest.writeInt(this.vehicleType);
		dest.writeInt(this.errorFlags);
		dest.writeFloat(this.gyroRate);
		dest.writeFloat(this.vSpeed);
		dest.writeFloat(this.hSpeed);
		dest.writeFloat(this.speed);
		dest.writeInt(this.baroStatus);
		dest.writeInt(this.gimbalStatus);
		dest.writeFloat(this.accuracy);
		dest.writeInt(this.rawStatus);
	}

	/**
	 * Leaves every field at its Java default of zero or false.
	 */
	public DroneFeedback() {
	}

	public DroneFeedback(Parcel p) {
		this.fskRssi = p.readInt();
		this.voltage = p.readFloat();
		this.current = p.readFloat();
		this.altitude = p.readFloat();
		this.latitude = p.readFloat();
		this.longitude = p.readFloat();
		this.gpsHeading = p.readFloat();
		// Any nonzero byte reads as true, not only 1.
		this.gpsUsed = p.readByte() !=0 ;
		
		this.fixType = p.readInt();
		this.satellitesNum = p.readInt();

		this.roll = p.readFloat();
		this.yaw = p.readFloat();
		this.pitch = p.readFloat();
		
		this.motorStatus = p.readInt();
		this.imuStatus = p.readInt();
		this.gpsStatus = p.readInt();
		this.cgpsStatus = p.readInt();
		this.pressCompassStatus = p.readInt();
		this.fMode = p.readInt();
		this.gpsPosUsed = p.readByte() != 0;
		this.vehicleType = p.readInt();
		this.errorFlags = p.readInt();
		this.gyroRate = p.readFloat();
		this.vSpeed = p.readFloat();
		this.hSpeed = p.readFloat();
		// speed sits between hSpeed and baroStatus here, exactly matching its place in
		// writeToParcel.
		this.speed = p.readFloat();
		this.baroStatus = p.readInt();
		this.gimbalStatus = p.readInt();
		this.accuracy = p.readFloat();
		this.rawStatus = p.readInt();

	}

	/**
	 * Android calls this to rebuild instances from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<DroneFeedback> CREATOR = new Parcelable.Creator<DroneFeedback>() {
		public DroneFeedback createFromParcel(Parcel in) {
			return new DroneFeedback(in);
		}

		public DroneFeedback[] newArray(int size) {
			return new DroneFeedback[size];
		}
	};
}
