package com.fentarel.speechmanager.engine;

import android.util.Log;

import com.iflytek.cloud.e;

public class IFlySpeechEngine
{
	private e recognizer;
	private com.iflytek.cloud.b_2 listener;
	
	public void start() {
		recognizer.a(listener);
	}
	
	public void stop() {
		Log.d("IFlySpeechEngine", "stop listening");
		recognizer.b();
		recognizer.d();
	}
	
	public void release() {
		recognizer.b();
		recognizer.d();
		recognizer.e();
		// After release, start, stop and release throw NullPointerException.
		recognizer = null;
	}
}
