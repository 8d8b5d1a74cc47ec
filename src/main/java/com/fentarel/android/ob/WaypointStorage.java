/*
 * Saves one MapLocation to the private "waypointInfo" preferences and reads it back. Each field is
 * kept under a fixed key, and load and save must use the same key for each field.
 */
package com.fentarel.android.ob;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentarel.android.ob.map.model.MapLocation;

public class WaypointStorage {

    public static final MapLocation loadWaypoint(Context context) {
        MapLocation info = new MapLocation();
        // Mode 0 is MODE_PRIVATE. Unset keys read as 0, so a waypoint that was never saved loads
        // with every field at zero.
        SharedPreferences sharedpref = context.getSharedPreferences("waypointInfo", 0);
        info.setLatitude(sharedpref.getFloat("latitude", 0.0f));
        info.setLongitude(sharedpref.getFloat("longitude", 0.0f));
        info.setAccuracy(sharedpref.getFloat("altitude", 0.0f));
        info.setHeading(sharedpref.getFloat("gimbalPitch", 0.0f));
        info.setTilt(sharedpref.getFloat("uavYaw", 0.0f));
        info.setZoom(sharedpref.getFloat("action", 0.0f));
        info.setBearing(sharedpref.getFloat("velocity", 0.0f));
        // Pitch and roll are stored as ints and narrowed back to short here.
        info.setPitch((short) sharedpref.getInt("index", 0));
        info.setRoll((short) sharedpref.getInt("count", 0));

        return info;
    }

    public static final void saveWaypoint(Context context, MapLocation info) {
        SharedPreferences sharedpref = context.getSharedPreferences("waypointInfo", 0);
        SharedPreferences.Editor editor = sharedpref.edit();
        editor.putFloat("latitude", info.getLatitude());
        editor.putFloat("longitude", info.getLongitude());
        editor.putFloat("altitude", info.getAccuracy());
        editor.putFloat("gimbalPitch", info.getHeading());
        editor.putFloat("uavYaw", info.getTilt());
        editor.putFloat("action", info.getZoom());
        editor.putFloat("velocity", info.getBearing());
        editor.putInt("index", info.getPitch());
        editor.putInt("count", info.getRoll());

        // commit() writes synchronously, so the values are stored when this returns; its boolean
        // result is ignored.
        editor.commit();
    }
}
