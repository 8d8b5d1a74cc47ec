/*
 * Plays short raw sounds through one SoundPool on the alarm stream, shared through a lazily
 * created singleton. loadAndPlay caches each resource's sample id in soundIds. The first request
 * loads the sample and plays it from the load-complete callback; later requests play the cached id
 * and reload when play fails. Separately, mute and unmute save and restore the alarm stream
 * volume, with savedVolume -1 meaning nothing is saved, so unmute acts only after a mute.
 */
package com.fentarel.android.sdk.media2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;

import com.fentarel.android.sdk.R;

import java.util.concurrent.ConcurrentHashMap;

public class SoundPlayer {

    /**
     * Instance of {@link SoundPlayer} class
     */
    private static SoundPlayer instance;

    /**
     * {@link SoundPool} object used to play sounds
     */
    private SoundPool soundPool;

    /**
     * Set by muteStream; unmute restores it only when it is not -1, then resets it to -1.
     */
    private int savedVolume = -1;

    /**
     * Map sound resource identifier to its loaded SoundPool identifier
     */
    private ConcurrentHashMap<Integer, Integer> soundIds;

    /**
     * Initiates a new instance of {@link SoundPlayer} class.
     */
    private SoundPlayer() {
        initSoundPool();
    }

    /**
     * Retrieves instance of {@link SoundPlayer} class.
     */
    public static synchronized SoundPlayer getInstance() {
        // getInstance is synchronized, so two threads cannot both create a pool.
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Initializes the {@link SoundPool} object.
     */
    @SuppressWarnings("deprecation")
    private void initSoundPool() {
        soundIds = new ConcurrentHashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            // Up to five streams at once; the older constructor below uses the same count and
            // stream type, with 0 as its quality argument.
            builder = builder.setMaxStreams(5);
            AudioAttributes.Builder attrs = new AudioAttributes.Builder();
            attrs = attrs.setLegacyStreamType(AudioManager.STREAM_ALARM);
            builder = builder.setAudioAttributes(attrs.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_ALARM, 0);
        }
    }

    public void mute(@NonNull Context context) {
        // Passes false, so a second mute while a volume is saved changes nothing and the first
        // saved level is kept.
        muteStream(context, false);
    }

    public void unmute(@NonNull Context context) {
        if (savedVolume != -1) {
            AudioManager audioManger = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManger != null) {
                audioManger.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                savedVolume = -1;
            }
        }
    }

    private void muteStream(Context context, boolean remuting) {
        if (savedVolume == -1) {
            AudioManager audioManger = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManger != null) {
                savedVolume = audioManger.getStreamVolume(AudioManager.STREAM_ALARM);
                // Saves the current alarm volume, then raises the stream to its maximum.
                audioManger.setStreamVolume(AudioManager.STREAM_ALARM,
                        audioManger.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
        else {
            // With remuting true and a volume already saved, the saved value is refreshed from the
            // current volume instead of being kept.
            if (remuting) {
                AudioManager audioManger = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManger != null) {
                    savedVolume = audioManger.getStreamVolume(AudioManager.STREAM_ALARM);
                }
            }
        }
    }

    public void playSoundType(Context context, int type) {
        // Types outside 1 to 4 play nothing.
        switch (type) {
            case 1: //Video record sound
                loadAndPlay(context, R.raw.video_record);
                break;

            case 2:
                loadAndPlay(context, R.raw.stop_record);
                break;

            case 3:
                loadAndPlay(context, R.raw.cam_shutter);
                break;

            case 4: //BEEP beep
                loadAndPlay(context, R.raw.beep);
                break;
        }
    }

    public void playSound(Context context, @RawRes int soundRes) {
        loadAndPlay(context, soundRes);
    }

    /**
     * Loads a sound resource and then play it via sound pool.
     */
    private void loadAndPlay(Context context, @RawRes final int soundResource) {
        Integer soundId = soundIds.get(soundResource);
        if (soundId == null) {
            // load is asynchronous, so the id is cached before loading finishes. A second request
            // in that gap goes to play, which may return 0 and trigger a reload.
            final int id = soundPool.load(context, soundResource, 5);
            soundIds.put(soundResource, id);
            // This replaces any earlier listener on the pool; the callback plays whichever sample
            // finished, so each completed load plays once.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Plays the sample that finished loading. status is not checked.
                    soundPool.play(sampleId, 1, 1, 0, 0, 1);
                }
            });
        }
        else {
            // Volumes 1 and 1, priority 0, no loop, normal rate; play returns 0 when no stream
            // started.
            int streamId = soundPool.play(soundId, 1, 1, 0, 0, 1);
            if (streamId == 0) {
                // On failure the resource loads again under a new id, which replaces the cached
                // one and plays from the callback.
                final int id = soundPool.load(context, soundResource, 5);
                soundIds.put(soundResource, id);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        soundPool.play(sampleId, 1, 1, 0, 0, 1);
                    }
                });
            }
        }

    }
}
