package com.fentarel.android.ob.debug;

import fentarel.android.map.debug.DebugFlag;

/**
 * 用来处理调试信息
 */
public class MapDebugFlags {
    public static boolean debugEnabled = false;
    public static boolean suppressUpgradePrompt = false;
    public static boolean flagThree = false;
    public static boolean flagFour = false;
    /** MapFragment feeds the map a fixed drone and home position instead of telemetry. */
    public static boolean simulateDrone = false;
    /** MapCameraContainer ignores the remote controller's map/camera switch. */
    public static boolean suppressRemoteUpdates = false;

    static {
        // Assigned once, when this class is first loaded. The four flags stay false unless
        // reassigned elsewhere.
        DebugFlag.appoint_map_type = false;
        DebugFlag.appoint_map_type_gaode = true;

        debugEnabled = false;
        suppressUpgradePrompt = false;
        flagThree = false;
        flagFour = false;
    }
}
