/*
 * Reads and writes the EKF2_AID_MASK parameter on the connected device and reports whether its bit
 * 0 is set. Requests go out through RequestRouter with a Message from EkfHandler. Replies arrive
 * on the main looper, where each is matched to the request that sent it and cached in aidMask. A
 * write changes only bit 0 of the cached mask; when no mask is cached yet, a query runs first and
 * an AidCallback carries the write on. Connection changes clear the cache or read it again.
 */
package com.fentarel.android.ob.activity.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.activity.connection.ConnectionAwarePresenter;
import com.fentarel.android.sdk.command.DeviceNameRequest;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.net.RequestRouter;

public class EkfAidController extends
        ConnectionAwarePresenter<ParamCallback> {

    private EkfHandler handler;
    private DeviceNameRequest aidMaskGet;
    private DeviceNameRequest aidMaskQuery;
    private ParamSetRequest aidMaskSet;
    /**
     * Last mask confirmed by the device. -1 means unknown, and it makes setAidEnabled query the
     * device before writing.
     */
    private int aidMask = -1;
    /**
     * Mask most recently sent. It becomes aidMask only when the write reply carries code 200.
     */
    private int pendingAidMask = -1;

    public EkfAidController(ParamCallback listener) { super(listener); }

    @Override
    protected void setup() {
        // Bound to the main looper, so every reply and listener callback runs on the main thread.
        handler = new EkfHandler(Looper.getMainLooper());
    }

    public void initialize() {
        aidMaskGet = new DeviceNameRequest("EKF2_AID_MASK");
        RequestRouter.dispatch(MyApplication.getInstance(),
                aidMaskGet, handler.obtainMessage(1));
    }

    /**
     * With no cached mask, the write waits for a fresh read, so the other bits come from the
     * device instead of from -1.
     */
    public void setAidEnabled(boolean enabled) {
        if (aidMask == -1) {
            queryAidMask(new AidCallback() {
                @Override
                public void onMaskReceived(int currentMask) {
                    int newMask = enabled ? currentMask | 1 : currentMask & ~1;
                    pendingAidMask = newMask;
                    aidMaskSet = new ParamSetRequest(newMask,
                            "EKF2_AID_MASK", 9);
                    RequestRouter.dispatch(MyApplication.getInstance(),
                            aidMaskSet, handler.obtainMessage(2));
                }
                @Override
                public void onMaskError(int code) {
                    // The read failed, so nothing is written and the listener gets the query's
                    // error code with the cached mask.
                    listener.onAidMaskWritten(code, hasAidBit(aidMask));
                }
            });
        } else {
            // Keeps every other bit and changes only bit 0. For example, a cached 6 becomes 7 when
            // enabling, and 7 becomes 6 when disabling.
            int newMask = enabled ? aidMask | 1 : aidMask & ~1;
            pendingAidMask = newMask;
            aidMaskSet = new ParamSetRequest(newMask, "EKF2_AID_MASK", 9);
            RequestRouter.dispatch(MyApplication.getInstance(), aidMaskSet, handler.obtainMessage(2));
        }
    }

    private void queryAidMask(AidCallback callback) {
        aidMaskQuery = new DeviceNameRequest("EKF2_AID_MASK");
        RequestRouter.dispatch(MyApplication.getInstance(),
                aidMaskQuery, handler.obtainMessage(3, callback));
    }

    @Override
    protected void onStateChanged(int state) {
        // Guards calls that arrive before setup or after release, when there is no handler.
        if (handler == null) return;

        switch (state) {
            case 0:
                // Forgets the mask, so a write made while disconnected reads it again first.
                aidMask = -1;
                break;
            case 1:
            case 2:
                // States 1 and 2 both read the mask from the device again.
                initialize();
                break;
        }
    }

    @Override
    public void release() {
        super.release();
        // Drops queued replies so none reach the listener after release.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private boolean hasAidBit(int mask) { return (mask & 1) == 1; }

    @Override
    protected boolean usesReceiver() { return true; }

    @Override
    protected boolean usesListener() { return false; }

    private class EkfHandler extends Handler {
        private EkfHandler(Looper loop) { super(loop); }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener == null) return;
            // Bundle.getInt yields 0 when the reply carries no result code; 200 is the success
            // code used throughout.
            int resultCode = msg.getData().getInt("resultCode");
            switch (msg.what) {
                case 1: {
                    // The reply is compared by reference with the message the current request
                    // holds, so a reply tied to another request object is ignored.
                    if (msg == aidMaskGet.getMessage()) {
                        int maskVal = aidMaskGet.getIntValue();
                        // On failure the cached mask stays as it was, and the listener is told
                        // that mask's bit.
                        if (resultCode == 200) aidMask = maskVal;
                        listener.onAidMaskRead(resultCode, hasAidBit(aidMask));
                    }
                }
                break;
                case 2: {
                    if (msg == aidMaskSet.getMessage()) {
                        // The mask sent in the write is taken as the new mask value.
                        int maskVal = pendingAidMask;
                        if (resultCode == 200) aidMask = maskVal;
                        listener.onAidMaskWritten(resultCode, hasAidBit(aidMask));
                    }
                }
                break;
                case 3: {
                    if (msg == aidMaskQuery.getMessage()) {
                        int maskVal = aidMaskQuery.getIntValue();
                        Object obj = msg.obj;
                        // msg.obj is the AidCallback attached in queryAidMask.
                        if (obj != null && obj instanceof AidCallback) {
                            AidCallback cb = (AidCallback) obj;
                            if(resultCode != 200) {
                                cb.onMaskError(resultCode);
                            } else {
                                aidMask = maskVal;
                                cb.onMaskReceived(aidMask);
                            }
                        }
                    }
                }
            }
        }
    }

    private interface AidCallback {
        void onMaskReceived(int mask);
        void onMaskError(int code);
    }
}
