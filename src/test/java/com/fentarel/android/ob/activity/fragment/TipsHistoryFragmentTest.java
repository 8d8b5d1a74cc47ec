package com.fentarel.android.ob.activity.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.IntelligentModesTest;
import com.fentarel.android.ob.activity.SettingsScreen;

import org.junit.Test;

/** The drone's running-log history: the status texts the drone sends, as the flight screen stores them, shown and cleared. */
public class TipsHistoryFragmentTest extends SettingsScreen {

    @Test
    public void showsTheDronesStatusTextsAndClears() {
        FactorySettingsFragment factory = openFactoryPage();
        factory.getView().findViewById(R.id.gyro_calibration_layout).performClick();
        View gyro = waitShown(GyroCalibrationFragment.class).getView();
        gyro.findViewById(R.id.btn_calibration).performClick(); // the drone's calibration lines come as status texts
        waitFor(() -> text(gyro, R.id.tv_state_message).contains("calibration done: gyro"));
        gyro.findViewById(R.id.back_button).performClick();
        View tips = factory.getView().findViewById(R.id.tips_history_layout);
        waitFor(tips::isShown);
        IntelligentModesTest.tap(tips);

        TipsHistoryFragment history = waitShown(TipsHistoryFragment.class);
        ListView list = history.getView().findViewById(R.id.tips_history_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[cal] calibration done: gyro", text(row, R.id.tv_record_content)); // no NUL padding

        // the log opens over the factory page: a tap where its delete is drawn reaches it
        IntelligentModesTest.tap(history.getView().findViewById(R.id.delete_tips_history));
        waitFor(() -> history.getView().findViewById(R.id.no_tips_history).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
