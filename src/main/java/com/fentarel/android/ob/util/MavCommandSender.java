/*
 * Sends a chain of FrameRequest objects one at a time and reports the chain's outcome to one
 * ResultCallback. sendNext dispatches the head of the list under a new id. It records the request
 * and its callback by that id in pendingRequests, and the rest of the list by request in
 * pendingQueues. resultHandler runs on the main thread and looks up both records from the reply's
 * id. It then either sends the next request or calls the callback.
 */
package com.fentarel.android.ob.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.util.Pair;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.sdk.net.FrameRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MavCommandSender {

    private static MavCommandSender instance;

    private MavCommandSender() {
    }

    public static MavCommandSender getInstance() {
        if (instance == null) {
            instance = new MavCommandSender();
        }
        return instance;
    }

    private int requestId = 0;
    private SparseArrayCompat<Pair<FrameRequest, ResultCallback>> pendingRequests = new SparseArrayCompat<>();
    private HashMap<FrameRequest, ArrayList<FrameRequest>> pendingQueues = new HashMap<>();

    private Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 200 means the exchange itself worked; the request's own exec result is then checked,
            // where 0 means success.
            int code = msg.getData().getInt("resultCode");
            boolean isRequestExist;

            synchronized (MavCommandSender.this) {
                isRequestExist = pendingRequests.indexOfKey(msg.what) > -1;
            }

            if (isRequestExist) {
                Pair<FrameRequest, ResultCallback> pair = pendingRequests.get(msg.what);
                if (pair == null) {
                    return;
                }

                ArrayList<FrameRequest> nextRequests;
                synchronized (MavCommandSender.this) {
                    // Both records are dropped before any callback, so a repeated reply for this
                    // id fails the existence check above.
                    pendingRequests.remove(msg.what);
                    nextRequests = pendingQueues.remove(pair.first);
                    if (nextRequests == null) {
                        return;
                    }
                }

                if (code == 200) {// 通讯正常
                    FrameRequest request = pair.first;
                    int execResult = request.getExecResult();
                    if (execResult == 0) {// 执行成功
                        Log.e("fentarel", request.getClass().getSimpleName() + " success " + msg.what);
                        // Example: sendAll(cb, a, b) sends a as id 0 with [b] queued; a succeeds
                        // and b is a different object, so b goes out as id 1, and b's success
                        // calls onSuccess(b). With sendAll(cb, a, a), the chain ends once the
                        // first a succeeds.
                        if (!nextRequests.isEmpty() && (pair.first != nextRequests.get(0))) {// 需要发送下一条mavlink
                            Log.e("fentarel", "send next mav");
                            sendNext(pair.second, nextRequests);
                        } else {// 所有mavlink发送完毕
                            Log.e("fentarel", "send mav over");
                            synchronized (MavCommandSender.this) {
                                pendingQueues.remove(pair.first);
                            }
                            // Only the last request of the chain reaches onSuccess, and onComplete
                            // is not called on this path.
                            pair.second.onSuccess(pair.first);
                        }
                    } else {// 执行失败
                        if (nextRequests.isEmpty()) { // 所有请求已发送完毕
                            pair.second.onFailed();
                            pair.second.onError(request.getExecResult());
                            pair.second.onComplete();
                            synchronized (MavCommandSender.this) {
                                pendingQueues.remove(pair.first);
                            }
                            Log.e("fentarel", request.getClass().getSimpleName() + " fail " + msg.what);
                        } else if (nextRequests.get(0) == pair.first) {// 需要发下一条命令
                            Log.e("fentarel", "send next mav");
                            sendNext(pair.second, nextRequests);
                        }
                    }
                } else if (code == CameraManager.ERROR_TIMEOUT) {// 超时
                    if (nextRequests.isEmpty()) { // 所有请求已发送完毕
                        pair.second.onTimeout();
                        pair.second.onComplete();
                        synchronized (MavCommandSender.this) {
                            pendingQueues.remove(pair.first);
                        }
                        Log.e("fentarel", pair.first.getClass().getSimpleName() + " timeout " + msg.what);
                    } else if (nextRequests.get(0) == pair.first) {// 需要发下一条命令
                        Log.e("fentarel", "send next mav");
                        sendNext(pair.second, nextRequests);
                    }
                }
            }
        }
    };

    /**
     * Every hook is an empty default, so a caller overrides only the outcomes it needs.
     */
    public abstract static class ResultCallback<T> {

        public void onSuccess(T request) {
        }

        public void onFailed() {
        }

        public void onError(int errorCode) {
        }

        public void onTimeout() {
        }

        public void onComplete() {
        }
    }

    public synchronized void send(ResultCallback callback, FrameRequest request) {
        sendAll(callback, request);
    }

    /**
     * Copies the varargs into a new list, which becomes the chain's queue.
     */
    public synchronized void sendAll(ResultCallback callback, @NonNull FrameRequest... requests) {
        Log.e("fentarel", "send mav start");
        ArrayList<FrameRequest> nextRequests = new ArrayList<>();
        Collections.addAll(nextRequests, requests);

        sendNext(callback, nextRequests);
    }

    /**
     * Does nothing on an empty list, so sendAll with no requests never calls the callback.
     */
    private synchronized void sendNext(ResultCallback callback, ArrayList<FrameRequest> nextRequests) {
        if (nextRequests.size() > 0) {// 确保待发列表里有数据
            FrameRequest request = nextRequests.remove(0);
            pendingQueues.put(request, nextRequests);
            pendingRequests.put(requestId, new Pair<FrameRequest, ResultCallback>(request, callback));
            Log.e("fentarel", request.getClass().getSimpleName() + " send " + requestId);

            // obtainMessage(requestId) puts the id in what, which is how resultHandler matches the
            // reply to its record.
            RequestRouter.dispatch(MyApplication.getInstance(), request, resultHandler.obtainMessage(requestId));
            requestId++;
        }
    }
}
