package fentarel.android.ota.util;

/**
 * Class for global flag related to this library
 *
 */
public class FeatureSwitch {

    /**
     * Defaults to on. The field is public, so any code can flip it directly.
     */
    public static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

}
