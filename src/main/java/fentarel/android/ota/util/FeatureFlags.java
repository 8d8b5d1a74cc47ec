package fentarel.android.ota.util;

/**
 * Class for global flag related to this library
 */
public class FeatureFlags {
    /**
     * Both flags default to on until the setters are called.
     */
    public static boolean debugMode = true;

    public static boolean verboseLog = true;

    public static void setDebugMode(boolean debugMode) {
        FeatureFlags.debugMode = debugMode;
    }

    public static void setVerboseLog(boolean verboseLog) {
        FeatureFlags.verboseLog = verboseLog;
    }
}
