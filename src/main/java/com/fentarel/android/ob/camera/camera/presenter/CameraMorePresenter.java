/*
 * Relays StorageManager state to a CameraMoreView. The constructor subscribes four listeners on
 * the StorageManager singleton. Each listener reads one value (the multi-storage flag, the main
 * storage id, or the internal or SD card storage info) and forwards it through a null-checked
 * notify helper. setMode asks the manager to switch storage and reports the requested id together
 * with the result code. The listeners stay registered on the singleton until unregisterListeners
 * is called.
 */
package com.fentarel.android.ob.camera.camera.presenter;

import android.util.Log;

import com.fentarel.android.ob.device.StorageManager;

public class CameraMorePresenter {
    private CameraMoreView view;
    public CameraMorePresenter(CameraMoreView view) {
        this.view = view;
        // The listener fields are initialised before the constructor body runs, so the references
        // registered here are already non-null.
        StorageManager.getInstance().addChangeListener(recordingListener, true);
        StorageManager.getInstance().addMainStorageListener(modeListener, true);
        StorageManager.getInstance().addInternalStorageListener(apertureListener, true);
        StorageManager.getInstance().addSdCardStorageListener(whiteBalanceListener, true);
    }

    private StorageManager.OnChangeListener recordingListener = () -> {
        onRecordingChanged();
    };

    private StorageManager.OnChangeListener modeListener = () -> {
        onModeChanged();
    };

    private StorageManager.OnChangeListener apertureListener = () -> {
        onApertureChanged();
    };

    private StorageManager.OnChangeListener whiteBalanceListener = () -> {
        onWhiteBalanceChanged();
    };

    private void onRecordingChanged() {
        boolean recording = StorageManager.getInstance().isMultiStorage();
        notifyRecording(recording);
    }

    private void onModeChanged() {
        notifyMode(StorageManager.getInstance().getMainStorageId());
    }

    private void onApertureChanged() {
        notifyStorage(StorageManager.getInstance().getInternalStorage());
    }

    private void onWhiteBalanceChanged() {
        notifyStorage(StorageManager.getInstance().getSdCardStorage());
    }

    private void onValueChanged(final int value, int result) {
        notifyValue(value, result);
    }

    public boolean isRecording() {
        return StorageManager.getInstance().isMultiStorage();
    }

    public int getMode() {
        return StorageManager.getInstance().getMainStorageId();
    }

    private void notifyRecording(final boolean show) {
        if(view != null) {
            view.onRecordingChanged(show);
        }
    }

    private void notifyMode(final int value) {
        if(view != null) {
            view.onModeChanged(value);
        }
    }

    /**
     * Only ids 0 and 3 reach the view, each through a different callback that also carries the
     * current main storage id. Other ids are only logged, and a null info returns before logging.
     */
    private void notifyStorage(final StorageManager.StorageInfo info) {
        if(info == null) {
            return;
        }
        switch (info.getStorageId()) {
            case 0:
            {
                if(view != null) {
                    view.onStorageStatusChanged(info, StorageManager.getInstance().getMainStorageId());
                }
                break;
            }
            case 3:
            {
                if(view != null) {
                    view.onStorageChanged(info, StorageManager.getInstance().getMainStorageId());
                }
                break;
            }
        }
        Log.d("CameraMorePresenter", "storage " + info.toString());
    }

    private void notifyValue(final int mainStorageId, int value) {
        if(view != null) {
            view.onValueChanged(mainStorageId, value);
        }
    }

    /**
     * The callback passes the requested id, not a value read back from the manager, as the first
     * argument of onValueChanged. The manager's result code comes second.
     */
    public void setMode(final int value) {
        StorageManager.getInstance().switchStorage(value, new StorageManager.OnResultListener() {
            @Override
            public void onResult(int i) {
                onValueChanged(value, i);
            }
        });
    }

    /**
     * Removes the same four instances the constructor registered. Each listener field holds one
     * fixed lambda instance per presenter, which is what lets removal match registration.
     */
    public void unregisterListeners() {
        StorageManager.getInstance().removeChangeListener(recordingListener);
        StorageManager.getInstance().removeMainStorageListener(modeListener);
        StorageManager.getInstance().removeInternalStorageListener(apertureListener);
        StorageManager.getInstance().removeSdCardStorageListener(whiteBalanceListener);

    }
}
