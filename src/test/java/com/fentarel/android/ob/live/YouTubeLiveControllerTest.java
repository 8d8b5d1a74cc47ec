package com.fentarel.android.ob.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.media.StandInStreamServer;
import com.fentarel.android.sdk.net.DroneLink;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LiveServer;
import standin.RtmpServer;

/** Going live on YouTube against the stand-in live server: sign in, create, bind, go live, viewers, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YouTubeLiveControllerTest {
    private RtmpServer rtmp;
    private LiveServer live;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final YouTubeLiveController controller = YouTubeLiveController.getInstance();

    public static class Events {
        final List<String> out;
        Events(List<String> out) { this.out = out; }
        @Subscribe
        public void on(YouTubeLiveController.StatusEvent e) { out.add(e.getStatus()); }
    }

    private Events subscriber;

    @Before
    public void setUp() throws Exception {
        rtmp = new RtmpServer();
        live = new LiveServer(rtmp);
        System.setProperty("youtube.root_url", live.baseUrl());
        subscriber = new Events(events);
        EventBus.getDefault().register(subscriber);
        controller.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
        live.stop();
        rtmp.stop();
    }

    @Test
    public void signInCreateGoLiveCountViewersAndStop() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "login").commitNow();
        controller.startSignIn(fragment);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // as YouTubeLoginFragment.onActivityResult saves the account
        controller.setToken(GoogleSignIn.getSignedInAccountFromIntent(signIn).getResult(Exception.class).getAccount().name);
        assertEquals("pilot@localhost", controller.getToken());

        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit().putString("factorySettingsIp", "127.0.0.1").commit();
        DroneLink.getInstance().init(app);
        try (StandInStreamServer drone = new StandInStreamServer(0, 600)) {
            CameraManager camera = CameraManager.getInstance();
            camera.init(app);
            camera.setCodec("rtsp://192.168.42.1/live");
            controller.startLiveBroadcast("Lake flight", "Evening", "unlisted");
            // the drone's live view starts once the stream is bound and its streamer listens
            waitFor(() -> live.requests.contains("GET /youtube/v3/liveStreams"), 10_000);
            camera.setFrameLoopOn(true);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE"));
            waitFor(() -> events.contains("complete"), 20_000);
            camera.setFrameLoopOn(false);
        }
        String id = live.broadcasts.keySet().iterator().next();
        assertEquals("live", live.broadcasts.get(id).getJSONObject("status").getString("lifeCycleStatus"));
        assertEquals("Lake flight", live.broadcasts.get(id).getJSONObject("snippet").getString("title"));
        assertEquals("unlisted", live.broadcasts.get(id).getJSONObject("status").getString("privacyStatus"));
        assertEquals("https://www.youtube.com/watch?v=" + id, controller.getWatchUrl());
        assertTrue(rtmp.published.get(0).startsWith("live2/stream-"));

        live.concurrentViewers = 7;
        List<String> viewers = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> viewers.add(msg.getData().getString("viewerCount")));
        controller.sendViewerCount(handler);
        waitFor(() -> viewers.contains("7"), 5000);

        controller.stopBroadcast();
        waitFor(() -> "complete".equals(live.broadcasts.get(id).getJSONObject("status").getString("lifeCycleStatus")), 5000);
        waitFor(() -> rtmp.streamDeleted, 5000);
    }

    @Test
    public void withoutSignInTheBroadcastFails() throws Exception {
        controller.signOut();
        controller.startLiveBroadcast("t", "d", "public");
        waitFor(() -> events.contains("fail"), 5000);
        assertTrue(live.broadcasts.isEmpty());
    }

    @Test
    public void stoppingAfterAFailedSetupDoesNotCrash() throws Exception {
        Field broadcast = YouTubeLiveController.class.getDeclaredField("liveBroadcast");
        broadcast.setAccessible(true);
        broadcast.set(controller, null); // the first go-live of the process: no earlier broadcast
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            controller.signOut();
            controller.startLiveBroadcast("t", "d", "public");
            waitFor(() -> events.contains("fail"), 5000);
            controller.stopBroadcast(); // as the live screen does on "fail"
            Thread.sleep(500);
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private static void waitFor(Callable<Boolean> c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", c.call());
    }
}
