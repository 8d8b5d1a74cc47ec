/*
 * Declares the service operations the update flow calls, from checking for an upgrade and for the
 * network to fetching version and changelog text, downloading and polling progress; each reports
 * through the callback it receives.
 */
package fentarel.android.ota.callback;

import java.io.File;

/**
 * Interface for service provider for the OTA library
 *
 * @see OtaController
 */
public interface OtaService {
    void verifyFile(File file, SimpleResultCallback<Boolean> callback);

    void checkUpgrade(ResultCallback<Boolean> callback);

    void checkNetwork(ResultCallback<Boolean> callback);

    void fetchVersion(ResultCallback<String> callback);

    void fetchChangelog(ResultCallback<String> callback);

    void startDownload(ResultCallback<Boolean> callback);

    void queryProgress(ResultCallback<Integer> callback);
}
