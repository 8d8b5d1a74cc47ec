/*
 * Holds process-wide mutable settings: the selected aircraft model, which defaults to V18S, and
 * the verified and locked flags, both false until setStatus writes them together.
 */
package fentarel.android.ota.util;

import fentarel.android.ota.OtaConfig;

public class ModelConfig {
    public static OtaConfig.AircraftModel model = OtaConfig.AircraftModel.V18S;
    public static boolean verified = false;
    public static boolean locked = false;

    public static void setModel(OtaConfig.AircraftModel model) {
        ModelConfig.model = model;
    }

    public static void setStatus(boolean verified, boolean locked) {
        ModelConfig.verified = verified;
        ModelConfig.locked = locked;
    }
}
