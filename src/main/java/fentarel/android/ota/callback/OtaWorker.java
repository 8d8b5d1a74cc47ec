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

    void addConnectionListener(ResultCallback<Boolean> callback);

    void queryConnected(ResultCallback<Boolean> callback);

    void queryFirmwareVersion(ResultCallback<String> callback);

    void isVersionChanged(ResultCallback<Boolean> callback);
}
