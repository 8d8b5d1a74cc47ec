/*
 * Background service that starts the gallery and the connection session when created and stops
 * them when destroyed. It also plays sounds when the camera's capture or record status changes.
 * Record sounds fire only on a change between 0 and 1, tracked through lastState, while a capture
 * change plays a sound whenever the capture status reads 1. On destruction it sends a system
 * broadcast that DaemonTracker uses to restart it.
 */
package com.fentarel.android.ob.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.gallery.GalleryManager;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.media2.SoundPlayer;

public class Daemon extends Service
{
    private final String tag = "FentarelDaemon";
    /**
     * Last record status seen; registerListeners seeds it, so the first change is compared with
     * the state at creation.
     */
    private int lastState;
    private CameraManager.ChangeListener connectionCallback;

    public Daemon()
    {
        connectionCallback = () -> notifyConnectedOnce();
        // Field initializers run before this body whatever their order in the source, and
        // stateCallback has none, so this assignment is kept.
        stateCallback = () -> Daemon.this.onStateChanged();
    }
    private Binder binder = new Binder();
    private CameraManager.ChangeListener stateCallback;

    private static void notifyConnectedOnce()
    {
        // Plays sound 3 on each capture status change that reads 1, not only on the first.
        if(CameraManager.getInstance().getCaptureStatus() == 1)
        {
            SoundPlayer.getInstance().playSoundType(MyApplication.getInstance(), 3);
        }
    }

    private void onStateChanged()
    {
        int state = CameraManager.getInstance().getRecordStatus();

        // Only a change from 1 to 0 plays sound 2, and only a change from 0 to 1 plays sound 1;
        // repeats and other values play nothing but still update lastState.
        switch (state)
        {
            case 0://stop

                if (lastState == 1)
                {
                    SoundPlayer.getInstance().playSoundType(MyApplication.getInstance(), 2);
                }

                break;

            case 1://start

                if (lastState == 0)
                {
                    SoundPlayer.getInstance().playSoundType(MyApplication.getInstance(), 1);
                }

                break;

        }
        lastState = state;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.w(tag, "onCreate");

        GalleryManager.init(this);
        ConnectionService.start(this);
        registerListeners();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A plain Binder with no interface of its own, so clients can bind but call nothing
        // through it.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.w(tag, "onDestroy");

        GalleryManager.destroy();
        ConnectionService.stop();
        unregisterListeners();
        // Sent last, as a system-wide broadcast, so a receiver registered on the application
        // Context can react.
        broadcastDestroyed();
    }

    private void registerListeners()
    {
        lastState = CameraManager.getInstance().getRecordStatus();
        CameraManager.getInstance().addCaptureStatusListener(connectionCallback);
        CameraManager.getInstance().addRecordStatusListener(stateCallback);
    }

    private void unregisterListeners()
    {
        CameraManager.getInstance().removeCaptureStatusListener(connectionCallback);
        CameraManager.getInstance().removeRecordStatusListener(stateCallback);
    }

    private void broadcastDestroyed()
    {
        Intent i = new Intent("com.fentarel.android.ACTION_DAEMON_SERVICE_DESTROYED");
        sendBroadcast(i);
    }
}
