package com.fentarel.android.ob.camera.camera;

import static com.fentarel.android.ob.camera.camera.StandInCamera.drag;
import static com.fentarel.android.ob.camera.camera.StandInCamera.drone;
import static com.fentarel.android.ob.camera.camera.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;


import com.fentarel.android.ob.R;
import com.fentarel.android.sdk.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The exposure tab of the camera settings: AE mode, ISO and shutter wheels, EV wheel. */
@RunWith(RobolectricTestRunner.class)
public class CameraConfigFragmentTest {
    @After
    public void closePages() {
        StandInCamera.disconnect();
    }

    @Test
    public void manualIsoAndShutterOnTheWheelsThenAutoAndEv() throws Exception {
        CameraManager camera = StandInCamera.connect();
        CameraConfigFragment page = StandInCamera.show(new CameraConfigFragment());
        page.getView().findViewById(R.id.rb_iso_manual).performClick();
        waitFor(() -> camera.getAeMode() == 1);
        drag(page.isoWheel, -page.isoWheel.getWidth() / 3f);
        waitFor(() -> camera.getIsoValue() != 100);
        drag(page.shutterWheel, -page.shutterWheel.getWidth() / 3f);
        waitFor(() -> camera.getShutterSpeed().denominator != 60);
        // what the drone holds is what the camera manager now reports
        assertEquals(camera.getIsoValue(), param("CAM_ISO").getInt(0));
        CameraManager.ShutterSpeed shutter = camera.getShutterSpeed();
        assertEquals((float) shutter.numerator / shutter.denominator, param("CAM_SHUTTERSPD").getFloat(0), 1e-6);
        page.getView().findViewById(R.id.rb_iso_auto).performClick();
        waitFor(() -> camera.getAeMode() == 0);
        drag(page.evWheel, -page.evWheel.getWidth() / 3f);
        waitFor(() -> camera.getEvValue().numerator != 0);
        CameraManager.ExposureValue ev = camera.getEvValue();
        assertEquals((float) ev.numerator / ev.denominator, param("CAM_EV").getFloat(0), 1e-6);
        assertEquals(0, param("CAM_EXPMODE").getInt(0));
        // in auto the ISO and shutter wheels are locked and EV is free
        assertEquals(R.id.rb_iso_auto, page.aaeModeGroup.getCheckedRadioButtonId());
        assertEquals("false false true", page.isoWheel.isEnabled() + " " + page.shutterWheel.isEnabled() + " " + page.evWheel.isEnabled());
    }

    @Test
    public void isoWheelStopsOnTheValueNearestItsCentre() throws Exception {
        CameraManager camera = StandInCamera.connect();
        CameraConfigFragment page = StandInCamera.show(new CameraConfigFragment());
        page.getView().findViewById(R.id.rb_iso_manual).performClick();
        waitFor(() -> camera.getAeMode() == 1);
        drag(page.isoWheel, -page.isoWheel.getWidth() / 3f); // to the wheel's end
        waitFor(() -> camera.getIsoValue() == 3200);
        // the labels here are 3 or 4px wide, 20px apart: 40px back, 800 is 8px from the centre and 1600 15px
        drag(page.isoWheel, 40);
        waitFor(() -> camera.getIsoValue() != 3200);
        assertEquals(800, camera.getIsoValue());
    }

    private static ByteBuffer param(String id) {
        return ByteBuffer.wrap(drone.cameraParam(id)).order(ByteOrder.LITTLE_ENDIAN);
    }
}
