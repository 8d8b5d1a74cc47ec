package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.entity.ParamInfo;
import com.fentarel.android.sdk.net.DroneLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.function.BooleanSupplier;

import stubs.drone.StandInDrone;

/** The raw parameter list read from the stand-in drone (PARAM_VALUE), and one parameter set from it. */
@RunWith(RobolectricTestRunner.class)
public class RequestParamListActivityTest {

    private static boolean linkStarted;
    private static DatagramSocket groundStationPort;
    private StandInDrone drone;

    @Before
    public void setUp() throws Exception {
        drone = StandInCamera.newDrone().start();
        if (!linkStarted) {
            try {
                groundStationPort = new DatagramSocket(14550);
            } catch (SocketException taken) {
                // another program holds it: DroneLink binds a free port all the same
            }
            linkStarted = true;
        }
        StandInCamera.linkTo(drone);
    }

    @After
    public void tearDown() {
        drone.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int find(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ParamInfo) list.getAdapter().getItem(i)).getParamID().equals(id)) return i;
        }
        return -1;
    }

    @Test
    public void listsDroneParamsAndSetsOne() throws Exception {
        RequestParamListActivity activity = Robolectric.buildActivity(RequestParamListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_param_list);
        activity.findViewById(R.id.bt_get_param_list).performClick();
        waitFor(() -> list.getAdapter().getCount() == 21);
        assertEquals(5f, ((ParamInfo) list.getAdapter().getItem(find(list, "MPC_VEL_MANUAL"))).getParamValue(), 0f);

        int row = find(list, "COM_LED_MODE"); // an INT32 parameter: its set is sent as the int
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.et_input_param)).setText("4");
        popup.getContentView().findViewById(R.id.bt_send_param).performClick();
        // the drone answers the set with the parameter's new value
        TextView index = activity.findViewById(R.id.tv_rev_param_index);
        int paramIndex = ((ParamInfo) list.getAdapter().getItem(row)).getParamIndex();
        waitFor(() -> list.getAdapter().getCount() == 22 && index.getText().toString().equals("Index: " + paramIndex));
        assertEquals(4f, drone.param("COM_LED_MODE"), 0f);
    }
}
