package com.fentarel.android.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fentarel.android.ob.camera.camera.CameraVideoView;

import com.fentarel.android.sdk.media.StandInStreamServer;
import com.fentarel.android.sdk.net.DroneLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live view: the flight screen's video view opens the stream, whose address comes from the
 * drone-address setting, and its frames reach the frame listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveViewTest {

    @Test
    public void streamFromTheSettingReachesFrameListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit()
                .putString("factorySettingsIp", "127.0.0.1").commit();
        DroneLink.getInstance().init(app);
        try (StandInStreamServer server = new StandInStreamServer(0, 5)) {
            List<Integer> nalTypes = new CopyOnWriteArrayList<>();
            CameraManager camera = CameraManager.getInstance();
            // as GeneralHelper sets it up at start
            camera.init(app);
            camera.setCodec("rtsp://192.168.42.1/live");
            camera.addFrameListener((frame, nalType) -> nalTypes.add(nalType));
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
            // the flight screen's video view starts playing; the system creates its surface
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CameraVideoView videoView = new CameraVideoView(activity);
            activity.setContentView(videoView);
            videoView.startPlayback();
            SurfaceView surfaceView = (SurfaceView) videoView.getChildAt(0);
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
            }
            shadowOf(Looper.getMainLooper()).idle();
            camera.setFrameLoopOn(true);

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
