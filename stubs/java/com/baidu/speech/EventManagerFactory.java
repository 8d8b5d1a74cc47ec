// Stand-in for the Baidu speech SDK (not served). It recognises nothing itself: "asr" and "wp"
// managers listen through the platform's SpeechRecognizer and report what it hears as Baidu events.
package com.baidu.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {
    public static EventManager create(Context context, String type) {
        return new PlatformEventManager(context.getApplicationContext(), type);
    }

    private static class PlatformEventManager implements EventManager, RecognitionListener {
        private final Context context;
        private final String prefix;
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private SpeechRecognizer recognizer;

        PlatformEventManager(Context context, String type) {
            this.context = context;
            this.prefix = type;
        }

        @Override
        public void send(final String name, String params, byte[] data, int offset, int length) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (name.endsWith(".start")) {
                        if (recognizer == null) {
                            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                            recognizer.setRecognitionListener(PlatformEventManager.this);
                        }
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                        recognizer.startListening(intent);
                    } else if (recognizer != null && name.endsWith(".stop")) {
                        recognizer.stopListening();
                        if (prefix.equals("wp")) {
                            fire("wp.exit", "{}");
                        }
                    } else if (recognizer != null && name.endsWith(".cancel")) {
                        recognizer.cancel();
                        fire("asr.exit", "{}");
                    }
                }
            });
        }

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        private void fire(String name, String params) {
            for (EventListener l : listeners) {
                l.onEvent(name, params, null, 0, 0);
            }
        }

        private void results(Bundle bundle, String type) {
            ArrayList<String> texts = bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts == null || texts.isEmpty()) {
                return;
            }
            try {
                if (prefix.equals("wp")) {
                    fire("wp.data", new JSONObject().put("errorCode", 0).put("word", texts.get(0)).toString());
                } else {
                    fire("asr.partial", new JSONObject().put("result_type", type)
                            .put("results_recognition", new JSONArray(texts)).toString());
                }
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            fire(prefix + ".ready", "{}");
        }

        @Override
        public void onBeginningOfSpeech() {
            if (prefix.equals("asr")) {
                fire("asr.begin", "{}");
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            if (prefix.equals("asr")) {
                fire("asr.end", "{}");
            }
        }

        @Override
        public void onError(int error) {
            try {
                if (prefix.equals("wp")) {
                    fire("wp.error", new JSONObject().put("errorCode", error).toString());
                } else {
                    fire("asr.finish", new JSONObject().put("error", error).put("sub_error", error)
                            .put("desc", "platform recogniser error " + error).toString());
                    fire("asr.exit", "{}");
                }
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onResults(Bundle bundle) {
            results(bundle, "final_result");
            if (prefix.equals("asr")) {
                fire("asr.finish", "{\"error\":0}");
                fire("asr.exit", "{}");
            }
        }

        @Override
        public void onPartialResults(Bundle bundle) {
            results(bundle, "partial_result");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
