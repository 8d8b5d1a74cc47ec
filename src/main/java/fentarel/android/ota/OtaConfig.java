package fentarel.android.ota;

import android.os.Environment;

/**
 * Configuration container for OTA service
 */
public class OtaConfig {
    public enum AircraftModel {
        V18S, V18S02, TYPHOONH3
    }

    /**
     * Read once, when the class loads.
     */
    public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String defaultDir = storageDir;

    /**
     * 2 * 60 = 120 seconds.
     */
    public static int pollIntervalSec = 2 * 60;

    /**
     * 5 * 30 = 150.
     */
    public static int maxRetries = 5 * 30;

    /**
     * Base URLs of the firmware server and of the factory test server, from the settings
     * fentarel.ota.server and fentarel.ota.factory_server.
     */
    public static String firmwareServer = System.getProperty("fentarel.ota.server", "https://usercenter.vendor.example/");
    /** TCP port of the drone's firmware upload, from the setting fentarel.ota.upload_port. */
    public static int uploadPort = Integer.getInteger("fentarel.ota.upload_port", 9801);
    public static String factoryServer = System.getProperty("fentarel.ota.factory_server", "http://127.0.0.1:8080/app/");
}
