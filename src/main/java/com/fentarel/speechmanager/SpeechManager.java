/*
 * Runs a voice-control session that ties speech recognition, command matching, spoken or sound
 * feedback and host-performed actions together. Recognizer callbacks hand result lists to a
 * RecognizeTask, which matches them through SpeechParser and, in performCommand, queues numbered
 * actions on asyncHandler. handleAction then drives a five-state machine (idle, running, TTS,
 * system sound, performing) that starts and stops listening, speaks through TextToSpeech, plays
 * sounds and asks the SpeechListener to perform commands. Engine type 2 uses a wakeup recognizer
 * plus a streaming recognizer, and every other type uses the system recognizer. Timers for the
 * converse, cycle, silence and perform timeouts run on their own threads and share the flag fields
 * with the handler and background threads; start must be called after construction, and destroy
 * releases everything.
 */
package com.fentarel.speechmanager;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.fentarel.speechmanager.util.Command;
import com.fentarel.android.sdk.media2.SoundPlayer;
import com.fentarel.speechmanager.engine.AndroidSpeechEngine;
import com.fentarel.speechmanager.engine.BaiduSpeechEngine;
import com.fentarel.speechmanager.engine.BaiduWakeupEngine;
import com.fentarel.speechmanager.engine.IFlySpeechEngine;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpeechManager {
    /**
     * State values share the numbers 0 to 4 with ACTION_IDLE through ACTION_PERFORMING, so the
     * action that requests a state carries that state's value; stateNames is indexed by these
     * values for logging.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_TTS = 2;
    private static final int STATE_SYSTEMSND = 3;
    private static final int STATE_PERFORMING = 4;
    /**
     * mode can also be 2, which has no constant: isCycleEnabled and shouldAutoListen treat it
     * separately, modeNames labels it, and start turns values of 3 and above into MODE_CONTINUES.
     */
    private static final int MODE_SINGLE = 0;
    private static final int MODE_CONTINUES = 1;
    /**
     * Actions 0 to 10 go through handleAction and index actionNames, which also has an entry for 7
     * that no constant defines; values from 100 up are routed directly by asyncHandler or
     * actionHandler and never reach the state machine.
     */
    private static final int ACTION_IDLE = 0;
    private static final int ACTION_RUNNING = 1;
    private static final int ACTION_TTS = 2;
    private static final int ACTION_SYSTEMSND = 3;
    private static final int ACTION_PERFORMING = 4;
    private static final int ACTION_PERFORM_DONE = 5;
    private static final int ACTION_VOICE_TIMEOUT = 6;
    private static final int ACTION_INIT_DONE = 8;
    private static final int ACTION_WAKEUP = 9;
    private static final int ACTION_STANDBY = 10;
    /**
     * Milliseconds between stopping listening and starting TTS, and between the job_done sound and
     * resuming listening on the system path.
     */
    private static final int RETRY_DELAY = 200;
    private static final int ACTION_NOTIFY = 100;
    private static final int ACTION_STOP_LISTEN = 101;
    private static final int ACTION_START_LISTEN = 102;
    private static final int ACTION_RESTART = 103;
    private static final int ACTION_ASYNC_IDLE = 104;
    private SpeechParser parser;
    protected AudioManager audioManager;
    protected Handler actionHandler;
    private Handler asyncHandler;
    /**
     * Counts consecutive streaming-recognizer errors of type 2; onReady resets it, and more than
     * five escalate to an error report.
     */
    private int errorCount;
    private boolean wakeupEnabled;
    private boolean awake;
    /**
     * Set when listening is stopped for a wakeup or standby on the wakeup path; the next
     * onWakeupStop or onAsrExit consumes it to schedule the idle step that restarts listening.
     */
    private boolean pendingWake;
    /**
     * The command whose confirmation, perform text or feedback is still outstanding; an ask field
     * equal to "yes" marks a pending question. It is never null, since every assignment uses a new
     * Command.
     */
    private Command pendingCommand;
    /**
     * Once a command matches, later results of the same utterance are skipped until its final
     * result clears this flag; startListening also clears it.
     */
    private boolean validCmdFound;
    private boolean keepListening;
    private boolean ttsPlaying;
    private boolean continueAfterSound;
    private boolean waitingSilence;
    /**
     * Drops the rest of an utterance that began while waitingSilence was set, up to and including
     * its final result.
     */
    private boolean ignoringInput;
    private boolean waitingPerform;
    /**
     * Cleared when a confirmation question is queued and set again otherwise; notifyStartStop and
     * shouldAutoListen read it to decide whether a single-mode session ends.
     */
    private boolean awaitingConfirm;
    private boolean playingAudio;
    private String pendingText;
    /**
     * Raw resource id of the sound to play next, or -1 for none.
     */
    private int pendingSoundRes;
    /**
     * Set when the perform result arrives while feedback audio is still playing, so the end of
     * playback posts the result feedback instead of restarting listening.
     */
    private boolean resumeAfterPerform;
    private MediaActionSound shutterSound;
    private Timer converseTimer;
    private Timer speechTimer;
    private Timer cycleTimer;
    private Timer silenceTimer;
    /**
     * Milliseconds the listener has to call onPerformDone before a "fail" result is posted.
     */
    private int performTimeoutMs;
    /**
     * True only on the system recognizer path; setMuted touches the music stream only then.
     */
    private boolean usesStreamVolume;
    private TextToSpeech tts;
    private SpeechListener listener;
    private int engineType;
    private int lastEngine;
    /**
     * Last status sent to onStatusChanged; repeats are suppressed, and start resets it to 0.
     */
    private int lastNotifiedStatus;
    private MediaPlayer player;
    /**
     * Music stream volume saved by start and restored when handleAction ends the session.
     */
    private int savedVolume;
    /**
     * Once set, speak skips TextToSpeech and posts ACTION_RUNNING at once, so the state machine
     * does not wait for an utterance.
     */
    private boolean ttsFailed;
    private Handler initHandler;
    private AndroidSpeechEngine systemRecognizer;
    private IFlySpeechEngine fallbackRecognizer;
    private BaiduWakeupEngine wakeupRecognizer;
    private BaiduSpeechEngine streamRecognizer;
    private Context context = null;
    private final int retryDelayMs = 200;
    /**
     * Written only by handleAction and destroy; recognizer callbacks read it to drop results while
     * feedback audio plays.
     */
    private int state = STATE_IDLE;
    /**
     * True until start, and again after stop or after notifyStartStop ends a single-mode session;
     * while it is set, auto-listening and most callbacks do nothing.
     */
    private boolean stopped = true;
    /**
     * True when the wakeup recognizer path is set up; it decides whether wakeup and standby stop
     * listening themselves and wait for the recognizer's stop callback.
     */
    private boolean wakeupActive;
    private int mode = MODE_CONTINUES;
    private boolean initDone = false;
    protected boolean listening;
    /**
     * Set false here and by start and nowhere else in the class, so in single mode notifyStartStop
     * stops the session whenever no question is pending.
     */
    private boolean autoRestart = false;
    private Timer performTimer;
    /**
     * Static, so setCycleTimeout on any instance changes the session timeout for all instances;
     * the default is 60000 ms.
     */
    private static int cycleTimeoutMs = 60 * 1000;
    private final String[] modeNames = new String[]{"Single", "Continues", "Smart"};
    private final String[] stateNames = new String[]{"State_Idle", "State_Running", "State_TTS", "State_SystemSnd", "State_Performing"};
    private final String[] actionNames = new String[]{"Action_Idle", "Action_Running", "Action_TTS", "Action_SystemSnd", "Action_Performing", "Action_PerformDone", "Action_VoiceTimeout", "Action_Error", "Action_InitDone", "Action_Wakeup", "Action_Standby"};

    /**
     * Builds the parser and TextToSpeech on a dedicated init thread, sets up the recognizers and
     * creates asyncHandler and actionHandler on a single looper. Nothing listens until start is
     * called; the init thread posts ACTION_INIT_DONE once TTS is ready.
     */
    @SuppressLint("HandlerLeak")
    public SpeechManager(Context context, ComponentName comp, int engine, String languageFile, SpeechListener sl) {
        this.pendingSoundRes = -1;
        this.performTimeoutMs = 3500;
        this.usesStreamVolume = true;
        this.lastEngine = 0;
        this.lastNotifiedStatus = 0;
        this.player = null;
        this.savedVolume = 0;
        this.errorCount = 0;
        this.wakeupEnabled = false;
        this.awake = false;
        this.pendingWake = false;
        this.validCmdFound = false;
        this.keepListening = false;
        this.ttsPlaying = false;
        this.continueAfterSound = false;
        this.waitingSilence = false;
        this.ignoringInput = false;
        // listener may be null; every place that calls it checks for null first.
        try {
            this.listener = sl;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        this.engineType = engine;
        this.initDone = false;
        this.ttsFailed = false;
        this.errorCount = 0;
        // Starting from an empty Command lets the ask checks in onDone and matchCommand run before
        // any command has matched.
        this.pendingCommand = new Command();
        HandlerThread initthread = new HandlerThread("SpeechInitParserThread");
        initthread.start();
        // Runs on the init thread and handles only message 1, which initTts sends once
        // TextToSpeech reports a successful init.
        this.initHandler = new Handler(initthread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    if (SpeechManager.this.tts == null) {
                        Log.e("SpeechManager", "mTextToSpeech is null, exit");
                    } else {
                        int ret = SpeechManager.this.tts.setLanguage(SpeechManager.this.toLocale(SpeechManager.this.engineType));
                        // -1 and -2 are TextToSpeech.LANG_MISSING_DATA and LANG_NOT_SUPPORTED;
                        // either one marks TTS as failed and reports code 10, but init still
                        // completes, so recognition can run without speech.
                        if (ret == -1 || ret == -2) {
                            SpeechManager.this.ttsFailed = true;
                            SpeechManager.this.dispatchResult(10, "TTS_ERROR");
                        }

                        SpeechManager.this.tts.setSpeechRate(1.0F);
                        SpeechManager.this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                // Unmutes the music stream (system path only) so the utterance is
                                // audible after startListening muted it.
                                SpeechManager.this.setMuted(false);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                SpeechManager.this.ttsPlaying = false;
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // A stopped session goes to idle, which then ends the session
                                // instead of resuming listening.
                                if (stopped) {
                                    SpeechManager.this.postMessage(ACTION_IDLE, null);
                                    return;
                                }

                                // 询问用户式指令
                                boolean hasPrompt = pendingCommand.ask != null && pendingCommand.ask.equalsIgnoreCase("yes");
                                if (hasPrompt) {
                                    // The interval is in seconds, with 0 meaning a default of 10
                                    // s: an interval of 5 gives a 5000 ms converse timer, after
                                    // which onConverseTimeout speaks the prompt.
                                    int inter = parser.getInterval();
                                    if (inter == 0) {
                                        inter = 10000;
                                    } else {
                                        inter *= 1000;
                                    }
                                    startConverseTimer(inter);
                                    startCycleTimer(SpeechManager.cycleTimeoutMs);
                                }

                                // With ttsPlaying set, the resume is posted only from STATE_TTS;
                                // otherwise ACTION_RUNNING is posted unconditionally, and
                                // handleAction moves the TTS or sound state back to listening.
                                if (SpeechManager.this.ttsPlaying) {
                                    SpeechManager.this.ttsPlaying = false;
                                    if (SpeechManager.this.state == STATE_RUNNING) {
                                        SpeechManager.this.noOp(ACTION_RUNNING);
                                    }

                                    if (SpeechManager.this.state == STATE_TTS) {
                                        SpeechManager.this.postMessage(ACTION_RUNNING, null);
                                    }
                                } else {
                                    SpeechManager.this.postMessage(ACTION_RUNNING, null);
                                }
                            }
                        });
                        Log.d("SpeechManager", "init tts done");
                        // Tells the state machine that TTS is ready; in STATE_IDLE this starts
                        // listening if start has already been called.
                        SpeechManager.this.postMessage(ACTION_INIT_DONE, null);
                    }
                }

            }
        };
        // Parser and TTS creation run on the init thread, with the constructor's context and
        // languageFile captured by the lambda.
        this.initHandler.post(() -> SpeechManager.this.initTts(context, languageFile));
        // setupEngine assigns this.context, which the next line reads, so it must run before
        // audioManager is fetched.
        this.setupEngine(context, comp);
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        HandlerThread workThread = new HandlerThread("SpeechManagerAsyncThread");
        workThread.start();
        android.os.Looper looper;
        // Engine type 2 keeps both handlers on the worker thread; other types use the main looper
        // and quit the unused worker.
        if (engine == 2) {
            looper = workThread.getLooper();
        } else {
            looper = Looper.getMainLooper();
            workThread.quit();
        }

        // All queued actions run one at a time on this looper: 100 to 102 go to notification and
        // listening calls, and everything else goes to handleAction.
        this.asyncHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ACTION_NOTIFY) {
                    String text = (String) msg.obj;
                    // 执行回调
                    SpeechManager.this.notifyStartStop(text);
                } else if (msg.what == ACTION_STOP_LISTEN) {
                    SpeechManager.this.stopListening();
                } else if (msg.what == ACTION_START_LISTEN) {
                    SpeechManager.this.startListening();
                } else {
                    String text = (String) msg.obj;
                    // 处理动作
                    SpeechManager.this.handleAction(msg.what, text);
                }

            }
        };
        // Handles only the delayed requests from postRestart and postIdleCheck; the idle check
        // restarts listening unless TTS or a system sound is playing.
        this.actionHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ACTION_RESTART) {
                    SpeechManager.this.restartListening();
                } else if (msg.what == ACTION_ASYNC_IDLE && SpeechManager.this.state != STATE_TTS && SpeechManager.this.state != STATE_SYSTEMSND) {
                    SpeechManager.this.restartListening();
                }
            }
        };
    }

    private void setupEngine(Context context, ComponentName comp) {
        // Skips setup when a context is already set and the engine type equals a nonzero
        // lastEngine; with lastEngine at 0 nothing is skipped.
        if (this.context != null && this.engineType == this.lastEngine && this.lastEngine != 0) {
            return;
        }
        this.context = context;
        this.wakeupActive = false;
        // language 2 (Simplified Chinese) runs the wakeup and streaming recognizers
        if (this.engineType == 2) {
            this.startWakeupRecognizer();
            this.startStreamRecognizer();
        } else {
            this.startSystemRecognizer(this.engineType, comp);
        }
    }

    private void initTts(Context context, String languageFile) {
        // Only engine type 2 enables the parser's hanzi option.
        boolean hanzi = this.engineType == 2;
        this.parser = new SpeechParser(context, languageFile, hanzi);
        this.shutterSound = new MediaActionSound();

        try {
            this.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // -1 is TextToSpeech.ERROR; any other status hands off to initHandler, and on
                    // error ACTION_INIT_DONE is never posted.
                    if (status != -1) {
                        Message msg = Message.obtain();
                        msg.obj = null;
                        msg.what = 1;
                        SpeechManager.this.initHandler.sendMessage(msg);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps an engine index to the tag given to the system recognizer: 2 to 8 select Chinese,
     * German, French, Italian, Spanish, Japanese and Korean, and any other index, including 1,
     * gives Locale.US.toString(), "en_US". Index 6 is the literal "es-ES" with a hyphen, unlike
     * the underscore form that toString produces.
     */
    private String toLocaleTag(int index) {
        if (2 == index) {
            return Locale.SIMPLIFIED_CHINESE.toString();
        } else if (3 == index) {
            return Locale.GERMAN.toString();
        } else if (4 == index) {
            return Locale.FRENCH.toString();
        } else if (5 == index) {
            return Locale.ITALIAN.toString();
        } else if (6 == index) {
            return "es-ES";
        } else if (7 == index) {
            return Locale.JAPANESE.toString();
        } else {
            return 8 == index ? Locale.KOREA.toString() : Locale.US.toString();
        }
    }

    /**
     * Sets up the platform recognizer, used for every engine type except 2; listening on this path
     * mutes the music stream.
     */
    private void startSystemRecognizer(int language, ComponentName comp) {
        this.usesStreamVolume = true;
        this.wakeupActive = false;
        this.systemRecognizer = new AndroidSpeechEngine(this.context, this.toLocaleTag(language), comp, new AndroidSpeechEngine.RecognizerListener() {
            @Override
            public void onReadyForSpeech() {
                Log.d("SpeechManager", "ready for speech");
            }

            @Override
            public void onSpeechBegin() {
                Log.d("SpeechManager", "Beginning");
            }

            @Override
            public void onSpeechEnd() {
                Log.d("SpeechManager", "end of speech");
            }

            @Override
            public void onError(int error, String message, int delay) {
                // Codes 1 to 9 pass through unchanged and any other code becomes 0; for example,
                // error 12 is reported as 0 and a restart is scheduled after delay ms.
                int errorType = 9;
                if (error == 1) {
                    errorType = 1;
                } else if (error == 2) {
                    errorType = 2;
                } else if (error == 3) {
                    errorType = 3;
                } else if (error == 4) {
                    errorType = 4;
                } else if (error == 5) {
                    errorType = 5;
                } else if (error == 6) {
                    errorType = 6;
                } else if (error == 7) {
                    errorType = 7;
                } else if (error == 8) {
                    errorType = 8;
                } else if (error != 9) {
                    errorType = 0;
                }

                // Codes 2 and 4 end listening with no restart and set status 5; every other code
                // is reported, and listening restarts after the recognizer's suggested delay.
                if (errorType != 2 && errorType != 4) {
                    SpeechManager.this.dispatchResult(errorType, message);
                    SpeechManager.this.postRestart(delay);
                } else {
                    SpeechManager.this.notifyStatus(5);
                    SpeechManager.this.dispatchResult(error, message);
                }
            }

            @Override
            public void onResults(ArrayList list, boolean isFinal) {
                Log.d("SpeechManager", "speech onResult, isFinal = " + isFinal);
                // Results that arrive while TTS or a system sound plays are dropped, so nothing is
                // matched during feedback playback.
                if (SpeechManager.this.state != STATE_TTS && SpeechManager.this.state != STATE_SYSTEMSND) {
                    if (SpeechManager.this.filterSilence(isFinal)) {
                        return;
                    }

                    // The second list only carries the "FinalResult" marker, which
                    // RecognizeTask.recognize reads to tell a final result from a partial one.
                    ArrayList<String> params = new ArrayList<>();
                    if (isFinal) {
                        params.add("FinalResult");
                    }

                    SpeechManager.this.new RecognizeTask().execute(new ArrayList[]{list, params});
                }

            }
        });
    }

    /**
     * On the wakeup path listening does not mute the music stream, and wakeupActive makes wakeup
     * and standby wait for this recognizer to stop before going idle.
     */
    private void startWakeupRecognizer() {
        this.usesStreamVolume = false;
        this.wakeupActive = true;
        this.wakeupRecognizer = new BaiduWakeupEngine(this.context, new BaiduWakeupEngine.WakeupListener() {
            @Override
            public void onWakeup() {
                // A detected wakeup discards any pending question, stops listening and marks the
                // session awake; ACTION_WAKEUP then plays the wakeup sound.
                SpeechManager.this.pendingCommand.reset();
                SpeechManager.this.stopListening();
                SpeechManager.this.awake = true;
                SpeechManager.this.postMessage(SpeechManager.ACTION_WAKEUP, null);
            }

            @Override
            public void onWakeupError(int error) {
                Log.e("SpeechManager", "Error = " + error);
                // Only error 11 is reported, as code 2 with the message ERROR_NETWORK and status
                // 5; other errors are only logged.
                if (error == 11) {
                    SpeechManager.this.notifyStatus(5);
                    SpeechManager.this.dispatchResult(2, "ERROR_NETWORK");
                }

            }

            @Override
            public void onWakeupStop() {
                // Once the wakeup recognizer has stopped during a wakeup or standby, an idle step
                // after 10 ms lets auto-listening restart with the recognizer that matches awake.
                if (!stopped && (awake || pendingWake)) {
                    pendingWake = false;
                    postMessageDelayed(ACTION_IDLE, 10);
                }
            }
        });
    }

    /**
     * startListening uses this streaming recognizer only while awake.
     */
    private void startStreamRecognizer() {
        this.usesStreamVolume = false;
        this.errorCount = 0;
        this.streamRecognizer = new BaiduSpeechEngine(this.context, new BaiduSpeechEngine.SpeechListener() {
            @Override
            public void onAsrExit() {
                if (stopped) {
                    return;
                }
                if (SpeechManager.this.state != STATE_TTS && SpeechManager.this.state != STATE_SYSTEMSND) {
                    Log.d("SpeechManager", "Finished with error... restart");
                    // When the recognizer exits during a wakeup or standby transition, an idle
                    // check 5 ms later restarts listening unless feedback audio is playing.
                    if (SpeechManager.this.awake || SpeechManager.this.pendingWake) {
                        SpeechManager.this.pendingWake = false;
                        SpeechManager.this.postIdleCheck(5);
                    }
                }
            }

            @Override
            public void onResults(ArrayList list, boolean isFinal) {
                if (stopped || state == STATE_TTS || state == STATE_SYSTEMSND) {
                    return;
                }

                // Results are matched only while awake; before that, the wakeup recognizer handles
                // detection.
                if (!SpeechManager.this.awake) {
                    return;
                }

                boolean discarded = SpeechManager.this.filterSilence(isFinal);
                // A null list or a result dropped by filterSilence is not matched; on the final
                // result, an idle check in 10 ms restarts listening.
                if (list == null || discarded) {
                    if (isFinal) {
                        if (discarded) {
                            Log.d("SpeechManager", "ignore speech input for silence");
                        } else {
                            Log.d("SpeechManager", "Invalid result... restart speech");
                        }

                        SpeechManager.this.postIdleCheck(10);
                    }
                } else {
                    ArrayList<String> params = new ArrayList<>();
                    if (isFinal) {
                        params.add("FinalResult");
                    }

                    SpeechManager.this.new RecognizeTask().execute(new ArrayList[]{list, params});
                }
            }

            @Override
            public void onSpeechEnd() {
                Log.d("SpeechManager", "onFinish... ");
            }

            @Override
            public void onReady() {
                SpeechManager.this.errorCount = 0;
            }

            @Override
            public void onError(int error, String message, int delayMs) {
                if (stopped) {
                    return;
                }

                // Error 2 retries after 1000 ms, and the sixth such error in a row with no onReady
                // reports code 2, sets status 5 and either goes to standby on the wakeup path or
                // stops the session. Error 1 escalates at once; other codes are ignored.
                if (error == 2) {
                    ++SpeechManager.this.errorCount;
                    if (SpeechManager.this.errorCount > 5) {
                        SpeechManager.this.errorCount = 0;
                        SpeechManager.this.dispatchResult(2, message);
                        SpeechManager.this.notifyStatus(5);
                        if (SpeechManager.this.wakeupActive) {
                            SpeechManager.this.postMessageDelayed(ACTION_STANDBY, 0);
                        } else {
                            SpeechManager.this.stopListening();
                            SpeechManager.this.stop();
                        }
                    } else {
                        SpeechManager.this.postRestart(1000);
                    }
                } else {
                    if (error == 1) {
                        SpeechManager.this.dispatchResult(2, message);
                        SpeechManager.this.notifyStatus(5);
                        if (SpeechManager.this.wakeupActive) {
                            SpeechManager.this.postMessageDelayed(ACTION_STANDBY, 0);
                        } else {
                            SpeechManager.this.stopListening();
                            SpeechManager.this.stop();
                        }
                    }

                }
            }

            @Override
            public void onExit() {
            }
        });
    }

    /**
     * Stopping first clears listening, which startListening needs before it will start a
     * recognizer again.
     */
    private void restartListening() {
        this.stopListening();
        this.startListening();
    }

    /**
     * Touches the music stream only on the system path; below API 23 it uses setStreamMute, and
     * from 23 on, -100 and 100 are AudioManager.ADJUST_MUTE and ADJUST_UNMUTE.
     */
    private synchronized void setMuted(boolean isMute) {
        if (usesStreamVolume) {
            if (Build.VERSION.SDK_INT < 23) {
                this.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
            } else {
                this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, isMute ? -100 : 100, 0);
            }
        }
    }

    /**
     * Does nothing while listening is set. Otherwise it starts the first configured recognizer in
     * this order: system, fallback, wakeup when not awake, stream when awake. Status 1 is sent
     * even if no branch started anything.
     */
    private synchronized void startListening() {
        if (!this.listening) {
            this.listening = true;
            this.validCmdFound = false;
            // Mutes before listening starts; TTS onStart and the sound paths unmute again.
            this.setMuted(true);
            if (this.systemRecognizer != null) {
                this.systemRecognizer.startListening();
            } else if (this.fallbackRecognizer != null) {
                this.fallbackRecognizer.start();
            } else if (this.wakeupRecognizer != null && !this.awake) {
                this.wakeupRecognizer.startWakeup();
            } else if (this.streamRecognizer != null && this.awake) {
                this.streamRecognizer.startRecognition();
            }

            notifyStatus(1);
            Log.d("SpeechManager", "start listening!");
        }
    }

    /**
     * True only while started, and then in continuous mode, with keepListening set, in mode 2 when
     * the argument is false, or in single mode unless both the autoRestart field and
     * awaitingConfirm are set. Both callers pass false, so mode 2 always qualifies.
     */
    private boolean shouldAutoListen(boolean autoRestart) {
        return !this.stopped && (MODE_CONTINUES == this.mode || this.keepListening || (2 == this.mode && !autoRestart) || (this.mode == MODE_SINGLE && (!this.autoRestart || !this.awaitingConfirm)));
    }

    /**
     * Restarts listening and the cycle timer when auto-listening applies; otherwise it posts a
     * null result, whose notifyStartStop may stop a single-mode session, and returns false.
     */
    private synchronized boolean tryRestartListening() {
        if (this.shouldAutoListen(false)) {
            this.startListening();
            this.startCycleTimer(cycleTimeoutMs);
            return true;
        } else {
            this.postResult(null);
            return false;
        }
    }

    /**
     * Stops every configured recognizer and clears listening; the streaming recognizer is stopped
     * rather than cancelled.
     */
    private void stopListening() {
        Log.d("SpeechManager", "stop listening");
        this.listening = false;
        if (this.systemRecognizer != null) {
            this.systemRecognizer.cancelListening();
        }

        if (this.fallbackRecognizer != null) {
            this.fallbackRecognizer.stop();
        }

        if (this.wakeupRecognizer != null) {
            this.wakeupRecognizer.stopWakeup();
        }

        if (this.streamRecognizer != null) {
            this.streamRecognizer.stopRecognition();
        }

    }

    /**
     * Same as stopListening except that the streaming recognizer is cancelled; handleRecognition
     * uses it on the wakeup path once a command matches.
     */
    private void cancelListening() {
        Log.d("SpeechManager", "cancel listening");
        this.listening = false;
        if (this.systemRecognizer != null) {
            this.systemRecognizer.cancelListening();
        }

        if (this.fallbackRecognizer != null) {
            this.fallbackRecognizer.stop();
        }

        if (this.wakeupRecognizer != null) {
            this.wakeupRecognizer.stopWakeup();
        }

        if (this.streamRecognizer != null) {
            this.streamRecognizer.cancelRecognition();
        }

    }

    /**
     * Sends status 2 only for false; the idle step passes true.
     */
    private void reportUnlessSilent(boolean needSilence) {
        if (!needSilence) {
            this.notifyStatus(2);
        }

    }

    /**
     * The listener is cleared first so no callbacks reach it, queued messages are dropped and
     * worker loopers quit (the main looper keeps running). Then timers, muting, recognizers, TTS
     * and players are released, state returns to idle and the context is cleared.
     */
    public void destroy() {
        listening = false;
        listener = null;
        if (asyncHandler != null) {
            asyncHandler.removeCallbacksAndMessages(null);
            if (android.os.Looper.getMainLooper() != asyncHandler.getLooper())
                asyncHandler.getLooper().quit();
        }
        if (actionHandler != null) {
            actionHandler.removeCallbacksAndMessages(null);
            if (android.os.Looper.getMainLooper() != actionHandler.getLooper())
                actionHandler.getLooper().quit();
        }
        if (initHandler != null) {
            initHandler.removeCallbacksAndMessages(null);
            if (android.os.Looper.getMainLooper() != initHandler.getLooper())
                initHandler.getLooper().quit();
        }
        cancelAllTimers();
        setMuted(false);
        Log.d("SpeechManager", "onDestroy");
        if (this.systemRecognizer != null) {
            this.systemRecognizer.destroy();
            this.systemRecognizer = null;
        }

        if (this.fallbackRecognizer != null) {
            this.fallbackRecognizer.release();
            this.fallbackRecognizer = null;
        }

        if (this.wakeupRecognizer != null) {
            this.wakeupRecognizer.release();
            this.wakeupRecognizer = null;
        }

        if (this.streamRecognizer != null) {
            this.streamRecognizer.release();
            this.streamRecognizer = null;
        }

        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }

        if (this.shutterSound != null) {
            this.shutterSound.release();
        }

        if (this.player != null) {
            this.player.stop();
            this.player.release();
        }

        this.state = STATE_IDLE;
        this.initDone = false;
        this.context = null;
    }

    /**
     * Forwards recognizer error codes, and 10 for TTS failures, to onCommand.
     */
    private void dispatchResult(int error, String message) {
        if (this.listener != null) {
            this.listener.onCommand(error, message);
        }

    }

    /**
     * Runs on the RecognizeTask background thread. A valid match sets validCmdFound, stops the
     * cycle timer, runs performCommand and posts the keyword to onStateChanged. An unmatched final
     * result posts idle with "invalid", which keeps the running cycle timer rather than restarting
     * it.
     */
    private boolean handleRecognition(ArrayList<String> results, boolean ignoreAutoRestart) {
        Command cmd = new Command();
        if (results == null) {
            Log.w("SpeechManager", "result is invalid");
            return false;
        } else {
            long s = System.nanoTime();
            boolean isValidCmd = this.matchCommand(results, cmd);
            long e = System.nanoTime();
            // Converts nanoseconds to milliseconds for the log: 2500000 ns gives 2.5 ms.
            float duration = (float) (e - s) / 1000000.0F;
            Log.d("SpeechManager", "total matching cost " + duration + "ms  isValidCmd =" + isValidCmd);
            if (isValidCmd) {
                this.validCmdFound = true;
                if (this.wakeupActive) {
                    this.cancelListening();
                }

                this.stopCycleTimer();
                this.performCommand(cmd);
                this.postResult(cmd.keyword);
            } else if (ignoreAutoRestart) {
                this.postMessage(ACTION_IDLE, "invalid");
            }

            return isValidCmd;
        }
    }

    /**
     * start resets the last status to 0, so the first status of each session is sent.
     */
    private void notifyStatus(int status) {
        if (this.listener != null && this.lastNotifiedStatus != status) {
            this.listener.onStatusChanged(status);
            this.lastNotifiedStatus = status;
        }

    }

    /**
     * Picks the feedback and next action for a matched command and returns a type: 0 for wakeup or
     * standby, 2 for a question, 3 for a confirmed yes, 4 for a denial, 5 for a command with a
     * sound and 1 for one with speech.
     */
    private int performCommand(Command cmd) {
        Log.d("SpeechManager", "performCmd = " + cmd.id);
        int nextAction = 0;
        boolean beginPerform = false;
        int feedbackType = 0;
        // While asleep with wakeup enabled, any match is a wakeup phrase, because matchCommand
        // only tries matchWakeup then.
        if (!this.awake && this.wakeupEnabled) {
            this.pendingCommand.reset();
            this.awake = true;
            nextAction = ACTION_WAKEUP;
        } else if (this.awake && this.wakeupEnabled && cmd.id.equalsIgnoreCase("standby")) {
            this.pendingCommand.reset();
            // On the wakeup path the stop and the awake reset happen here; otherwise handleAction
            // clears awake when ACTION_STANDBY runs.
            if (this.wakeupActive) {
                this.stopListening();
                this.pendingWake = true;
                this.awake = false;
            }

            nextAction = ACTION_STANDBY;
        } else {
            boolean needAsk = cmd.ask != null && cmd.ask.equalsIgnoreCase("yes");
            if (needAsk) {
                // The question is the keyword, a comma, then the converse text: "land" and "are
                // you sure" give "land,are you sure". Without converse text, pendingText keeps its
                // previous value.
                String text = cmd.keyword.concat(",");
                if (cmd.converse != null) {
                    text = text.concat(cmd.converse);
                    this.pendingText = text;
                } else {
                    Log.w("SpeechManager", "Error, text of <ask> is miss");
                }

                // Clearing awaitingConfirm keeps notifyStartStop from ending a single-mode session
                // before the answer arrives; onDone then starts the converse timer.
                this.awaitingConfirm = false;
                Log.d("SpeechManager", "need ask for confirm! " + text);
                this.pendingCommand = cmd;
                nextAction = ACTION_TTS;
                feedbackType = 2;
            } else {
                // An answer to a pending question: id "yes" performs the stored command with its
                // perform text, and anything else speaks its deny text. The ask is cleared so the
                // next match is an ordinary command.
                boolean confirmYes = this.pendingCommand.ask != null && this.pendingCommand.ask.equalsIgnoreCase("yes");
                if (confirmYes) {
                    nextAction = ACTION_PERFORMING;
                    boolean pass = cmd.id != null && cmd.id.equalsIgnoreCase("yes");
                    String text;
                    if (pass) {
                        if (this.pendingCommand.perform != null) {
                            text = this.pendingCommand.perform;
                        } else {
                            text = null;
                            Log.w("SpeechManager", "Error, text of <perform> is miss");
                        }

                        beginPerform = true;
                        feedbackType = 3;
                    } else {
                        if (this.pendingCommand.deny != null) {
                            text = this.pendingCommand.deny;
                        } else {
                            text = null;
                            Log.w("SpeechManager", "Error, text of <deny> is miss");
                        }

                        nextAction = ACTION_TTS;
                        feedbackType = 4;
                    }

                    this.pendingText = text;
                    Log.d("SpeechManager", "confirm done! " + text);
                    this.pendingCommand.ask = null;
                    this.stopConverseTimer();
                } else {
                    // For an ordinary command a named sound comes before speech, and converse text
                    // comes before the keyword; ACTION_PERFORM_DONE later recomputes this feedback
                    // from the perform result.
                    if (cmd.sound != null) {
                        this.pendingSoundRes = this.getSoundResId(cmd.sound);
                        nextAction = ACTION_SYSTEMSND;
                        feedbackType = 5;
                    } else {
                        this.pendingText = cmd.converse != null ? cmd.converse : cmd.keyword;
                        nextAction = ACTION_TTS;
                        feedbackType = 1;
                    }

                    this.pendingCommand = cmd;
                    beginPerform = true;
                }

                this.awaitingConfirm = true;
            }
        }

        // When performing begins, nextAction is not used: the performing step asks the listener to
        // run the command, and the feedback follows its result.
        if (beginPerform) {
            this.postMessage(ACTION_PERFORMING, null);
        } else {
            long delay = 0L;
            // postPerform queues ACTION_STOP_LISTEN, so listening stops before the TTS action
            // arrives 200 ms later; wakeup and standby are posted with no delay.
            if (nextAction == ACTION_TTS) {
                delay = RETRY_DELAY;
                this.postPerform();
            }

            this.postMessageDelayed(nextAction, (int) delay);
        }

        return feedbackType;
    }

    /**
     * Matches wakeup, standby and job_done ignoring case; null or any other name gives -1, which
     * playSound rejects.
     */
    private int getSoundResId(String soundName) {
        int resId = -1;
        try {
            if (soundName != null) {
                if (soundName.equalsIgnoreCase("wakeup")) {
                    resId = R.raw.wakeup;
                } else if (soundName.equalsIgnoreCase("standby")) {
                    resId = R.raw.standby;
                } else if (soundName.equalsIgnoreCase("job_done")) {
                    resId = R.raw.job_done;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resId;
    }

    /**
     * Tries each alternative in order and stops at the first hit. Text is lowercased and stripped
     * of ASCII and full-width periods, commas and question marks, so "Take off?" becomes "take
     * off". Asleep, only wakeup phrases count; awake, standby is tried first, then a yes/no answer
     * if a question is pending, then the command groups.
     */
    private boolean matchCommand(ArrayList<String> results, Command cmd) {
        boolean isValidCmd = false;
        Log.d("SpeechManager", "result array size=" + results.size());
        // Computed once before the loop, so clearing ask inside the loop does not change which
        // matchers are tried.
        boolean isConfirmOnHold = this.pendingCommand != null && this.pendingCommand.ask != null && this.pendingCommand.ask.equalsIgnoreCase("yes");
        for (int i = 0; i < results.size(); ++i) {
            String rawCmd = results.get(i);
            if (rawCmd.length() != 0) {
                String content = rawCmd.toLowerCase();
                Log.d("SpeechManager", "result: index=" + i + ",  content =" + content);
                content = content.replace(".", "").replace(",", "").replace("?", "").replace("。", "").replace("，", "").replace("？", "");
                if (!this.awake) {
                    isValidCmd = this.parser.matchWakeup(content, cmd);
                    if (isValidCmd) {
                        Log.d("SpeechManager", "Found matching wakeup command! ID =" + cmd.id);
                        break;
                    }
                } else {
                    if (this.awake && this.wakeupEnabled && this.parser.matchStandby(content, cmd)) {
                        Log.d("SpeechManager", "Found standby command!");
                        this.pendingCommand.ask = null;
                        this.stopConverseTimer();
                        isValidCmd = true;
                        break;
                    }

                    if (isConfirmOnHold && this.parser.matchInteractive(content, cmd) && cmd != null && cmd.id != null) {
                        try {
                            Log.d("SpeechManager", "Found matching interactive! ID = " + cmd.id);
                            isValidCmd = true;
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    isValidCmd = this.parser.matchGroup(content, cmd);
                    // A group match with an id clears any pending question and its timer. A match
                    // without an id is logged and the loop moves on, with isValidCmd keeping that
                    // value unless a later alternative overwrites it.
                    if (isValidCmd && cmd != null && cmd.id != null) {
                        try {
                            Log.d("SpeechManager", "Found matching command! ID = " + cmd.id);
                            isValidCmd = true;
                            this.pendingCommand.ask = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            isValidCmd = true;
                        }

                        this.stopConverseTimer();
                        break;
                    }

                    if (isValidCmd && cmd != null) {
                        Log.w("SpeechManager", "error: drone command=" + cmd.id);
                    }
                }
            }
        }

        return isValidCmd;
    }

    /**
     * Speaks with QUEUE_FLUSH, replacing anything already queued. When TTS has failed,
     * ACTION_RUNNING is posted at once so the state machine leaves STATE_TTS; when tts is null and
     * has not failed, nothing is posted.
     */
    private void speak(String pendingText) {
        if (this.tts == null || this.ttsFailed) {
            if (this.ttsFailed) {
                this.postMessage(ACTION_RUNNING, null);
            }

        } else {
            Bundle bundle = new Bundle();
            bundle.putFloat("volume", 1.0F);
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // From API 21 on, the Bundle overload is used with volume 1.0 and the package name
                // as the utterance id; an ERROR return marks TTS as failed, reports code 10 and
                // moves on.
                int result = this.tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, bundle, this.context.getPackageName());
                Log.d("SpeechManager", "play TTS, return = " + result + "text = " + pendingText);
                if (result == TextToSpeech.ERROR) {
                    this.ttsFailed = true;
                    this.dispatchResult(10, "TTS_ERROR");
                    this.postMessage(ACTION_RUNNING, null);
                }
            } else {
                this.tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null);
            }

        }
    }

    /**
     * Every queued action goes through asyncHandler, so actions run in posting order on its
     * looper.
     */
    private void postMessage(int action, String text) {
        Message msg = Message.obtain();
        msg.obj = text;
        msg.what = action;
        this.asyncHandler.sendMessage(msg);
    }

    private void postMessageDelayed(int action, int delayMs) {
        Message msg = Message.obtain();
        msg.obj = null;
        msg.what = action;
        this.asyncHandler.sendMessageDelayed(msg, (long) delayMs);
    }

    /**
     * ACTION_NOTIFY makes notifyStartStop pass the text, with "start" or "stop", to
     * onStateChanged.
     */
    private void postResult(String result) {
        Message msg = Message.obtain();
        msg.obj = result;
        msg.what = ACTION_NOTIFY;
        this.asyncHandler.sendMessage(msg);
    }

    /**
     * Queues ACTION_STOP_LISTEN, so listening stops in order before any action queued after it.
     */
    private void postPerform() {
        Message msg = Message.obtain();
        msg.obj = null;
        msg.what = ACTION_STOP_LISTEN;
        this.asyncHandler.sendMessage(msg);
    }

    /**
     * Clears every pending actionHandler message first, so only the last restart or idle-check
     * request survives; errors at 0 and 300 ms with a delay of 1000 give one restart at 1300 ms.
     */
    private void postRestart(int delay) {
        this.actionHandler.removeCallbacksAndMessages(null);
        Message msg = Message.obtain();
        msg.obj = null;
        msg.what = ACTION_RESTART;
        this.actionHandler.sendMessageDelayed(msg, (long) delay);
    }

    /**
     * Same replacement rule as postRestart, but when the check runs it skips the restart if TTS or
     * a system sound is playing.
     */
    private void postIdleCheck(int delay) {
        this.actionHandler.removeCallbacksAndMessages(null);
        Message msg = Message.obtain();
        msg.obj = null;
        msg.what = ACTION_ASYNC_IDLE;
        this.actionHandler.sendMessageDelayed(msg, (long) delay);
    }

    /**
     * handleAction calls this for every action outside STATE_IDLE.
     */
    private void stopSpeechTimer() {
        Log.d("SpeechManager", "stop speech timer");
        if (this.speechTimer != null) {
            this.speechTimer.cancel();
            this.speechTimer = null;
        }

    }

    /**
     * Replaces any running converse timer; onConverseTimeout then runs on the Timer's own thread,
     * not on the handler looper.
     */
    private void startConverseTimer(int ms) {
        this.stopConverseTimer();
        Log.d("SpeechManager", "start converse timer");
        this.converseTimer = new Timer();
        this.converseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SpeechManager.this.onConverseTimeout();
            }
        }, ms);
    }

    /**
     * No answer arrived in time: the question is dropped, status 4 is sent, and the parser's
     * prompt is spoken after listening stops, or the session goes idle if there is no prompt. The
     * text also goes to onStateChanged, which may stop a single-mode session now that
     * awaitingConfirm is set again.
     */
    private void onConverseTimeout() {
        Log.d("SpeechManager", "Time to stop waiting confirmation! ");
        this.stopCycleTimer();
        this.stopConverseTimer();
        this.notifyStatus(4);
        this.pendingCommand.ask = null;
        String text = this.parser.getPrompt();
        this.awaitingConfirm = true;
        this.pendingText = text;
        if (text != null) {
            this.postPerform();
            this.postMessageDelayed(ACTION_TTS, RETRY_DELAY);
        } else {
            this.postMessage(ACTION_IDLE, null);
        }

        this.postResult(text);
    }

    private void stopConverseTimer() {
        Log.d("SpeechManager", "stop converse timer");
        if (this.converseTimer != null) {
            this.converseTimer.cancel();
            this.converseTimer = null;
        }

    }

    /**
     * && binds before ||: the result is true in mode 2, or in continuous mode only while awake
     * with wakeup enabled, so single mode never runs a cycle timer.
     */
    private boolean isCycleEnabled() {
        return this.mode == 2 || this.mode == MODE_CONTINUES && this.wakeupEnabled && this.awake;
    }

    /**
     * Restarts the session deadline when cycles apply. When it fires on its Timer thread, an awake
     * continuous session with wakeup enabled falls back to standby (stopping listening on the
     * wakeup path); otherwise status 4 is sent and the session stops.
     */
    private void startCycleTimer(int ms) {
        if (isCycleEnabled()) {
            this.stopCycleTimer();
            Log.d("SpeechManager", "start cycle timer");
            this.cycleTimer = new Timer();
            this.cycleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.w("SpeechManager", "Cycle timeout");
                    if (awake && wakeupEnabled && mode == MODE_CONTINUES) {
                        if (wakeupActive) {
                            SpeechManager.this.stopListening();
                            SpeechManager.this.pendingWake = true;
                            SpeechManager.this.awake = false;
                            SpeechManager.this.postMessage(ACTION_STANDBY, null);
                        } else {
                            SpeechManager.this.awake = false;
                            Log.d("SpeechManager", "standby speech recognizer");
                            SpeechManager.this.notifyStatus(8);
                        }
                    } else {
                        SpeechManager.this.notifyStatus(4);
                        SpeechManager.this.stop();
                    }

                }
            }, ms);
        }
    }

    private void stopCycleTimer() {
        if (this.cycleTimer != null) {
            this.cycleTimer.cancel();
            this.cycleTimer = null;
        }

    }

    /**
     * When it fires, the Timer thread clears waitingSilence; a new call replaces a running timer.
     */
    private void startSilenceTimer(int ms) {
        this.stopSilenceTimer();
        this.silenceTimer = new Timer();
        this.silenceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.w("SpeechManager", "Silence timeout");
                SpeechManager.this.waitingSilence = false;
            }
        }, ms);
    }

    private void stopSilenceTimer() {
        if (this.silenceTimer != null) {
            this.silenceTimer.cancel();
            this.silenceTimer = null;
        }

    }

    /**
     * While waitingSilence is set every result is dropped, and a partial one sets ignoringInput so
     * the rest of that utterance is dropped too: for partial, then silence ends, then partial,
     * then final, all three results are dropped and the final clears ignoringInput.
     */
    private boolean filterSilence(boolean isFinal) {
        if (this.waitingSilence) {
            if (!isFinal) {
                this.ignoringInput = true;
            }

            return true;
        } else if (this.ignoringInput) {
            if (isFinal) {
                this.ignoringInput = false;
            }

            return true;
        } else {
            return false;
        }
    }

    private void cancelAllTimers() {
        this.stopSpeechTimer();
        this.stopConverseTimer();
        this.stopPerformTimer();
        this.stopCycleTimer();
        this.stopSilenceTimer();
    }

    /**
     * Runs on asyncHandler's looper. In single mode with autoRestart off, a result while no
     * question is pending reports "stop" and sets stopped, so the next idle step ends the session.
     */
    private void notifyStartStop(String text) {
        String status = "start";
        if (this.awaitingConfirm && this.mode == MODE_SINGLE && !this.autoRestart) {
            status = "stop";
            this.stopped = true;
        }

        if (this.listener != null) {
            this.listener.onStateChanged(text, status);
        }

    }

    /**
     * With a listener, waitingPerform is set, and a timer started before onPerformRequest posts
     * "fail" after performTimeoutMs unless onPerformDone cancels it. Without a listener, "fail" is
     * posted at once and waitingPerform stays unchanged.
     */
    private void dispatchPerform(String actionId, int cmdId) {
        if (this.listener != null) {
            this.waitingPerform = true;
            this.stopPerformTimer();
            this.performTimer = new Timer();
            this.performTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SpeechManager.this.postMessage(ACTION_PERFORM_DONE, "fail");
                }
            }, (long) this.performTimeoutMs);
            this.listener.onPerformRequest(actionId, cmdId);
        } else {
            this.postMessage(ACTION_PERFORM_DONE, "fail");
        }

    }

    private void stopPerformTimer() {
        if (this.performTimer != null) {
            this.performTimer.cancel();
            this.performTimer = null;
        }

    }

    /**
     * Returns false for ids of 0 or below. Otherwise it releases the previous MediaPlayer and
     * plays the resource on stream 3, STREAM_MUSIC. Completion posts ACTION_RUNNING, which takes
     * the state machine out of STATE_SYSTEMSND; with continueAfterSound set, it posts only from
     * STATE_SYSTEMSND.
     */
    private boolean playSound(int resId) {
        if (resId <= 0) {
            return false;
        } else {
            if (this.player != null) {
                this.player.release();
            }
            this.player = MediaPlayer.create(this.context, resId);
            this.player.setAudioStreamType(3);
            this.player.setVolume(1.0F, 1.0F);
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (SpeechManager.this.continueAfterSound) {
                        SpeechManager.this.continueAfterSound = false;
                        if (SpeechManager.this.state == STATE_RUNNING) {
                            SpeechManager.this.noOp(ACTION_RUNNING);
                        }

                        if (SpeechManager.this.state == STATE_SYSTEMSND) {
                            SpeechManager.this.postMessage(ACTION_RUNNING, null);
                        }
                    } else {
                        SpeechManager.this.postMessage(ACTION_RUNNING, null);
                    }
                }
            });
            if (this.player != null) {
                try {
                    this.player.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Runs on asyncHandler's looper. Idle, performing, wakeup and standby are handled before the
     * state switch; the other actions go through the switch, after perform-done has chosen its
     * feedback and init-done has set initDone.
     */
    private void handleAction(int action, String result) {
        // action indexes actionNames, so only 0 to 10 may arrive here, which holds because the
        // handlers route 100 and above elsewhere.
        Log.d("SpeechManager", "state=" + this.stateNames[this.state] + ", action=" + this.actionNames[action]);
        if (this.state != 0) {
            this.stopSpeechTimer();
        }

        // With auto-listening, ACTION_RUNNING is queued and the cycle timer restarted, but an
        // "invalid" result keeps a running timer, so repeated misses do not extend the session;
        // otherwise the session ends with status 3, the saved volume restored, unmuting and
        // onSessionEnd.
        if (action == 0) {
            this.stopListening();
            this.reportUnlessSilent(true);
            this.state = STATE_IDLE;
            this.awaitingConfirm = true;
            if (this.pendingCommand != null && !this.keepListening) {
                this.pendingCommand.reset();
            }

            this.waitingPerform = false;
            if (this.shouldAutoListen(false)) {
                Log.d("SpeechManager", "new action to running for continue mode");
                this.postMessage(ACTION_RUNNING, null);
                boolean keepRetry = !"invalid".equalsIgnoreCase(result);
                if (this.cycleTimer == null || keepRetry) {
                    this.startCycleTimer(cycleTimeoutMs);
                }

                this.keepListening = false;
            } else {
                this.noOp(ACTION_IDLE);
                this.notifyStatus(3);
                // Stream 3 is AudioManager.STREAM_MUSIC.
                this.audioManager.setStreamVolume(3, this.savedVolume, AudioManager.FLAG_PLAY_SOUND);
                this.setMuted(false);
                if (this.listener != null) {
                    this.listener.onSessionEnd();
                }
            }

        } else if (action == 4) {
            // Ignored in STATE_IDLE. Listening stops, status 2 is sent and the listener is asked
            // to run the command before any completion sound starts.
            if (this.state != 0) {
                this.stopListening();
                this.reportUnlessSilent(false);
                // pendingCommand.cmd must hold a decimal integer here, otherwise parseInt throws.
                // Command id 3 waits in PERFORMING with no completion sound; every other id plays
                // job_done.
                int id = Integer.parseInt(this.pendingCommand.cmd);
                this.dispatchPerform(this.pendingCommand.id, id);
                if (this.systemRecognizer != null) {
                    if (id == 3) {
                        this.state = STATE_PERFORMING;
                    } else {
                        this.state = STATE_SYSTEMSND;
                        this.playingAudio = true;
                        // On the system path, job_done goes through the shared SoundPlayer and
                        // listening resumes 200 ms later without waiting for the sound; on the
                        // other path, playSound's completion posts ACTION_RUNNING.
                        SoundPlayer.getInstance().playSound(this.context, R.raw.job_done);
                        this.postMessageDelayed(ACTION_RUNNING, RETRY_DELAY);
                    }
                } else {
                    if (id == 3) {
                        this.state = STATE_PERFORMING;
                    } else {
                        this.pendingSoundRes = this.getSoundResId("job_done");
                        this.playSound(this.pendingSoundRes);
                        this.state = STATE_SYSTEMSND;
                    }
                }

            }
        } else if (action == 9) {
            // Plays the wakeup sound, arms the cycle timer and sends status 7; on the system path
            // an idle step after 500 ms restarts listening, while on the wakeup path the
            // recognizer's stop callback does so.
            if (this.state != 0) {
                this.noOp(ACTION_TTS);
                SoundPlayer.getInstance().playSound(this.context, R.raw.wakeup);
                this.pendingSoundRes = -1;
                this.startCycleTimer(cycleTimeoutMs);
                this.notifyStatus(7);
                if (!this.wakeupActive) {
                    this.stopListening();
                    this.postMessageDelayed(ACTION_IDLE, 500);
                }

            }
        } else if (action == 10) {
            // Mirrors wakeup with a 300 ms idle step, status 8, and awake cleared afterwards.
            if (this.state != 0) {
                this.noOp(ACTION_TTS);
                SoundPlayer.getInstance().playSound(this.context, R.raw.standby);
                this.pendingSoundRes = -1;
                this.notifyStatus(8);
                if (!this.wakeupActive) {
                    this.stopListening();
                    this.postMessageDelayed(ACTION_IDLE, 300);
                }

                this.awake = false;
            }
        } else {
            boolean playSound = false;
            // The result is one of onPerformDone's strings or the timeout's "fail". "fail" speaks
            // the command's fail text, and reject, disconnect and the stopped results speak the
            // parser's feedback. Any other result, such as "success" or "unknown", uses the
            // command's sound, else its perform text, else nothing.
            if (action == 5) {
                playSound = false;
                this.pendingSoundRes = -1;
                this.pendingText = null;
                this.resumeAfterPerform = false;
                if (result.equalsIgnoreCase("fail")) {
                    this.pendingText = this.pendingCommand.fail;
                } else if (result.equalsIgnoreCase("reject") || result.equalsIgnoreCase("disconnect") || result.equalsIgnoreCase("stoppedlanding") || result.equalsIgnoreCase("stoppedrtl") || result.equalsIgnoreCase("stoppedpilot")) {
                    this.pendingText = this.parser.getFeedback(result);
                } else if (this.pendingCommand.sound != null) {
                    this.pendingSoundRes = this.getSoundResId(this.pendingCommand.sound);
                } else if (this.pendingCommand.perform != null) {
                    this.pendingText = this.pendingCommand.perform;
                }
            } else if (action == ACTION_INIT_DONE) {
                this.initDone = true;
            }

            switch (this.state) {
                case STATE_IDLE:
                    // ACTION_RUNNING starts listening here without waiting for initDone.
                    if (action == ACTION_RUNNING) {
                        Log.d("SpeechManager", "try to start listening");
                        this.startListening();
                        this.state = STATE_RUNNING;
                    } else if (action == ACTION_TTS) {
                        this.state = STATE_TTS;
                        this.playingAudio = true;
                        this.speak(this.pendingText);
                    } else if (action == ACTION_SYSTEMSND) {
                        this.setMuted(false);
                        playSound = this.playSound(this.pendingSoundRes);
                        if (playSound) {
                            this.state = STATE_SYSTEMSND;
                            this.playingAudio = true;
                        } else {
                            this.playingAudio = false;
                            this.postMessage(ACTION_IDLE, null);
                        }
                    } else if (action == ACTION_INIT_DONE) {
                        // If init completes after start, listening begins now; before start,
                        // stopped keeps the machine idle until start queues ACTION_RUNNING.
                        this.initDone = true;
                        if (!this.stopped) {
                            Log.d("SpeechManager", "Init done, can start speech recognition now");
                            this.startListening();
                            this.state = STATE_RUNNING;
                        }
                    } else if (!this.initDone) {
                        Log.d("SpeechManager", "waiting for init done");
                    } else {
                        Log.d("SpeechManager", "illegal action:" + action + " for state:" + this.state);
                    }
                    break;
                case STATE_RUNNING:
                    // A timeout or a repeated running action only stops listening. TTS and sound
                    // actions stop listening, send status 2 and play feedback, and a failed sound
                    // falls back to idle; a perform result here is ignored without a log.
                    if (action == ACTION_VOICE_TIMEOUT) {
                        this.stopListening();
                    } else if (action == ACTION_RUNNING) {
                        this.stopListening();
                    } else if (action == ACTION_TTS) {
                        this.stopListening();
                        this.reportUnlessSilent(false);
                        this.noOp(ACTION_TTS);
                        this.state = STATE_TTS;
                        this.playingAudio = true;
                        this.speak(this.pendingText);
                    } else if (action == ACTION_SYSTEMSND) {
                        this.stopListening();
                        this.reportUnlessSilent(false);
                        this.noOp(ACTION_TTS);
                        this.setMuted(false);
                        playSound = this.playSound(this.pendingSoundRes);
                        if (playSound) {
                            this.state = STATE_SYSTEMSND;
                            this.playingAudio = true;
                        } else {
                            this.playingAudio = false;
                            this.postMessage(ACTION_IDLE, null);
                        }
                    } else if (action != ACTION_PERFORM_DONE) {
                        Log.d("SpeechManager", "illegal action:" + action + " for state:" + this.state);
                    }
                    break;
                case STATE_TTS:
                case STATE_SYSTEMSND:
                    // Playback has ended: the stream is muted again, and then the machine either
                    // waits for a perform result still due, delivers one that arrived during
                    // playback, or restarts listening and goes idle if auto-listening no longer
                    // applies.
                    if (action == ACTION_RUNNING) {
                        this.playingAudio = false;
                        this.setMuted(true);
                        if (this.waitingPerform) {
                            Log.d("SpeechManager", "waiting for performing done");
                            this.state = STATE_PERFORMING;
                        } else if (this.resumeAfterPerform) {
                            this.resumeAfterPerform = false;
                            this.state = STATE_RUNNING;
                            if (this.pendingSoundRes != -1) {
                                this.postMessage(ACTION_SYSTEMSND, null);
                            } else if (this.pendingText != null) {
                                this.postMessage(ACTION_TTS, null);
                            } else {
                                this.postMessage(ACTION_IDLE, null);
                            }
                        } else {
                            this.state = STATE_RUNNING;
                            if (!this.tryRestartListening()) {
                                this.postMessage(ACTION_IDLE, null);
                            }
                        }
                    } else if (action == ACTION_TTS) {
                        // A new TTS request during feedback, such as a deny text, is spoken at
                        // once and replaces the current utterance.
                        this.state = STATE_TTS;
                        this.playingAudio = true;
                        this.speak(this.pendingText);
                    } else if (action == ACTION_PERFORM_DONE) {
                        // A perform result during playback is held until ACTION_RUNNING ends the
                        // playback.
                        if (this.waitingPerform) {
                            this.resumeAfterPerform = true;
                            this.waitingPerform = false;
                        }
                    } else {
                        Log.d("SpeechManager", "illegal action:" + action + " for state:" + this.state);
                    }
                    break;
                case STATE_PERFORMING:
                    // If waitingPerform is not set, for example because no listener was present
                    // and dispatchPerform posted "fail" directly, the result sends the session to
                    // idle. Otherwise the chosen feedback is queued with the result, or idle if
                    // there is none.
                    if (action == ACTION_PERFORM_DONE) {
                        if (!this.waitingPerform) {
                            Log.d("SpeechManager", "peforming done happened already");
                            this.postMessage(ACTION_IDLE, null);
                            return;
                        }

                        this.state = STATE_RUNNING;
                        if (this.pendingSoundRes != -1) {
                            this.postMessage(ACTION_SYSTEMSND, result);
                        } else if (this.pendingText != null) {
                            this.postMessage(ACTION_TTS, result);
                        } else {
                            this.postMessage(ACTION_IDLE, null);
                        }

                        this.waitingPerform = false;
                    } else if (action == ACTION_RUNNING) {
                        if (this.playingAudio) {
                            Log.w("SpeechManager", "ERROR, should not happen. state is Peforming, action is Running, BUT playbackAudio is YES");
                        }

                        // Listening restarts while the command runs; if auto-listening does not
                        // apply, the state returns to idle.
                        this.state = STATE_RUNNING;
                        Log.d("SpeechManager", "on performing... restart listening");
                        if (!this.tryRestartListening()) {
                            this.state = STATE_IDLE;
                        }
                    } else {
                        Log.d("SpeechManager", "illegal action:" + action + " for state:" + this.state);
                    }
            }

        }
    }

    /**
     * Begins a session: mode values of 3 and above become continuous, the flags reset, the music
     * volume is saved and raised to its maximum, and ACTION_RUNNING is queued with the cycle timer
     * armed.
     */
    public void start(int mode) {
        this.mode = mode;
        if (this.mode >= 3) {
            this.mode = MODE_CONTINUES;
        }

        this.stopped = false;
        this.awaitingConfirm = true;
        this.autoRestart = false;
        this.awake = false;
        this.waitingSilence = false;
        this.ignoringInput = false;
        this.lastNotifiedStatus = 0;
        // Stream 3 is STREAM_MUSIC; the idle step restores this level when the session ends.
        this.savedVolume = this.audioManager.getStreamVolume(3);
        int maxVolume = this.audioManager.getStreamMaxVolume(3);
        this.audioManager.setStreamVolume(3, maxVolume, AudioManager.FLAG_PLAY_SOUND);
        this.postMessage(ACTION_RUNNING, null);
        this.startCycleTimer(cycleTimeoutMs);
        Log.d("SpeechManager", "User starts speech recognizer with " + this.modeNames[this.mode] + " mode");
    }

    /**
     * With stopped set, the queued idle step restores the volume and calls onSessionEnd instead of
     * resuming listening.
     */
    public void stop() {
        this.cancelAllTimers();
        this.stopped = true;
        this.stopCycleTimer();
        this.stopConverseTimer();
        this.postMessage(ACTION_IDLE, null);
    }

    /**
     * Ignored unless setWakeupEnabled(true) was called. On the wakeup path, pendingWake lets the
     * recognizer's stop callback restart listening with the streaming recognizer.
     */
    public void wakeUp() {
        if (!this.wakeupEnabled) {
            Log.d("SpeechManager", "Error, wakeup is disabled");
        } else {
            this.stopListening();
            if (this.wakeupActive) {
                this.pendingWake = true;
            }

            this.awake = true;
            this.startCycleTimer(cycleTimeoutMs);
            this.notifyStatus(7);
            this.postMessage(ACTION_WAKEUP, null);
        }
    }

    /**
     * Ignored unless wakeup is enabled; drops the converse and cycle timers before queuing
     * ACTION_STANDBY.
     */
    public void standby() {
        if (!this.wakeupEnabled) {
            Log.d("SpeechManager", "Error, wakeup is disabled");
        } else {
            this.stopConverseTimer();
            this.stopListening();
            if (this.wakeupActive) {
                this.pendingWake = true;
            }

            this.awake = false;
            this.stopCycleTimer();
            this.notifyStatus(8);
            this.postMessage(ACTION_STANDBY, null);
        }
    }

    /**
     * Takes seconds, so 30 becomes 30000 ms; it applies from the next cycle timer start, on every
     * instance.
     */
    public void setCycleTimeout(int seconds) {
        cycleTimeoutMs = seconds * 1000;
    }

    /**
     * wakeUp, standby, standby-phrase matching and the wakeup branch of performCommand act only
     * when this is true, and the continuous-mode cycle timer also depends on it.
     */
    public void setWakeupEnabled(boolean isEnabled) {
        this.wakeupEnabled = isEnabled;
    }

    /**
     * Result codes 1..7 map to named outcomes and any other code to "unknown", which
     * ACTION_PERFORM_DONE handles like success. Only a cmdId equal to pendingCommand.cmd is
     * forwarded.
     */
    public void onPerformDone(int cmdId, int resultCode) {
        // Cancelling the perform timer first keeps its "fail" from being posted after this result.
        this.stopPerformTimer();
        Log.d("SpeechManager", "performing result = " + resultCode);
        String result = "unknown";
        switch(resultCode) {
            case 1:
                result = "success";
                break;
            case 2:
                result = "fail";
                break;
            case 3:
                result = "reject";
                break;
            case 4:
                result = "disconnect";
                break;
            case 5:
                result = "stoppedlanding";
                break;
            case 6:
                result = "stoppedrtl";
                break;
            case 7:
                result = "stoppedpilot";
        }

        Log.d("SpeechManager", "PerformCommandDone... cmdId=" + cmdId + ", result=" + result);
        // A pending command without cmd drops the result without a log.
        if (this.pendingCommand.cmd != null) {
            int pendingCmdId = Integer.parseInt(this.pendingCommand.cmd);
            if (cmdId == pendingCmdId) {
                this.postMessage(ACTION_PERFORM_DONE, result);
            } else {
                Log.d("SpeechManager", "cmdId is mismatch");
            }

        }
    }

    public boolean isRunning() {
        return !this.stopped;
    }

    /**
     * Reports whether a recognizer is usable, not the listening flag: the system recognizer's
     * availability, true when a fallback or wakeup recognizer exists, and otherwise whether the
     * engine type is 2.
     */
    public boolean isListening() {
        if (this.systemRecognizer == null && this.fallbackRecognizer == null && this.wakeupRecognizer == null && this.streamRecognizer == null) {
            return false;
        } else if (this.systemRecognizer != null) {
            return this.systemRecognizer.isAvailable();
        } else if (this.fallbackRecognizer != null) {
            return true;
        } else if (this.wakeupRecognizer != null) {
            return true;
        } else {
            return this.engineType == 2;
        }
    }

    /**
     * true sets waitingSilence for up to 10 s; false does not clear the flag at once but restarts
     * the timer, so input is accepted again 2.5 s later.
     */
    public void setWaitingSilence(boolean shouldStart) {
        if (shouldStart) {
            this.waitingSilence = shouldStart;
            this.startSilenceTimer(10000);
        } else {
            this.startSilenceTimer(2500);
        }

    }

    /**
     * Locale for TextToSpeech.setLanguage; unlike toLocaleTag it uses country locales such as
     * Germany and France, and maps unknown types to Locale.US.
     */
    Locale toLocale(int engineType) {
        if (engineType == 1) {
            return Locale.US;
        } else if (engineType == 2) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (engineType == 3) {
            return Locale.GERMANY;
        } else if (engineType == 4) {
            return Locale.FRANCE;
        } else if (engineType == 5) {
            return Locale.ITALY;
        } else if (engineType == 6) {
            return new Locale("es", "ES");
        } else if (engineType == 7) {
            return Locale.JAPAN;
        } else {
            return engineType == 8 ? Locale.KOREA : Locale.US;
        }
    }

    /**
     * Returns the first RecognitionService whose class name contains a fixed substring, or null
     * when none is installed or none matches; the result fits the constructor's comp argument.
     */
    public static ComponentName findRecognitionService(PackageManager pm) {
        Intent intent = new Intent("android.speech.RecognitionService");
        for (ResolveInfo info : pm.queryIntentServices(intent, 0)) {
            ServiceInfo si = info.serviceInfo;
            if (si != null) {
                Log.d("SpeechManager", "RecognitionService:" + si.toString());
                if (si.name != null && si.name.contains("GoogleRecognitionService")) {
                    return new ComponentName(si.packageName, si.name);
                }
            }
        }

        return null;
    }

    /**
     * Has an empty body, so calls such as noOp(ACTION_TTS) change nothing.
     */
    private void noOp(int type) {
    }

    /**
     * onStatusChanged receives 1 when listening starts, 2 when listening stops for feedback or
     * performing, 3 at session end, 4 on a converse or cycle timeout, 5 on recognizer errors, 7 on
     * wakeup and 8 on standby. Calls can come from the handler looper, Timer threads, the
     * RecognizeTask thread or recognizer callbacks.
     */
    public interface SpeechListener {
        void onCommand(int code, String message);

        void onPerformRequest(String actionId, int cmdId);

        void onStateChanged(String text, String status);

        void onSessionEnd();

        void onStatusChanged(int status);
    }

    /**
     * doInBackground runs recognize with the result list and the marker list off the handler
     * looper; onPostExecute and onProgressUpdate only forward to the base class.
     */
    private class RecognizeTask extends AsyncTask<ArrayList<String>, Integer, String> {
        private RecognizeTask() {
        }

        @Override
        protected String doInBackground(ArrayList<String>... arrayLists) {
            return this.recognize(arrayLists);
        }

        @Override
        protected void onPostExecute(String s) {
            this.onPostResult(s);
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            this.onProgressResult(integers);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Matching is skipped while validCmdFound is set, and the final result clears it so the
         * next utterance is matched; any exception is logged and "ok" is returned regardless.
         */
        protected String recognize(ArrayList<String>... arrayLists) {
            try {
                boolean isFinalResult = false;
                if (arrayLists[1] != null && arrayLists[1].size() != 0) {
                    isFinalResult = arrayLists[1].get(0).toString().equals("FinalResult");
                }

                if (SpeechManager.this.validCmdFound) {
                    if (isFinalResult) {
                        SpeechManager.this.validCmdFound = false;
                    }

                    Log.d("SpeechManager", "has validcmd already, do nothing");
                } else {
                    SpeechManager.this.handleRecognition(arrayLists[0], isFinalResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "ok";
        }

        protected void onPostResult(String s) {
            super.onPostExecute(s);
        }

        protected void onProgressResult(Integer... integers) {
            super.onProgressUpdate(integers);
        }
    }
}
