package fentarel.android.ota.upgrade;

/**
 * Test uploads: while testCounter is above 0 (and debug mode on), each drone file is uploaded
 * under the name "testDrone" + counter instead of its firmware name.
 */
public class UpgradeTask {
    public static int testCounter = 0;
}
