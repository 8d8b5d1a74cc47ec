/*
 * Holds the last seen drone model, time, position and home point in static fields, and persists
 * them to the find_drone_data preferences. Coordinates are kept as the raw bits of a double in
 * long fields, so putLong writes them and they read back exactly. The getters and hasLastTime
 * reflect saved data only after load has run; before that, the time is 0 and hasLastTime is false.
 */
package com.fentarel.android.module.startpage.finddrone;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.UiThread;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LastDroneStore {

    private static String lastModel;
    private static long lastTime;
    /**
     * Each coordinate field holds the result of Double.doubleToLongBits, not a scaled integer.
     */
    private static long lastDroneLat;
    private static long lastDroneLng;
    private static long lastHomeLat;
    private static long lastHomeLng;

    @UiThread
    public static void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("find_drone_data", Context.MODE_PRIVATE).edit();
        editor.putString("last_model", lastModel);
        editor.putLong("last_time", lastTime);
        editor.putLong("last_drone_lat", lastDroneLat);
        editor.putLong("last_drone_lng", lastDroneLng);
        editor.putLong("last_home_lat", lastHomeLat);
        editor.putLong("last_home_lng", lastHomeLng);
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }

    @UiThread
    public static void load(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("find_drone_data", Context.MODE_PRIVATE);
        lastModel = sharedPreferences.getString("last_model", null);
        // -1 marks that no time was saved, and hasLastTime treats it as absent.
        lastTime = sharedPreferences.getLong("last_time", -1);
        // A default of 0 decodes through longBitsToDouble to 0.0.
        lastDroneLat = sharedPreferences.getLong("last_drone_lat", 0);
        lastDroneLng = sharedPreferences.getLong("last_drone_lng", 0);
        lastHomeLat = sharedPreferences.getLong("last_home_lat", 0);
        lastHomeLng = sharedPreferences.getLong("last_home_lng", 0);
    }

    public static void setLastModel(String model) {
        lastModel = model;
    }

    public static String formatLastTime() {
        // Uses the device's default locale and time zone. A time of 0 or -1 still formats, as a
        // moment around the epoch.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastTime));
    }

    public static void setLastTime(long time) {
        lastTime = time;
    }

    public static double getLastDroneLat() {
        return Double.longBitsToDouble(lastDroneLat);
    }

    public static void setLastDroneLat(double lat) {
        LastDroneStore.lastDroneLat = Double.doubleToLongBits(lat);
    }

    public static double getLastDroneLng() {
        return Double.longBitsToDouble(lastDroneLng);
    }

    public static void setLastDroneLng(double lng) {
        LastDroneStore.lastDroneLng = Double.doubleToLongBits(lng);
    }

    public static double getLastHomeLat() {
        return Double.longBitsToDouble(lastHomeLat);
    }

    public static void setLastHomeLat(double lat) {
        LastDroneStore.lastHomeLat = Double.doubleToLongBits(lat);
    }

    public static double getLastHomeLng() {
        return Double.longBitsToDouble(lastHomeLng);
    }

    public static void setLastHomeLng(double lng) {
        LastDroneStore.lastHomeLng = Double.doubleToLongBits(lng);
    }

    public static boolean hasLastTime() {
        // True only for a positive time, so both the initial 0 and the load default -1 count as no
        // record.
        return lastTime > 0;
    }
}
