package com.fentarel.android.sdk.net;

/** Carries finished MAVLink frames over another transport (the USB link to the controller). */
public interface PacketSender {
    void send(int portId, byte[] data);

    int getSourceId();
}
