package com.fentarel.android.sdk.net;

/**
 * A request to the drone: a subclass fills {@link #payload} (its length in {@link #version})
 * and reads the reply from {@link #responseData}.
 */
public abstract class BaseRequest {
    protected int version;
    protected byte[] payload;
    protected byte[] responseData;

    protected abstract void prepare();

    protected abstract void beforeSend();

    protected abstract void handleResponse();

    public int getReturnCode() {
        return 0;
    }

    public int getType() {
        return 0;
    }
}
