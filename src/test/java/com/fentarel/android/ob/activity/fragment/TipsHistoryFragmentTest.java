package com.fentarel.android.ob.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.database.flightlog.RunningLogManager;
import com.fentarel.android.ob.entity.RunningLogInfo;
import com.fentarel.android.ob.util.TipsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The drone's running-log history: status texts stored as the flight screen stores them, shown and cleared. */
@RunWith(RobolectricTestRunner.class)
public class TipsHistoryFragmentTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsStoredStatusTextsAndClears() throws Exception {
        // what the flight screen does with each MSG_ID_STATUSTEXT from the drone
        long now = System.currentTimeMillis();
        RunningLogManager.getInstance().add(new RunningLogInfo(now, TipsUtils.formatTime(now), 4, "Low battery"));
        waitFor(() -> RunningLogManager.getInstance().queryLatest(100).size() == 1);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TipsHistoryFragment history = new TipsHistoryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
        ListView list = history.getView().findViewById(R.id.tips_history_list);
        waitFor(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Low battery", ((TextView) row.findViewById(R.id.tv_record_content)).getText().toString());

        history.getView().findViewById(R.id.delete_tips_history).performClick();
        waitFor(() -> history.getView().findViewById(R.id.no_tips_history).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
