package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.FactorySettingsFragment;
import com.fentarel.android.ob.activity.fragment.GyroCalibrationFragment;
import com.fentarel.android.ob.calibration.GeoCalibrationFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The calibrations the settings reach and the hidden factory page, against the stand-in drone. */
public class CalibrationTest extends SettingsScreen {

    @Test
    public void compassStepsFollowTheDronesMessages() {
        DroneSettingsFragment page = openAircraftPage();
        page.getView().findViewById(R.id.calibration_button).performClick();
        GeoCalibrationFragment compass = waitShown(GeoCalibrationFragment.class);
        ViewGroup cards = compass.getView().findViewById(R.id.view_container);
        assertEquals(screen.getString(R.string.calibration_geo_start_hint), card(cards));
        // each card the container takes, in turn, as the drone's calibration lines come in
        List<String> shown = new ArrayList<>();
        cards.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = child.findViewById(R.id.text);
                if (text != null) shown.add(text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        cards.findViewById(R.id.button).performClick();
        String success = screen.getString(R.string.calibration_geo_success_hint);
        waitFor(() -> success.equals(card(cards)));
        assertEquals(List.of(screen.getString(R.string.calibration_geo_step_1_hint_standing),
                screen.getString(R.string.calibration_geo_step_1_hint),
                screen.getString(R.string.calibration_geo_step_2_hint),
                screen.getString(R.string.calibration_geo_step_3_hint), success), shown);
    }

    @Test
    public void compassLinkDropThatEndedAfterAPauseReportsNoFailure() throws Exception {
        compassCalibrationThroughLinkChanges(true, "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE",
                "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
    }

    @Test
    public void compassLinkDroppedTwiceThenBackReportsNoFailure() throws Exception {
        compassCalibrationThroughLinkChanges(false, "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE",
                "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE", "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
    }

    /** The drone's link drops and comes back, as the link actions say, while the compass calibrates: it still succeeds. */
    private void compassCalibrationThroughLinkChanges(boolean pausedFirst, String... linkActions) throws Exception {
        openAircraftPage().getView().findViewById(R.id.calibration_button).performClick();
        ViewGroup cards = waitShown(GeoCalibrationFragment.class).getView().findViewById(R.id.view_container);
        if (pausedFirst) {
            controller.pause().resume(); // the app left and come back to
        }
        cards.findViewById(R.id.button).performClick();
        LocalBroadcastManager links = LocalBroadcastManager.getInstance(screen);
        for (String action : linkActions) {
            links.sendBroadcastSync(new Intent(action));
        }
        String success = screen.getString(R.string.calibration_geo_success_hint);
        waitFor(() -> success.equals(card(cards)));
        Thread.sleep(16000); // past the 15 s a lasting drop is given
        idle();
        assertEquals(success, card(cards));
    }

    @Test
    public void compassLeftForAnotherAppFailsForRetryWhoseLinkDropTimesOut() throws Exception {
        openAircraftPage().getView().findViewById(R.id.calibration_button).performClick();
        ViewGroup cards = waitShown(GeoCalibrationFragment.class).getView().findViewById(R.id.view_container);
        cards.findViewById(R.id.button).performClick();
        String holdStill = screen.getString(R.string.calibration_geo_step_1_hint_standing);
        waitFor(() -> holdStill.equals(card(cards)));
        controller.pause().stop().start().resume(); // another app in front, then this one again
        waitFor(() -> screen.getString(R.string.calibration_geo_fail_hint_1).equals(card(cards)));
        cards.findViewById(R.id.button).performClick(); // retry
        waitFor(() -> holdStill.equals(card(cards)));
        drone.stop(); // the link drops for good
        waitFor(() -> !com.fentarel.android.ob.device.DeviceHelper.getInstance().isConnected());
        idle(); // its lost-link broadcast
        Thread.sleep(15000);
        waitFor(() -> screen.getString(R.string.calibration_geo_fail_hint_3).equals(card(cards)));
    }

    @Test
    public void gimbalCalibrationRunsToItsEnd() {
        MoreSettingsFragment more = openTab(3, MoreSettingsFragment.class);
        more.getView().findViewById(R.id.rl_gimbal_calibrate).performClick();
        GimbalCalibrationFragment gimbal = waitShown(GimbalCalibrationFragment.class);
        View view = gimbal.getView();
        view.findViewById(R.id.btn_start_calibration).performClick();
        SeekBar progress = view.findViewById(R.id.pro_calibrate_pro);
        waitFor(() -> progress.getProgress() > 0 && progress.getProgress() < 100); // the drone's acks on the way
        waitFor(() -> screen.getString(R.string.gimbal_calibraion_success_tip).equals(text(view, R.id.tv_calibrate_note)));
        assertEquals(100, progress.getProgress());
    }

    @Test
    public void gyroCalibrationOnTheFactoryPage() {
        FactorySettingsFragment factory = openFactoryPage();
        factory.getView().findViewById(R.id.gyro_calibration_layout).performClick();
        GyroCalibrationFragment gyro = waitShown(GyroCalibrationFragment.class);
        View view = gyro.getView();
        Button start = view.findViewById(R.id.btn_calibration);
        start.performClick();
        assertTrue(!start.isEnabled());
        waitFor(() -> text(view, R.id.tv_state_message).contains("calibration done: gyro"));
        assertTrue(start.isEnabled());
    }

    /** The text of the card in front (child 0 of the container). */
    private static String card(ViewGroup cards) {
        View front = cards.getChildAt(0);
        return front == null ? "" : ((TextView) front.findViewById(R.id.text)).getText().toString();
    }
}
