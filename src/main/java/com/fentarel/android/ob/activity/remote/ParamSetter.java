package com.fentarel.android.ob.activity.remote;

/**
 * Receives the replies FlightParamController gets for the geofence and altitude requests (each
 * with the reply's result code) and hands it the fence values it sends.
 */
public interface ParamSetter {

    void onStatusResult(int resultCode);

    void onFenceSet(int resultCode, float value);

    void onConnectionModeChanged(int mode);

    void onAltitudeSet(int resultCode, float value);

    void onMaxAltitudeRead(int resultCode, float value);

    int getFenceRadius();

    float getCenterLat();

    float getCenterLon();

    float getFenceHeight();
}
