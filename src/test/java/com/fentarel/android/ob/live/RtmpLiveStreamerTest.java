package com.fentarel.android.ob.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.media.StandInStreamServer;
import com.fentarel.android.sdk.net.DroneLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RtmpServer;

/** Going live on a custom RTMP address: the drone's live view is published to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtmpLiveStreamerTest {

    @Test
    public void droneVideoIsPublishedUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit()
                .putString("factorySettingsIp", "127.0.0.1").commit();
        DroneLink.getInstance().init(app);
        RtmpServer rtmp = new RtmpServer();
        try (StandInStreamServer drone = new StandInStreamServer(0, 60)) {
            CameraManager camera = CameraManager.getInstance();
            camera.init(app);
            camera.setCodec("rtsp://192.168.42.1/live");
            List<Integer> states = new CopyOnWriteArrayList<>();
            RtmpLiveStreamer streamer = new RtmpLiveStreamer(rtmp.url("live", "my-key"));
            streamer.start(states::add);
            camera.setFrameLoopOn(true);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
            waitFor(() -> rtmp.videoMessages > 5);
            assertEquals(Arrays.asList("live/my-key"), rtmp.published);
            assertTrue(rtmp.keyFrames >= 1);
            streamer.stop();
            waitFor(() -> rtmp.streamDeleted);
            assertEquals(Arrays.asList(1, 2), states);
            camera.setFrameLoopOn(false);
        } finally {
            rtmp.stop();
        }
    }

    private static void waitFor(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!c.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", c.call());
    }
}
