package fentarel.android.ota.callback;

import java.io.File;

/**
 * Holds the app's OtaController and hands the library its three views of it: the connection
 * watch, the device queries and the upgrade service.
 */
public class ServiceLocator {
    private static final ServiceLocator instance = new ServiceLocator();
    private OtaController controller;
    private final Controller controllerApi = new Controller();
    private final DeviceApi deviceApi = new DeviceApi();
    private final UpgradeService upgradeService = new UpgradeService();

    public static ServiceLocator getInstance() {
        return instance;
    }

    public void setController(OtaController controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controllerApi;
    }

    public DeviceApi getDeviceApi() {
        return deviceApi;
    }

    public UpgradeService getUpgradeService() {
        return upgradeService;
    }

    /** Connection changes of the remote controller and of the drone. */
    public class Controller {
        public void startUpgrade(ResultCallback<Boolean> callback) {
            controller.addConnectionListener(callback);
        }

        public void checkUpgrade(ResultCallback<Boolean> callback) {
            controller.checkUpgrade(callback);
        }
    }

    /** Connected devices, product model and firmware versions. */
    public class DeviceApi {
        public void isControllerConnected(ResultCallback<Boolean> callback) {
            controller.queryConnected(callback);
        }

        public void isDroneConnected(ResultCallback<Boolean> callback) {
            controller.checkNetwork(callback);
        }

        public void refreshDeviceInfo(ResultCallback<String> callback) {
            controller.fetchVersion(callback);
        }

        public void getControllerVersion(ResultCallback<String> callback) {
            controller.queryFirmwareVersion(callback);
        }

        public void getDroneVersion(ResultCallback<String> callback) {
            controller.fetchChangelog(callback);
        }
    }

    /** Upload and installation of firmware files. */
    public class UpgradeService {
        public void uploadDroneFile(File file, SimpleResultCallback<Boolean> callback) {
            controller.verifyFile(file, callback);
        }

        public void queryDroneUpgradeResult(ResultCallback<Integer> callback) {
            controller.queryProgress(callback);
        }

        public void uploadRcFile(File file, SimpleResultCallback<Boolean> callback) {
            controller.installFile(file, callback);
        }

        public void sendRcUpgradeCommand(ResultCallback<Boolean> callback) {
            controller.isVersionChanged(callback);
        }

        public void checkUpgradeCondition(ResultCallback<Boolean> callback) {
            controller.startDownload(callback);
        }
    }
}
