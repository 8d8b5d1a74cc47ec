package com.fentarel.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.sdk.cameraparam.ColorModeParamRequest;
import com.fentarel.android.sdk.cameraparam.ColorModeParamSetRequest;
import com.fentarel.android.sdk.cameraparam.IsoParamSet;
import com.fentarel.android.sdk.camera.set.Param2500Request;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.StatusRequest;
import com.fentarel.android.sdk.command.TelemetryResponse;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.net.listener.model.FlightStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.drone.StandInDrone;

/** The UDP MAVLink link between the app's DroneLink and the stand-in drone on 127.0.0.1. */
// The link needs no screen, so the plain Application hosts it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DroneLinkTest {
    private static boolean linkStarted;
    /**
     * Other programs on this machine may talk to the ground station port 14550; holding it keeps
     * the app's link on a port that only the stand-in drone learns (DroneLink binds a free port then).
     */
    private static DatagramSocket groundStationPort;
    private Application app;
    private StandInDrone drone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drone = StandInCamera.newDrone().start();
        if (!linkStarted) {
            try {
                groundStationPort = new DatagramSocket(14550);
            } catch (SocketException taken) {
                // another program holds it: DroneLink binds a free port all the same
            }
            linkStarted = true;
        }
        StandInCamera.linkTo(drone); // the factory-settings page stores the drone's address; DroneLink reads it at start
    }

    @After
    public void tearDown() {
        drone.stop();
    }

    @Test
    public void heartbeatReachesTelemetryDispatcher() {
        AtomicReference<FlightStatus> status = new AtomicReference<>();
        TelemetryListener listener = new TelemetryListener() {
            @Override
            public void onFlightStatus(FlightStatus s) {
                status.set(s);
            }
        };
        TelemetryDispatcher.getInstance().addListener(listener);
        try {
            waitFor(() -> status.get() != null, 5000);
        } finally {
            TelemetryDispatcher.getInstance().removeListener(listener);
        }
        assertEquals(3, status.get().getLinkType()); // standby on the ground
        assertEquals(0, status.get().getFlightFlags() & 0x80); // not armed
    }

    @Test
    public void telemetryReachesLocalBroadcasts() {
        Map<String, Intent> received = new HashMap<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.put(intent.getAction(), intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        String attitude = "com.fentarel.android.action.MSG_ID_ATTITUDE";
        String position = "com.fentarel.android.action.MSG_ID_GLOBAL_POSITION_INT";
        String battery = "com.fentarel.android.action.MSG_ID_SYS_STATUS";
        filter.addAction(attitude);
        filter.addAction(position);
        filter.addAction(battery);
        String logging = "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA";
        filter.addAction(logging);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        try {
            waitFor(() -> received.size() == 4, 5000);
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        assertEquals(-0.02f, received.get(attitude).getFloatExtra("drone_data_pitch", 0), 1e-6);
        assertEquals(225431000, received.get(position).getIntExtra("drone_data_latitude", 0), 1000);
        int percent = received.get(battery).getIntExtra("drone_data_battery_remaining_percent", -1);
        assertTrue(percent > 0 && percent <= 100);
        LoggingData state = received.get(logging).getParcelableExtra("drone_data_logging_data_gimbal_pitch");
        assertTrue(state.isValid() && state.hasGpsPosition() && !state.isRecording());
    }

    @Test
    public void armAndTakeOffGetTheirAcks() {
        TimerRequest arm = new TimerRequest();
        assertEquals(200, send(arm));
        assertEquals(0, arm.getState());
        assertTrue(drone.isArmed());

        RangeCommand takeOff = new RangeCommand();
        assertEquals(200, send(takeOff));
        assertEquals(0, takeOff.getState());
        assertTrue(drone.isFlying());
    }

    @Test
    public void takeOffWhileDisarmedIsRejected() {
        RangeCommand takeOff = new RangeCommand();
        assertEquals(200, send(takeOff));
        assertEquals(1, takeOff.getState()); // MAV_RESULT_TEMPORARILY_REJECTED
        assertFalse(drone.isFlying());
    }

    @Test
    public void cameraParameterSetThenRead() {
        ColorModeParamSetRequest set = new ColorModeParamSetRequest(2);
        assertEquals(200, send(set));
        assertEquals(0, set.getReturnCode());

        ColorModeParamRequest get = new ColorModeParamRequest();
        assertEquals(200, send(get));
        assertEquals(2, get.getColorMode());
    }

    @Test
    public void requestWithoutKeyIsMatchedByItsFrame() {
        IsoParamSet iso = new IsoParamSet(400); // gives no key: "323+CAM_ISO" comes from the frame
        assertEquals(200, send(iso));
        assertEquals(0, iso.getReturnCode());
    }

    @Test
    public void requestOfTheSecondFieldNamingGetsItsResult() {
        Param2500Request startVideo = new Param2500Request(); // packet/messageId/crcExtra/... fields
        assertEquals(200, send(startVideo));
        assertEquals(0, startVideo.getReturnCode());
        Param2500Request again = new Param2500Request(); // already recording: rejected
        assertEquals(200, send(again));
        assertEquals(1, again.getReturnCode());
    }

    @Test
    public void requestSentAgainIsMatchedAgain() {
        TelemetryResponse sample = new TelemetryResponse(); // its key "4003+4002" is set as label
        assertEquals(200, send(sample));
        assertEquals(200, send(sample)); // as MavCommandSender retries the same object
        assertEquals(3, sample.getGpsStatus());
    }

    @Test
    public void fenceClearGetsTheMissionAck() {
        StatusRequest clear = new StatusRequest(); // MISSION_CLEAR_ALL: its ACK (47) also answers MISSION_ITEM
        assertEquals(200, send(clear));
    }

    @Test
    public void requestWithoutAnswerTimesOut() {
        drone.stop();
        assertEquals(80002, send(new TimerRequest()));
    }

    @Test
    public void linkStoppedAndStartedAtOnceKeepsOneReader() {
        // the connection service stops the link and a new one starts it again while the reader still waits on its socket
        DroneLink.getInstance().stop();
        DroneLink.getInstance().startListening();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> "TL".equals(t.getName())).count() == 1, 3000);
        assertEquals(200, send(new TimerRequest()));
    }

    @Test
    public void datagramFromAnotherHostLeavesRequestsWithTheDrone() throws Exception {
        int dronePort = drone.getPort();
        drone.stop(); // silent, so no datagram of its own points the link back at it
        try (DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            // the stranger learns the app's port from a datagram the app once sent it
            pointLinkAt("127.0.0.2", stranger.getLocalPort());
            RequestRouter.dispatch(app, new TimerRequest(), null);
            DatagramPacket heard = new DatagramPacket(new byte[2048], 2048);
            stranger.setSoTimeout(5000);
            stranger.receive(heard);
            pointLinkAt("127.0.0.1", dronePort);
            stranger.send(new DatagramPacket(new byte[]{1}, 1, heard.getSocketAddress()));
            Thread.sleep(500);
            drone = StandInCamera.newDrone().start(); // on the same port; answers once it hears from the app
            assertEquals(200, send(new TimerRequest()));
        }
    }

    /** The drone's address as the factory-settings page stores it, read by the link as at its start. */
    private void pointLinkAt(String ip, int port) {
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit().putString("factorySettingsIp", ip)
                .putString("factorySettingsPort", String.valueOf(port)).commit();
        DroneLink.getInstance().init(app);
    }

    /** Sends a request as the screens do and waits for the result code in the caller's Message. */
    private int send(FrameRequest request) {
        AtomicReference<Integer> code = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                code.set(msg.getData().getInt("resultCode"));
            }
        };
        RequestRouter.dispatch(app, request, handler.obtainMessage(1));
        waitFor(() -> code.get() != null, 8000);
        return code.get();
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
