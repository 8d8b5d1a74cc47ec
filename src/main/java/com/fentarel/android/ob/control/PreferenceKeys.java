/*
 * String constants that name stored settings for the rocker view, take-photo overlay, pose ball
 * and gimbal pitch seek bar. Most are built at class load by putting a class's simple name in
 * front of a suffix, and the two take-photo keys are copied from TakePhotoOverlay's own constants.
 */
package com.fentarel.android.ob.control;

import com.fentarel.android.ob.camera.camera.view.TakePhotoOverlay;
import com.fentarel.android.ob.poseBall.PoseBallManager;
import com.fentarel.android.ob.view.GimbalPitchView;
import com.fentarel.android.ob.view.RockerView;

public class PreferenceKeys {
    // rocker view
    public static final String ROCKER_NORMAL_BG = RockerView.class.getSimpleName() + "key_rocker_normal_bg";
    public static final String ROCKER_NORMAL_SRC = RockerView.class.getSimpleName() + "key_rocker_normal_src";
    public static final String ROCKER_NORMAL_PRESS_SRC = RockerView.class.getSimpleName() + "key_rocker_normal_press_src";
    public static final String ROCKER_MODEL1_LEFT = RockerView.class.getSimpleName() + "key_rocker_model1_left";
    public static final String ROCKER_MODEL1_RIGHT = RockerView.class.getSimpleName() + "key_rocker_model1_right";
    public static final String ROCKER_MODEL2_LEFT = RockerView.class.getSimpleName() + "key_rocker_model2_left";
    public static final String ROCKER_MODEL2_RIGHT = RockerView.class.getSimpleName() + "key_rocker_model2_right";
    public static final String ROCKER_MODEL3_LEFT = RockerView.class.getSimpleName() + "key_rocker_model3_left";
    public static final String ROCKER_MODEL3_RIGHT = RockerView.class.getSimpleName() + "key_rocker_model3_right";
    // take photo
    public static final String TAKE_PHOTO_OVERLAY_FIRST = TakePhotoOverlay.PREF_KEY_FIRST;
    public static final String TAKE_PHOTO_OVERLAY_SECOND = TakePhotoOverlay.PREF_KEY_SECOND;
    // pose ball
    public static final String POSE_BALL_BG = PoseBallManager.class.getSimpleName() + "key_pose_ball_bg";
    // gimbal pitch view
    public static final String GIMBAL_PITCH_SEEKBAR = GimbalPitchView.class.getSimpleName() + "key_gimbal_pitch_seekbar";
}
