/*
 * Thread that runs one RequestRunnable; the constructor casts its argument, so any other Runnable
 * fails there.
 */
package com.fentarel.android.ob.http;

public class RequestThread extends Thread {
	private HttpSender.RequestRunnable runnable;
	
	public RequestThread(Runnable runnable) {
		super();
		this.runnable = (HttpSender.RequestRunnable) runnable;
	}

	public void execute(){
		start();
	}
	
	@Override
	public void run() {
		runnable.run();
	}
}
