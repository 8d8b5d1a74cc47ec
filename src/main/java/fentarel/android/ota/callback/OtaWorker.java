package fentarel.android.ota.callback;

import java.io.File;

/**
 * Interface for service provider for the OTA library
 *
 * @see OtaService
 */
public interface OtaWorker {
    /**
     * Like verifyFile, this needs a SimpleResultCallback rather than a plain ResultCallback.
     */
    void installFile(File file, SimpleResultCallback<Boolean> callback);

    void startUpgrade(ResultCallback<Boolean> callback);

    void cancelDownload(ResultCallback<Boolean> callback);

    void fetchChecksum(ResultCallback<String> callback);

    void verifyInstall(ResultCallback<Boolean> callback);
}
