package com.fentarel.android.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fentarel.android.ob.camera.camera.StandInCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** CameraManager's commands and settings against the stand-in drone on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private CameraManager camera;
    private final List<String> results = new CopyOnWriteArrayList<>();

    private final CameraManager.ResultCallback callback = new CameraManager.ResultCallback() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onError(int error) {
            results.add("error " + error);
        }
    };

    @Before
    public void setUp() throws Exception {
        // as the app starts it: GeneralHelper, ConnectionService (camera model), DeviceHelper (link up)
        camera = StandInCamera.connect();
    }

    @After
    public void tearDown() {
        StandInCamera.disconnect();
    }

    @Test
    public void takePhotoReachesTheDroneAndItsResultTheCallback() {
        List<String> events = new CopyOnWriteArrayList<>();
        camera.addCaptureStatusListener(() -> events.add("status " + camera.getCaptureStatus()));
        camera.takePhoto(new CameraManager.CaptureCallback() {
            public void onStart() { events.add("start"); }
            public void onSuccess() { events.add("success"); }
            public void onFailure(int error) { events.add("failure " + error); }
            public void onFinish() { events.add("finish"); }
        });
        waitFor(() -> events.contains("finish"));
        assertEquals("[status 1, start, success, finish, status 0]", events.toString());
        assertEquals(0, camera.getCaptureStatus());
    }

    @Test
    public void recordingStartsStopsAndASecondStartIsRefused() {
        camera.startRecord(callback);
        waitFor(() -> results.size() == 1);
        assertEquals(1, camera.getRecordStatus());
        // the camera refuses a start while recording: the state stays, the caller gets the refusal
        camera.startRecord(callback);
        waitFor(() -> results.size() == 2);
        assertEquals(1, camera.getRecordStatus());
        camera.stopRecord(callback);
        waitFor(() -> results.size() == 3);
        assertEquals("[ok, error 1, ok]", results.toString());
        assertEquals(0, camera.getRecordStatus());
    }

    @Test
    public void timeLapseSetIsReadBackFromTheDrone() {
        camera.setTimeLapse(5, callback);
        waitFor(() -> results.size() == 1);
        camera.queryTimeLapse(callback);
        waitFor(() -> results.size() == 2);
        assertEquals("[ok, ok]", results.toString());
        assertEquals(5, camera.getRemoteStatus());
    }

    @Test
    public void storageIsReadAndFormatFreesIt() {
        float full = 30000 / 1024f; // the stand-in's card, GiB
        camera.powerOn(callback);
        waitFor(() -> results.size() == 1 && camera.getFreeCapacity() == full);
        assertEquals(full, camera.getTotalCapacity(), 0f);
        camera.takePhoto(null);
        // a photo takes 6 MiB
        waitFor(() -> Math.abs(camera.getFreeCapacity() - (full - 6 / 1024f)) < 1e-4);
        camera.powerOn(callback);
        waitFor(() -> results.size() == 2 && camera.getFreeCapacity() == full);
        assertEquals("[ok, ok]", results.toString());
        assertTrue(camera.isStorageAvailable());
    }

    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 8000;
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
