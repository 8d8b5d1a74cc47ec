package com.fentarel.android.ob.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.fragment.DroneAdvancedFragment;
import com.fentarel.android.ob.activity.fragment.DroneSettingsFragment;
import com.fentarel.android.ob.activity.fragment.ElectronicFenceFragment;
import com.fentarel.android.ob.activity.remote.ParamResultListener;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.callback.CallbackHolder;
import com.fentarel.android.ob.control.ControlListener;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.OrientationHelper;
import com.fentarel.android.ob.event.DroneState;
import com.fentarel.android.ob.event.StatusNotifier;
import com.fentarel.android.ob.live.LiveDetailFragment;
import com.fentarel.android.ob.map.MapFragment;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.UnitConverter;
import com.fentarel.android.ob.view.SlideView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.ControlRequestPacket;
import com.fentarel.android.sdk.command.DeviceNameRequest;
import com.fentarel.android.sdk.command.FixedValueRequestThree;
import com.fentarel.android.sdk.command.FlagRequest;
import com.fentarel.android.sdk.command.FloatCommand;
import com.fentarel.android.sdk.command.ModeRequest;
import com.fentarel.android.sdk.command.ParamSetRequest;
import com.fentarel.android.sdk.command.PositionStatePacket;
import com.fentarel.android.sdk.command.RangeCommand;
import com.fentarel.android.sdk.command.ScanRequest;
import com.fentarel.android.sdk.command.SensorConfigRequest;
import com.fentarel.android.sdk.command.SingleValueRequest;
import com.fentarel.android.sdk.command.StatusPacket;
import com.fentarel.android.sdk.command.StatusRequest;
import com.fentarel.android.sdk.command.StatusRequest2;
import com.fentarel.android.sdk.command.TimerRequest;
import com.fentarel.android.sdk.command.ToggleCommand;
import com.fentarel.android.sdk.command.TrimCommand;
import com.fentarel.android.sdk.command.VelocityCommand;
import com.fentarel.android.sdk.command.WifiNameStatusRequest;
import com.fentarel.android.sdk.command.ZeroRequest;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.camera.set.VrControlRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.TL;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Home screen activity. It shows drone telemetry, the signal and power status, and the settings,
 * advanced, follow-me and live fragments, and it starts the drone requests whose replies come back
 * through uiHandler.
 */
public class HomePageActivity extends BaseActivity implements View.OnTouchListener,
        ParamResultListener, DroneMonitor.DroneCallback, ControlListener,
        CallbackHolder.ProgressListener {

    /**
     * connectionState is compared against these two values. Any other value clears the signal
     * icons.
     */
    private static final int SIGNAL_SOURCE_WIFI = 1;
    private static final int SIGNAL_SOURCE_RC = 2;
    private static final String FOLLOW_ME_FRAGMENT = "FollowMeFragment";
    private static final String ADVANCE_FRAGMENT_TAG = "DroneAdvancedFragment";

    public static boolean debugEnabled;
    public static LiveDetailFragment liveManager;

    private TextView altitudeText;
    private TextView distanceText;
    private TextView distanceZText;
    private TextView distanceUnitText;
    private TextView distanceYUnitText;
    private TextView speedUnitText;
    public MapFragment mapFragment;
    private ZeroRequest zeroRequest;
    private FixedValueRequestThree fixedValueRequest;
    private VrControlRequest droneConnection;
    private VelocityCommand velocityCommand;
    private FlagRequest flagRequest;
    private SingleValueRequest droneController;
    private SensorConfigRequest droneInfo;
    private StatusRequest2 batteryController;
    private StatusPacket droneController2;
    private PositionStatePacket telemetryProvider;
    private ControlRequestPacket controlRequestPacket;
    private StatusRequest statusRequest;
    private ParamSetRequest gfActionRequest;
    private DeviceNameRequest deviceNameRequest;
    private ModeRequest modeRequest;
    private ToggleCommand toggleCommand;
    private WifiNameStatusRequest wifiNameStatusRequest;
    private ScanRequest scanRequest;
    private ImageButton cameraButton;
    private LinearLayout leftPanel;
    private TipsList tipsList;
    private View panelView;
    private TimerRequest timerRequest;
    private RangeCommand rangeCommand;
    private TrimCommand trimCommand;
    private FloatCommand floatCommand;
    public ElectronicFenceFragment panelFragment;
    private int advanceState;
    private int distanceUnitMode;
    private float distanceX;
    private float distanceY;
    private float distanceZ;
    private int currentMode;
    private FrameLayout cameraContainer;
    private TextView powerText;
    private ImageView connectionTypeIcon;
    private TextView gpsStatusText;
    private ImageView signalStrengthIcon;
    private ImageButton settingsButton;
    private TextView statusBarCenterText;
    /**
     * The last signal level drawn. -1 means nothing has been drawn yet, so the first update always
     * draws. The Wi-Fi and RC paths share this value.
     */
    private int selectedIndex = -1;
    private DeviceHelper deviceInfoHelper;
    private OrientationHelper.OrientationListener orientationCallback;
    @SuppressLint("HandlerLeak")
    private Handler uiHandler;
    private int connectionState;

    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            // The orientation listener is enabled only when the device can detect orientation.
            // Enabling it otherwise would give no callbacks.
            if (orientationListener != null) {
                if (orientationListener.canDetectOrientation()) {
                    orientationListener.enable();
                }
            }
            // Opening the drawer locks the screen to landscape, following the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            isDrawerOpening = false;
            resetRockerMode();
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    private class SlideCloseListener implements SlideView.OnSlideCompleteListener {
        @Override
        public void onSlideComplete() {
            // runOnUiThread runs at once on the UI thread and otherwise posts, so the callback may
            // come from any thread. startLinkRequest is not posted, so it can be dispatched before
            // the drawer has closed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawer(Gravity.START);
                    slideView.reset();
                }
            });
            startLinkRequest();
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // Returns if the views are not bound yet, because mode callbacks can arrive before that.
        if (powerText == null) {
            return;
        }
        // -1 restores the plain icon in white. 1 and 2 pick the full or lacking icon. Any other
        // value leaves the current look as it is.
        if (mode != -1) {
            switch (mode) {
                case 1:
                    powerText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_power_full, 0, 0, 0);
                    powerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                    break;
                case 2:
                    powerText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_power_lack, 0, 0, 0);
                    powerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color_serious));
                    break;
                default:
                    break;
            }
        } else {
            powerText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_power, 0, 0, 0);
            powerText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }

    private void showDetectTips(String mode) {
        CameraManager cameraManager = CameraManager.getInstance();
        // Capture modes 17 and 18 each post their own tip, with the mode appended after a comma.
        // The visual-tracking tip is checked on its own, so up to two tips can be posted.
        if (cameraManager.getCaptureMode() == 17) {
            TipsList.postInfo(getString(R.string.drone_tip_face_detect_is_turned_on) + "," + mode);
        } else if (cameraManager.getCaptureMode() == 18) {
            TipsList.postInfo(getString(R.string.drone_tip_gesture_detect_is_turned_on) + "," + mode);
        }
        if (cameraManager.isVisualTrackOn()) {
            TipsList.postInfo(getString(R.string.drone_tip_can_not_teak_pictures_on_visual_tracing));
        }
    }

    /**
     * Synchronized so that calls from different threads handle one status string at a time.
     */
    private synchronized void handleStatusCode(String statusCmd) {
        if (TextUtils.isEmpty(statusCmd)) {
            return;
        }
        // Collects every run of digits. For example "E3:61" gives ["3","61"]. Fewer than two runs
        // is ignored.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(statusCmd);
        List<String> codes = new ArrayList<>();
        while (matcher.find()) {
            codes.add(matcher.group());
        }
        if (codes.size() < 2) {
            return;
        }
        // The runs hold only digits, so parseInt fails only when a run overflows int. That
        // NumberFormatException is not caught here.
        Integer.parseInt(codes.get(0));
        int issue = Integer.parseInt(codes.get(1));

        switch (issue) {
            case 61:
                break;
            default:
                break;
        }
    }

    private int getWifiSignalLevel() {
        WifiManager wm = (WifiManager) this.
                getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // No BSSID means no network is joined, and that reports level 0.
        if (wifiInfo.getBSSID() != null) {
            // With 5 levels this returns a value from 0 to 4.
            int strength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            return strength;
        }
        return 0;
    }

    private void updateSignalIcon(int level, boolean force) {
        // Picks the Wi-Fi or RC drawing from connectionState. Unknown states reset both icons.
        switch (connectionState) {
            case SIGNAL_SOURCE_WIFI:
                updateWifiSignal(level, force);
                break;
            case SIGNAL_SOURCE_RC:
                updateRcSignal(level, force);
                break;
            default:
                resetSignalIcons();
                break;
        }
    }

    private void updateWifiSignal(int level, boolean force) {
        // The source icon is set before the duplicate check, so switching source still updates it.
        // The strength icon is skipped when the level matches the last one drawn, unless force is
        // set.
        connectionTypeIcon.setImageResource(R.drawable.ic_wifi_signal);
        if (selectedIndex != -1 && level == selectedIndex && !force) {
            return;
        }
        selectedIndex = level;
        // Lower numbers draw fuller bars: 1 shows strength_5 and 5 shows strength_1. 6 and every
        // other value show the empty icon.
        switch (level) {
            case 1:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_5);
                break;
            case 2:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_4);
                break;
            case 3:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_3);
                break;
            case 4:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_2);
                break;
            case 5:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_1);
                break;
            case 6:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
            default:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
        }
    }

    private void updateRcSignal(int level, boolean force) {
        // Same rules as updateWifiSignal, with the RC source icon and the same strength drawables.
        connectionTypeIcon.setImageResource(R.drawable.ic_rc_signal);
        if (selectedIndex != -1 && level == selectedIndex && !force) {
            return;
        }
        selectedIndex = level;
        switch (level) {
            case 1:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_5);
                break;
            case 2:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_4);
                break;
            case 3:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_3);
                break;
            case 4:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_2);
                break;
            case 5:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_1);
                break;
            case 6:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
            default:
                signalStrengthIcon.setImageResource(R.drawable.ic_wifi_signal_strength_null);
                break;
        }
    }

    private void clearTips() {
        TipsList.clearMessages();
    }

    private void unregisterStateListeners() {
        // The listener is removed before the helper is unregistered.
        OrientationHelper.getInstance().removeListener(orientationCallback);
        OrientationHelper.getInstance().unregister();
        // Put both stick channels back to their centre value
        deviceInfoHelper.getStickSender().setFirstChannel((short) 2048);
        deviceInfoHelper.getStickSender().setSecondChannel((short) 2048);
    }

    @Override
    public void onUnitChanged(int unit) {
        // 0 shows metres and 1 shows feet. Other values are stored, but the text is left
        // unchanged. "%.1f" uses the default locale, so 12.34 shows as "12.3" or "12,3".
        distanceUnitMode = unit;
        if (distanceUnitMode == 0) {
            // distanceX feeds distanceText and distanceY feeds altitudeText.
            distanceText.setText(String.format("%.1f", distanceX));
            altitudeText.setText(String.format("%.1f", distanceY));
            distanceZText.setText(String.format("%.1f", distanceZ));
            distanceUnitText.setText(getText(R.string.unit_m));
            distanceYUnitText.setText(getText(R.string.unit_m));
            speedUnitText.setText(getText(R.string.unit_m_s));
        } else if (distanceUnitMode == 1) {
            distanceText.setText(String.format("%.1f", UnitConverter.metersToFeet(distanceX)));
            altitudeText.setText(String.format("%.1f", UnitConverter.metersToFeet(distanceY)));
            distanceZText.setText(String.format("%.1f", UnitConverter.metersToFeet(distanceZ)));
            distanceUnitText.setText(getText(R.string.unit_ft));
            distanceYUnitText.setText(getText(R.string.unit_ft));
            speedUnitText.setText(getText(R.string.unit_ft_s));
        }
    }

    // Each request below posts its reply to uiHandler under its own message code.
    private void startBindRequest() {
        timerRequest = new TimerRequest();
        RequestRouter.dispatch(getApplicationContext(), timerRequest, uiHandler.obtainMessage(0));
    }

    private void startLinkRequest() {
        flagRequest = new FlagRequest();
        // A null message means no reply is delivered for this request.
        RequestRouter.dispatch(getApplicationContext(), flagRequest, null);
    }

    private void startGpsRequest() {
        rangeCommand = new RangeCommand();
        RequestRouter.dispatch(getApplicationContext(), rangeCommand, uiHandler.obtainMessage(1));
    }

    private void startBatteryRequest() {
        trimCommand = new TrimCommand();
        RequestRouter.dispatch(getApplicationContext(), trimCommand, uiHandler.obtainMessage(2));
    }

    private void startMissionRequest() {
        zeroRequest = new ZeroRequest();
        RequestRouter.dispatch(getApplicationContext(), zeroRequest, null);
    }

    private void startActionRequest(boolean request) {
        toggleCommand = new ToggleCommand(request);
        // A reply under 0x1A is asked for only when request is true.
        RequestRouter.dispatch(getApplicationContext(), toggleCommand, request ? uiHandler.obtainMessage(0x1A) : null);
    }

    private void startSensorRequest(int state) {
        droneConnection = new VrControlRequest(state);
        RequestRouter.dispatch(getApplicationContext(), droneConnection, null);
    }

    private void startStatusRequest() {
        // startTelemetryRequest also writes floatCommand, so the field holds whichever
        // FloatCommand was sent last. Replies still differ by code: 5 here and 7 there.
        floatCommand = new FloatCommand();
        RequestRouter.dispatch(getApplicationContext(), floatCommand, uiHandler.obtainMessage(5));
    }

    private void startModeRequest() {
        velocityCommand = new VelocityCommand();
        RequestRouter.dispatch(getApplicationContext(), velocityCommand, uiHandler.obtainMessage(6));
    }

    private void startTelemetryRequest() {
        floatCommand = new FloatCommand();
        RequestRouter.dispatch(getApplicationContext(), floatCommand, uiHandler.obtainMessage(7));
    }

    private void startAltitudeRequest(int code) {
        droneController = new SingleValueRequest(code);
        RequestRouter.dispatch(context, droneController, uiHandler.obtainMessage(0x0F));
    }

    private void startAttitudeRequest() {
        droneInfo = new SensorConfigRequest();
        RequestRouter.dispatch(context, droneInfo, uiHandler.obtainMessage(0x10));
    }

    private void startCompassRequest() {
        batteryController = new StatusRequest2();
        RequestRouter.dispatch(context, batteryController, uiHandler.obtainMessage(0x11));
    }

    private void startRadioRequest(int state) {
        modeRequest = new ModeRequest(state);
        RequestRouter.dispatch(context, modeRequest, uiHandler.obtainMessage(0x19));
    }

    private void startCameraRequest() {
        scanRequest = new ScanRequest();
        RequestRouter.dispatch(context, scanRequest, uiHandler.obtainMessage(0x1C));
    }

    private void startHomeRequest() {
        droneController2 = new StatusPacket();
        RequestRouter.dispatch(context, droneController2, uiHandler.obtainMessage(0x17));
    }

    private void startGfActionRequest() {
        deviceNameRequest = new DeviceNameRequest("GF_ACTION");
        RequestRouter.dispatch(context, deviceNameRequest, uiHandler.obtainMessage(0x18));
    }

    public void startMapRequests() {
        // TL is disabled before the two requests go out. Both are sent through the application
        // context and reply under 0x13 and 0x14.
        TL.getInstance().setEnabled(false);
        gfActionRequest = new ParamSetRequest(0.0F, "GF_ACTION", 9);
        RequestRouter.dispatch(MyApplication.getInstance(), gfActionRequest, uiHandler.obtainMessage(0x13));
        statusRequest = new StatusRequest();
        RequestRouter.dispatch(MyApplication.getInstance(), statusRequest, uiHandler.obtainMessage(0x14));
    }

    private void startRouteRequest() {
        telemetryProvider = new PositionStatePacket();
        RequestRouter.dispatch(context, telemetryProvider, uiHandler.obtainMessage(0x16));
    }

    private void startVersionRequest() {
        controlRequestPacket = new ControlRequestPacket();
        // obtainMessage() leaves the code at 0, the same code that startBindRequest uses.
        RequestRouter.dispatch(context, controlRequestPacket, uiHandler.obtainMessage());
    }

    /**
     * Returns -1 unless the code is "wifi_ch" and the text parses. The prefix check ignores case.
     * For example "auto,6" gives 6, "G_AUTO,11" gives 11, and "36" gives 36. Empty or non-numeric
     * text gives -1.
     */
    private int getWifiChannel(String wifiParamCode, String tmpMsg) {
        int result = -1;
        if (TextUtils.equals(wifiParamCode, "wifi_ch")) {
            try {
                if (!TextUtils.isEmpty(tmpMsg)) {
                    if (tmpMsg.toLowerCase().startsWith("auto,")) {
                        result = Integer.parseInt(tmpMsg.substring(5));
                    } else if (tmpMsg.toLowerCase().startsWith("g_auto,")) {
                        result = Integer.parseInt(tmpMsg.substring(7));
                    } else {
                        result = Integer.parseInt(tmpMsg);
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void showFragment(Fragment fragment, int replaceId,
                             int AnimIn, int AnimOut, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(AnimIn, AnimOut, AnimIn, AnimOut);
        // Without a tag there is no duplicate check, so each call replaces the container. The back
        // stack entry is then unnamed.
        if (TextUtils.isEmpty(tag)) {
            if (addToBackStack) {
                transaction.addToBackStack(null);
            } else {
                transaction.disallowAddToBackStack();
            }
            transaction.replace(replaceId, fragment);
        } else {
            // With a tag, a fragment already visible under it is kept. This stops repeated calls
            // from stacking copies.
            if (isFragmentShown(tag)) {
                return;
            }
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.disallowAddToBackStack();
            }
            transaction.replace(replaceId, fragment, tag);
        }
        // commit() throws IllegalStateException once the state is saved. The exception is caught,
        // and the transaction is dropped. executePendingTransactions applies it at once, so
        // callers see the fragment added on return.
        try {
            transaction.commit();
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void removeFragment(Fragment fragment, int AnimIn, int AnimOut) {
        // Only a fragment that is added and visible is removed. commitAllowingStateLoss does not
        // throw after the state is saved, but the removal can be lost when the state is restored.
        if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AnimIn, AnimOut, AnimIn, AnimOut);
            transaction.remove(fragment).commitAllowingStateLoss();
        }
    }

    private boolean isFragmentShown(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.isAdded() && fragment.isVisible();
        }
        return false;
    }

    private void openSettingsFragment() {
        // Reopens on the tab stored under "setting tab num". The default is 0.
        currentMode = PreferenceUtils.getInt("setting tab num", 0);
        showFragment(DroneSettingsFragment.newInstance(currentMode), R.id.layout_ad_settings_container,
                R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, "DroneSystemSettings", true);
        // The button stays disabled until closeSettingsFragment finds the fragment visible and
        // enables it again.
        settingsButton.setEnabled(false);
    }

    public void closeSettingsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DroneSettingsFragment fragment = (DroneSettingsFragment) fragmentManager
                .findFragmentByTag("DroneSystemSettings");
        if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out,
                    R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);
            transaction.remove(fragment).commitAllowingStateLoss();
            settingsButton.setEnabled(true);
        }
    }

    public void closeAdvancedFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DroneAdvancedFragment fragment = (DroneAdvancedFragment) fragmentManager
                .findFragmentByTag(ADVANCE_FRAGMENT_TAG);
        if (fragment != null && fragment.isAdded() && fragment.isVisible()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_left_out,
                    R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_left_out);
            // This uses commit(), so it must run before the state is saved, or it throws
            // IllegalStateException.
            transaction.remove(fragment).commit();
        }
    }

    private void showAdvancedFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft2 = fragmentManager.beginTransaction();
        ft2.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out,
                R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out);
        // Replaces whatever occupies the advanced container with an empty fragment.
        ft2.replace(R.id.layout_right_advanced_function_container, new EmptyFragment());
        ft2.commitAllowingStateLoss();
        // This drops every observer of both notifiers, not just the one from the replaced
        // fragment. That includes the follow-me fragment.
        DroneState.getInstance().deleteObservers();
        StatusNotifier.getInstance().deleteObservers();

        // Runs the pending transaction now instead of on the next loop.
        fragmentManager.executePendingTransactions();
    }

    public void showLiveFragment(LiveDetailFragment liveDetailfragment) {
        if (liveDetailfragment != null) {
            cameraContainer.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // This adds rather than replaces, so each call stacks another fragment in
            // layout_live_content. Back pops them one by one.
            transaction.add(R.id.layout_live_content, liveDetailfragment);
            transaction.addToBackStack("LiveContentFragment");
            transaction.commit();
        }
    }

    /**
     * Creates a live fragment for the given url and audio and shows it.
     */
    public void showLiveStream(final String detailFromUrl, @Nullable final String audio) {
        cameraContainer.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The static field is overwritten on every call and keeps only the latest fragment.
        liveManager = LiveDetailFragment.newInstance(detailFromUrl, audio);
        transaction.add(R.id.layout_live_content, liveManager);
        transaction.addToBackStack("LiveContentFragment");
        transaction.commit();
    }

    public void removeLiveFragment(LiveDetailFragment liveDetailfragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(liveDetailfragment);
        transaction.commit();
    }

    private void showFollowMeFragment(int followMeMode) {
        FollowMeFragment followMeFragment = FollowMeFragment.newInstance(followMeMode);
        showFragment(followMeFragment, R.id.layout_right_advanced_function_container,
                R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_right_out,
                FOLLOW_ME_FRAGMENT, true);
        // It observes DroneState only after showFragment has run the transaction.
        // showAdvancedFragment removes this observer again.
        DroneState.getInstance().addObserver(followMeFragment);
    }
}
