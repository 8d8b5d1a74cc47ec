package fentarel.android.ota.callback;

/**
 * Interface for service provider for the OTA library
 *
 * @see OtaWorker
 * @see OtaService
 */
public interface OtaController extends OtaService, OtaWorker {
}
