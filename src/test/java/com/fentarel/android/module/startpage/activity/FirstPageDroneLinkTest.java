package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.RealTimeSleep;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.CameraParams;
import com.fentarel.android.sdk.command.ConfigCommand;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.TL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.drone.StandInDrone;

/** The first page linked to the stand-in drone over Wi-Fi (its own JVM: the link's threads outlive a test). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeSleep.class)
public class FirstPageDroneLinkTest {

    @Test
    public void droneLinkShowsConnectedAndTheGalleryWaitsWhileTheCameraRecords() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Context app = RuntimeEnvironment.getApplication();
        StandInDrone drone = new StandInDrone(0).start();
        try {
            app.getSharedPreferences("configs", Context.MODE_PRIVATE).edit()
                    .putString("factorySettingsIp", "127.0.0.1")
                    .putString("factorySettingsPort", String.valueOf(drone.getPort())).commit();
            TL.getInstance().init(app).start3();
            RequestRouter.dispatch(app, new ConfigCommand(), null);
            FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
            TextView status = first.findViewById(R.id.tv_drone_connect_status);
            AccountTestSupport.waitFor(() -> first.getString(R.string.str_fentarel_drone_connected).equals(status.getText().toString()));
            // The camera records, as its record button starts it (camera model as the connection service sets it).
            CameraManager.getInstance().setCameraApi(new CameraParams(app));
            AccountTestSupport.waitFor(() -> CameraManager.getInstance().isReady());
            CameraManager.getInstance().startRecord(null);
            AccountTestSupport.waitFor(drone::isRecording);

            first.findViewById(R.id.iv_first_gallery).performClick();
            String warning = first.getString(R.string.drone_gallery_camera_capturing_or_recording_warning);
            AccountTestSupport.waitFor(() -> warning.equals(AccountTestSupport.toastText()));
            assertEquals(null, FirstPageActivityTest.nextScreen(first));
        } finally {
            GeneralHelper.release();
            drone.stop();
        }
    }

}
