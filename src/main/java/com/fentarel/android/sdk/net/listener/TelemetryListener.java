package com.fentarel.android.sdk.net.listener;

import com.fentarel.android.sdk.net.listener.model.Attitude;
import com.fentarel.android.sdk.net.listener.model.DeviceState;
import com.fentarel.android.sdk.net.listener.model.FlightStatus;
import com.fentarel.android.sdk.net.listener.model.Pose;
import com.fentarel.android.sdk.net.listener.model.TelemetryData;

/**
 * Base class with empty default callbacks, so a subclass overrides only the messages it needs.
 * They are called synchronously on the thread that runs dispatch. Message numbers in these
 * comments are the decimal form of the dispatcher's hex ids, e.g. 141 is 0x8D and 9002 is 0x232A.
 */
public abstract class TelemetryListener {
    /** Single float value (message 141). */
    public void onValue(float value) {}
    /** Two floats (message 4002). */
    public void onPair(float a, float b) {}
    /** Three floats (message 30). */
    public void onVector3(float a, float b, float c) {}
    /** Four floats (message 265). */
    public void onQuaternion(float a, float b, float c, float d) {}
    /** Single unsigned byte (message 245). */
    public void onByteValue(int value) {}
    /** Two int values (message 1). */
    public void onIntPair(int a, int b) {}
    /** Three int values (message 242). */
    public void onIntTriple(int a, int b, int c) {}
    /** Two unsigned bytes and seven floats (message 4005). */
    public void onFloatArray(int msgId, int itemId, float[] values) {}
    /** Unsigned byte and text (message 253). */
    public void onText(int severity, String text) {}
    /** Averaged channel values (message 330). */
    public void onChannels(int channelCount, int[] channelValues, int channelType) {}
    /** Message 9002. */
    public void onTelemetryData(TelemetryData data) {}
    /** Message 33. */
    public void onDeviceState(DeviceState state) {}
    /** Message 0. */
    public void onFlightStatus(FlightStatus status) {}
    /** Message 32. */
    public void onPose(Pose pose) {}
    /** Message 22. */
    public void onAttitude(Attitude attitude) {}
	/** Three unsigned bytes (message 6000). */
	public void onTrimValues(int first, int second, int third) { }
	/** Single unsigned byte (message 24). */
	public void onSwitchState(int state) {}
    /** Single unsigned byte (message 65). */
    public void onStatusByte(int value) {}
}
