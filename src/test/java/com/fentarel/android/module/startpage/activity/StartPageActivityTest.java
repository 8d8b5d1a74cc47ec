package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The app's start: the manifest's launcher, the first-run agreement, then the first page. */
@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

    private Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return start;
    }

    @Test
    public void firstRunShowsAgreementAndAcceptingOpensFirstPage() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Activity start = launch();
        assertTrue(start instanceof StartPageActivity);
        assertEquals(View.VISIBLE, start.findViewById(R.id.ll_fentarel_protocol).getVisibility());
        Button next = start.findViewById(R.id.btn_strat_next);
        assertFalse(next.isEnabled());

        start.findViewById(R.id.cb_agree).performClick();
        next.performClick();

        Intent started = shadowOf(start).getNextStartedActivity();
        assertEquals(FirstPageActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertFalse(PreferenceUtils.loadBooleanWithDefault(start, "is_first_start_app", true));
        FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class, started).setup().get();
        assertEquals(first.getString(R.string.str_fentarel_drone_unconnected),
                ((TextView) first.findViewById(R.id.tv_drone_connect_status)).getText().toString());
    }

    @Test
    public void newVersionResetsTheGuidesOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(PreferenceUtils.loadBoolean(app, "is_first_guide"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                com.fentarel.android.ob.util.PreferenceUtils.getString("version_name", ""));
        assertFalse(com.fentarel.android.ob.util.AppVersion.hasVersionChanged(app));
    }

    @Test
    public void attachedAccessoryIsRelayedInsideTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        java.util.List<Intent> relayed = new java.util.ArrayList<>();
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new android.content.IntentFilter("com.fentarel.usb.accessory.action.ATTACH"));
        Intent attached = new Intent("android.hardware.usb.action.USB_ACCESSORY_ATTACHED").setPackage(app.getPackageName());
        Intent resolved = new Intent(attached).setClassName(app,
                app.getPackageManager().resolveActivity(attached, 0).activityInfo.targetActivity);

        Activity empty = Robolectric.buildActivity(EmptyActivity.class, resolved).setup().get();
        assertEquals(1, relayed.size());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void laterStartSkipsAgreement() throws Exception {
        PreferenceUtils.saveBoolean(RuntimeEnvironment.getApplication(), "is_first_start_app", false);
        Activity start = launch();
        assertEquals(View.GONE, start.findViewById(R.id.ll_fentarel_protocol).getVisibility());
        assertEquals(FirstPageActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
