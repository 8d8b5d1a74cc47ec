package com.fentarel.android.module.startpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.module.startpage.util.FileSizeUtil;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/** Settings: cache size and clearing, sync switch, language, log out, shop and rating; the "more" screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivitiesTest extends AccountTestSupport {

    private static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void showsCacheSizeAndClearsTheVideoCache() throws Exception {
        File app = new File(StoragePaths.externalStorageDir, "FentarelPilot");
        FileSizeUtil.clearDirectory(app.getPath(), false);
        File video = write(new File(app, "VideoCache/clip.mp4"), 3000);
        write(new File(app, "Upgrade/fw.bin"), 2000);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = settings.findViewById(R.id.tv_cache_size);
        waitFor(() -> FileSizeUtil.formatSize(5000).equals(size.getText().toString()));

        settings.findViewById(R.id.rl_setting_clear_cache).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        ClearCacheActivity clear = Robolectric.buildActivity(ClearCacheActivity.class, open).setup().get();
        assertEquals(FileSizeUtil.formatSize(2000), ((TextView) clear.findViewById(R.id.tv_c_firmware_size)).getText().toString());
        clear.findViewById(R.id.tv_clear_video_bt).performClick();
        clickInLatestDialog(clear.getString(R.string.app_ok));

        waitFor(() -> clear.getString(R.string.cleared).equals(toastText()));
        assertFalse(video.exists());
        assertTrue(new File(app, "Upgrade/fw.bin").exists());
        assertEquals(FileSizeUtil.formatSize(2000), ((TextView) clear.findViewById(R.id.tv_c_cache_size)).getText().toString());
    }

    @Test
    public void customerServicePageOpensAndBackClosesIt() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_setting_customer).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v4.app.Fragment page = settings.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_layout);
        assertTrue(page instanceof com.fentarel.android.module.startpage.more.CustomerServiceFragment);

        settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, settings.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_layout));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void onlineShopOpensInTheBrowser() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rl_setting_online_shop).performClick();
        Intent shop = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://shop.example", shop.getDataString());

        settings.findViewById(R.id.rl_setting_ratings).performClick();
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreScreenShowsItsPages() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.miv_clear_cache).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        more.findViewById(R.id.btn_all_cache_clear).performClick();
        assertEquals(View.GONE, more.findViewById(R.id.iv_all_cache_clear_success).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, more.findViewById(R.id.iv_all_cache_clear_success).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.iv_clear_flight_data_success).getVisibility());

        more.findViewById(R.id.tv_more_fentarel_protocol).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(more.getSupportFragmentManager().findFragmentById(R.id.fl_wel_more_container)
                instanceof com.fentarel.android.module.startpage.more.ProtocolFragment);
    }

    @Test
    public void flightLogSyncSwitchIsKept() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.sw_sync_flight_log).performClick();
        assertFalse(PreferenceUtils.getBoolean("sync flight log switch", true));
    }

    @Test
    public void logOutForgetsTheUser() {
        signedIn("pilot@mail.example");
        PreferenceUtils.putString("nick name", "Ace");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View logout = settings.findViewById(R.id.tv_setting_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();

        assertTrue(settings.isFinishing());
        assertFalse(PreferenceUtils.getBoolean("is login", true));
        assertEquals("", PreferenceUtils.getString("user name", "x"));
        assertEquals(null, PreferenceUtils.getString("nick name", null));
    }

    @Test
    public void switchLanguageStoresItAndRestartsTheFirstPage() {
        SwitchLanguageActivity a = Robolectric.buildActivity(SwitchLanguageActivity.class).setup().get();
        a.findViewById(R.id.rb_french_language).performClick();
        a.findViewById(R.id.tv_right_view).performClick();

        assertEquals(3, PreferenceUtils.getInt("language_tag", -1));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(FirstPageActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(Locale.FRENCH.getLanguage(), settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
