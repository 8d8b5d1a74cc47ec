package com.fentarel.android.sdk.camera;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The camera's option lists as CameraParams loads them from the camera parameter file (R.raw.v18s). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraParamsTest {

    @Test
    public void eachListIsTheOneLoadedUnderItsName() {
        CameraParams params = new CameraParams(RuntimeEnvironment.getApplication());
        assertArrayEquals(new int[]{0, 1, 2, 4, 5, 6, 7, 99}, params.getWhiteBalanceModes());
        assertArrayEquals(new int[]{0, 1, 2, 3, 6}, params.getColorModes());
        assertArrayEquals(new int[]{0, 1, 2}, params.getPhotoFormats());
        assertArrayEquals(new int[]{0, 1, 2}, params.getPhotoQualities());
        assertArrayEquals(new int[]{0, 1}, params.getFileFormats());
        assertArrayEquals(new int[]{100, 200, 400, 800, 1600, 3200}, params.getIsoValues());
    }
}
