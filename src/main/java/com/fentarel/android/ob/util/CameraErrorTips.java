/*
 * Turns camera error codes into short tips for the user. A listener registered with the camera
 * manager reads the current error code each time the manager reports a change. When the code has a
 * known message, the localized string is posted to the tips list.
 */
package com.fentarel.android.ob.util;

import android.content.Context;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;

public class CameraErrorTips {
    /**
     * Each call adds a new anonymous listener. The captured context is kept and used to resolve
     * strings on every later change.
     */
    public static void registerCameraErrorListener(Context context) {
        CameraManager.ChangeListener changeListener = new CameraManager.ChangeListener() {
            @Override
            public void onChange() {
                showCameraError(CameraManager.getInstance().getErrorCode(), context);
            }
        };
        CameraManager.getInstance().addChangeListener(changeListener);
    }

    private static void showCameraError(int error, Context context) {
        String msg = "";
        // Codes 0 and 3, and any code not listed here, leave the message empty. For example, code
        // 40 resolves to the not-enough-space string, while code 3 resolves to nothing.
        switch (error) {
            case 0:
                break;
            case 3:
                break;
            case 1:
                msg = context.getString(R.string.camera_error_message_is_not_supported);
                break;
            case 2:
                msg = context.getString(R.string.camera_error_camera_is_busy);
                break;
            case 4:
                msg = context.getString(R.string.camera_error_camera_permission_denied);
                break;
            case 5:
                msg = context.getString(R.string.camera_error_message_is_recording_video);
                break;
            case 11:
                msg = context.getString(R.string.camera_error_message_is_not_video_mode);
                break;
            case 13:
                msg = context.getString(R.string.camera_error_message_is_not_photo_mode);
                break;
            case 40:
                msg = context.getString(R.string.camera_error_camera_is_not_enough_space);
                break;
            case 72:
                msg = context.getString(R.string.camera_error_camera_sd_card_not_ready);
                break;
            case 76:
                msg = context.getString(R.string.camera_error_camera_sd_card_is_full);
                break;
            case 26:
                msg = context.getString(R.string.camera_error_message_timeout);
                break;
            case 27:
                msg = context.getString(R.string.camera_error_protocol_error);
                break;
        }
        // An empty message means no tip is posted, so unmapped codes have no visible effect.
        if (!msg.equals("")) {
            TipsList.postInfo(msg);
        }
    }
}
