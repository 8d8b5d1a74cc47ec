package com.fentarel.android.ob.util;

/**
 * Posted on the EventBus when all settings are reset, so pages showing controller settings
 * reload them.
 */
public class ResetControllerSettingsEvent {
}
