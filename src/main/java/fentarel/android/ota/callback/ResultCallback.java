package fentarel.android.ota.callback;

import org.json.JSONArray;

import fentarel.android.ota.download.UpdateInfo;

/**
 * Callback interface for the result of an asynchronous operation
 *
 * @see SimpleResultCallback
 */
public interface ResultCallback<T> {
    void onSuccess();
    void onResult(T result);
    void onDownloadReady(UpdateInfo updateInfo, UpdateInfo reqInfo, JSONArray changelog);
    /**
     * May receive zero arguments or null entries; OTAView skips the nulls.
     */
    void onFilesReady(UpdateInfo... updateInfo);
    void onFailure();
    void onCancel();
}
