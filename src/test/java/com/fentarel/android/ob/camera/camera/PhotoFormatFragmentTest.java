package com.fentarel.android.ob.camera.camera;

import static com.fentarel.android.ob.camera.camera.StandInCamera.drone;
import static com.fentarel.android.ob.camera.camera.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The photo format page: ratio, quality and file format. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFormatFragmentTest {
    @After
    public void closePages() {
        StandInCamera.disconnect();
    }

    @Test
    public void ratioQualityAndFileFormatReachTheCamera() throws Exception {
        CameraManager camera = StandInCamera.connect();
        PhotoFormatFragment page = StandInCamera.show(new PhotoFormatFragment());
        ViewGroup ratios = page.getView().findViewById(R.id.ll_ratio_container);
        ViewGroup qualities = page.getView().findViewById(R.id.rg_photo_quality);
        ViewGroup formats = page.getView().findViewById(R.id.ll_photo_file_format);
        TextView ratio = (TextView) ratios.getChildAt(ratios.getChildCount() - 1);
        ratio.performClick();
        waitFor(() -> camera.getPhotoRatio() == (int) ratio.getTag());
        RadioButton quality = (RadioButton) qualities.getChildAt(qualities.getChildCount() - 1);
        quality.performClick();
        waitFor(() -> camera.getPhotoQuality() == (int) quality.getTag());
        TextView format = (TextView) formats.getChildAt(formats.getChildCount() - 1);
        format.performClick();
        waitFor(() -> camera.getPhotoFormat() == (int) format.getTag());
        assertEquals(camera.getPhotoRatio(), param("CAM_PHOTORATIO"));
        assertEquals(camera.getPhotoQuality(), param("CAM_PHOTOQUAL"));
        assertEquals(camera.getPhotoFormat(), param("CAM_PHOTOFMT"));
        int selected = ContextCompat.getColor(ratio.getContext(), R.color.colorCamSelected);
        assertEquals(selected, ratio.getCurrentTextColor());
        assertEquals(selected, format.getCurrentTextColor());
        assertEquals(quality.getId(), ((android.widget.RadioGroup) qualities).getCheckedRadioButtonId());
    }

    private static int param(String id) {
        return ByteBuffer.wrap(drone.cameraParam(id)).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }
}
