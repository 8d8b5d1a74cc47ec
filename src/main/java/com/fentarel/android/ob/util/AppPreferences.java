package com.fentarel.android.ob.util;

/**
 * The "configs" preferences under the name some callers use; every accessor is PreferenceUtils'.
 */
public class AppPreferences extends PreferenceUtils {
}
