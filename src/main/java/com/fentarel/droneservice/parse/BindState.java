/*
 * Carries a single int state across processes as an Android Parcelable. writeToParcel and the
 * Parcel constructor write and read that one int, and CREATOR is the entry point Android uses to
 * rebuild instances.
 */
package com.fentarel.droneservice.parse;

import android.os.Parcel;
import android.os.Parcelable;

public class BindState implements Parcelable {
	/**
	 * Stays 0 when the no-arg constructor is used.
	 */
	public int state = 0;

	public BindState() {
	}

	public BindState(Parcel p) {
		this.state = p.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.state);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<BindState> CREATOR = new Parcelable.Creator<BindState>() {
		public BindState createFromParcel(Parcel in) {
			return new BindState(in);
		}

		public BindState[] newArray(int size) {
			return new BindState[size];
		}
	};
}
