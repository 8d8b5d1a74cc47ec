package com.fentarel.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.RtmpServer;

/** Publishing to the stand-in RTMP server: states 1-4, frames received, refused addresses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FentarelMediaPublisherTest {
    private final RtmpServer server;
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
    private final FentarelMediaPublisher publisher = new FentarelMediaPublisher();

    public FentarelMediaPublisherTest() throws Exception {
        server = new RtmpServer();
        publisher.setConnectStateListener(states::add);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void framesReachTheServerBetweenStartAndStop() throws Exception {
        byte[] spsPps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0x11, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c};
        publisher.setVideoExtraData(spsPps, spsPps.length);
        publisher.setUrl(server.url("live", "stream-key"));
        publisher.setAudioSampleRate(44100);
        publisher.setAudioChannels(1);
        publisher.start();
        waitFor(() -> states.contains(2));
        publisher.pushVideoFrame(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}, 8, 33_300, true);
        publisher.pushVideoFrame(new byte[]{0, 0, 0, 1, 0x41, 4, 5}, 7, 66_600, false);
        publisher.pushAudioFrame(new byte[]{1, 2, 3, 4}, 4, 40_000);
        waitFor(() -> server.videoMessages == 3 && server.audioMessages == 2);
        publisher.stop();
        waitFor(() -> server.streamDeleted);
        assertEquals(Arrays.asList("live/stream-key"), server.published);
        assertEquals(1, server.keyFrames);
        assertEquals(Arrays.asList(1, 2, 3, 4), states);
        publisher.pushVideoFrame(new byte[]{0, 0, 1, 0x41}, 4, 99_900, false);
        Thread.sleep(100);
        assertEquals(3, server.videoMessages);
    }

    @Test(expected = MediaException.class)
    public void addressWithoutRtmpSchemeIsRefused() throws Exception {
        publisher.setUrl("http://127.0.0.1/live/key");
        publisher.start();
    }

    @Test
    public void unreachableServerReportsConnectFailed() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        publisher.setUrl("rtmp://127.0.0.1:" + closedPort + "/live/key");
        publisher.start();
        waitFor(() -> states.contains(5));
        assertTrue(server.published.isEmpty());
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500 && !c.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", c.call());
    }
}
