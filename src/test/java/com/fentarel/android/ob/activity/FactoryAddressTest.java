package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.MiscInfoFragment;
import com.fentarel.android.ob.view.FactorySettingsItemView;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.command.TimerRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.drone.StandInDrone;

/** The hidden factory page sets the drone's address. */
public class FactoryAddressTest extends SettingsScreen {

    @Test
    public void factoryPageSetsTheDronesAddress() throws Exception {
        View page = openFactoryPage().getView();
        assertEquals("127.0.0.1", text(page, R.id.ip_et));
        assertEquals(String.valueOf(drone.getPort()), text(page, R.id.port_et));
        StandInDrone other = new StandInDrone(0).start();
        // the app answers to the address it last heard from: the first drone goes quiet, and what it sent is read first
        drone.stop();
        Thread.sleep(500);
        try {
            ((FactorySettingsItemView) page.findViewById(R.id.sw_set_ip)).findViewById(R.id.sw_status).performClick();
            enter((EditText) page.findViewById(R.id.port_et), String.valueOf(other.getPort()));
            // the app's requests now reach the drone at that port
            assertEquals(200, IntelligentModesTest.send(new TimerRequest()));
            waitFor(other::isArmed); // the 200 may be an earlier command's ack, its own comes after
            assertEquals(String.valueOf(other.getPort()), RuntimeEnvironment.getApplication()
                    .getSharedPreferences("configs", Context.MODE_PRIVATE).getString("factorySettingsPort", ""));
        } finally {
            other.stop();
        }
    }

    @Test
    public void hardwareDecodingTurnedOffCanBeTurnedOnAfterAChildPage() {
        View page = openFactoryPage().getView();
        View decoder = page.findViewById(R.id.sw_hardware_decoder).findViewById(R.id.sw_status);
        decoder.performClick(); // off
        page.findViewById(R.id.misc_info_layout).performClick();
        waitShown(MiscInfoFragment.class).getView().findViewById(R.id.back_button).performClick();
        idle();
        decoder.performClick();
        assertTrue(CameraManager.getInstance().isHwDecodeEnabled());
    }
}
