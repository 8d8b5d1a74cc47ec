/*
 * Static accessors for booleans, ints and strings in one private SharedPreferences file named by
 * PREFERENCE_NAME. Each call looks the file up by name from the given context, so any context of
 * the app reaches the same values.
 */
package com.fentarel.android.module.startpage.util;

import android.content.Context;

/**
 * Reads and writes values in the "V18S" shared preferences.
 */
public class PreferenceUtils {

    private static final String PREFERENCE_NAME = "V18S";

    public static void saveBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and blocks the calling thread until the write finishes; its
        // boolean result is ignored.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean loadBoolean(Context context, String key) {
        // A missing key reads as false; loadBooleanWithDefault lets the caller pick another
        // default.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static boolean loadBooleanWithDefault(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void saveInt(Context context, String key, int value) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static int loadInt(Context context, String key) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String loadString(Context context, String key) {
        // A missing key reads as the empty string, so an unset value and a stored empty string
        // look the same.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
