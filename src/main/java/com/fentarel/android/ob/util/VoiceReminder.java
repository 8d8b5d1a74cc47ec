/*
 * Speaks a fixed set of flight alert strings through Android TextToSpeech when the user setting
 * allows it, and passes speech start and end on to one registered listener. A single instance
 * holds the engine, built from the application context. Its init callback picks English or Chinese
 * from the app locale, sets pitch and rate, and registers the instance for progress events,
 * posting a tip if the engine or language is unavailable. speak filters text against string
 * resources and interrupts whatever is playing; onDone and onError both report done.
 */
package com.fentarel.android.ob.util;

import android.content.Context;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.view.TipsList;

import java.util.Locale;

public class VoiceReminder extends UtteranceProgressListener implements TextToSpeech.OnUtteranceCompletedListener{
    private static VoiceReminder instance;
    private TextToSpeech tts;
    private boolean reminderOn;
    private Resources resources;
    private boolean speakable = true;
    private VoiceListener listener;
    private Context appContext;

    /**
     * Only the context passed on the first call is used; later ones are ignored.
     */
    public static VoiceReminder getInstance(Context context) {
        if (instance == null) {
            synchronized (VoiceReminder.class) {
                if (instance == null) {
                    instance = new VoiceReminder(context);
                }
            }
        }

        return instance;
    }

    private VoiceReminder(Context context) {

        // Keeping the application context means the singleton does not hold the caller's activity
        // alive.
        appContext = context.getApplicationContext();
        resources = appContext.getResources();
        tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Starts at -1, the value of TextToSpeech.LANG_MISSING_DATA, so a locale other
                    // than English or Chinese also posts the not-supported tip below.
                    int result = -1;
                    String language = resources.getConfiguration().locale.getLanguage();
                    try {
                        if (language.equals("en")) {
                            result = tts.setLanguage(Locale.ENGLISH);
                        } else if (language.equals("zh")) {
                            result = tts.setLanguage(Locale.CHINESE);
                        }
                    }catch (IllegalArgumentException e){
                        TipsList.postInfo(GeneralHelper.getString(R.string.str_voice_remind_not_support));
                        return;
                    }

                    // Pitch, rate and the progress listener are set before the language check, so
                    // they apply even when the tip is posted.
                    tts.setPitch(1);
                    tts.setSpeechRate(1);

                    tts.setOnUtteranceProgressListener(VoiceReminder.this);

                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        TipsList.postTip(resources.getString(R.string.str_voice_remind_not_support),
                                3);
                        return;
                    }

                } else {
                    TipsList.postTip(resources.getString(R.string.str_voice_remind_not_support),
                            3);
                }
            }
        });

    }

    public void speak(String text) {
        if (!speakable) return;

        // The setting is read again on each call, defaulting to on, so changing it takes effect at
        // once.
        reminderOn = PreferenceUtils.loadBooleanWithDefault(appContext,
                "is_voice_reminding_open", true);
        if (reminderOn && null != tts) {

            // 只播报以下提示
            if (text.equals(resources.getString(R.string.drone_tip_take_off_point_record))
                    || text.equals(resources.getString(R.string.drone_tip_sport_mode))
                    || text.equals(resources.getString(R.string.drone_warning_auto_RTL))
                    || text.equals(resources.getString(R.string.drone_warning_extremely_low_battery))
                    || text.equals(resources.getString(R.string.drone_tip_landing))
                    || text.equals(resources.getString(R.string.drone_tip_RTL_take_off_point))
                    || text.equals(resources.getString(R.string.drone_tip_RTL_dynamic_point))
                    || text.equals(resources.getString(R.string.drone_warning_geomagnetic_interfence))
                    || text.equals(resources.getString(R.string.drone_notice_gps_signal_weak))
                    || text.equals(resources.getString(R.string.drone_notice_low_battery))
                    || text.equals(resources.getString(R.string.drone_manual_mode))
                    || text.equals(resources.getString(R.string.drone_warning_geomagnetic_interfence_armed))
                    || text.equals(resources.getString(R.string.drone_tip_start_cinema_mode))) {
                // The four-argument speak that takes an utterance id exists only from Lollipop on,
                // so older systems stay silent.
                if (!AppVersion.isLollipopOrLater()) {
                    return;
                }
                // QUEUE_FLUSH drops any utterance still playing so the newest alert is heard at
                // once; the text also serves as the utterance id.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
            } else {
                return;
            }
        }
    }

    /**
     * Holds one listener at a time; a new call replaces the old one and null removes it.
     */
    public void setListener(VoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Called from the engine's progress callbacks, which need not run on the main thread.
     */
    private void notifyStart() {
        if (listener != null) {
            listener.onSpeechStart();
        }
    }

    private void notifyDone() {
        if (listener != null) {
            listener.onSpeechDone();
        }
    }

    public interface VoiceListener {
        void onSpeechStart();
        void onSpeechDone();
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        notifyDone();
    }

    @Override
    public void onStart(String utteranceId) {
        notifyStart();
    }

    @Override
    public void onDone(String utteranceId) {
        notifyDone();
    }

    @Override
    public void onError(String utteranceId) {
        notifyDone();
    }
}
