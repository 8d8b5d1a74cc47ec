/*
 * Carries a switch event of three ints between processes as a Parcelable. writeToParcel sends
 * switchId, switchState and switchMode in that order, and the Parcel constructor reads them back
 * in the same order.
 */
package com.fentarel.droneservice.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class SwitchChanged implements Parcelable {
	public int switchId;
	public int switchState;
	public int switchMode;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.switchId);
		dest.writeInt(this.switchState);
		dest.writeInt(this.switchMode);
	}

	public SwitchChanged(Parcel p) {
		this.switchId = p.readInt();
		this.switchState = p.readInt();
		this.switchMode = p.readInt();
	}

	/**
	 * Leaves all three fields at zero until the caller sets them.
	 */
	public SwitchChanged() {
	}
	
	public static final Parcelable.Creator<SwitchChanged> CREATOR = new Parcelable.Creator<SwitchChanged>() {
		public SwitchChanged createFromParcel(Parcel in) {
			return new SwitchChanged(in);
		}

		public SwitchChanged[] newArray(int size) {
			return new SwitchChanged[size];
		}
	};;
}
