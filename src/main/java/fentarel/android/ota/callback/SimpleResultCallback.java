/*
 * Gives every ResultCallback method an empty body, so a subclass overrides only what it needs.
 */
package fentarel.android.ota.callback;

import org.json.JSONArray;

import fentarel.android.ota.download.UpdateInfo;

/**
 * Result callback with default empty implementation
 *
 * @see ResultCallback
 */
public abstract class SimpleResultCallback<T> implements ResultCallback<T> {
    @Override
    public void onSuccess() {
    }

    /**
     * Not part of ResultCallback, so callers reach it only through a SimpleResultCallback
     * reference; the same holds for onErrorCode.
     */
    public void onProgress(int prog) {
    }

    @Override
    public void onResult(T result) {
    }

    @Override
    public void onDownloadReady(UpdateInfo updateInfo, UpdateInfo reqInfo, JSONArray changelog) {
    }

    @Override
    public void onFilesReady(UpdateInfo... updateInfo) {
    }

    @Override
    public void onFailure() {
    }

    public void onErrorCode(int code) {

    }

    @Override
    public void onCancel() {

    }
}
