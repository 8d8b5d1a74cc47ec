/*
 * Thin wrapper over the iFlytek cloud SpeechRecognizer: start listens with the stored
 * RecognizerListener, stop stops and then cancels the session, and release also destroys the
 * recognizer and drops it, so it must be the last call.
 */
package com.fentarel.speechmanager.engine;

import android.util.Log;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;

public class IFlySpeechEngine
{
	private SpeechRecognizer recognizer;
	private RecognizerListener listener;
	
	public void start() {
		recognizer.startListening(listener);
	}
	
	public void stop() {
		Log.d("IFlySpeechEngine", "stop listening");
		recognizer.stopListening();
		// Cancel follows stop, so a pending result from this session is not waited for.
		recognizer.cancel();
	}
	
	public void release() {
		recognizer.stopListening();
		recognizer.cancel();
		recognizer.destroy();
		recognizer = null;
	}
}
