package com.fentarel.android.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.sdk.media.StandInStreamServer;
import com.fentarel.android.sdk.net.TL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The live view: the stream address comes from the drone-address setting, and its frames reach the frame listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveViewTest {

    @Test
    public void streamFromTheSettingReachesFrameListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit()
                .putString("factorySettingsIp", "127.0.0.1").commit();
        TL.getInstance().init(app);
        try (StandInStreamServer server = new StandInStreamServer(8554, 5)) {
            List<Integer> nalTypes = new CopyOnWriteArrayList<>();
            CameraManager camera = CameraManager.getInstance();
            // as GeneralHelper sets it up at start
            camera.init(app);
            camera.setCodec("rtsp://192.168.42.1/live");
            camera.addFrameListener((frame, nalType) -> nalTypes.add(nalType));
            camera.setFrameLoopOn(true);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
            shadowOf(Looper.getMainLooper()).idle();

            long end = System.currentTimeMillis() + 5000;
            while (nalTypes.size() < 7 && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals("PLAY rtsp://127.0.0.1/live RTSP/1.0", server.getLastRequest());
            assertEquals(7, (int) nalTypes.get(0));
            assertEquals(8, (int) nalTypes.get(1));
            assertEquals(5, (int) nalTypes.get(2));
            assertTrue(nalTypes.subList(3, nalTypes.size()).stream().allMatch(t -> t == 1));
        }
    }
}
