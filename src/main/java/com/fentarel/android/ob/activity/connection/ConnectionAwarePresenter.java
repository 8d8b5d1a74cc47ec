/*
 * Base for presenters that report device and remote-controller connection changes to a
 * ConnectionListener. The constructor stores the listener and runs initialize. initialize takes
 * the CameraManager singleton, calls the subclass setup hook, then registers a local broadcast
 * receiver, a CameraManager change listener, or both, as usesReceiver and usesListener decide.
 * Broadcasts lead to dispatchState, which passes a recomputed state first to the subclass and then
 * to the listener. CameraManager changes reach onControllerChanged only when readiness flips.
 * release undoes the registrations by asking the same two flags again.
 */
package com.fentarel.android.ob.activity.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.sdk.camera.CameraManager;

public abstract class ConnectionAwarePresenter<T extends ConnectionListener> {

	/**
	 * Last readiness value sent to the listener. It starts false, so a first onChange that finds
	 * isReady false reports nothing.
	 */
	private boolean controllerConnected;

	protected T listener;

	protected CameraManager connectionManager ;

	private int connectionState = 0;

	/**
	 * The listener is stored before initialize so that the immediate dispatchState in
	 * registerConnectionReceiver can already reach it.
	 */
	public ConnectionAwarePresenter( T listener ) {
		this.listener = listener;
		// initialize runs inside the constructor, so subclass overrides of setup, usesReceiver and
		// usesListener run before the subclass's own field initializers.
		initialize();
	}

	private void initialize() {
		connectionManager = CameraManager.getInstance();
		setup();
		if ( usesReceiver()) { registerConnectionReceiver(); }
		if ( usesListener()) { registerListener(); }

	}

	private void registerListener() {
		connectionManager.powerOn(connectionListener);
	}

	private void unregisterListener() {
		connectionManager.powerOff(connectionListener);
	}

	protected abstract void setup();

	protected abstract void onStateChanged(int state);

	protected abstract boolean usesReceiver();

	/**
	 * release consults usesReceiver and usesListener again. They must return the same answers as
	 * at construction, or registrations are left behind.
	 */
	protected abstract boolean usesListener();

	/**
	 * 监听设备、遥控器连接广播
	 **/
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A switch on a null String would throw, so a missing or empty action is ignored.
			if ( TextUtils.isEmpty( action ) ) { return;  }
			switch ( action ) {
			case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
			case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
			case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
			case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
				dispatchState();
				break;
			}
		}
	};

	private CameraManager.ChangeListener connectionListener =  new CameraManager.ChangeListener() {
		// 监听连接是否准备就绪
		@Override
		public void onChange() {
			if ( listener == null ) { return; }
			if ( controllerConnected == connectionManager.isReady() ) { return; }
			controllerConnected = connectionManager.isReady();
			listener.onControllerChanged( controllerConnected );

		}
	};


	private void registerConnectionReceiver() {
		// Dispatching before registering gives the listener the current state without waiting for
		// the first broadcast.
		dispatchState();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
		intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
		intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
		intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
		LocalBroadcastManager.getInstance(
				MyApplication.getInstance()).registerReceiver(connectionReceiver, intentFilter);
	}

	private void unregisterConnectionReceiver() {
		if (connectionReceiver != null) {
			LocalBroadcastManager.getInstance(MyApplication.getInstance())
					.unregisterReceiver(connectionReceiver);
		}
	}


	public void release() {
		if ( usesReceiver()) { unregisterConnectionReceiver(); }
		if ( usesListener()) { unregisterListener(); }

	}

	private void dispatchState() {
		// 0：未连接；1：设备已连接；2：设备和 USB 控制器均已连接
		int state = DeviceHelper.getInstance().isConnected() ?
				( UsbControllerHelper.getInstance().isConnected() ?
						2 : 1) : 0;
		connectionState = state;
		onStateChanged(connectionState);
		if ( listener != null ) {
			listener.onStateChanged(connectionState);
		}
	}

}
