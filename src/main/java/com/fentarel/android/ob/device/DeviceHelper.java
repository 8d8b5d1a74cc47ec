/*
 * Tracks whether the drone link is up and mirrors its telemetry into one shared object that other
 * screens query. init registers a telemetry listener and a local broadcast receiver, and starts a
 * heartbeat thread whose ConnectionMonitor reports back through dispatchHeartbeat: 0 runs the
 * connected path and 1 runs the lost path. The connected path broadcasts the change, asks the
 * drone for its flight mode with bounded retries, subscribes to hardware events, picks a
 * connection mode and starts the nested StickSender when no USB controller is attached. The lost
 * path reverses most of this, and release undoes init.
 */
package com.fentarel.android.ob.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.StickValues;
import com.fentarel.android.ob.util.Stopwatch;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.ParamCommand;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.listener.model.FlightStatus;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.command.ShortArrayQueryCommand;
import com.fentarel.droneservice.dispatch.Listener;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.model.HardwareEvent;
import com.fentarel.droneservice.model.JoystickCurves;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import fentarel.android.map.location.DroneParamMonitor;

/**
 * Holds all link and telemetry state in fields of a single instance, written from the broadcast
 * receiver, the telemetry listener, the heartbeat callbacks and the response handlers.
 */
public class DeviceHelper {

    private static DeviceHelper instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards; init must still
     * run with a Context before the callbacks can post tips or send broadcasts.
     */
    public static DeviceHelper getInstance() {
        if (instance == null) {
            instance = new DeviceHelper();
        }
        return instance;
    }


    /**
     * Set only by init, and null until then; release does nothing while it is null.
     */
    private Context context;
    /**
     * linkType, linkMode and linkLevel are copied from each FlightStatus in linkListener.
     */
    private int linkType;
    private int linkLevel;
    private int linkMode;
    /**
     * Written by the joystick-curve query, by hardware event 11, and reset to 0 by init and on
     * connection loss.
     */
    private int flightMode;
    private int landedState;
    private int flightFlags;
    /**
     * Taken from the latest logging data; getControlState tests it against 2.
     */
    private int gimbalPitchState;
    private LoggingData loggingData;
    private boolean armed;
    /**
     * Last stored result of computeConnectionMode: 1, 2, 3 or 4, which applyConnectionMode maps
     * onto the monitor's connection type.
     */
    private int connectionMode;
    private boolean connected;
    /**
     * Set on loss, so the next connect posts the "connection regained" tip once and clears it.
     */
    private boolean connectionLost;
    /**
     * Raw integer position from the global-position broadcast; latitude and longitude are divided
     * by 1e7 before they reach DroneParamMonitor.
     */
    private int droneLongitude;
    private int droneLatitude;
    private int droneAltitude;

    private boolean remoteControllerConnected;
    private boolean systemWifiConnected;

    private boolean controlledByOthers;

    /**
     * Only resets flags; the receivers, listener and heartbeat thread are set up in init.
     */
    private DeviceHelper() {
        running = false;
        connected = false;
        connectionLost = false;
        lastHeartbeatTime = 0L;
        controlledByOthers = false;
        armed = false;
        remoteControllerConnected = false;
        systemWifiConnected = false;
    }


    /**
     * A null context is ignored and leaves nothing registered. The flags start as disconnected, so
     * the first connected callback runs the full onDeviceConnected path, while systemWifiConnected
     * is read from WifiHelper.
     */
    public void init(Context context) {
        if (context == null) {
            return;
        }
        this.context = context;
        running = true;
        connected = false;
        connectionLost = false;
        DeviceConnectMonitor.getInstance().setConnected(false);
        DeviceConnectMonitor.getInstance().setSecondaryConnected(false);
        controlledByOthers = false;
        remoteControllerConnected = false;
        systemWifiConnected = WifiHelper.getInstance().isCameraConnected();
        flightMode = 0;
        gimbalPitchState = 0;
        // The heartbeat handler must exist before the telemetry listener is added: each flight
        // status calls startHeartbeatTimer, which would skip onActivity while the handler is still
        // null.
        startHeartbeatThread();
        registerReceivers();
        TelemetryDispatcher.getInstance().addListener(linkListener);
        Log.d(logTag, "Init complete");
    }

    /**
     * Creates and attaches ConnectionMonitor for the thread
     */
    private synchronized void startHeartbeatThread() {
        // Quitting an existing thread lets init run again without leaving the previous looper
        // alive.
        if (heartbeatThread != null) {
            heartbeatThread.quit();
        }
        heartbeatThread = new HandlerThread("T-heartbeat");
        heartbeatThread.start();
        // The monitor receives the new thread's looper and reports through dispatchHeartbeat.
        heartbeatHandler = new ConnectionMonitor(heartbeatThread.getLooper(), this::dispatchHeartbeat);

    }

    /**
     * Only 0 (connected) and 1 (lost) are acted on; any other value is ignored.
     */
    private void dispatchHeartbeat(int msg) {
        switch (msg) {
            case 0:
                onDeviceConnected();
                break;
            case 1:
                onDeviceLost();
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the field means the next init creates a fresh thread instead of quitting this one
     * again.
     */
    private synchronized void stopHeartbeatThread() {
        if (heartbeatThread != null) {
            heartbeatThread.quit();
            heartbeatThread = null;
        }
    }

    private void stopHeartbeatTimer() {
        if (heartbeatHandler != null) {
            heartbeatHandler.stop();
        }
    }

    /**
     * Reports link activity to the monitor each time a flight status arrives; it does nothing
     * before init has created the handler.
     */
    private void startHeartbeatTimer() {
        if (heartbeatHandler != null) {
            this.heartbeatHandler.onActivity();
        }
    }


    /**
     * The order matters: connected is set to true before computeConnectionMode so that it returns
     * 2 or 3, and retryCount is cleared before requestDroneInfo so this connection gets its full
     * retry budget.
     */
    private void onDeviceConnected() {
        if (connectionLost) {
            TipsList.postTip(context.getResources().getString(R.string.main_connection_regain), 3);
            connectionLost = false;
        }
        connected = true;
        DeviceConnectMonitor.getInstance().setConnected(true);
        DeviceConnectMonitor.getInstance().setSecondaryConnected(true); // the drone link, as calibration, waypoints and OTA read it
        Stopwatch.getInstance().reset();
        Intent intent = new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        retryCount = 0;
        requestDroneInfo();
        registerDroneListener();
        // Because connected is true here, mode is 2 with a USB controller attached and 3
        // otherwise. Example: the stored mode was 3 over wifi and a controller is now attached, so
        // mode is 2 and the "switch to controller" tip is posted.
        int mode = computeConnectionMode();
        Log.d(logTag, "Devices is connected, send CONNECTED_REMOTE_DEVICE Broadcast, connection mode is :" + mode);
        if (connectionMode == 3 && mode == 2) {
            TipsList.postTip(context.getResources().getString(R.string.main_connection_switch_to_controller), 3);
        } else if (connectionMode == 2 && mode == 3) {
            TipsList.postTip(context.getResources().getString(R.string.main_connection_switch_to_wifi), 3);
        }
        // Stored only after the comparison above, so the tips compare the old mode with the new
        // one.
        connectionMode = mode;
        ProductManager.getInstance().setConnectionState(connectionMode);
        applyConnectionMode();
    }

    private void onDeviceLost() {
        handleConnectionLost();
    }

    /**
     * @see DroneParamMonitor#updateConnectionType(int)
     */
    private void applyConnectionMode() {
        // Stick frames are sent from the app only while no USB controller is attached; with a
        // controller attached the sender is stopped.
        if (!UsbControllerHelper.getInstance().isConnected()) {
            stickSender.startSending();
        } else {
            stickSender.stopSending();
        }
        DynamicHomeManager.getInstance().setEnabledAsync(true);

        // Maps the connection mode onto the monitor's type: 2 gives CONNECTION_TYPE_RC, 3 gives
        // CONNECTION_TYPE_WIFI, and 0, 1, 4 or any other value give CONNECTION_TYPE_NONE.
        switch (connectionMode) {
            case 0:
            case 1:
            case 4:
                DroneParamMonitor.getInstance().updateConnectionType(DroneParamMonitor.CONNECTION_TYPE_NONE);
                break;
            case 2:
                DroneParamMonitor.getInstance().updateConnectionType(DroneParamMonitor.CONNECTION_TYPE_RC);
                break;
            case 3:
                DroneParamMonitor.getInstance().updateConnectionType(DroneParamMonitor.CONNECTION_TYPE_WIFI);
                break;
            default:
                DroneParamMonitor.getInstance().updateConnectionType(DroneParamMonitor.CONNECTION_TYPE_NONE);
                break;
        }
    }


    /**
     * connected is cleared before computeConnectionMode, so the stored mode here can only be 1 or
     * 4, never 2 or 3.
     */
    private void handleConnectionLost() {
        TipsList.postTip(context.getResources().getString(R.string.main_connection_lost), 3);
        connectionLost = true;
        connected = false;
        lastHeartbeatTime = 1L;
        connectionMode = computeConnectionMode();
        DeviceConnectMonitor.getInstance().setConnected(false);
        DeviceConnectMonitor.getInstance().setSecondaryConnected(false);
        Stopwatch.getInstance().stop();
        Intent intent = new Intent("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        flightMode = 0;
        // Removing the hardware listener stops event 11 from changing flightMode after it has been
        // reset to 0.
        unregisterDroneListener();
        Log.d(logTag, "Devices is disconnented, Send ACTION_DISCONNECTED_REMOTE_DEVICE Broadcast, mConnectionState=" + connectionMode);
        stickSender.stopSending();
        ProductManager.getInstance().setConnectionState(connectionMode);
        DynamicHomeManager.getInstance().setEnabledAsync(false);
        DroneParamMonitor.getInstance().resetDroneLocation();
    }


    /**
     * Five telemetry actions and four link-state actions share one receiver, registered with
     * LocalBroadcastManager, so it only gets broadcasts sent through that manager within the app.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.fentarel.android.action.MSG_ID_HEARTBEAT");
        intentFilter.addAction("com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE");
        intentFilter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA");
        intentFilter.addAction("com.fentarel.android.action.MSG_ID_GLOBAL_POSITION_INT");
        intentFilter.addAction("com.fentarel.android.action.MSG_ID_ALTITUDE");

        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_SYSTEM_WIFI");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_SYSTEM_WIFI");

        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, intentFilter);
    }

    public boolean isConnected() {
        return connected;
    }

    public int getConnectionMode() {
        return this.connectionMode;
    }

    /**
     * Writes a log entry on every call.
     */
    public boolean isControlledByOthers() {
        Log.d(logTag, "isDeviceControlledByOthers : " + controlledByOthers);
        return controlledByOthers;
    }

    /**
     * Computes the mode without storing it. Connected gives 2 with a USB controller attached, else
     * 3. Not connected and not controlled by others gives 1. Controlled by others gives 4 when the
     * USB controller reports both a camera SSID and a camera version, or, without USB, when
     * WifiHelper reports a camera; otherwise 1. Example: not connected, controlled by others, USB
     * attached, empty SSID gives 1.
     */
    public int computeConnectionMode() {
        int connectionMode;
        if (connected) {
            if (UsbControllerHelper.getInstance().isConnected()) {
                connectionMode = 2;
            } else {
                connectionMode = 3;
            }
        } else if (controlledByOthers) {
            if (UsbControllerHelper.getInstance().isConnected()) {
                if (TextUtils.isEmpty(UsbControllerHelper.getInstance().getCameraSsid()) || TextUtils.isEmpty(UsbControllerHelper.getInstance().getCameraVersion())) {
                    connectionMode = 1;
                } else {
                    connectionMode = 4;
                }
            } else {
                if (WifiHelper.getInstance().isCameraConnected()) {
                    connectionMode = 4;
                } else {
                    connectionMode = 1;
                }
            }
        } else {
            connectionMode = 1;
        }
        Log.d(logTag, "the connection mode is " + connectionMode);
        return connectionMode;
    }

    public int getDroneLatitude() {
        return droneLatitude;
    }

    public int getDroneLongitude() {
        return droneLongitude;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getLinkMode() {
        return linkMode;
    }

    public int getLinkLevel() {
        return linkLevel;
    }

    public int getFlightMode() {
        return flightMode;
    }

    public int getLandedState() {
        return landedState;
    }

    public LoggingData getLoggingData() {
        return loggingData;
    }

    public boolean isArmed() {
        return armed;
    }

    /**
     * Returns "" while disconnected, then prefers the USB controller's camera SSID over the wifi
     * SSID.
     */
    public String getDeviceName() {
        if (!connected) {
            return "";
        }
        if (UsbControllerHelper.getInstance().isConnected()) {
            return UsbControllerHelper.getInstance().getCameraSsid();
        }
        return WifiHelper.getInstance().getSsid();
    }

    /**
     * The checks run in order. linkMode 1 or 2 returns 2 even while disconnected. Disconnected or
     * no logging data returns 0. While recording: limit 1 with feature 16 gives 6; otherwise, with
     * USB, 5 or 4, and without USB, 3. Not recording gives 1 when logging data reports connected,
     * else 2. Example: recording, limit 0, USB attached, feature 3 supported and gimbalPitchState
     * 2 gives 4.
     */
    public int getControlState() {
        if (linkMode == 1
                || linkMode == 2) {
            return 2;
        }
        if (!connected) {
            return 0;
        }
        if (loggingData == null) {
            return 0;
        }
        byte limitStatus = loggingData.getLimit();

        if (loggingData.isRecording()) {
            if (limitStatus == 1
                    && ProductManager.getInstance().isFeatureSupported(16)) {
                return 6;
            }

            if (UsbControllerHelper.getInstance().isConnected()) {
                // getInstance() is this same object. With feature 3 the test is the gimbal pitch
                // state; without it, the test is flight mode 1.
                final boolean state = ProductManager.getInstance().isFeatureSupported(3) ? gimbalPitchState != 2 : getInstance().getFlightMode() == 1;
                return state ? 5 : 4;
            } else {
                return 3;
            }
        }

        if (loggingData.isConnected()) {
            return 1;
        }

        return 2;
    }

    /**
     * Returns -1 unless connected with logging data and feature 5 or 6 is supported. The index
     * check runs after the count check, so index 1 wins. Example: count 1 and index 1 gives 1,
     * count 1 and index 0 gives 0, and neither gives -1.
     */
    public int getGimbalStatus() {
        if (!connected || loggingData == null) {
            return -1;
        }
        if (ProductManager.getInstance().isFeatureSupported(5)
                || ProductManager.getInstance().isFeatureSupported(6)) {
            byte count = loggingData.getCount();
            byte index = loggingData.getIndex();
            int result = -1;
            if (count == 1) {
                result = 0;
            }
            if (index == 1) {
                result = 1;
            }
            return result;
        }
        return -1;
    }

    /**
     * Active means any status other than -1, that is 0 or 1.
     */
    public boolean isGimbalActive() {
        int status = getGimbalStatus();
        return status == 0 || status == 1;
    }

    public boolean isGimbalLocked() {
        int status = getGimbalStatus();
        return status == 1;
    }

    /**
     * Reverses init: it stops broadcasts and telemetry from arriving, stops stick frames and quits
     * the heartbeat thread, but only if init ever received a context.
     */
    public void release() {
        if (context != null) {
            running = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
            TelemetryDispatcher.getInstance().removeListener(linkListener);
            stickSender.stopSending();
            stopHeartbeatThread();
            Log.d(logTag, "UnInit complete");
        }
    }


    private final String logTag = "DeviceHelper";
    private boolean running = false;
    private HandlerThread heartbeatThread;
    private ConnectionMonitor heartbeatHandler;


    /**
     * Wall-clock milliseconds of the latest flight status; it is 0 before any arrives and is set
     * to 1 on loss.
     */
    private long lastHeartbeatTime;

    /**
     * Caps the number of times the joystick-curve query is sent again for one connection.
     */
    private final int maxConnectRetries = 5;
    private final int pollRetryCount = 3;
    private final int pollIntervalSec = 10;
    private final int stateCheckCount = 1;
    /**
     * Volatile because it is cleared in onDeviceConnected and incremented in the response
     * callbacks.
     */
    private volatile int retryCount = 0;
    /**
     * Each flight status refreshes the link fields and the armed flag. Example: flags 0x80 give
     * armed true, and 0x7F gives false.
     */
    private TelemetryListener linkListener = new TelemetryListener() {
        @Override
        public void onFlightStatus(FlightStatus flightStatus) {
            lastHeartbeatTime = System.currentTimeMillis();
            linkType = flightStatus.getLinkType();
            linkMode = flightStatus.getLinkMode();
            linkLevel = flightStatus.getLinkLevel();
            flightFlags = flightStatus.getFlightFlags();
            // bit 7 of the flight flags
            armed = ((flightFlags >> 7) & 0x01) != 0;
            // The stopwatch runs while linkType is 4 and is reset for any other type.
            if (linkType == 4) {
                Stopwatch.getInstance().start();
            } else {
                Stopwatch.getInstance().reset();
            }
            // Activity is reported only after every field has been updated from this status.
            startHeartbeatTimer();
        }

    };

    /**
     * Two passes: the first handles the link-state actions, which need no extras, and the second
     * reads telemetry, which needs a non-null bundle.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }
            switch (action) {
                // Clears connected directly, without running handleConnectionLost, so no tip,
                // broadcast or mode change happens here.
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                    stopHeartbeatTimer();
                    remoteControllerConnected = false;
                    connected = false;
                    break;
                case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                    remoteControllerConnected = true;
                    stopHeartbeatTimer();
                    break;
                // With a remote controller attached, a wifi drop only clears the wifi flag;
                // without one it also marks the link as disconnected.
                case "com.fentarel.android.ACTION_DISCONNECTED_SYSTEM_WIFI":
                    Log.d(logTag, "ACTION_DISCONNECTED_SYSTEM_WIFI");
                    if (remoteControllerConnected) {
                        systemWifiConnected = false;
                    } else {
                        connected = false;
                        systemWifiConnected = false;
                    }
                    break;
                case "com.fentarel.android.ACTION_CONNECTED_SYSTEM_WIFI":
                    Log.d(logTag, "ACTION_CONNECTED_SYSTEM_WIFI");
                    systemWifiConnected = true;
                    if (remoteControllerConnected) {

                    } else {

                    }
                    break;
                default:
                    break;
            }
            // Data actions are read only when the intent has extras; such an intent without extras
            // is ignored.
            Bundle bundle = intent.getExtras();
            if (TextUtils.isEmpty(action) || bundle == null) {
                return;
            }

            switch (action) {
                case "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA":
                    // A missing parcel leaves loggingData null and sets gimbalPitchState to 0, so
                    // getControlState then returns 0 or 2.
                    loggingData = intent.getParcelableExtra("drone_data_logging_data_gimbal_pitch");
                    if (loggingData == null) {
                        gimbalPitchState = 0;
                    } else {
                        gimbalPitchState = loggingData.getGimbalPitchState();
                    }
                    break;
                case "com.fentarel.android.action.MSG_ID_GLOBAL_POSITION_INT":
                    droneLatitude = bundle.getInt("drone_data_latitude", 0);
                    droneLongitude = bundle.getInt("drone_data_longitude", 0);
                    droneAltitude = bundle.getInt("drone_data_altitude", 0);
                    // Example: a latitude of 123456789 is passed on as 12.3456789; missing keys
                    // default to 0.
                    DroneParamMonitor.getInstance().updateDronePosition(droneLatitude / (1e7), droneLongitude / (1e7));
                    break;
                case "com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE":
                    landedState = bundle.getInt("drone_data_landed_state", 0);
                    break;
                case "com.fentarel.android.action.MSG_ID_ALTITUDE":
                    // A missing key reports a relative altitude of 0.
                    float relativeAlt = bundle.getFloat("drone_data_altitude_relative", 0F);
                    DroneParamMonitor.getInstance().updateDroneAltitude(relativeAlt);
                    break;
                default:
                    break;
            }

        }
    };

    private StickSender stickSender = new StickSender();

    /**
     * On success the first value of curve 3 becomes flightMode, and an empty or null result leaves
     * it unchanged. A timeout or error sends the query again, but only while still connected.
     */
    private void requestDroneInfo() {
        DroneClient.getInstance().sendRequest(new ShortArrayQueryCommand(), new ResponseHandler<Result<JoystickCurves>>() {

            @Override
            public void onSuccess(Result<JoystickCurves> result) {
                super.onSuccess(result);
                if (result != null) {
                    JoystickCurves curves = result.getContext();
                    if (curves != null) {
                        int[] current_mode_array = curves.getCurve3();
                        if (current_mode_array != null && current_mode_array.length > 0) {
                            flightMode = current_mode_array[0];
                        }
                    }
                }
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                // Example: the initial request plus re-sends at retryCount 0 through 4 means at
                // most five re-sends; once the count reaches 5 the handler stops retrying.
                if (retryCount < maxConnectRetries && connected) {
                    requestDroneInfo();
                    retryCount++;
                }
            }

            @Override
            public void onError(int error) {
                super.onError(error);
                if (retryCount < maxConnectRetries && connected) {
                    requestDroneInfo();
                    retryCount++;
                }
            }
        });
    }


    private Listener<HardwareEvent> droneListener;

    /**
     * The lambda is created once and reused, so removeStatusCallback receives the same object that
     * was added.
     */
    private void registerDroneListener() {
        if (droneListener == null) {
            droneListener = event -> onDroneMessage(event);
        }
        DroneClient.getInstance().addStatusCallback(droneListener);
    }

    /**
     * Only hardware id 11 is handled: its value becomes flightMode. Other ids are ignored.
     */
    private void onDroneMessage(HardwareEvent event) {
        int value = event.getValue();
        switch (event.getHwId()) {
            case 11:
                flightMode = value;
                break;
            default:
                break;
        }
    }

    private void unregisterDroneListener() {
        DroneClient.getInstance().removeStatusCallback(droneListener);
    }


    /**
     * Gives callers the sender so they can set axis values while frames are being sent.
     */
    public StickSender getStickSender() {
        return stickSender;
    }

    /**
     * Keeps the current axis values and, while started, sends them as a ParamCommand on a single
     * scheduled thread, first after 30 ms and then every 30 ms.
     */
    public static class StickSender {

        private final int framePeriodMs = 30;
        /**
         * Period in milliseconds
         */
        private final int stickPeriodMs = 30;
        private ScheduledExecutorService executor;

        private short roll;
        private short yaw;
        private short pitch;
        private short throttle;
        private short aux;
        private final short centerValue = 1248;

        private short channelFive;
        private short channelSix;
        private short channelSeven;
        private short channelEight;

        public StickSender() {
            initDefaults();
        }

        /**
         * All channels start at 2048 except aux, which starts at centerValue.
         */
        private void initDefaults() {
            short channelInit = 2048;
            roll = channelInit;
            yaw = channelInit;
            pitch = channelInit;
            throttle = channelInit;

            channelFive = channelInit;
            aux = centerValue;
            channelSix = channelInit;
            channelSeven = channelInit;
            channelEight = channelInit;
        }

        /**
         * Resets only the four main axes; aux and channels five to eight keep their values.
         */
        public void resetSticks() {
            short channelInit = 2048;
            roll = channelInit;
            yaw = channelInit;
            pitch = channelInit;
            throttle = channelInit;
        }

        public short getAux() {
            return aux;
        }


        /**
         * Each setter passes the current values of the other axes together with the new one to
         * storeSticks; roll, pitch and throttle are also copied into StickValues.
         */
        public void setRoll(short roll) {
            storeSticks(yaw, pitch, throttle, roll, aux);
            StickValues.roll = roll;
        }

        public void setYaw(short yaw) {
            storeSticks(yaw, pitch, throttle, roll, aux);
        }

        public void setPitch(short pitch) {
            storeSticks(yaw, pitch, throttle, roll, aux);
            StickValues.pitch = pitch;
        }

        public void setThrottle(short throttle) {
            storeSticks(yaw, pitch, throttle, roll, aux);
            StickValues.throttle = throttle;
        }

        public void setAux(short axisAux) {
            storeSticks(yaw, pitch, throttle, roll, axisAux);
        }

        /**
         * The parameter order is yaw, pitch, throttle, roll, aux, which differs from the order
         * used in the control frame.
         */
        private void storeSticks(short yaw, short pitch, short throttle, short roll, short axisAux) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.throttle = throttle;
            this.roll = roll;
            this.aux = axisAux;
        }

        /**
         * Does nothing while an executor already exists; a new session resets the main axes to
         * 2048 before the first frame.
         */
        private synchronized void startSending() {
            if (executor == null) {
                resetSticks();
                executor = Executors.newSingleThreadScheduledExecutor();
                executor.scheduleAtFixedRate(new SendTask(), framePeriodMs, stickPeriodMs, TimeUnit.MILLISECONDS);
            }

        }

        /**
         * Shutdown stops further runs, and clearing the field lets the next start create a new
         * executor.
         */
        public synchronized void stopSending() {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }

        /**
         * Builds a twelve-axis command plus a control value and dispatches it without a response
         * handler, so results are not observed here.
         */
        private void sendControlFrame(short axisRoll, short axisPitch, short axisThrottle, short axisYaw, short axis5, short axis6, short axis7, short axis8, short axis9, short axis10, short axis11, short axis12, int cmdControl) {
            ParamCommand request = new ParamCommand(axisRoll, axisPitch,
                    axisThrottle, axisYaw, axis5, axis6,
                    axis7, axis8, axis9, axis10, axis11, axis12,
                    cmdControl);
            RequestRouter.dispatch(MyApplication.getInstance(), request, null /*responseHandler*/);
        }

        private class SendTask implements Runnable {

            @Override
            public void run() {
                // The slots are filled as follows: roll, pitch, throttle and yaw go to axes 1 to
                // 4, channelFive to axis 5, a fixed 2048 to axis 6, aux to axis 7, channelSix to
                // channelEight to axes 8 to 10, fixed 683 and 3413 to axes 11 and 12, and 683 to
                // the control value.
                sendControlFrame(roll, pitch, throttle, yaw, channelFive, (short) 2048, aux, channelSix, channelSeven, channelEight,
                        (short)683, (short)3413, 683
                );
            }
        }

    }


}
