package com.fentarel.android.sdk.net;

/** Takes received bytes in. */
public interface ReceiveCallback {
    void onData(byte[] data, int offset, int length);
}
