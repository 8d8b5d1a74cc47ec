package com.fentarel.android.ob.camera.camera;

import static com.fentarel.android.ob.camera.camera.StandInCamera.drone;
import static com.fentarel.android.ob.camera.camera.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The camera settings pages for white balance, metering, anti-flicker and filter. */
@RunWith(RobolectricTestRunner.class)
public class ImageSettingPagesTest {
    @After
    public void closePages() {
        StandInCamera.disconnect();
    }

    @Test
    public void whiteBalanceMeteringFlickerAndFilterReachTheCamera() throws Exception {
        CameraManager camera = StandInCamera.connect();
        WhiteBalanceFragment wb = StandInCamera.show(new WhiteBalanceFragment());
        wb.getView().findViewById(R.id.lay_cam_wb_cloudy).performClick();
        waitFor(() -> camera.getWhiteBalance() == 5);
        assertEquals(5, param("CAM_WBMODE"));
        assertSelected(wb.getView(), R.id.tv_cam_wb_cloudy);

        MeteringFragment metering = StandInCamera.show(new MeteringFragment());
        metering.getView().findViewById(R.id.tv_photometery_spot).performClick();
        waitFor(() -> camera.getFocusMode() == 2);
        assertEquals(2, param("CAM_METERING"));
        assertSelected(metering.getView(), R.id.tv_photometery_spot);

        AntiFlickerFragment flicker = StandInCamera.show(new AntiFlickerFragment());
        flicker.getView().findViewById(R.id.tv_flicker_50hz).performClick();
        waitFor(() -> camera.getFlickerMode() == 2);
        assertEquals(2, param("CAM_FLICKER"));
        assertSelected(flicker.getView(), R.id.tv_flicker_50hz);

        CameraFilterFragment filter = StandInCamera.show(new CameraFilterFragment());
        filter.getView().findViewById(R.id.tv_filter_night).performClick();
        waitFor(() -> camera.getMeteringMode() == 3);
        assertEquals(3, param("CAM_COLORMODE"));
        assertSelected(filter.getView(), R.id.tv_filter_night);
    }

    private static int param(String id) {
        return ByteBuffer.wrap(drone.cameraParam(id)).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    private static void assertSelected(View page, int id) {
        TextView text = page.findViewById(id);
        assertEquals(ContextCompat.getColor(text.getContext(), R.color.colorCamSelected), text.getCurrentTextColor());
    }
}
