/*
 * Marks drone property types, requiring each one to be an Android Parcelable.
 */
package com.fentarel.android.sdk.drone.property;

import android.os.Parcelable;

public interface DroneAttribute extends Parcelable {}
