/*
 * Returns the part between the last underscore before the last "_BUILD" and that marker:
 * "FW_V1.2.3_BUILD45" gives "V1.2.3". Without the marker, the input comes back unchanged.
 */
package fentarel.android.ota.util;

/**
 * Simple version string extractor
 *
 */
public class VersionParser {
    public static String extractVersion(String versionString) {
        int index = versionString.lastIndexOf("_BUILD");
        if (index < 1) {
            return versionString;
        }
        String sub = versionString.substring(0, index);
        int rIndex = sub.lastIndexOf("_");
        if (rIndex == -1) {
            return sub;
        }
        return sub.substring(rIndex + 1, sub.length());
    }

}
