/*
 * Hidden factory-settings screen where a tester picks the server environment, toggles diagnostic
 * and upgrade flags, sets a custom drone address and tunes the live view stream, time-lapse, RTSP
 * flow control and the Wi-Fi band and channel. Persistent flags go through PreferenceUtils and are
 * also exposed by static getters that other code can read without this fragment. Camera-side
 * options go to the CameraManager singleton, and the time-lapse callbacks hop back onto
 * messageHandler before touching views. Each onStart reloads every control through refreshSettings
 * and only then binds the switch listeners; onDestroyView releases the presenter and resets the
 * Wi-Fi channel list. Wi-Fi reads and writes are dispatched as requests whose replies reach
 * messageHandler as message 1 (read) or message 2 (write), while the static openFactorySettings
 * counts taps to decide when to push this fragment over a GeoCalibrationFragment.
 */
package com.fentarel.android.ob.activity.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.remote.EkfAidController;
import com.fentarel.android.ob.activity.remote.ParamCallback;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.calibration.GeoCalibrationFragment;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.device.DroneSnHelper;
import com.fentarel.android.ob.util.DisplayUtils;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.FactorySettingsItemView;
import com.fentarel.android.ob.view.MySpinner;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.WifiConfigRequest;
import com.fentarel.android.sdk.command.WifiNameRequest;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.net.DroneLink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import fentarel.android.ota.util.ModelConfig;

/**
 * The fragment is its own click, editor-action and ParamCallback listener. onClick and
 * onEditorAction therefore dispatch on view ids, and the presenter reports the GPS aid mask back
 * through onAidMaskRead and onAidMaskWritten.
 */
public class FactorySettingsFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, ParamCallback {

    /**
     * Uptimes of the most recent taps, used to detect the hidden gesture that opens the factory settings.
     */
    private static long[] recentClickTimes = new long[5];

    private RelativeLayout versionInfoLayout;
    private RelativeLayout tipsHistoryLayout;
    private RelativeLayout miscInfoLayout;
    private RelativeLayout gyroCalibrationLayout;
    private RelativeLayout gimbalCalibrationLayout;
    private ImageView backButton;
    private ImageView closeButton;
    private TextView snText;

    /**
     * Time-lapse row: the switch turns time-lapse on or off, and the text view shows the current
     * interval and, while enabled, opens the preset popup.
     */
    private FactorySettingsItemView timeLapseSwitch;
    private TextView timeLapseTitle;
    private TextView timeLapseText;

    /**
     * Server environment choice, stored as serverType 1, 2 or 3 for terminal user, internal test
     * and external test.
     */
    private RadioGroup serverTypeGroup;
    private RadioButton terminalUserRadio;
    private RadioButton internalTestRadio;
    private RadioButton externalTestRadio;
    private FactorySettingsItemView disableForceUpgradeSwitch;
    private FactorySettingsItemView disableVersionCompareSwitch;
    private FactorySettingsItemView disableGpsSwitch;
    private FactorySettingsItemView cameraTestSwitch;
    private FactorySettingsItemView openEisSwitch;
    private FactorySettingsItemView hardwareDecoderSwitch;
    private FactorySettingsItemView visualTrackerSwitch;
    private FactorySettingsItemView otaIgnoreCompareSwitch;
    private FactorySettingsItemView liveStreamingSwitch;

    /**
     * Custom drone address: the switch stores isSetIp and enables or greys out the IP and port
     * fields below it.
     */
    private FactorySettingsItemView setIpSwitch;
    private RelativeLayout ipLayout;
    private TextView ipTitle;
    private EditText ipEdit;
    private RelativeLayout portLayout;
    private TextView portTitle;
    private EditText portEdit;


    /**
     * Child screens are created once in onActivityCreated and pushed over this fragment from
     * onClick.
     */
    private VersionInfoFragment versionInfoFragment;
    private TipsHistoryFragment tipsHistoryFragment;
    private GyroCalibrationFragment gyroCalibrationFragment;
    private MiscInfoFragment miscInfoFragment;
    private GimbalCalibrationFragment gimbalCalibrationFragment;

    /**
     * Created in initViews with this fragment as its ParamCallback, and released in onDestroyView.
     */
    private EkfAidController presenter;
    private FactorySettingsItemView rtspFcStatusSwitch;
    private FactorySettingsItemView rtspFcDebugSwitch;

    /**
     * Live view values are held here until the matching button sends them. The edit fields update
     * them only on IME Done, so typing without pressing Done keeps the defaults of 10,000,000,
     * 1280 and 720.
     */
    private int liveViewBitrate = 10000000;
    private int liveViewWidth = 1280;
    private int liveViewHeight = 720;
    private Button liveViewBitrateButton;
    private Button liveViewResolutionButton;
    private EditText liveViewBitrateEdit;
    private EditText liveViewWidthEdit;
    private EditText liveViewHeightEdit;
    // time lapse
    private PopupWindow mTimeLapsePopup;
    /**
     * Set by the time-lapse switch handlers right after a request is sent, and cleared only in the
     * error path of setTimeLapse, where it decides whether the switch is flipped back.
     */
    private boolean mIsTimeLapsePending;

    // Wifi settings
    private AppCompatSpinner wifiBandSpinner;
    private MySpinner wifiChannelSpinner;
    /**
     * Shared by setupWifiSpinners, the band listener, the channel-read handler and onDestroyView;
     * a new adapter is built on every setupWifiSpinners call.
     */
    private ArrayAdapter channelAdapter;

    /**
     * Kept in fields so messageHandler can read the return code and response text; a newer request
     * replaces the reference, so the handler reads whichever request was sent last.
     */
    private WifiNameRequest wifiChannelRequest;
    private WifiConfigRequest wifiPropRequest;

    /**
     * Positions 0, 1 and 2 must line up with the cases of the band spinner listener, which maps
     * them to AUTO, 2.4G and 5.8G.
     */
    private String[] bandOptions = new String[]{"Auto", "2.4G", "5.8G"};
    /**
     * Channel lists per band. Position 0 is the automatic choice, which channelSelectListener
     * turns into a band-specific AUTO command instead of reading the list.
     */
    private ArrayList<String> autoChannels = new ArrayList<>(Arrays.asList("AUTO", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "36", "40", "44", "48", "112", "116", "136", "140", "149", "153", "157", "161", "165"));
    /**
     * The channel adapter uses this list as its own storage, so clear() and addAll() on the
     * adapter rewrite it. It stays a separate object from the band lists, because clearing the
     * adapter while it held one of those lists would empty the very list being copied back in.
     */
    private ArrayList<String> allChannels = new ArrayList<>(Arrays.asList("AUTO", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "36", "40", "44", "48", "112", "116", "136", "140", "149", "153", "157", "161", "165"));
    private ArrayList<String> channels24G = new ArrayList<>(Arrays.asList("AUTO", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"));
    private ArrayList<String> channels58G = new ArrayList<>(Arrays.asList("AUTO", "36", "40", "44", "48", "112", "116", "136", "140", "149", "153", "157", "161", "165"));

    /**
     * Current band label. The values written by the band listener must match the case labels in
     * channelSelectListener, or a channel pick sends nothing.
     */
    private String selectedBand = "AUTO";

    @Override
    protected void initLayout() {
        // Inflates the factory settings layout through the base fragment.
        inflateLayout(R.layout.fragment_factory_settings);
    }

    @Override
    protected void initViews() {
        // Every control is looked up before any title or listener is set on it.
        backButton = findView(R.id.back_button);
        closeButton = findView(R.id.close_button);
        serverTypeGroup = findView(R.id.rg_server_type);
        terminalUserRadio = findView(R.id.rb_terminal_user);
        internalTestRadio = findView(R.id.rb_internal_test);
        externalTestRadio = findView(R.id.rb_external_test);

        disableForceUpgradeSwitch = findView(R.id.sw_disable_force_upgrade);
        disableVersionCompareSwitch = findView(R.id.sw_disable_version_compare);
        disableGpsSwitch = findView(R.id.sw_disable_gps);
        cameraTestSwitch = findView(R.id.sw_camera_test);
        openEisSwitch = findView(R.id.sw_open_eis);
        hardwareDecoderSwitch = findView(R.id.sw_hardware_decoder);
        visualTrackerSwitch = findView(R.id.new_visual_tracker);
        otaIgnoreCompareSwitch = findView(R.id.sw_ota_ignore_compare);
        liveStreamingSwitch = findView(R.id.sw_live_streaming);

        setIpSwitch = findView(R.id.sw_set_ip);
        ipLayout = findView(R.id.ip_layout);
        ipTitle = findView(R.id.ip_title);
        ipEdit = findView(R.id.ip_et);
        portLayout = findView(R.id.port_layout);
        portTitle = findView(R.id.port_title);
        portEdit = findView(R.id.port_et);

        snText = findView(R.id.sn_number);
        versionInfoLayout = findView(R.id.version_info_layout);
        tipsHistoryLayout = findView(R.id.tips_history_layout);
        miscInfoLayout = findView(R.id.misc_info_layout);
        gyroCalibrationLayout = findView(R.id.gyro_calibration_layout);
        gimbalCalibrationLayout = findView(R.id.gimbal_calibration_layout);

        rtspFcStatusSwitch = findView(R.id.sw_rtsp_fc_status);
        rtspFcDebugSwitch = findView(R.id.sw_rtsp_fc_debug_status);

        timeLapseSwitch = findView(R.id.sw_time_lapse);
        timeLapseTitle = findView(R.id.time_lapse_title);
        timeLapseText = findView(R.id.time_lapse_tv);

        wifiBandSpinner = findView(R.id.wifi_settings_band_spinner);
        wifiChannelSpinner = findView(R.id.wifi_settings_channel_spinner);

        liveViewBitrateEdit = findView(R.id.sw_live_view_bitrate_et);
        liveViewBitrateButton = findView(R.id.sw_live_view_bitrate_button);
        liveViewWidthEdit = findView(R.id.sw_live_view_width_et);
        liveViewHeightEdit = findView(R.id.sw_live_view_heigh_et);
        liveViewResolutionButton = findView(R.id.sw_live_view_resolution_button);

        // Switch titles come from string resources, except the visual tracker, which uses a fixed
        // label.
        disableForceUpgradeSwitch.setTitle(getString(R.string.factory_settings_disable_force_upgrade));
        disableVersionCompareSwitch.setTitle(getString(R.string.factory_settings_disable_version_compare));
        disableGpsSwitch.setTitle(getString(R.string.factory_settings_disable_gps));
        cameraTestSwitch.setTitle(getString(R.string.factory_settings_camera_test));
        openEisSwitch.setTitle(getString(R.string.factory_settings_open_eis));
        hardwareDecoderSwitch.setTitle(getString(R.string.factory_settings_hardware_decoder));

        visualTrackerSwitch.setTitle("New Visual Tracker");

        otaIgnoreCompareSwitch.setTitle(getString(R.string.factory_settings_ota_ignore_compare));
        liveStreamingSwitch.setTitle(getString(R.string.settings_live));
        setIpSwitch.setTitle(getString(R.string.factory_settings_set_ip));
        timeLapseSwitch.setTitle(getString(R.string.factory_settings_timeLapse_title));

        // The presenter reports the GPS aid mask back to this fragment. The warning dialog built
        // next can send the user straight back through goBack.
        presenter = new EkfAidController(this);
        showWarningDialog();

        rtspFcStatusSwitch.setTitle(getString(R.string.factory_settings_open_rtsp_fc_status));
        rtspFcDebugSwitch.setTitle(getString(R.string.factory_settings_open_rtsp_fc_debug_status));
    }

    /**
     * When disabled, the IP and port titles and fields are dimmed to white50 and the fields can no
     * longer be edited. Nothing happens while the fragment is detached, since the colors come from
     * the activity's resources.
     */
    private void setIpEnabled(boolean enable) {
        if (getActivity() != null) {
            int color = getActivity().getResources().getColor(R.color.white);
            if (!enable) {
                color = getActivity().getResources().getColor(R.color.white50);
            }
            ipTitle.setTextColor(color);
            ipEdit.setEnabled(enable);
            ipEdit.setTextColor(color);
            portTitle.setTextColor(color);
            portEdit.setEnabled(enable);
            portEdit.setTextColor(color);
        }
    }

    /**
     * Applies the same dimming to the time-lapse row. Disabling timeLapseText also stops its click
     * listener from opening the interval popup, because a disabled view does not perform clicks.
     */
    private void setTimeLapseEnabled(boolean enable) {
        if (getActivity() != null) {
            int color = getActivity().getResources().getColor(R.color.white);
            if (!enable) {
                color = getActivity().getResources().getColor(R.color.white50);
            }
            timeLapseTitle.setTextColor(color);
            timeLapseText.setTextColor(color);
            timeLapseText.setEnabled(enable);
        }
    }

    @Override
    protected void bindListeners() {
        // This fragment handles every click and editor action; onClick and onEditorAction tell the
        // sources apart by view id.
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        versionInfoLayout.setOnClickListener(this);
        tipsHistoryLayout.setOnClickListener(this);
        miscInfoLayout.setOnClickListener(this);
        gyroCalibrationLayout.setOnClickListener(this);
        gimbalCalibrationLayout.setOnClickListener(this);
        ipEdit.setOnEditorActionListener(this);
        portEdit.setOnEditorActionListener(this);
        liveViewBitrateButton.setOnClickListener(this);
        liveViewResolutionButton.setOnClickListener(this);
        liveViewBitrateEdit.setOnEditorActionListener(this);
        liveViewWidthEdit.setOnEditorActionListener(this);
        liveViewHeightEdit.setOnEditorActionListener(this);
        timeLapseText.setOnClickListener(this);
    }

    /**
     * Records a tap and opens the factory settings after four taps within one second.
     * @param geoFragment
     * @param factoryFragment
     */
    public static void openFactorySettings(GeoCalibrationFragment geoFragment, FactorySettingsFragment factoryFragment) {
        // Trace from an all-zero array. Taps one to three leave [0,0,0,0,t1], [0,0,0,t1,t2] and
        // [0,0,t1,t2,t3], and each fails the check because slot 1 is still zero. Tap four gives
        // [0,t1,t2,t3,t4] and opens the screen if t1 is less than a second old. A fifth tap finds
        // slot 1 set and wipes the array. Because the array is static, the count survives across
        // fragment instances.
        if (recentClickTimes[1] == 0) {
            // Record the uptime of each tap; forget all taps once one is older than a second
            System.arraycopy(recentClickTimes, 1, recentClickTimes, 0, recentClickTimes.length - 1);
            recentClickTimes[recentClickTimes.length - 1] = SystemClock.uptimeMillis();
            // The reset also discards the tap just recorded. For taps at 0 ms and 1500 ms, the
            // second tap clears everything, so four further quick taps are needed.
            for (int i = 0; i < recentClickTimes.length; i++) {
                if (recentClickTimes[i] != 0 && SystemClock.uptimeMillis() - recentClickTimes[i] >= 1000L) {
                    recentClickTimes = new long[5];
                }
            }
        } else {
            // Slot 1 is non-zero only after a fourth tap, so any later tap clears the record and
            // the count starts over.
            recentClickTimes = new long[5];
        }
        // Exactly four recent taps within one second
        if (recentClickTimes[1] >= SystemClock.uptimeMillis() - 1000 && recentClickTimes[0] == 0
                && recentClickTimes[0] < recentClickTimes[1])
            if (!factoryFragment.isAdded()) {
                // The hide, add and back-stack entry run only when this fragment is not already
                // added, so extra taps while it is shown do nothing. Popping the back stack
                // reverses this transaction and shows the calibration fragment again.
                FragmentTransaction transaction = geoFragment.getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_left_out,
                        R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_right_out);
                transaction.hide(geoFragment).add(R.id.ota_fragment_container, factoryFragment, "FactorySettingsFragment")
                        .addToBackStack("FactorySettingsFragment")
                        .commit();
            }
    }

    /**
     * Pops the top back-stack entry, which reverses the transaction that added this screen;
     * skipped when the fragment has no manager.
     */
    private void goBack() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private String formatTime(long time) {
        // SimpleDateFormat uses the JVM default zone, so the zone is installed as the process
        // default before the formatter is built. This changes the default for all other code in
        // the process as well.
        System.setProperty("user.timezone", "Asia/Shanghai");
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(tz);
        // The pattern uses hyphens only, so the result can go straight into a file name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return format.format(new Date(time));
    }

    /**
     * Records entry into the factory settings by creating an empty log file whose name holds the
     * time; skipped when external storage is not mounted.
     */
    private void createEnterLog() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }
        if (mExternalStorageAvailable) {
            File file;
            String event = "enter-factory-settings";
            long time = System.currentTimeMillis();
            // File.toString() drops the trailing separator, which is why one is added again when
            // the path is built below.
            String dir = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "FactorySettings" + File.separator;
            file = new File(dir);
            // mkdirs also creates missing parent folders. Its result is not checked, so a failure
            // surfaces as a FileNotFoundException when the stream is opened.
            if (!file.exists()) {
                file.mkdirs();
            }
            String path = file.toString() + File.separator + formatTime(time) + "-" + event + ".log";
            try {
                // Opening and closing the stream is enough to create the empty file; the file name
                // carries the whole record.
                FileOutputStream mFileOutputStream = new FileOutputStream(path);
                mFileOutputStream.flush();
                mFileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Configures a warning that cannot be cancelled. Cancel pops this screen off the back stack
     * and confirm writes the entry log; each button dismisses the dialog itself.
     */
    private void showWarningDialog() {
        final MessageDialog warningDialog = new MessageDialog(getActivity());
        warningDialog.setTitle(R.string.factory_settings_warning_title);
        warningDialog.setMessageRes(R.string.factory_settings_warning_message);
        warningDialog.setMessageGravity(Gravity.START);
        warningDialog.setCancelable(false);
        warningDialog.setNegativeButton(getActivity().getResources().getString(R.string.app_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                        warningDialog.dismiss();
                    }
                });
        warningDialog.setPositiveButton(getActivity().getResources().getString(R.string.factory_settings_warning_confirmed),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createEnterLog();
                        warningDialog.dismiss();
                    }
                });
    }

    /**
     * The switch means disable GPS, so an enabled aid leaves it off and a disabled aid turns it
     * on.
     */
    private void updateGpsSwitch(boolean isOn) {
        disableGpsSwitch.setSwitchChecked(!isOn);
    }

    /** this is static function **/
    public static int getServerType(){
        // Defaults to 1 (terminal user) when nothing has been stored. refreshSettings and the
        // radio listener use 1, 2 and 3 for terminal user, internal test and external test.
        return PreferenceUtils.getInt("serverType", 1);
    }

    /**
     * Static so other code can read the flag without this fragment; it reads false until the
     * switch has stored a value.
     */
    public static boolean isDisableForceUpgrade() {
        return PreferenceUtils.getBoolean("isDisableForceUpgrade", false);
    }

    /**
     * Same pattern as isDisableForceUpgrade, backed by the isDisableVersionCompare key.
     */
    public static boolean isDisableVersionCompare() {
        return PreferenceUtils.getBoolean("isDisableVersionCompare", false);
    }

    /**
     * Asks the camera for its time-lapse state; both outcomes post their view changes through
     * messageHandler.
     */
    public void queryTimeLapse() {
        CameraManager.getInstance().queryTimeLapse(new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A remote status of 1 is the same value setTimeLapse sends to turn
                        // time-lapse off: the text is left as it is, the row is dimmed and the
                        // switch is turned off. Any other status, say 5, is shown as the interval,
                        // the row is enabled and the switch is turned on.
                        boolean isTimeLapseOpened = CameraManager.getInstance().getRemoteStatus() == 1;
                        timeLapseText.setText(isTimeLapseOpened ? timeLapseText.getText().toString() : String.valueOf(CameraManager.getInstance().getRemoteStatus()));
                        setTimeLapseEnabled(!isTimeLapseOpened);
                        timeLapseSwitch.setSwitchChecked(!isTimeLapseOpened);
                    }
                });
            }

            @Override
            public void onError(int error) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the query fails, the row is dimmed and the switch is shown off.
                        setTimeLapseEnabled(false);
                        timeLapseSwitch.setSwitchChecked(false);
                    }
                });
            }
        });
    }

    /**
     * Sends a time-lapse interval, with 1 meaning off. The outcome is reported as a tip and
     * applied to the views through messageHandler.
     */
    public void setTimeLapse(final int time) {
        CameraManager.getInstance().setTimeLapse(time, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success, a value of 1 dims the row and turns the switch off. Any
                        // other value becomes the displayed interval; for example, picking 3 in
                        // the popup makes the row read 3.
                        if (time == 1) {
                            TipsList.postInfo(getResourceString(R.string.factory_settings_timeLapse_close_success));
                            setTimeLapseEnabled(false);
                            timeLapseSwitch.setSwitchChecked(false);
                        } else {
                            TipsList.postInfo(getResourceString(R.string.factory_settings_timeLapse_success));
                            timeLapseText.setText(String.valueOf(time));
                        }

                    }
                });
            }

            @Override
            public void onError(int error) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When the flag is set, the switch and the row's enabled state are flipped
                        // back so they undo the toggle that failed, and the flag is then cleared.
                        // Popup picks never set the flag themselves.
                        if(mIsTimeLapsePending) {
                            setTimeLapseEnabled(!timeLapseSwitch.isSwitchOn());
                            timeLapseSwitch.setSwitchChecked(!timeLapseSwitch.isSwitchOn());
                            mIsTimeLapsePending = false;
                        }
                        if (time == 1) {
                            TipsList.postInfo(getResourceString(R.string.factory_settings_timeLapse_close_failed));
                        } else {
                            TipsList.postInfo(getResourceString(R.string.factory_settings_timeLapse_failed));
                        }

                    }
                });
            }
        });
    }

    /**
     * Turns RTSP flow control on and, on success, stores the choice under cur_rtsp_flow_status for
     * refreshSettings to resend. Either way, the switch is set from CameraManager's own flag
     * rather than from the requested value.
     */
    public void openRtspFlowControl() {
        CameraManager.getInstance().setRtspFlowControl(1, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                // Uses the start-page PreferenceUtils with a Context, not the one imported above;
                // refreshSettings reads this key through the same helper.
                com.fentarel.android.module.startpage.util.PreferenceUtils.saveBoolean(getContext(), "cur_rtsp_flow_status", true);
                rtspFcStatusSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlOn());
            }

            @Override
            public void onError(int error) {
                // A failure stores nothing, so the next refreshSettings resends the previously
                // stored choice.
                rtspFcStatusSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlOn());
                Log.w("RTSPFC", "openRTSPFlowControl failed! Error: " + error);
            }
        });
    }

    /**
     * Mirror of openRtspFlowControl with value 0. It stores false, so the next refreshSettings
     * sends the close command again.
     */
    public void closeRtspFlowControl() {
        CameraManager.getInstance().setRtspFlowControl(0, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                com.fentarel.android.module.startpage.util.PreferenceUtils.saveBoolean(getContext(), "cur_rtsp_flow_status", false);
                rtspFcStatusSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlOn());
            }

            @Override
            public void onError(int error) {
                rtspFcStatusSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlOn());
                Log.w("RTSPFC", "closeRTSPFlowControl failed! Error: " + error);
            }
        });
    }

    /**
     * Debug mode of RTSP flow control. Unlike the status switch, its value is not stored, and
     * refreshSettings only mirrors CameraManager's flag without sending anything.
     */
    public void openRtspFlowControlDebug() {
        CameraManager.getInstance().setRtspFlowControlDebug(1, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                rtspFcDebugSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlDebugOn());
            }

            @Override
            public void onError(int error) {
                rtspFcDebugSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlDebugOn());
                Log.w("RTSPFC", "openRTSPFlowControlDebug failed! Error: " + error);
            }
        });
    }

    public void closeRtspFlowControlDebug() {
        CameraManager.getInstance().setRtspFlowControlDebug(0, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                rtspFcDebugSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlDebugOn());
            }

            @Override
            public void onError(int error) {
                rtspFcDebugSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlDebugOn());
                Log.w("RTSPFC", "closeRTSPFlowControlDebug failed! Error: " + error);
            }
        });
    }

    /**
     * Sends the bitrate last confirmed with Done, or 10,000,000 if none was entered; the outcome
     * is only reported as a tip.
     */
    public void setLiveBitrate() {
        CameraManager.getInstance().setLiveBitrate(liveViewBitrate, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                TipsList.postInfo("Set Bitrate:" + liveViewBitrate + " success");
            }

            @Override
            public void onError(int error) {
                TipsList.postInfo("Set Bitrate:" + liveViewBitrate + " failed");
            }
        });
    }

    /**
     * Sends width and height together, each as last confirmed with Done in its field, 1280 by 720
     * by default.
     */
    public void setLiveResolution() {
        CameraManager.getInstance().setLiveResolution(liveViewWidth, liveViewHeight, new CameraManager.ResultCallback() {
            @Override
            public void onSuccess() {
                TipsList.postInfo("Set Resolution:" + liveViewWidth + "*" + liveViewHeight + " success");
            }

            @Override
            public void onError(int error) {
                TipsList.postInfo("Set Resolution:" + liveViewWidth + "*" + liveViewHeight + " failed");
            }
        });
    }

    /**
     * Called from onStart. It reloads stored preferences and camera-side flags and starts two
     * asynchronous reads, time-lapse and Wi-Fi channel, whose answers arrive later.
     */
    private void refreshSettings() {
        String droneSn = DroneSnHelper.getInstance().getDroneSn();
        // Shows the drone serial, or the app's default placeholder string while none is known.
        snText.setText(TextUtils.isEmpty(droneSn) ? getActivity().getResources().getString(R.string.app_default_init_value) : droneSn);

        // serverType
        int type = getServerType();
        // Besides checking the radio button, each stored type reapplies the same ModelConfig pair
        // the radio listener sets for it. A stored value outside 1 to 3 leaves both the radio
        // group and ModelConfig unchanged.
        if (type == 1) {
            serverTypeGroup.check(R.id.rb_terminal_user);
            ModelConfig.setStatus(false, false);
        } else if (type == 2) {
            serverTypeGroup.check(R.id.rb_internal_test);
            ModelConfig.setStatus(true, true);
        } else if (type == 3) {
            serverTypeGroup.check(R.id.rb_external_test);
            ModelConfig.setStatus(true, false);
        }

        // Hardware decoding and tracker state come from CameraManager, not from preferences.
        hardwareDecoderSwitch.setSwitchChecked(CameraManager.getInstance().isHwDecodeEnabled());

        //old visual tracker is 1, new visual tracker is 2
        visualTrackerSwitch.setSwitchChecked(CameraManager.getInstance().getTrackerVersion() == 2);

        // Force upgrade or not
        boolean isDisableForceUpgrade = isDisableForceUpgrade();
        disableForceUpgradeSwitch.setSwitchChecked(isDisableForceUpgrade);

        // Version compare or not
        boolean isDisableVersionCompare = isDisableVersionCompare();
        disableVersionCompareSwitch.setSwitchChecked(isDisableVersionCompare);

        // Set ip
        boolean isSetIp = PreferenceUtils.getBoolean("isSetIp", false);
        setIpSwitch.setSwitchChecked(isSetIp);
        setIpEnabled(isSetIp);
        // The fields fall back to the default address and port from string resources until
        // onEditorAction has saved values.
        ipEdit.setText(PreferenceUtils.getString("factorySettingsIp", getResources().getString(R.string.factory_settings_ip)));
        portEdit.setText(PreferenceUtils.getString("factorySettingsPort", getResources().getString(R.string.factory_settings_port)));

        // Live streaming or not
        boolean isEnableLiveStreaming = PreferenceUtils.getBoolean("isEnableLiveStreaming", false);
        liveStreamingSwitch.setSwitchChecked(isEnableLiveStreaming);

        // Rtsp flow control
        if (com.fentarel.android.module.startpage.util.PreferenceUtils.loadBooleanWithDefault(getContext(), "cur_rtsp_flow_status", true)) {
            openRtspFlowControl();
        } else {
            closeRtspFlowControl();
        }
        // The debug switch only mirrors CameraManager's flag; no command is sent here.
        rtspFcDebugSwitch.setSwitchChecked(CameraManager.getInstance().isRtspFlowControlDebugOn());

        // The time-lapse row stays dimmed until queryTimeLapse answers.
        setTimeLapseEnabled(false);
        queryTimeLapse();

        // The spinners must exist with the auto channel list loaded before the channel read goes
        // out, because its reply is matched against channelAdapter.
        setupWifiSpinners();
        requestWifiProp("wifi_ch=PROP_READ");
    }

    /**
     * Attaches the handlers that turn user changes into stored preferences, ModelConfig status or
     * camera commands; onStart calls it after refreshSettings.
     */
    private void bindSwitchEvents() {
        serverTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each choice stores its code and applies the same ModelConfig pair that
                // refreshSettings uses for that code.
                switch (checkedId) {
                    case R.id.rb_external_test:
                        PreferenceUtils.putInt("serverType",3);
                        ModelConfig.setStatus(true, false);
                        break;
                    case R.id.rb_internal_test:
                        PreferenceUtils.putInt("serverType",2);
                        ModelConfig.setStatus(true, true);
                        break;
                    case R.id.rb_terminal_user:
                        PreferenceUtils.putInt("serverType",1);
                        ModelConfig.setStatus(false, false);
                        break;
                }
            }
        });

        // The switch reads as disable GPS, so switching it on asks the presenter to turn the aid
        // off, and switching it off turns the aid back on.
        disableGpsSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                presenter.setAidEnabled(false);
            }

            @Override
            public void onSwitchedOff() {
                presenter.setAidEnabled(true);
            }
        });

        hardwareDecoderSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                CameraManager.getInstance().setHwDecodeEnabled(true);
            }

            @Override
            public void onSwitchedOff() {
                CameraManager.getInstance().setHwDecodeEnabled(false);
            }
        });

        // Tracker version 2 is the new tracker and 1 the old one, matching the check in
        // refreshSettings.
        visualTrackerSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                CameraManager.getInstance().setTrackerVersion(2);
            }

            @Override
            public void onSwitchedOff() {
                CameraManager.getInstance().setTrackerVersion(1);
            }
        });

        disableForceUpgradeSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.putBoolean("isDisableForceUpgrade",true);
            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.putBoolean("isDisableForceUpgrade",false);
            }
        });

        disableVersionCompareSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.putBoolean("isDisableVersionCompare",true);
            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.putBoolean("isDisableVersionCompare",false);
            }
        }); 

        // The switch only stores the flag and enables the fields; the address itself is applied in
        // onEditorAction when Done is pressed.
        setIpSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.putBoolean("isSetIp",true);
                setIpEnabled(true);
            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.putBoolean("isSetIp",false);
                setIpEnabled(false);
            }
        });

        rtspFcStatusSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                openRtspFlowControl();
            }

            @Override
            public void onSwitchedOff() {
                closeRtspFlowControl();
            }
        });

        rtspFcDebugSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                openRtspFlowControlDebug();
            }

            @Override
            public void onSwitchedOff() {
                closeRtspFlowControlDebug();
            }
        });
        // Switching on resends the interval currently shown, and parseInt throws if that text is
        // not a number. The pending flag then lets the error path of setTimeLapse undo the toggle.
        timeLapseSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                setTimeLapseEnabled(true);
                setTimeLapse(Integer.parseInt(timeLapseText.getText().toString()));
                mIsTimeLapsePending = true;
            }

            @Override
            public void onSwitchedOff() {
                // Switching off sends 1, the value setTimeLapse treats as off.
                setTimeLapseEnabled(false);
                setTimeLapse(1);
                mIsTimeLapsePending = true;
            }
        });
        // Enable live streaming or not
        liveStreamingSwitch.setSwitchCheckedEvent(new SwitchIOS.StateChangedListener() {
            @Override
            public void onSwitchedOn() {
                PreferenceUtils.putBoolean("isEnableLiveStreaming",true);
            }

            @Override
            public void onSwitchedOff() {
                PreferenceUtils.putBoolean("isEnableLiveStreaming",false);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Controls are filled from stored and camera state first, and the switch listeners are
        // bound after that.
        refreshSettings();
        bindSwitchEvents();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupWifiSpinners() {
        // The band spinner starts on Auto and the channel spinner on the full list, matching the
        // default AUTO in selectedBand.
        ArrayAdapter bandAdapter = new ArrayAdapter<>(context, R.layout.list_item_spinner_wifi_settings, bandOptions);
        bandAdapter.setDropDownViewResource(R.layout.list_item_spinner_drop_wifi_settings);
        bandAdapter.setNotifyOnChange(true);
        wifiBandSpinner.setAdapter(bandAdapter);
        wifiBandSpinner.setSelection(0, true);

        // The adapter writes into allChannels itself, so onDestroyView puts the auto list back in
        // it before the next start wraps it again.
        channelAdapter = new ArrayAdapter<>(context, R.layout.list_item_spinner_wifi_settings, allChannels);
        channelAdapter.setDropDownViewResource(R.layout.list_item_spinner_drop_wifi_settings);
        channelAdapter.setNotifyOnChange(true);
        wifiChannelSpinner.setAdapter(channelAdapter);
        wifiChannelSpinner.setSelection(0, true);

        // Switching band swaps the adapter contents for that band's list and moves to entry 0, the
        // band's automatic choice. No command goes out until the user picks a channel, or until a
        // channel read reattaches the listener.
        wifiBandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Prevent the channel listener from firing while the channel list changes
                wifiChannelSpinner.setOnItemSelectedListener(null);
                switch (pos) {
                    case 0:
                        // The label stored here decides which list channelSelectListener indexes
                        // later, so it has to stay in step with the adapter contents.
                        selectedBand = "AUTO";

                        // Update channel spinner
                        channelAdapter.clear();
                        channelAdapter.addAll(autoChannels);

                        // Reset selection to the first entry
                        wifiChannelSpinner.setSelection(0, true);
                        break;
                    case 1:
                        selectedBand = "2.4G";

                        // Update channel spinner
                        channelAdapter.clear();
                        channelAdapter.addAll(channels24G);
                        wifiChannelSpinner.setSelection(0, true);
                        break;
                    case 2:
                        selectedBand = "5.8G";

                        // Update channel spinner
                        channelAdapter.clear();
                        channelAdapter.addAll(channels58G);
                        wifiChannelSpinner.setSelection(0, true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Attach the channel listener only once the user has touched the channel spinner
        wifiChannelSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Returning false leaves the event to the spinner, so it still opens its
                // drop-down; the listener attached on ACTION_UP then fires on the user's pick.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        wifiChannelSpinner.setOnItemSelectedListener(channelSelectListener);
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Reads Wi-Fi properties from the drone; the reply comes back to messageHandler as message 1.
     */
    private void requestWifiProp(String cmd) {
        wifiPropRequest = new WifiConfigRequest(cmd, "WIRELESS_PROP");
        RequestRouter.dispatch(getActivity(), wifiPropRequest, messageHandler.obtainMessage(1));
    }

    /**
     * Writes a channel command; the reply comes back as message 2.
     */
    private void sendWifiChannel(String cmd) {
        wifiChannelRequest = new WifiNameRequest(cmd, "WIRELESS_PROP");
        RequestRouter.dispatch(getActivity(), wifiChannelRequest, messageHandler.obtainMessage(2));
    }

    /**
     * The Handler(Callback) constructor binds it to the looper of the thread that creates the
     * fragment. It handles the Wi-Fi replies and also runs the runnables posted from the
     * time-lapse callbacks.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // resultCode 200 means the request completed. The request's own return code is checked
            // next, and both 0 and 5 count as success.
            int resultCode = bundle.getInt("resultCode");
            switch (msg.what) {
                case 1:
                    if (resultCode == 200) {
                        if (wifiPropRequest.getReturnCode() == 0 || wifiPropRequest.getReturnCode() == 5) {
                            // Prevent onItemSelected from firing
                            wifiChannelSpinner.setOnItemSelectedListener(null);
                            // The response is split on '=' and the second part is taken, so a
                            // reply of the form key=36 yields 36.
                            String[] tempArray = wifiPropRequest.getResponseText().split("=");
                            String currentChannel = tempArray[1];

                            // Iterate through channels for first match and set it active
                            int count = channelAdapter.getCount();
                            for (int i = 0; i < count; i++) {
                                if (currentChannel.equals(channelAdapter.getItem(i).toString())) {
                                    wifiChannelSpinner.setSelection(i, true);

                                    wifiChannelSpinner.setOnItemSelectedListener(channelSelectListener);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    if (resultCode == 200) {
                        if (wifiChannelRequest.getReturnCode() == 0 || wifiChannelRequest.getReturnCode() == 5) {
                            // Success and failure of a channel write are only reported as tips;
                            // the spinner keeps the user's selection either way.
                            TipsList.postInfo(getResourceString(R.string.factory_settings_set_wifiChannel_success));
                        }else {
                            TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(context,
                                    getResourceString(R.string.factory_settings_set_wifiChannel_failed),
                                    wifiChannelRequest.getReturnCode()));
                        }
                    }else if (resultCode == CameraManager.ERROR_TIMEOUT){
                        // Timeout gets its own message; any other result code besides 200 shows
                        // nothing.
                        TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.factory_settings_set_wifiChannel_failed), getResourceString(R.string.is_error_time_out)));
                    }
                    break;
                default:
                    break;
            }
            // Returning true marks every message as handled.
            return true;
        }
    });

    /**
     * Turns the picked position into a channel command for the current band, with position 0
     * sending the band's automatic mode. For example, band 2.4G at position 3 sends wifi_ch=3, and
     * 5.8G at position 1 sends wifi_ch=36.
     */
    AdapterView.OnItemSelectedListener channelSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            switch (selectedBand) {
                case "AUTO":
                    if (pos == 0) {
                        sendWifiChannel("wifi_ch=AUTO");
                    } else {
                        sendWifiChannel("wifi_ch="+ autoChannels.get(pos));
                    }
                    break;
                case "2.4G":
                    if (pos == 0) {
                        sendWifiChannel("wifi_ch=AUTO24");
                    } else {
                        sendWifiChannel("wifi_ch="+ channels24G.get(pos));
                    }
                    break;
                case "5.8G":
                    if (pos == 0) {
                        sendWifiChannel("wifi_ch=AUTO58");
                    } else {
                        sendWifiChannel("wifi_ch="+ channels58G.get(pos));
                    }
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child screens are created once per activity creation and reused by every later
        // click.
        versionInfoFragment = new VersionInfoFragment();
        tipsHistoryFragment = new TipsHistoryFragment();
        gyroCalibrationFragment = new GyroCalibrationFragment();
        miscInfoFragment = new MiscInfoFragment();
        gimbalCalibrationFragment = new GimbalCalibrationFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is released together with the view; onHiddenChanged is where it is
        // initialized.
        presenter.release();
        // Puts the auto channel list back into allChannels, the adapter's storage, and resets the
        // band so the next setupWifiSpinners starts from a consistent state.
        channelAdapter.clear();
        channelAdapter.addAll(autoChannels);
        selectedBand = "AUTO";
    }

    /**
     * Pushes a child screen over this one in the OTA container with horizontal slides. Hiding this
     * fragment inside the back-stack entry lets back navigation show it again. Nothing happens if
     * the child is already added.
     */
    private void showFragment(Fragment fragment, String tag) {
        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_left_out,
                    R.animator.slide_horizontal_left_in, R.animator.slide_horizontal_right_out);
            transaction.hide(this);
            transaction.add(R.id.ota_fragment_container, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Every action below needs the fragment manager, so clicks are ignored while the fragment
        // is detached.
        if (getFragmentManager() == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.back_button: {
                goBack();
                break;
            }
            case R.id.close_button: {
                // The host activity is cast to HomePageActivity to close the settings fragment.
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).closeSettingsFragment();
                }
                break;
            }
            case R.id.version_info_layout: {
                showFragment(versionInfoFragment, "versionInfoFragment");
                break;
            }
            case R.id.tips_history_layout: {
                // Tips history replaces the content of the top container with a vertical slide
                // instead of being added over this screen.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out,
                        R.animator.slide_vertical_bottom_in, R.animator.slide_vertical_bottom_out);
                if (!tipsHistoryFragment.isAdded()) {
                    transaction.replace(R.id.top_container, tipsHistoryFragment, "tipsHistoryFragment")
                            .addToBackStack("tipsHistoryFragment")
                            .commit();
                }
                break;
            }
            case R.id.misc_info_layout: {
                showFragment(miscInfoFragment, "miscInfoFragment");
                break;
            }
            case R.id.gyro_calibration_layout: {
                showFragment(gyroCalibrationFragment, "gyroCalibrationFragment");
                break;
            }
            case R.id.gimbal_calibration_layout: {
                showFragment(gimbalCalibrationFragment, "gimbalCalibrationFragment");
                break;
            }
            case R.id.sw_live_view_bitrate_button: {
                setLiveBitrate();
                break;
            }
            case R.id.sw_live_view_resolution_button: {
                setLiveResolution();
                break;
            }
            // Reachable only while timeLapseText is enabled.
            case R.id.time_lapse_tv: {
                showTimeLapsePopup(getActivity());
                break;
            }
        }
    }

    /**
     * Shows a 70 dp wide popup under the interval text with three preset values. Picking a value
     * sends it only if it differs from the value shown, and the popup closes either way.
     */
    private void showTimeLapsePopup(Context context) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.pop_time_lapse, null);
        final TextView tv_value1 = (TextView) popupView.findViewById(R.id.tv_value1);
        final TextView tv_value2 = (TextView) popupView.findViewById(R.id.tv_value2);
        final TextView tv_value3 = (TextView) popupView.findViewById(R.id.tv_value3);

        // The fourth argument makes the popup focusable.
        mTimeLapsePopup = new PopupWindow(popupView, DisplayUtils.dp2px(context, 70), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mTimeLapsePopup.showAsDropDown(timeLapseText);

        tv_value1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String timeLapse = tv_value1.getText().toString();
                // The displayed value changes only when setTimeLapse succeeds; these requests do
                // not set mIsTimeLapsePending.
                if(!timeLapseText.getText().toString().equals(timeLapse)){
                    setTimeLapse(Integer.parseInt(timeLapse));
                }
                mTimeLapsePopup.dismiss();
            }
        });
        tv_value2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String timeLapse = tv_value2.getText().toString();
                if(!timeLapseText.getText().toString().equals(timeLapse)){
                    setTimeLapse(Integer.parseInt(timeLapse));
                }
                mTimeLapsePopup.dismiss();
            }
        });
        tv_value3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String timeLapse = tv_value3.getText().toString();
                if(!timeLapseText.getText().toString().equals(timeLapse)){
                    setTimeLapse(Integer.parseInt(timeLapse));
                }
                mTimeLapsePopup.dismiss();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the screen becomes visible again, for example when a child screen pushed by
        // showFragment is popped, the presenter is initialized and the decoder switch is refreshed
        // from CameraManager.
        if (!hidden) {
            presenter.initialize();
            hardwareDecoderSwitch.setSwitchChecked(CameraManager.getInstance().isHwDecodeEnabled());
        }
    }

    @Override
    public void onAidMaskRead(int type, boolean enabled) {
        // Both read and write results drive the inverted GPS switch; the type argument is ignored.
        updateGpsSwitch(enabled);
    }

    @Override
    public void onAidMaskWritten(int type, boolean enabled) {
        updateGpsSwitch(enabled);
    }

    /**
     * Acts only on IME Done. It returns true for every action and view, so hideKeyboard is what
     * closes the keyboard after a valid entry.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.ip_et) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = v.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    // The address goes to DroneLink immediately and is stored for refreshSettings
                    // to show on the next start.
                    DroneLink.getInstance().setIpAddress(text);
                    PreferenceUtils.putString("factorySettingsIp", text);
                    hideKeyboard(v);
                } else {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                }
            }
        } else if (v.getId() == R.id.port_et) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = v.getText().toString().trim();
                // Limiting the port text to 9 characters keeps a digit string below 1,000,000,000,
                // inside the int range, so parseInt cannot overflow; text that is not a number
                // still makes parseInt throw.
                if (!TextUtils.isEmpty(text) && text.length() < 10) {
                    DroneLink.getInstance().setPort(Integer.parseInt(text));
                    PreferenceUtils.putString("factorySettingsPort", text);
                    hideKeyboard(v);
                } else {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                }
            }
        } else if (v.getId() == R.id.sw_live_view_bitrate_et) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = v.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    // Bitrate, width and height only update the fields, and the matching button
                    // sends them. No length limit applies, so a value above 2,147,483,647 makes
                    // parseInt throw.
                    liveViewBitrate = Integer.parseInt(v.getText().toString().trim());
                    hideKeyboard(v);
                } else {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                }
            }
        } else if (v.getId() == R.id.sw_live_view_width_et) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = v.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    liveViewWidth = Integer.parseInt(v.getText().toString().trim());
                    hideKeyboard(v);
                } else {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                }
            }
        } else if (v.getId() == R.id.sw_live_view_heigh_et) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = v.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    liveViewHeight = Integer.parseInt(v.getText().toString().trim());
                    hideKeyboard(v);
                } else {
                    TipsList.postInfo(getResources().getString(R.string.str_warning_out_range));
                }
            }
        }
        return true;
    }

    private void hideKeyboard(View v) {
        // The manager may be null, in which case the keyboard is left as it is.
        InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * ParamCallback members this screen does nothing with.
     */
    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onControllerChanged(boolean isControllerConnected) {

    }

}
