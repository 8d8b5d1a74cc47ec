package com.fentarel.android.ob.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.sdk.R;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.media2.SoundPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The camera sounds the Daemon plays through SoundPlayer: the shutter for a photo, then the start and stop of a recording. */
@RunWith(RobolectricTestRunner.class)
public class DaemonSoundsTest {
    @After
    public void tearDown() {
        StandInCamera.disconnect();
    }

    @Test
    public void photoAndRecordingPlayTheirSounds() throws Exception {
        // the Daemon the application started, its drone link up and the camera set up
        CameraManager camera = StandInCamera.connect();
        camera.takePhoto(null);
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundPool"));
        sounds.notifyResourceLoaded(R.raw.cam_shutter, true); // a sound plays once loaded
        assertTrue(sounds.wasResourcePlayed(R.raw.cam_shutter));

        camera.startRecord(null);
        StandInCamera.waitFor(() -> camera.getRecordStatus() == 1);
        sounds.notifyResourceLoaded(R.raw.video_record, true);
        camera.stopRecord(null);
        StandInCamera.waitFor(() -> camera.getRecordStatus() == 0);
        sounds.notifyResourceLoaded(R.raw.stop_record, true);
        assertTrue(sounds.wasResourcePlayed(R.raw.video_record));
        assertTrue(sounds.wasResourcePlayed(R.raw.stop_record));
    }

    @Test
    public void photoThenRecordingBeforeTheSoundsLoadPlaysBoth() throws Exception {
        CameraManager camera = StandInCamera.connect();
        camera.takePhoto(null);
        camera.startRecord(null);
        StandInCamera.waitFor(() -> camera.getRecordStatus() == 1);
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(SoundPlayer.getInstance(), "soundPool"));
        sounds.notifyResourceLoaded(R.raw.cam_shutter, true); // both were still loading
        sounds.notifyResourceLoaded(R.raw.video_record, true);
        assertTrue(sounds.wasResourcePlayed(R.raw.cam_shutter));
        assertTrue(sounds.wasResourcePlayed(R.raw.video_record));
    }
}
