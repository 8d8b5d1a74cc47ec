package com.fentarel.android.ob.live;

import static com.fentarel.android.ob.camera.camera.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.MoreSettingsFragment;
import com.fentarel.android.ob.activity.RealTimeSleep;
import com.fentarel.android.ob.camera.camera.StandInCamera;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.ob.adapter.WarningAdapter;
import com.fentarel.android.sdk.media.StandInStreamServer;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.control.ControlChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.LiveServer;
import standin.RtmpServer;
import stubs.rc.AccessoryUsbManager;
import stubs.rc.RemoteController;

/**
 * Live streaming from the settings' live section (LiveStreamingFragment) to the flight screen's
 * live view (showLiveStream): custom RTMP, YouTube and Facebook against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land", shadows = {RealTimeSleep.class, AccessoryUsbManager.class})
public class LiveStreamingTest {
    private final RemoteController rc = new RemoteController();
    private RtmpServer rtmp;
    private LiveServer live;
    private StandInStreamServer video;
    private HomePageActivity home;

    @Before
    public void setUp() throws Exception {
        rtmp = new RtmpServer();
        live = new LiveServer(rtmp);
        System.setProperty("youtube.root_url", live.baseUrl());
        System.setProperty("facebook.graph_url", live.baseUrl());
        video = new StandInStreamServer(0, 100_000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS);
        home = StandInCamera.home();
    }

    @After
    public void tearDown() throws Exception {
        StandInCamera.disconnect();
        UsbControllerHelper.getInstance().release(); // unplugged: the next test's drone is on Wi-Fi again
        ControlChannel.stop();
        RequestRouter.setFlag(false);
        rc.detach();
        video.close();
        live.stop();
        rtmp.stop();
    }

    @Test
    public void platformsAreListedByFeature() throws Exception {
        View list = openLiveSettings().getView();
        assertEquals(View.GONE, list.findViewById(R.id.layout_living_setting_youtube).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.layout_living_setting_facebook).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_living_setting_customed).getVisibility());

        click(home.findViewById(R.id.bt_system_settings_close));
        supportFeatures(702, 703);
        list = openLiveSettings().getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_living_setting_youtube).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_living_setting_facebook).getVisibility());
        click(list.findViewById(R.id.layout_living_setting_customed));
        assertTrue(shownIn(R.id.ota_fragment_container) instanceof LiveCustomLoginFragment);
    }

    @Test
    public void customRtmpRefusedThenLiveThenStopped() throws Exception {
        click(openLiveSettings().getView().findViewById(R.id.layout_living_setting_customed));
        View login = shownIn(R.id.ota_fragment_container).getView();
        EditText address = login.findViewById(R.id.et_input_rtmp_address);
        Button connect = login.findViewById(R.id.btn_custom_login);

        click(connect); // empty address
        assertTrue(tips().contains(home.getString(R.string.live_err_address)));
        // the drone on Wi-Fi only: without the remote controller the address is refused
        String url = rtmp.url("live", "key-" + new String(new char[1000]).replace('\0', 'k'));
        address.setText(url);
        assertTrue(address.getText().toString().contains("\n")); // the box wraps the long address
        clickWithDrone(connect);
        assertTrue(tips().contains(home.getString(R.string.is_error_network)));

        plugInController();
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        address.setText("rtmp://127.0.0.1:" + closedPort + "/live/key"); // a server that refuses
        clickWithDrone(connect);
        LiveDetailFragment detail = (LiveDetailFragment) shownIn(R.id.layout_live_content);
        TextView connecting = detail.getView().findViewById(R.id.tv_connecting);
        String failed = home.getString(R.string.live_connection_fail);
        waitFor(() -> failed.equals(connecting.getText().toString()));
        stop(detail);
        assertTrue(!detail.isAdded());

        click(openLiveSettings().getView().findViewById(R.id.layout_living_setting_customed)); // going live closed the panel
        login = shownIn(R.id.ota_fragment_container).getView();
        ((EditText) login.findViewById(R.id.et_input_rtmp_address)).setText(url);
        clickWithDrone(login.findViewById(R.id.btn_custom_login));
        assertTrue(shownIn(R.id.layout_live_content) == detail);
        waitFor(() -> rtmp.videoMessages > 5);
        assertEquals(url.substring(url.indexOf("/live/") + 1), rtmp.published.get(0)); // without the line breaks
        assertTrue(rtmp.keyFrames >= 1);
        waitFor(() -> detail.getView().findViewById(R.id.tv_connecting).getVisibility() == View.GONE);

        stop(detail);
        waitFor(() -> rtmp.streamDeleted);
        assertTrue(!detail.isAdded());
    }

    @Test
    public void customLiveKeepsOneStreamOnTheNextFlightScreen() throws Exception {
        plugInController();
        click(openLiveSettings().getView().findViewById(R.id.layout_living_setting_customed));
        View login = shownIn(R.id.ota_fragment_container).getView();
        ((EditText) login.findViewById(R.id.et_input_rtmp_address)).setText(rtmp.url("live", "key"));
        clickWithDrone(login.findViewById(R.id.btn_custom_login));
        waitFor(() -> rtmp.videoMessages > 5);

        // the flight screen left and opened again while live: the live view comes back on it
        home = StandInCamera.reopenHome();
        LiveDetailFragment detail = (LiveDetailFragment) shownIn(R.id.layout_live_content);
        int sent = rtmp.videoMessages;
        waitFor(() -> rtmp.videoMessages > sent + 30);
        assertEquals(1, rtmp.published.size());

        stop(detail);
        waitFor(() -> rtmp.streamDeleted);
    }

    @Test
    public void youTubeSignInCreateGoLiveAndStop() throws Exception {
        supportFeatures(703);
        click(openLiveSettings().getView().findViewById(R.id.layout_living_setting_youtube));
        click(shownIn(R.id.top_container).getView().findViewById(R.id.bt_guide_confirm));
        Fragment login = shownIn(R.id.ota_fragment_container);
        assertTrue(login instanceof YouTubeLoginFragment);
        click(login.getView().findViewById(R.id.btn_youtube_login));
        answerSignIn(); // the local account of the sign-in stand-in

        View start = shownIn(R.id.ota_fragment_container).getView();
        assertEquals("pilot", ((TextView) start.findViewById(R.id.tv_start_account)).getText().toString());
        click(start.findViewById(R.id.btn_live_start));
        View create = shownIn(R.id.ota_fragment_container).getView();
        ((EditText) create.findViewById(R.id.et_live_tittle)).setText("Lake flight");
        click(create.findViewById(R.id.btn_live_start));

        LiveDetailFragment detail = (LiveDetailFragment) shownIn(R.id.layout_live_content);
        View screen = detail.getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_connecting).getVisibility());
        live.concurrentViewers = 7;
        TextView viewers = screen.findViewById(R.id.tv_viewer_count);
        waitFor(() -> screen.findViewById(R.id.tv_connecting).getVisibility() == View.GONE, 30_000);
        assertEquals(View.VISIBLE, viewers.getVisibility());
        String id = live.broadcasts.keySet().iterator().next();
        assertEquals("Lake flight", live.broadcasts.get(id).getJSONObject("snippet").getString("title"));
        assertEquals("live", live.broadcasts.get(id).getJSONObject("status").getString("lifeCycleStatus"));
        waitFor(() -> "7".equals(viewers.getText().toString()), 10_000);

        stop(detail);
        waitFor(() -> "complete".equals(status(id)) && rtmp.streamDeleted);
    }

    @Test
    public void facebookLoginCreateWithTitleGoLiveAndStop() throws Exception {
        supportFeatures(702);
        click(openLiveSettings().getView().findViewById(R.id.layout_living_setting_facebook));
        View login = shownIn(R.id.ota_fragment_container).getView();
        click(login.findViewById(R.id.layout_facebook_login));
        answerSignIn(); // the local user of the login stand-in

        View start = shownIn(R.id.ota_fragment_container).getView();
        assertEquals("pilot", ((TextView) start.findViewById(R.id.tv_start_account)).getText().toString());
        click(start.findViewById(R.id.layout_facebook_start));
        View create = shownIn(R.id.ota_fragment_container).getView();
        ((EditText) create.findViewById(R.id.et_live_tittle)).setText("Over the lake");
        click(create.findViewById(R.id.tv_privacy));
        View privacy = shownIn(R.id.ota_fragment_container).getView();
        click(privacy.findViewById(R.id.btn_unpublic)); // friends only
        click(privacy.findViewById(R.id.btn_live_complete));
        click(create.findViewById(R.id.btn_live_start));

        waitFor(() -> rtmp.videoMessages > 5);
        assertEquals("Over the lake", live.facebookVideos.values().iterator().next().get("title"));
        assertEquals("{\"value\":\"ALL_FRIENDS\"}", live.facebookVideos.values().iterator().next().get("privacy"));
        String videoId = live.facebookVideos.keySet().iterator().next();
        assertEquals("rtmp/" + videoId + "-key", rtmp.published.get(0));
        stop((LiveDetailFragment) shownIn(R.id.layout_live_content));
        waitFor(() -> rtmp.streamDeleted);
    }

    /** The live section of the settings panel's last ("more") page, opened from the flight screen. */
    private LiveStreamingFragment openLiveSettings() {
        PreferenceUtils.putBoolean("isEnableLiveStreaming", true); // the factory settings' live switch
        ProductManager.getInstance().setSelectedProductId(2); // as picked on the start page: a product with 701
        click(home.findViewById(R.id.ib_drone_settings));
        TabLayout tabs = home.findViewById(R.id.drone_settings_tab_layout);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        Fragment panel = home.getSupportFragmentManager().findFragmentByTag("DroneSystemSettings");
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : panel.getChildFragmentManager().getFragments()) {
            if (page instanceof MoreSettingsFragment && page.isVisible()) {
                return (LiveStreamingFragment) page.getChildFragmentManager().findFragmentById(R.id.layout_live_content);
            }
        }
        throw new AssertionError("no live section");
    }

    /** A product whose feature list has these ids (no product of the list has 702/703). */
    private static void supportFeatures(int... ids) throws Exception {
        ProductManager products = ProductManager.getInstance();
        products.setSelectedProductId(2);
        Field field = ProductManager.class.getDeclaredField("supportedIds");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") List<Integer> list = (List<Integer>) field.get(products);
        for (int id : ids) {
            list.add(id);
        }
    }

    /** The remote controller plugged in, the drone's link running through its radio. */
    private void plugInController() throws Exception {
        rc.linkDrone(StandInCamera.drone.getPort());
        AccessoryUsbManager.controller = rc;
        UsbManager usb = home.getSystemService(UsbManager.class);
        UsbAccessory accessory = new UsbAccessory("Fentarel", "RC", "remote controller", "1.0", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        shadowOf(usb).grantPermission(accessory);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.fentarel.usb.accessory.action.ATTACH"));
        waitFor(() -> UsbControllerHelper.getInstance().isConnected() && DeviceHelper.getInstance().getConnectionMode() == 2);
    }

    /** The sign-in screen the app started answers with its account. */
    private void answerSignIn() {
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        while (request.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) { // the flight screen's own
            request = shadowOf(home).getNextStartedActivityForResult().intent;
        }
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Close, then confirm the quit dialog. */
    private void stop(LiveDetailFragment detail) {
        click(detail.getView().findViewById(R.id.img_close_live));
        ViewGroup dialog = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(find(dialog, home.getString(R.string.app_confirm)));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String status(String broadcast) {
        return live.broadcasts.get(broadcast).optJSONObject("status").optString("lifeCycleStatus");
    }

    private Fragment shownIn(int container) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays it out
        return home.getSupportFragmentManager().findFragmentById(container);
    }

    /** A click while the app has the drone's heartbeat (the app reports the drone lost after 3 s without one). */
    private static void clickWithDrone(View view) {
        waitFor(() -> DeviceHelper.getInstance().isConnected());
        click(view);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the flight screen's tips list. */
    private static List<String> tips() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Field items = TipsList.class.getDeclaredField("noticeItems");
        items.setAccessible(true);
        List<String> texts = new ArrayList<>();
        for (Object m : (List<?>) items.get(TipsList.instance)) {
            texts.add(((WarningAdapter.WarningMessage) m).getText());
        }
        return texts;
    }
}
