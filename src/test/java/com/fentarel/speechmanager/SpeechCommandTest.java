package com.fentarel.speechmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Voice commands: recognised phrases matched against the grammar files into command ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechCommandTest {
    private final List<String> performed = new ArrayList<>();
    private final List<String> reported = new ArrayList<>();
    private SpeechManager manager;

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
        if (manager != null) manager.destroy();
    }

    @Test
    public void englishPhraseRunsItsCommandAndSpeaksTheResult() throws Exception {
        start(1, "speech_v18s_en.json");
        hear("hello drone");
        hear("Take off.");
        waitFor(() -> performed.contains("takeoff:2"));
        manager.onPerformDone(2, 1);
        waitFor(() -> "Take off done".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        hear("move left");
        waitFor(() -> performed.contains("left:8"));
    }

    @Test
    public void phraseMatchingNothingRunsNoCommand() throws Exception {
        start(1, "speech_v18s_en.json");
        hear("hello drone");
        hear("what is the weather");
        hear("land");
        waitFor(() -> performed.contains("land:19"));
        assertEquals(Arrays.asList("land:19"), performed);
    }

    @Test
    public void chinesePhraseThroughBaiduIsMatchedByPinyin() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        start(2, "speech_v18s_zh.json");
        hear("你好无人机");
        // 起非 is not in the grammar; its pinyin "qi fei" is the keyword 起飞's.
        hear("起非");
        waitFor(() -> performed.contains("takeoff:2"));
    }

    @Test
    public void networkErrorsThroughBaiduAreReportedAfterFiveRetries() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        start(2, "speech_v18s_zh.json");
        hear("你好无人机");
        for (int i = 0; i < 6; i++) {
            // the recogniser fails with no network; the manager listens again after each of the first five
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
            for (int j = 0; j < 10; j++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            }
        }
        waitFor(() -> reported.contains("2:platform recogniser error 2"));
    }

    @Test
    public void distanceIsEditSimilarityInPercent() {
        SpeechParser parser = new SpeechParser(org.robolectric.RuntimeEnvironment.getApplication(), "speech_v18s_en.json", false);
        assertEquals(100.0, parser.getDistance("Land", "land"), 0.001);
        assertEquals(100.0 * 8 / 9, parser.getDistance("move left", "move lift"), 0.001);
        assertEquals(0.0, parser.getDistance("abc", "xyz"), 0.001);
    }

    @Test
    public void chineseParserWithoutItsGrammarFileMatchesNothing() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // no file named: the parser looks for its default Chinese grammar, which the app does not ship
        SpeechParser parser = new SpeechParser(org.robolectric.RuntimeEnvironment.getApplication(), null, true);
        assertFalse(parser.matchWakeup("你好无人机", new com.fentarel.speechmanager.util.Command()));
    }

    private void start(int engine, String file) throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new SpeechManager(activity, null, engine, file, new SpeechManager.SpeechListener() {
            public void onCommand(int code, String message) { reported.add(code + ":" + message); }
            public void onPerformRequest(String actionId, int cmdId) { performed.add(actionId + ":" + cmdId); }
            public void onStateChanged(String text, String status) { }
            public void onSessionEnd() { }
            public void onStatusChanged(int status) { }
        });
        manager.setWakeupEnabled(true);
        // the user starts the manager before its speech output is ready, so it is listening when the output's init
        // arrives (an init that lands inside start() is the manager's own race: start's RUNNING then stops it)
        manager.start(1);
        waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The platform recogniser hears the phrase as a final result. */
    private void hear(String phrase) throws Exception {
        waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
