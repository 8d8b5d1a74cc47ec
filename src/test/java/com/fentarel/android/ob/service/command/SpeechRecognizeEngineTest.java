package com.fentarel.android.ob.service.command;

import static com.fentarel.android.ob.camera.camera.StandInCamera.drone;
import static com.fentarel.android.ob.camera.camera.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.RealTimeSleep;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.SpeechStateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** Voice control on the flight screen, against the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = RealTimeSleep.class)
public class SpeechRecognizeEngineTest {
    private HomePageActivity home;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone has Google's recogniser; the user has turned voice control on in the settings
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(app.getPackageManager()).addIntentFilterForService(google, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        PreferenceUtils.putBoolean("key_voice_recognize", true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, // granted at an earlier start
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        home = StandInCamera.home();
        // the screen sets voice up 3 s after it opens, and asks for the microphone
        waitFor(() -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    }

    @After
    public void close() {
        StandInCamera.disconnect();
    }

    @Test
    public void spokenCommandTakesAPhotoThenVoicePausesAndIsReleased() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        SpeechStateView state = home.findViewById(R.id.iv_speech_recognizer);
        hear("hello drone");
        waitFor(() -> state.getCurState() == 2); // awake before the command is heard
        hear("take a photo");
        waitFor(() -> "Photo taken".equals(shadowOf(tts).getLastSpokenText()), 15000);
        // the selfie counts ten seconds down on the live view, then the drone takes the photo
        waitFor(() -> drone.imageCount() == 1, 15000);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(2, state.getCurState()); // awake and listening

        state.performClick(); // pause
        waitFor(() -> state.getCurState() == 1);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        StandInCamera.disconnect(); // the screen closes and lets the engine go
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void refusedMicrophoneKeepsVoiceOff() {
        home.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.iv_speech_recognizer).getVisibility());
        assertFalse(PreferenceUtils.getBoolean("key_voice_recognize", true));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog(); // it offers the app's settings
        assertTrue(settings.isShowing());
        assertEquals(home.getString(R.string.str_speech_recognize_record_permission), shadowOf(settings).getMessage().toString());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The platform recogniser hears the phrase as a final result, once it listens. */
    private static void hear(String phrase) {
        waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(phrase)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        long end = System.currentTimeMillis() + 1000; // the match runs on a background task
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
