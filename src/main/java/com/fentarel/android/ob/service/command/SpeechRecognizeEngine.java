/*
 * Wraps a SpeechManager recognizer for an Activity. start() first checks the record-audio
 * permission, then initEngine() builds the engine once and wires its callbacks into speechState
 * and the state, error and config listeners. Recognized commands are posted to the main looper,
 * either to the CommandController or straight back to the engine as done. A refused request stores
 * initEngine in pendingRunnable, and onPermissionResult runs it once the host reports a grant;
 * permissionPending marks an open dialog or settings trip so resumeIfPending does not prompt
 * again. init() must come before start(), because initEngine dereferences the activity, and
 * release() drops the activity, engine and controller.
 */
package com.fentarel.android.ob.service.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.GpsUtil;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.speechmanager.SpeechManager;

import java.util.Locale;

public class SpeechRecognizeEngine {

    /**
     * Set by init() and cleared by release(); permission checks, dialogs and engine creation all
     * read it.
     */
    private Activity activity;

    private StateListener stateListener;
    private ConfigListener configListener;
    /**
     * Either supplied by init() or created as a CommandDispatcher in initEngine(); release()
     * releases it and sets it to null.
     */
    private CommandController commandHandler;

    /**
     * Holds 1 or 2 from updateState(), the 0 reset from the status callback, or a negative code
     * from notifyError(); resume() and resumeIfPending() branch on it.
     */
    private int speechState = 0;
    private boolean useCommandHandler = true;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean paused = false;
    private SpeechManager speechEngine;
    /**
     * True while a refusal has left the user in the permission dialog or app settings;
     * resumeIfPending then retries start() only once the permission shows as granted.
     */
    private boolean permissionPending = false;
    /**
     * Work deferred until record permission is granted; hasRecordPermission() sets it to
     * initEngine and onPermissionResult runs it on a result of 0.
     */
    private Runnable pendingRunnable;

    /**
     * Forwards to the engine's waiting-silence flag; does nothing before an engine exists.
     */
    public void setEngineEnabled(boolean state) {
        if(speechEngine != null) {
            speechEngine.setWaitingSilence(state);
        }
    }

    /**
     * onState receives 1 or 2 from updateState; onError receives -1, -2 or -3 from notifyError.
     */
    public interface StateListener {
        void onState(int state);
        void onError(int error);
    }

    /**
     * onConfig receives 1 when start() begins, 0 once the engine is built, -1 on a refusal or a
     * cancelled dialog, and -2 when there is no recognition service and GpsUtil is not available.
     */
    public interface ConfigListener {
        void onConfig(int config);
    }


    /**
     * Only stores references; no engine exists until start() succeeds.
     */
    public void init(@NonNull Activity activity, @Nullable CommandController commandHandler) {
        this.activity = activity;
        this.commandHandler = commandHandler;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setConfigListener(ConfigListener listener) {
        this.configListener = listener;
    }

    /** When true and a command handler is set, recognized commands go to it; otherwise they are acknowledged to the engine directly. */
    public void setCommandRoutingEnabled(boolean useCommandHandler) {
        this.useCommandHandler = useCommandHandler;
    }

    /** The drone link came up or went down: recognized commands are routed only while connected. */
    public void setConnected(boolean connected) {
        setCommandRoutingEnabled(connected);
    }

    /** Stops recognition; unlike pause(), resumeIfPending does not restart it. */
    public void stop() {
        if (speechEngine != null) {
            speechEngine.stop();
        }
    }

    /** Starts or resumes recognition depending on the current speech state. */
    public void resume() {
        // States 0 and 3, and any other value including the negative error codes, build the engine
        // if needed and make sure it runs; 1 puts it in standby and 2 wakes it.
        switch (speechState) {
            case 0:
            case 3:
                // start() returns without an engine while permission is missing, and
                // ensureRecognizing() then does nothing.
                if(speechEngine == null) {
                    start();
                }
                ensureRecognizing();
                break;
            case 1:
                startListening();
                break;
            case 2:
                cancelRecognition();
                break;
            default:
                if(speechEngine == null) {
                    start();
                }
                ensureRecognizing();
                break;
        }
    }

    /**
     * Puts the engine into standby, building it first if none exists.
     */
    private void startListening() {
        if (speechEngine == null) {
            start();
        }
        speechEngine.standby();
    }

    public void start() {
        // Config 1 is reported before the permission check, so listeners see the attempt even when
        // the permission request defers the engine.
        notifyConfig(1);

        if (!hasRecordPermission()) {
            return;
        }

        initEngine();
    }

    /**
     * With no engine, start is retried only while no permission prompt or settings round-trip is
     * pending, or once the permission has been granted, so the user is not asked again. An
     * existing engine is restarted only after state 3
     * or pause().
     */
    public void resumeIfPending() {
        if (speechEngine == null) {
            if (!permissionPending) {
                start();
            } else if (PermissionHelper.hasPermission(activity, 2)) {
                permissionPending = false;
                start();
                ensureRecognizing();
            }
            return;
        }

        // Both markers are cleared before restarting, so a second call does not call start(1)
        // again.
        if (speechState == 3 || paused) {
            speechState = 0;
            paused = false;
            speechEngine.start(1);
        }
    }

    /**
     * Wakes an existing engine; with none, only start() runs.
     */
    private void cancelRecognition() {
        if(speechEngine == null ) {
            start();
        } else {
            speechEngine.wakeUp();
        }
    }

    /**
     * A result of 0 runs the deferred initEngine and starts recognition. Any other value marks the
     * permission pending and reports config -1. When the system would show a rationale, a tip is
     * posted and the flag is cleared; otherwise the settings dialog opens.
     */
    public void onPermissionResult(int result) {
        if (result == 0) {
            if (pendingRunnable != null) {
                pendingRunnable.run();
                ensureRecognizing();
            }
        } else {
            permissionPending = true;
            notifyConfig(-1);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.RECORD_AUDIO")) {
                permissionPending = false;
                TipsList.postInfo(activity.getResources().getString(R.string.str_speech_recognize_record_permission));
            } else {
                showPermissionDialog();
            }
        }
    }

    private void showPermissionDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_tips)
                .setMessage(R.string.str_speech_recognize_record_permission)
                .setPositiveButton(R.string.app_confirm, (dialog, which) -> onSettingsConfirmed(dialog, which))
                .setNegativeButton(R.string.app_cancel, (dialog, which) -> onPermissionCancelled(dialog, which))
                .create()
                .show();
    }

    /**
     * The flag stays true so that, on return from settings, resumeIfPending checks the permission
     * before retrying start().
     */
    private void onSettingsConfirmed(DialogInterface dialog, int which) {
        openAppSettings(activity);
        dialog.cancel();
        permissionPending = true;
    }

    /**
     * Cancelling clears the pending flag, so the next resumeIfPending calls start() and asks for
     * permission again.
     */
    private void onPermissionCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
        permissionPending = false;
        notifyConfig(-1);
    }

    /**
     * Opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK lets it start from
     * any Context.
     */
    private void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * Stops the engine but records paused, so resumeIfPending later restarts it with start(1).
     */
    public void pause() {
        if (speechEngine != null) {
            speechEngine.stop();
        }
        paused = true;
    }

    public void release() {
        // Posted command runnables are removed first, so none of them reach the engine after it is
        // destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        this.activity = null;
        if (null != speechEngine) {
            speechEngine.destroy();
            speechEngine = null;
        }
        if (null != commandHandler) {
            commandHandler.release();
            commandHandler = null;
        }
    }


    /**
     * Returns true when permission type 2 is held; otherwise it requests it and parks initEngine
     * in pendingRunnable for onPermissionResult.
     */
    private boolean hasRecordPermission() {
        if (PermissionHelper.hasPermission(activity, 2)) {
            return true;
        }
        PermissionHelper.requestPermission(2, activity);
        pendingRunnable = this::initEngine;
        return false;
    }

    private void initEngine() {
        ComponentName componentName = SpeechManager.findRecognitionService(activity.getPackageManager());
        // A null component means no recognition service was found. The engine is still built when
        // GpsUtil reports availability; otherwise error -1 and config -2 are reported and nothing
        // is built.
        if (componentName == null && !GpsUtil.isAvailable(activity)) {
            notifyError(-1);
            notifyConfig(-2);
            return;
        }
        // The engine is built only once; later calls only rebind the controller and check
        // listening.
        if (speechEngine == null) {
            // Example: a device locale with language zh gives 2, so the file is
            // speech_v18s_zh.json.
            int language = detectLanguage();
            String fileName = languageFileFor(language);
            Log.d("SpeechRecognizeEngine", "languageFile:" + fileName);
            speechEngine = new SpeechManager(activity, componentName, language, fileName,
                    new SpeechManager.SpeechListener() {

                        @Override
                        public void onPerformRequest(String command, int commandId) {
                            onPerformCommand(command, commandId);
                        }

                        @Override
                        public void onCommand(int action, String extraString) {
                            Log.d("SpeechRecognizeEngine", "onError:" + extraString);
                            // Actions 2 and 4 map to error -2 and action 10 maps to -3; any other
                            // action is only logged.
                            switch (action) {
                                case 2:
                                case 4:
                                    notifyError(-2);
                                    break;
                                case 10:
                                    notifyError(-3);
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onSessionEnd() {
                        }

                        @Override
                        public void onStateChanged(String oldState, String newState) {
                        }

                        @Override
                        public void onStatusChanged(int statusCode) {
                            Log.d("SpeechRecognizeEngine", "onUpdateSpeechState:" + statusCode);
                            // Statuses 0 and 3 report state 2 and then reset to 0; 1 reports 2
                            // only from state 0; 2 and 7 report 1; 8 reports 2; 5 and 6 become
                            // errors -2 and -1.
                            switch (statusCode) {
                                case 0:
                                case 3:
                                    updateState(2);
                                    // The reset follows updateState, so listeners see 2 while
                                    // resume() sees 0 and takes its restart branch.
                                    speechState = 0;
                                    break;
                                case 1:
                                    if (speechState == 0) {
                                        updateState(2);
                                    }
                                    break;
                                case 2:
                                case 7:
                                    updateState(1);
                                    break;
                                case 5:
                                    notifyError(-2);
                                    break;
                                case 6:
                                    notifyError(-1);
                                    break;
                                case 8:
                                    updateState(2);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            // The 60 cycle timeout and wakeup are applied only when the engine is created.
            speechEngine.setCycleTimeout(60);
            speechEngine.setWakeupEnabled(true);
            notifyConfig(0);
        }

        if (commandHandler == null) {
            commandHandler = new CommandDispatcher();
        }
        // The engine is bound as the controller's listener on every call, including for a
        // controller passed to init().
        commandHandler.setListener(speechEngine);

        // Reports error -1 whenever the engine is not listening at the end of setup.
        if (!speechEngine.isListening()) {
            notifyError(-1);
        }
    }

    public void ensureRecognizing() {
        // Calls start(1) only when an engine exists and is not running, so repeated calls do not
        // restart it.
        if (speechEngine != null && !speechEngine.isRunning()) {
            speechEngine.start(1);
        }
    }

    private void onPerformCommand(String command, int commandId) {
        Log.d("SpeechRecognizeEngine","onPerformCommand:"+command + " commandId:" + commandId );
        // Both branches post to the main looper, so commands are handled on the UI thread in the
        // order they arrive.
        if(commandHandler!=null && useCommandHandler) {
            mainHandler.post(() -> dispatchCommand(commandId));
        } else {
            mainHandler.post(() -> executeCommand(commandId));
        }
    }

    private void dispatchCommand(int commandId) {
        if (commandHandler != null) commandHandler.execute(commandId);
    }

    private void executeCommand(int commandId) {
        // Without routing, each command is reported back to the engine as done with code 4.
        speechEngine.onPerformDone(commandId, 4);
    }

    private void updateState(int state) {
        speechState = state;
        if (stateListener != null) {
            stateListener.onState(state);
        }
    }

    private void notifyError(int errorState) {
        // Errors overwrite speechState with the negative code, which resume() then handles in its
        // default branch.
        speechState = errorState;
        if (stateListener != null) {
            stateListener.onError(errorState);
        }
    }

    private void notifyConfig(int config) {
        if (configListener != null) {
            configListener.onConfig(config);
        }
    }


    /**
     * Reads the first configured locale, from the locale list on API 24+ and the legacy field
     * before that. Languages zh, de and fr map to 2, 3 and 4; any other language maps to 1.
     */
    private int detectLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = activity.getResources().getConfiguration().locale;
        }
        if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            return 2;
        }
        if (locale.getLanguage().equals(Locale.GERMANY.getLanguage())) {
            return 3;
        }
        if (locale.getLanguage().equals(Locale.FRANCE.getLanguage())) {
            return 4;
        }
        return 1;
    }

    private String languageFileFor(int language) {
        // Unknown codes fall back to the English file, as 1 does.
        switch (language) {
            case 1: return "speech_v18s_en.json";
            case 2: return "speech_v18s_zh.json";
            case 3: return "speech_v18s_de.json";
            case 4: return "speech_v18s_fr.json";
            default: return "speech_v18s_en.json";
        }
    }
}
