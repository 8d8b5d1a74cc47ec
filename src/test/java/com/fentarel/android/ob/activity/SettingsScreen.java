package com.fentarel.android.ob.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.support.design.widget.TabLayout;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.FactorySettingsFragment;
import com.fentarel.android.ob.calibration.GeoCalibrationFragment;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.GeneralHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.ClickGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.drone.StandInDrone;

/**
 * The flight screen against the stand-in drone, with what its settings tests do on it: open the
 * settings panel, find a page, type into a field, tap a dialog's button, read the tips shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = RealTimeSleep.class)
public abstract class SettingsScreen {
    protected StandInDrone drone;
    protected ActivityController<HomePageActivity> controller;
    protected HomePageActivity screen;

    @Before
    public void setUp() throws Exception {
        drone = StandInCamera.newDrone().start();
        StandInCamera.linkTo(drone);
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ProductManager.getInstance().setSelectedProductId(2);
        pastDoubleTapGuard(); // the taps of an earlier test are no taps of this one
        waitFor(() -> drone.isLinked() && DeviceHelper.getInstance().isConnected());
    }

    @After
    public void tearDown() {
        if (!screen.isDestroyed()) { // a test may have closed the flight screen itself
            controller.pause().stop().destroy();
        }
        GeneralHelper.release();
        drone.stop();
    }

    /** As a second after the last tap: ClickGuard reads the wall clock, which the looper's idling does not move. */
    protected static void pastDoubleTapGuard() throws Exception {
        Field lastTap = ClickGuard.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.set(null, 0L);
        // so are the factory page's four taps, counted on a clock that starts again each test
        Field taps = FactorySettingsFragment.class.getDeclaredField("recentClickTimes");
        taps.setAccessible(true);
        taps.set(null, new long[5]);
    }

    /** The settings panel from the flight screen's settings button, on its first (aircraft) page. */
    protected DroneSettingsFragment openAircraftPage() {
        screen.findViewById(R.id.ib_drone_settings).performClick();
        return waitShown(DroneSettingsFragment.class);
    }

    /** The settings panel on the tab at this index. */
    protected <T extends Fragment> T openTab(int index, Class<T> page) {
        openAircraftPage();
        TabLayout tabs = screen.findViewById(R.id.drone_settings_tab_layout);
        tabs.getTabAt(index).select();
        idle();
        return waitShown(page);
    }

    protected static String tipsShown() {
        return IntelligentModesTest.tipsShown();
    }

    protected static void clickDialogButton(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String label = RuntimeEnvironment.getApplication().getString(text);
        assertTrue(click(dialog.getWindow().getDecorView(), label));
        idle();
    }

    private static boolean click(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    protected static void enter(EditText field, String value) {
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    protected static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    protected <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            T found = find(f, type);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(Fragment f, Class<T> type) {
        if (type.isInstance(f)) return (T) f;
        if (!f.isAdded()) return null;
        for (Fragment c : f.getChildFragmentManager().getFragments()) {
            T found = find(c, type);
            if (found != null) return found;
        }
        return null;
    }

    protected <T extends Fragment> T waitShown(Class<T> type) {
        waitFor(() -> shown(type) != null && shown(type).getView() != null);
        return shown(type);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        StandInCamera.waitFor(condition, 10000);
    }

    /** Four quick taps on the compass calibration's picture open the hidden factory page. */
    protected FactorySettingsFragment openFactoryPage() {
        openAircraftPage().getView().findViewById(R.id.calibration_button).performClick();
        GeoCalibrationFragment compass = waitShown(GeoCalibrationFragment.class);
        View picture = compass.getView().findViewById(R.id.image);
        for (int i = 0; i < 4; i++) picture.performClick();
        return waitShown(FactorySettingsFragment.class);
    }
}
