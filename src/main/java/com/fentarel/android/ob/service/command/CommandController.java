package com.fentarel.android.ob.service.command;

import com.fentarel.speechmanager.SpeechManager;

/**
 * Set the listener before execute; release stops pending results from reaching it.
 */
public interface CommandController {
	void setListener(SpeechManager listener);

	void execute(int command);

	void release();
}
