/*
 * Bridges a USB-attached remote controller to the rest of the app through one process-wide helper.
 * It binds DroneClient with ControlChannel as its protocol and, once the client reports ready,
 * reacts to connect and disconnect events. On connect it routes ControlChannel packets into the
 * DroneLink parser, raises RequestRouter's flag, queries control state and releases any Wi-Fi
 * network binding. On disconnect it clears cached camera data and rebinds to camera Wi-Fi when one
 * is joined. Each public request method sends one command through DroneClient and fans the outcome
 * out to registered RemoteControllerListener objects, caching the camera SSID, the ready flag and
 * camera details; init must run first because broadcasts and network calls use the stored Context.
 */
package com.fentarel.android.ob.device;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.ob.entity.WifiInfo;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.ServiceDataReceiver;
import com.fentarel.android.sdk.net.PacketSender;
import com.fentarel.android.sdk.net.ReceiveCallback;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;
import com.fentarel.control.ControlChannel;
import com.fentarel.droneservice.ConnectionListener;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.command.ArrayQueryCommand;
import com.fentarel.droneservice.command.ByteFlagCommand;
import com.fentarel.droneservice.command.ByteQueryCommand;
import com.fentarel.droneservice.command.InfoQueryCommand;
import com.fentarel.droneservice.command.ModeCommand;
import com.fentarel.droneservice.command.SensorQueryCommand;
import com.fentarel.droneservice.command.SettingsCommand;
import com.fentarel.droneservice.command.SimpleCommand;
import com.fentarel.droneservice.command.StringPairCommand;
import com.fentarel.droneservice.command.StringPairQueryCommand;
import com.fentarel.droneservice.dispatch.Listener;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.CameraInfo;
import com.fentarel.droneservice.model.ControllerBattery;
import com.fentarel.droneservice.model.Credentials;
import com.fentarel.droneservice.model.JoystickMap;
import com.fentarel.droneservice.model.Setting;
import com.fentarel.droneservice.model.WifiNetwork;
import com.fentarel.droneservice.protocol.Protocol;
import com.fentarel.droneservice.protocol.analysis.ByteSlice;
import fentarel.android.ota.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UsbControllerHelper {
    /**
     * Passed as the third WifiInfo constructor argument for every entry built in
     * requestCameraList; inside sendConfig the parameter of the same name hides it.
     */
    private final int type = 1;
    /**
     * Marker for cameraType when no camera info is known; init and onDisconnected set it, and a
     * successful requestCameraInfo replaces it with the reported level.
     */
    private final int unsetValue = -1;
    /**
     * Created lazily by getInstance and kept afterwards; release clears collaborators but not this
     * reference.
     */
    private static UsbControllerHelper instance;
    private final String logTag = "UsbControllerHelper";
    private Context context;

    /**
     * Parser taken from DroneLink in init; every slice received from ControlChannel while
     * connected is handed to it, and release sets it to null.
     */
    private ReceiveCallback dataChannel;
    /**
     * Passed to DroneClient.bind in init; the connection listener is registered only inside
     * onReady, so connect events before the client is ready are not seen here.
     */
    private DroneClient.ReadyListener usbListener = new DroneClient.ReadyListener() {
        @Override
        public void onReady() {
            DroneClient.getInstance().addConnectionListener(new ConnectionListener() {
                @Override
                public void onConnected() {
                    // The flag and DeviceConnectMonitor are updated before broadcasting so any
                    // receiver that queries isConnected already sees true.
                    connected = true;
                    DeviceConnectMonitor.getInstance().setConnected(connected);
                    broadcastConnectionState();
                    Log.d(logTag, "Usb connected, Send ACTION_CONNECTED_REMOTE_CONTROLLER BroadCast");
                    //set usb connected
                    RequestRouter.setFlag(true);
                    // While the link is up, each slice arriving from ControlChannel is forwarded
                    // into the DroneLink parser.
                    ControlChannel.addListener(new Listener() {
                        @Override
                        public void onListener(Object data) {
                            sendSlice((ByteSlice) data);
                        }

                        // copy the slice into its own buffer before handing it to the data channel
                        public void sendSlice(ByteSlice slice) {
                            // The slice is a window into a larger array, so only that window is
                            // copied; for example offset 4 and length 10 copy data[4..13] into a
                            // fresh 10-byte array passed on as (buffer, 0, 10).
                            byte[] buffer = new byte[slice.length];
                            System.arraycopy(slice.data, slice.offset, buffer, 0, slice.length);
                            dataChannel.onData(buffer, 0, buffer.length);
                        }
                    });
                    // Asks for the current control state so ready can be restored when the
                    // controller already reports value 2, then releases any Wi-Fi binding through
                    // startOta.
                    queryCameraState();
                    startOta();
                }

                @Override
                public void onDisconnected() {
                    connected = false;
                    DeviceConnectMonitor.getInstance().setConnected(connected);
                    // Listeners hear onSsidChanged("") only when a camera SSID was cached, so a
                    // disconnect with nothing bound produces no SSID event.
                    if (!TextUtils.isEmpty(cameraSsid)) {
                        cameraSsid = "";

                        if (statusListeners != null) {
                            for (RemoteControllerListener listener : statusListeners) {
                                if (listener != null) {
                                    listener.onSsidChanged(cameraSsid);
                                }
                            }
                        }
                    }
                    // Cached camera details return to the values init uses, so getCameraSsid and
                    // getCameraVersion return empty strings until new data arrives.
                    cameraSsid = "";
                    cameraVersion = "";
                    cameraType = unsetValue;
                    broadcastConnectionState();
                    Log.d(logTag, "Usb disonnected, Send ACTION_DISCONNECTED_REMOTE_CONTROLLER BroadCast");
                    //set usb disconnected
                    RequestRouter.setFlag(false);
                    // Stops ControlChannel, then startWifiOta rebinds to Wi-Fi only when the phone
                    // is on a camera network.
                    ControlChannel.stop();
                    startWifiOta();
                }
            });
        }
    };

    /**
     * True from onConnected until onDisconnected; init starts it at false.
     */
    private boolean connected;
    /**
     * Changed only by queryCameraState and the enable, disable and switch response handlers.
     */
    private boolean ready;
    /**
     * Level from the last successful requestCameraInfo, or unsetValue.
     */
    private int cameraType;
    /**
     * Cached bound SSID; requestCameraInfo compares new info against it to decide whether to raise
     * onSsidChanged, and bindCamera, unbindCamera and onDisconnected overwrite it.
     */
    private String cameraSsid;
    /**
     * Filled from CameraInfo.getIp() in requestCameraInfo and read back through getCameraVersion.
     */
    private String cameraVersion;

    /**
     * ServiceDataReceiver created in init and installed as RequestRouter's sender; release clears
     * both.
     */
    private PacketSender connectionCallback;
    /**
     * Stays null until the first addStatusListener, so every notification loop checks for null;
     * being copy-on-write, a listener can remove itself during a callback without disturbing the
     * running loop.
     */
    private volatile CopyOnWriteArrayList<RemoteControllerListener> statusListeners;

    /**
     * Returns the shared helper, creating it on the first call; it does nothing useful until init
     * has stored a Context.
     */
    public static UsbControllerHelper getInstance() {
        if (null == instance) {
            instance = new UsbControllerHelper();
        }
        return instance;
    }

    private UsbControllerHelper() {
    }

    /**
     * A null context returns with no state changed. Otherwise cached state is reset,
     * ControlChannel is installed as the protocol before bind so it is in place when the client
     * becomes ready, and the ServiceDataReceiver becomes RequestRouter's sender.
     */
    public void init(Context context) {
        if (null == context) {
            return;
        }
        this.context = context;
        connected = false;
        DeviceConnectMonitor.getInstance().setConnected(connected);
        cameraSsid = "";
        cameraVersion = "";
        cameraType = unsetValue;
        connectionCallback = new ServiceDataReceiver();
        dataChannel = DroneLink.getInstance().getParser();
        DroneClient.getInstance().setProtocol(new ControlChannel());
        DroneClient.getInstance().bind(context, usbListener);
        RequestRouter.setSender(connectionCallback);

        Log.d(logTag, "Init complete");
    }

    /**
     * Undoes init: clears the sender and parser, removes the protocol, unbinds the client and
     * drops the Context; cached SSID, flags and listeners are left as they are.
     */
    public void release() {
        connectionCallback = null;
        dataChannel = null;
        DroneClient.getInstance().setProtocol((Protocol) null);
        DroneClient.getInstance().unbind();
        RequestRouter.setSender((PacketSender) null);
        context = null;
    }

    /**
     * Runs on USB connect: if WifiHelper reports any SSID, camera or not, since getSsid can return
     * a non-camera name, NetworkUtil.unbindNetwork is called.
     */
    private void startOta() {
        if (!TextUtils.isEmpty(WifiHelper.getInstance().getSsid())) {
            NetworkUtil.unbindNetwork(context);
        }
    }

    /**
     * Runs on USB disconnect: only when the current Wi-Fi SSID matches a camera prefix does it
     * bind to Wi-Fi, passing disconnectSdk, which asks DroneLink to reconnect.
     */
    private void startWifiOta() {
        if (WifiHelper.getInstance().isCameraConnected()) {
            NetworkUtil.bindToWifiNetwork(context, () -> disconnectSdk());
        }
    }

    private static void disconnectSdk() {
        DroneLink.getInstance().reconnect();
    }

    /**
     * Uses the stored Context, so it is only valid between init and release.
     */
    private void broadcastConnectionState() {
        if (connected) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER"));

        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER"));
        }
    }

    // public interface
    public void requestCameraInfo() {
        // On success caches version and type, sets the product name and updates the SSID before
        // reporting; an error reports failure with its code, while a timeout is only logged.
        InfoQueryCommand command = new InfoQueryCommand();
        DroneClient.getInstance().sendRequest(command, new ResponseHandler<Result<CameraInfo>>() {
            @Override
            public void onSuccess(Result<CameraInfo> response) {
                super.onSuccess(response);
                // A missing response or payload is logged and no listener is notified.
                if (response == null || response.getContext() == null) {
                    Log.e(logTag, "response is not correct");
                    return;
                }
                String camerassid = response.getContext().getSsid();
                cameraVersion = response.getContext().getIp();
                cameraType = response.getContext().getLevel();
                int code = response.getCode();
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onCameraInfoReceived(true, code, response.getContext());
                            ProductManager.getInstance().setProductName(camerassid);
                            // Compared against the previous cache, which is replaced only after
                            // the loop, so every listener gets the same decision; cached "" and
                            // new "X" gives onSsidChanged("X") to each, a repeated "X" gives none.
                            // setProductName runs once per non-null listener.
                            if (!TextUtils.equals(camerassid, cameraSsid)) {
                                listener.onSsidChanged(camerassid);
                            }
                        }
                    }
                    // The cache is written only inside this block, so with no listener list yet
                    // the SSID from this response is not stored.
                    cameraSsid = camerassid;
                }
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onCameraInfoReceived(false, errorCode, null);
                        }
                    }
                }

                Log.e(logTag, "GetCameraInfo onError ");
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                Log.e(logTag, "GetCameraInfo onTimeout ");
            }
        });
    }

    /**
     * Reports only camera networks seen by the controller; success always delivers a list, empty
     * when nothing matches or the payload is null, while error and timeout deliver null so
     * listeners can tell a failed query from an empty result.
     */
    public void requestCameraList() {
        DroneClient.getInstance().sendRequest(new ArrayQueryCommand(), new ResponseHandler<Result<WifiNetwork[]>>() {
            @Override
            public void onSuccess(Result<WifiNetwork[]> response) {
                WifiNetwork[] networks = response.getContext();
                List<WifiInfo> cameralist = new ArrayList();
                if (null != networks) {
                    for (WifiNetwork wifi : networks) {
                        // Entries without an SSID are dropped before the prefix test.
                        if (wifi.getSsid() != null) {
                            WifiInfo wifiInfo = new WifiInfo(wifi.getSsid(), wifi.getLevel(), type);
                            // Case-insensitive prefix test against the same four prefixes
                            // WifiHelper.isCameraSsid uses; both sides are lowercased, so any
                            // casing of a prefix matches.
                            if (wifiInfo.getSSID().toLowerCase().startsWith("Mantis".toLowerCase()) ||
                                    wifiInfo.getSSID().toLowerCase().startsWith("v18s".toLowerCase()) ||
                                    wifiInfo.getSSID().toLowerCase().startsWith("C23".toLowerCase()) ||
                                    wifiInfo.getSSID().toLowerCase().startsWith("IONL1P".toLowerCase())) {
                                cameralist.add(wifiInfo);
                            }
                        }
                    }
                }
                Log.d(logTag, "get camera List success ,camera list size " + cameralist.size());
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onCameraListReceived(cameralist);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                Log.e(logTag, "get camera List error");
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onCameraListReceived(null);
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                Log.e(logTag, "get camera List onTimeout");
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onCameraListReceived(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the SSID is kept, and only on success; the password is just sent with the command.
     */
    public void bindCamera(final String ssid, String password) {
        DroneClient.getInstance().sendRequest(new StringPairCommand(ssid, password), new ResponseHandler<Result>() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                Log.d(logTag, "bind camera control success, ssid is " + ssid);
                // A null ssid is cached as "", then each listener gets onBindResult followed by
                // onSsidChanged with that value; timeout and error report onBindResult(false,
                // null) and leave the cache unchanged.
                cameraSsid = ssid != null ? ssid : "";
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onBindResult(true, cameraSsid);
                            listener.onSsidChanged(cameraSsid);
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                Log.e(logTag, "bind camera control timeout, ssid is " + ssid);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onBindResult(false, null);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                Log.e(logTag, "bind camera control error, ssid is " + ssid);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onBindResult(false, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Success clears the cached SSID and reports onUnbindResult(true) plus onSsidChanged("");
     * timeout and error only report false and keep the cache.
     */
    public void unbindCamera() {
        DroneClient.getInstance().sendRequest(new SimpleCommand(), new ResponseHandler<Result>() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                Log.d(logTag, "unbind camera control success");
                cameraSsid = "";
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onUnbindResult(true);
                            listener.onSsidChanged(cameraSsid);
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                Log.e(logTag, "unbind camera time out");
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onUnbindResult(false);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                Log.e(logTag, "unbind camera error");
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onUnbindResult(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called from onConnected; a setting value of 2 sets ready, while any other value or a failed
     * request leaves ready as it was.
     */
    private void queryCameraState() {
        DroneClient.getInstance().sendRequest(new ByteQueryCommand(), new ResponseHandler<Result<Setting>>() {
            @Override
            public void onSuccess(Result<Setting> response) {
                super.onSuccess(response);
                if (response != null) {
                    Setting setting = response.getContext();
                    if (setting != null) {
                        if (setting.getValue() == 2) {
                            UsbControllerHelper.this.ready = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Success sets ready and raises onControlEnabled; timeout or error clear ready without
     * notifying listeners.
     */
    public void enableRemoteControl() {
        DroneClient.getInstance().sendRequest(ModeCommand.createEnable(), new ResponseHandler<Result>() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                ready = true;
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onControlEnabled();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                ready = false;
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                ready = false;
            }
        });
    }

    /**
     * Sends ModeCommand.createToggle; success clears ready and raises onControlDisabled, while
     * timeout or error set ready back to true, treating control as still enabled.
     */
    public void disableRemoteControl() {
        DroneClient.getInstance().sendRequest(ModeCommand.createToggle(), new ResponseHandler<Result>() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                ready = false;
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onControlDisabled();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                ready = true;
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                ready = true;
            }
        });
    }

    /**
     * Same ready handling as disableRemoteControl, but sends ModeCommand.createDisable and raises
     * onControlSwitched on success.
     */
    public void switchControl() {
        DroneClient.getInstance().sendRequest(ModeCommand.createDisable(), new ResponseHandler<Result>() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                ready = false;
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onControlSwitched();
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                ready = true;
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                ready = true;
            }
        });
    }

    /**
     * The serial is taken from the username field of the returned Credentials; a null response or
     * payload notifies nobody, while error and timeout deliver null.
     */
    public void requestCameraSerial() {
        DroneClient.getInstance().sendRequest(new StringPairQueryCommand(), new ResponseHandler<Result<Credentials>>() {
            @Override
            public void onSuccess(Result<Credentials> response) {
                super.onSuccess(response);
                if (response != null) {
                    Credentials credentials = response.getContext();
                    if (credentials != null) {
                        String sn = credentials.getUsername();
                        if (statusListeners != null) {
                            for (RemoteControllerListener listener : statusListeners) {
                                if (listener != null) {
                                    listener.onSerialReceived(sn);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onSerialReceived(null);
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onSerialReceived(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends ByteFlagCommand.createReset and reports onStatusReceived(true) on success, false on
     * error or timeout.
     */
    public void requestStatus() {
        DroneClient.getInstance().sendRequest(ByteFlagCommand.createReset(), new ResponseHandler<Result>() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onStatusReceived(true);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onStatusReceived(false);
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onStatusReceived(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * The type argument is not sent with the command; it is only echoed back in onSettingResult so
     * the caller can match each result to its request.
     */
    public void sendConfig(JoystickMap map, int type) {
        DroneClient.getInstance().sendRequest(new SettingsCommand(map), new ResponseHandler<Result>() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onSettingResult(true, type);
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onSettingResult(false, type);
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                if (statusListeners != null) {
                    for (RemoteControllerListener listener : statusListeners) {
                        if (listener != null) {
                            listener.onSettingResult(false, type);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports capacity and charging state only on success with a payload; error and timeout fall
     * to the base handler and notify nobody.
     */
    public void requestBattery() {
        DroneClient.getInstance().sendRequest(new SensorQueryCommand(), new ResponseHandler<Result<ControllerBattery>>() {
            @Override
            public void onSuccess(Result<ControllerBattery> response) {
                super.onSuccess(response);
                if (response != null) {
                    if (response.getContext() != null) {
                        int capacity = response.getContext().getCapacity();
                        boolean charge = response.getContext().isCharging();
                        if (statusListeners != null) {
                            for (RemoteControllerListener listener : statusListeners) {
                                // Logged once per listener notified, so several listeners repeat
                                // the same line.
                                if (listener != null) {
                                    listener.onBatteryChanged(capacity, charge);
                                    Log.i(logTag, "capacity=" + capacity + ",charge==" + charge);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reflects the last mode-command outcome or state query, not the USB link; isConnected covers
     * the link.
     */
    public boolean isReady() {
        return ready;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Both getters turn a null cache into "".
     */
    public String getCameraSsid() {
        return cameraSsid != null ? cameraSsid : "";
    }

    public String getCameraVersion() {
        return cameraVersion != null ? cameraVersion : "";
    }

    /**
     * The list is created on first use; adding the same listener twice stores it twice and it then
     * gets every callback twice, and a null is stored but skipped by the loops.
     */
    public void addStatusListener(RemoteControllerListener statusListener) {
        if (statusListeners == null) {
            statusListeners = new CopyOnWriteArrayList<>();
        }
        statusListeners.add(statusListener);
        Log.d(logTag, "addRemoteControllerStatusListener");
    }

    /**
     * Removes a single occurrence, so a listener added twice has to be removed twice.
     */
    public void removeStatusListener(RemoteControllerListener statusListener) {
        if (statusListeners != null) {
            statusListeners.remove(statusListener);
        }
        Log.d(logTag, "removeRemoteControllerStatusListener");
    }

    /**
     * Each callback has an empty body so subclasses override only the events they need.
     */
    public static abstract class RemoteControllerListener {
        public void onControlEnabled() {
        }

        public void onControlDisabled() {
        }

        public void onControlSwitched() {
        }

        public void onSsidChanged(String newssid) {
        }

        public void onBatteryChanged(int cap, boolean charging) {
        }

        public void onSerialReceived(String sn) {
        }

        public void onStatusReceived(boolean connected) {
        }

        public void onCameraInfoReceived(boolean connect, int code, CameraInfo info) {
        }

        public void onCameraListReceived(List<WifiInfo> cameraList) {
        }

        public void onBindResult(boolean success, String ssid) {
        }

        public void onUnbindResult(boolean success) {
        }

        public void onSettingResult(boolean success, int type) {
        }
    }
}
