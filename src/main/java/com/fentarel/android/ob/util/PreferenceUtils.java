/*
 * Reads and writes typed values in the app-private SharedPreferences file named configs, obtained
 * through MyApplication.getInstance(). Each put builds a new editor and commits synchronously, so
 * the value is written when the call returns. Each get returns the given default when the key is
 * absent.
 */
package com.fentarel.android.ob.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentarel.android.ob.MyApplication;

public class PreferenceUtils {
    private static SharedPreferences sharedPreferences;

    private static SharedPreferences getPreferences(String file) {
        return MyApplication.getInstance().getSharedPreferences(
                file, Context.MODE_PRIVATE);
    }

    /**
     * While the static field is null, the configs file is looked up from the application context
     * on every call.
     */
    public static SharedPreferences getDefaultPreferences() {
        if (sharedPreferences == null) {
            return getPreferences("configs");
        }
        return sharedPreferences;
    }

    private static SharedPreferences.Editor getEditor() {
        return getDefaultPreferences().edit();
    }

    public static void putBoolean(String key, boolean bool) {
        getEditor().putBoolean(key, bool).commit();
    }

    public static void putFloat(String key, float fl) {
        getEditor().putFloat(key, fl).commit();
    }

    public static void putInt(String key, int inte) {
        getEditor().putInt(key, inte).commit();
    }

    public static void putString(String key, String str) {
        getEditor().putString(key, str).commit();
    }

    /**
     * A key stored with a different type makes SharedPreferences throw ClassCastException.
     */
    public static boolean getBoolean(String key, boolean def) {
        return getDefaultPreferences().getBoolean(key, def);
    }

    public static float getFloat(String key, float def) {
        return getDefaultPreferences().getFloat(key, def);
    }

    public static int getInt(String key, int def) {
        return getDefaultPreferences().getInt(key, def);
    }

    public static String getString(String key, String def) {
        return getDefaultPreferences().getString(key, def);
    }
}
