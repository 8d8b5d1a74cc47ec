/*
 * Wraps the platform SpeechRecognizer. The constructor builds one free-form recognition intent.
 * startListening starts a session and arms a 7-second watchdog, and the inner RecognizerCallback
 * relays platform callbacks to a RecognizerListener. The watchdog timer is shared state: speech
 * begin re-arms it, while end of speech, results, most errors, cancelListening and destroy cancel
 * it. If none of those arrive in time, the listener gets onError with cmd 300. Server and network
 * errors are held back until there have been more than maxErrors of them, and any result resets
 * those counters. destroy nulls the recognizer, so it must be the last call.
 */
package com.fentarel.speechmanager.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidSpeechEngine
{
    /**
     * Used only by isAvailable to ask whether recognition is available at all.
     */
    private Context context;
    
    protected  SpeechRecognizer recognizer;
    protected  Intent recognizerIntent;
    
    /**
     * May be null; every callback and the watchdog check it before calling.
     */
    private RecognizerListener listener;
    
    /**
     * At most one pending Timer; its task runs on the Timer's own background thread, so a watchdog
     * onError does not arrive on the thread that delivers recognizer callbacks.
     */
    private Timer watchdogTimer = null;
    
    /**
     * Reports start on the 16th error of a kind, because the checks use "greater than".
     */
    private final int maxErrors = 15;
    /**
     * Server and network counts are reset by start, cancel and any result; the busy count is reset
     * only by startListening and cancelListening.
     */
    private int serverErrors = 0, networkErrors = 0, busyErrors = 0;
    
    public AndroidSpeechEngine(Context ctx, String language, ComponentName component, RecognizerListener listener)
    {
        context = ctx;
        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx, component);
        recognizer.setRecognitionListener(new RecognizerCallback());
        
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        Log.d("AndroidSpeechEngine", "language = " + language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        // Together with the two language extras, this asks the service to return results only in
        // the given language.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        this.listener = listener;
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,ctx.getPackageName()); 
        // Results may hold up to 10 alternative transcriptions, which the listener receives as one
        // list.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        // Both silence thresholds are set to the same 800 ms, passed as raw extra keys that the
        // service may honour or ignore.
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 800);
        recognizerIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 800);
        // Partial results enable onPartialResults, which reaches the listener with flush=false.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    }
    
    public void startListening()
    {
        // Each session starts with fresh error counts, so errors from an earlier session do not
        // bring the report threshold closer.
        serverErrors = networkErrors = busyErrors = 0;
        // The watchdog is armed before the recognizer starts, so a service that never calls back
        // still produces a listener error after 7000 ms.
        startWatchdog(7000);
        recognizer.startListening(recognizerIntent);
    }
    
    public void cancelListening()
    {
        serverErrors = networkErrors = busyErrors = 0;
        recognizer.cancel();
        cancelWatchdog();
    }
    
    public void destroy()
    {
        // The watchdog is cancelled first so it cannot fire after teardown; afterwards
        // startListening and cancelListening would fail on the null recognizer, and isAvailable
        // returns false.
        cancelWatchdog();
        recognizer.stopListening();
        recognizer.cancel();
        recognizer.destroy();
        recognizer = null;
    }
    
    public boolean isAvailable()
    {
        if (recognizer == null)
            return false;
        return SpeechRecognizer.isRecognitionAvailable(context);
    }
    
    // reports an error to the listener if the recognizer gives no callback in time
    private void startWatchdog(int milliSeconds)
    {
        // Cancelling first keeps one pending timer, so each call replaces the deadline instead of
        // adding another.
        cancelWatchdog();
        watchdogTimer = new Timer();
        watchdogTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    Log.e("AndroidSpeechEngine", "@@@@@@ Watch dog to restart speech recognizer @@@@@@");
                    if (listener != null)
                        listener.onError(0, "", 300);
                }
            }, milliSeconds);
    }
    
    private void cancelWatchdog()
    {
        if (watchdogTimer != null)
        {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
    }
    
    protected class RecognizerCallback implements RecognitionListener
    {
        @Override
        public void onBeginningOfSpeech()
        {
            // Re-arming gives the utterance a fresh 7 s counted from the start of speech rather
            // than from startListening.
            startWatchdog(7000);
            if (listener != null)
                listener.onSpeechBegin();
        }
        
        @Override
        public void onBufferReceived(byte[] buffer)
        {
        }
        
        @Override
        public void onEndOfSpeech()
        {
            // After end of speech, the final result or error is awaited with no watchdog deadline.
            cancelWatchdog();
            if (listener != null)
                listener.onSpeechEnd();
        }
        
        @Override
        public synchronized void onError(int error)
        {
            int errorCode = 0;
            String errorString = null;
            int cmd = 150;
            Log.d("AndroidSpeechEngine", "error = " + error);
            
            // Returns without cancelling the watchdog, so a client error alone still leads to the
            // 7 s watchdog report.
            if (error == SpeechRecognizer.ERROR_CLIENT)
            {
                /* ignore error */
                return;
            }
            else if (error == SpeechRecognizer.ERROR_SERVER)
            {
                // only reported as a server error after too many in a row
                serverErrors++;
                // The counter keeps growing past the limit, so every later server error is also
                // reported until a result or a restart resets it.
                if (serverErrors > maxErrors)
                {
                    errorString = "ERROR_SERVER";
                    errorCode = SpeechRecognizer.ERROR_SERVER;
                }
            }
            else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
            {
                // Busy errors skip the common tail: the watchdog stays armed, and nothing is
                // reported until more than 15 have occurred, then with cmd 250.
                busyErrors++;
                if (busyErrors > maxErrors && listener != null)
                    listener.onError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "ERROR_RECOGNIZER_BUSY", 250);
                return;
            }
            else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
            {
                errorString = "ERROR_TIMEOUT";
                cmd = 250;
            }
            else if (error == SpeechRecognizer.ERROR_NO_MATCH)
            {
                errorString = "ERROR_NO_MATCH";
                cmd = 250;
            }
            else if (error == SpeechRecognizer.ERROR_AUDIO)
            {
                errorString = "ERROR_AUDIO";
                cmd = 250;
            }
            else if (error == SpeechRecognizer.ERROR_NETWORK)
            {
                // only reported as a network error after too many in a row
                networkErrors++;
                if (networkErrors > maxErrors)
                {
                    errorCode = SpeechRecognizer.ERROR_NETWORK;
                    errorString = "ERROR_NETWORK";
                }
            }
            
            // The watchdog is cancelled before the listener is told, so a listener that restarts
            // from onError keeps the new watchdog that startListening arms.
            cancelWatchdog();
            if (listener != null)
                listener.onError(errorCode, errorString, cmd);
        }
        
        @Override
        public void onEvent(int eventType, Bundle params)
        {
        }
        
        @Override
        public void onPartialResults(Bundle partialResults)
        {
            cancelWatchdog();
            // Busy count is deliberately not reset here.
            serverErrors = networkErrors = 0;
            if (listener != null)
            {
                boolean hasResult = false;
                // Partial results are forwarded only if at least one entry is non-empty. For
                // example, [""] is dropped, while ["", "hi"] is forwarded whole, empty string
                // included.
                ArrayList result = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (result != null && result.size() > 0)
                {
                    for (int i = 0; i < result.size(); i++)
                    {
                        String string = result.get(i).toString();
                        if (string.length() > 0)
                        {
                            hasResult = true;
                            break;
                        }
                    }
                }
                if (hasResult)
                    listener.onResults(partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION), false);
            }
        }
        
        @Override
        public void onReadyForSpeech(Bundle params)
        {
            if (listener != null)
                listener.onReadyForSpeech();
        }
        
        @Override
        public void onResults(Bundle results)
        {
            cancelWatchdog();
            // A final result proves the service works, so the server and network streaks restart
            // from zero.
            serverErrors = networkErrors = 0;
            if (listener != null)
                listener.onResults(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION), true);
            // Ends the session and also resets the busy count; another startListening is needed
            // for the next utterance.
            cancelListening();
        }
        
        @Override
        public void onRmsChanged(float rmsdB)
        {
        }
    }
    
    /**
     * Callbacks from the engine; onResults gets flush=false for partial and true for final
     * results, and onError receives cmd 150, 250 or 300 depending on the path.
     */
    public static interface RecognizerListener
    {
        void onReadyForSpeech();
        
        void onSpeechBegin();
        
        void onSpeechEnd();
        
        /**
         * err is a platform SpeechRecognizer error code, or 0 when the error is not (yet) reported
         * as one.
         */
        void onError(int err, String errName, int cmd);
        
        void onResults(ArrayList results, boolean flush);
    }
}
