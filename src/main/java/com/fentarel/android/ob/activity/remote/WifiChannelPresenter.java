/*
 * Reads and sets the wireless channel of the remote link and reports the channel list, the current
 * channel, the signal quality list and set results to a ListParamListener. Each request is a
 * WifiNameStatusRequest carrying a "key=PROP_READ" or "key=value" string, sent through
 * RequestRouter, and its reply comes back as a Message whose request name is parsed as
 * "key=value". Reading runs as a chain: a connect broadcast schedules the channel list, a
 * successful list reply requests the current channel, and that reply requests the signal list.
 * Values can also be pushed by a parameter broadcast, which delivers them directly and drops any
 * queued reply of the same kind. start registers the receiver, and release unregisters it and
 * clears the handler and the listener.
 */
package com.fentarel.android.ob.activity.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiChannelPresenter {
    private final String tag = getClass().getSimpleName();

    /**
     * Latest request of each kind; the handler reads the reply from its getName and getStatus.
     */
    private WifiNameStatusRequest channelListRequest;
    private WifiNameStatusRequest wifiChannelRequest;
    private WifiNameStatusRequest setChannelRequest;
    private WifiNameStatusRequest signalListRequest;

    private final int MSG_CHANNEL_LIST = 0;
    private final int MSG_WIFI_CHANNEL = 1;
    private final int MSG_SET_CHANNEL = 2;
    private final int MSG_SIGNAL_LIST = 3;

    private ListParamListener listener;
    private ResponseHandler handler;

    public WifiChannelPresenter(ListParamListener listener) {
        this.listener = listener;
        // The no-argument Handler constructor binds to the constructing thread's Looper, so the
        // presenter must be built on a thread that has one, such as the main thread.
        handler = new ResponseHandler();
    }

    /**
     * Only registers the receiver; nothing is requested until a broadcast arrives or a caller
     * invokes a request method.
     */
    public void start() {
        registerParamReceiver();
    }
    
    public void requestChannelList() {
        channelListRequest = new WifiNameStatusRequest("ch_list=PROP_READ","WIRELESS_PROP");
        RequestRouter.dispatch(MyApplication.getInstance(),channelListRequest, handler.obtainMessage(MSG_CHANNEL_LIST));
    }
    
    public void requestWifiChannel() {
        wifiChannelRequest = new WifiNameStatusRequest("wifi_ch=PROP_READ","WIRELESS_PROP");
        RequestRouter.dispatch(MyApplication.getInstance(), wifiChannelRequest, handler.obtainMessage(MSG_WIFI_CHANNEL));
    }
    
    public void setWifiChannel(String channel) {
        // The channel is appended verbatim, so "6" becomes "wifi_ch=6".
        setChannelRequest = new WifiNameStatusRequest("wifi_ch=" + channel,"WIRELESS_PROP");
        RequestRouter.dispatch(MyApplication.getInstance(), setChannelRequest, handler.obtainMessage(MSG_SET_CHANNEL));
    }
    
    public void requestSignalList() {
        signalListRequest = new WifiNameStatusRequest("signal_q=PROP_READ", "WIRELESS_PROP");
        RequestRouter.dispatch(MyApplication.getInstance(), signalListRequest, handler.obtainMessage(MSG_SIGNAL_LIST));
    }

    public void release() {
        unregisterParamReceiver();
        // Drops queued replies and the delayed requestChannelList; with listener null, the
        // receiver branches and handleMessage stop delivering.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        listener = null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                    notifyState();
                    break;
                case "com.fentarel.android.action.ACTION_MSG_ID_PARAM_EXT_SET":
                    Bundle data = intent.getExtras();
                    // A missing extra yields "", which matches none of the keys below.
                    String key = data.getString("drone_data_param_ext_set_id", "");
                    String value = data.getString("drone_data_param_ext_set_value", "");
                    // A pushed value answers the pending request, so its timeout message is dropped
                    if (TextUtils.equals(key, "ch_list")) {
                        // Unlike the handler path, this delivers the parsed list even when it is
                        // null, which happens for an empty value.
                        List<String> list = parseChannelList(value);
                        if (listener != null) {
                            handler.removeMessages(MSG_CHANNEL_LIST);
                            listener.onStringList(200, list);
                        }
                    } else if (TextUtils.equals(key, "wifi_ch")) {
                        if (listener != null) {
                            handler.removeMessages(MSG_WIFI_CHANNEL);
                            listener.onItemText(200, value);
                        }
                    } else if (TextUtils.equals(key, "signal_q")) {
                        List<Integer> list = parseSignalList(value);
                        if (listener != null) {
                            handler.removeMessages(MSG_SIGNAL_LIST);
                            listener.onIntegerList(200, list);
                        }
                    }
                    break;
            }
        }
    };

    private void notifyState() {
        if (listener != null) {
            boolean droneConnected = DeviceHelper.getInstance().isConnected();
            // Example: drone disconnected gives 1; connected with the controller gives 2;
            // connected without it gives 3, and only the connected cases start the read chain.
            int state = 1;
            if (droneConnected) {
                state = (UsbControllerHelper.getInstance().isConnected() ? 2 : 3);
                // Starts the chain channel list, then current channel, then signal list, 1000 ms
                // later on the handler, so release drops it. Each connect broadcast posts another.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestChannelList();
                    }
                }, 1000);
            }
            listener.onCount(state);
        }
    }

    private class ResponseHandler extends Handler {

        public ResponseHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Checked first because release nulls the listener while replies may still be queued.
            if (listener == null) {
                return;
            }
            String result;
            String[] items;
            int resultCode = msg.getData().getInt("resultCode");
            switch (msg.what) {
                case MSG_CHANNEL_LIST:
                    if (resultCode == 200) {
                        if (channelListRequest != null) {
                            result = channelListRequest.getName();
                            Log.d(tag, "onGetWifiChannelList result is " + result);
                            if (!TextUtils.isEmpty(result)) {
                                // A limit of -1 keeps trailing empty parts, so "ch_list=" splits
                                // into "ch_list" and "", and items[1] exists.
                                items = result.split("=", -1);
                                if (items[0].equals("ch_list")) {
                                    List<String> list = parseChannelList(items[1]);
                                    if (list != null && !list.isEmpty()) {
                                        listener.onStringList(resultCode, list);
                                    }
                                    // The chain continues even when the list is empty or fails to
                                    // parse.
                                    requestWifiChannel();
                                }
                            }
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        Log.d(tag, "onGetWifiChannelList RESULT_RECEIVE_TIMEOUT");
                    } else {
                        Log.d(tag, "onGetWifiChannelList error");
                    }
                    break;
                case MSG_WIFI_CHANNEL:
                    if (resultCode == 200) {
                        if (wifiChannelRequest != null) {
                            result = wifiChannelRequest.getName();
                            if (!TextUtils.isEmpty(result)) {
                                items = result.split("=", -1);
                                if (items[0].equals("wifi_ch")) {
                                    String text = items[1];
                                    listener.onItemText(resultCode, text);
                                    requestSignalList();
                                }
                            }
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        Log.d(tag, "onGetCurrentWifiChannel RESULT_RECEIVE_TIMEOUT");
                    } else {
                        Log.d(tag, "onGetCurrentWifiChannel error");
                    }
                    break;
                case MSG_SET_CHANNEL:
                    if (resultCode == 200) {
                        if (setChannelRequest != null) {
                            // getStatus is reported as the item position; the timeout and error
                            // branches report -1 and "" instead.
                            int pos = setChannelRequest.getStatus();
                            String text = setChannelRequest.getName();
                            listener.onItemAt(resultCode, pos, text);
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        Log.d(tag, "onSetWifiChannelResult RESULT_RECEIVE_TIMEOUT");
                        listener.onItemAt(resultCode, -1, "");
                    } else {
                        Log.d(tag, "onSetWifiChannelResult error");
                        listener.onItemAt(resultCode, -1, "");
                    }
                    break;
                case MSG_SIGNAL_LIST:
                    if (resultCode == 200) {
                        if (signalListRequest != null) {
                            result = signalListRequest.getName();
                            if (!TextUtils.isEmpty(result)) {
                                items = result.split("=", -1);
                                if (items[0].equals("signal_q")) {
                                    // Example: "signal_q=80,65" yields [80, 65], and an empty
                                    // result list is not sent.
                                    List<Integer> list = parseSignalList(items[1]);
                                    if (list != null && !list.isEmpty()) {
                                        listener.onIntegerList(resultCode, list);
                                    }
                                }
                            }
                        }
                    } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                        Log.d(tag, "onGetWifiSignalList RESULT_RECEIVE_TIMEOUT");
                    } else {
                        Log.d(tag, "onGetWifiSignalList error");
                    }
                    break;
            }
        }
    }

    private void registerParamReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.action.ACTION_MSG_ID_PARAM_EXT_SET");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(receiver,intentFilter);
    }

    private void unregisterParamReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(receiver);
        }
    }

    /**
     * Example: "1,6,11" gives ["1","6","11"]; String.split drops trailing empty parts, so "1,6,"
     * gives ["1","6"], and "," gives no parts, leaving the result null.
     */
    private List<String> parseChannelList(String text) {
        List<String> list = null;
        if (!TextUtils.isEmpty(text)) {
            String[] items = text.split(",");
            if (items != null && items.length > 0) {
                List<String> filter = Arrays.asList(items);
                // Copied into an ArrayList so callers get a resizable list rather than the
                // fixed-size array view.
                list = new ArrayList<>(filter);
            }
        }
        return list;
    }

    /**
     * Example: "80,x,65" gives [80, 65], because entries that fail parseInt, including ones with
     * spaces, are skipped. The result can be an empty list when no entry parses, and it is null
     * for empty text.
     */
    private List<Integer> parseSignalList(String text) {
        List<Integer> list = null;
        if (!TextUtils.isEmpty(text)) {
            String[] items = text.split(",");
            if (items != null && items.length > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    try {
                        list.add(Integer.parseInt(items[i]));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }
}
