package com.fentarel.android.ob.service.command;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks keyed by codes 2, 3 and 4.
 */
public class PermissionHelper {

    public static void requestPermission(int code, Activity activity){
        // Below API 21 nothing is checked or requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lollipop,without permission prompts
            return;
        }
        boolean hasPermisson = false;
        switch (code){
            case 2:
                // The check also needs GET_ACCOUNTS, but only the first permission goes into the
                // request array. If GET_ACCOUNTS alone is missing, the prompt does not ask for it.
                hasPermisson = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity,Manifest.permission.GET_ACCOUNTS)== PackageManager.PERMISSION_GRANTED;
                if (!hasPermisson){
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                }
                break;
            case 3:
                hasPermisson = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity,Manifest.permission.GET_ACCOUNTS)== PackageManager.PERMISSION_GRANTED;
                if (!hasPermisson){
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 3);
                }
                break;
            case 4:
                hasPermisson = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity,Manifest.permission.GET_ACCOUNTS)== PackageManager.PERMISSION_GRANTED;
                if (!hasPermisson){
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                }
                break;
        }
    }

    /**
     * Checks only the single permission for each code, without GET_ACCOUNTS. Unknown codes return
     * false, and below API 21 the answer is always true.
     */
    public static boolean hasPermission(Activity activity, int request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Pre-Lollipop,without permission prompts
            return true;
        }

        switch (request) {
            case 2:
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            case 3:
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
            case 4:
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            default:

                break;
        }
        return false;
    }
}
