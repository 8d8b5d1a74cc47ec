/*
 * Lets the user pick a Wi-Fi band and channel for the connected device, and shows per-channel
 * signal strength in a column chart along with the live data rate. Once the activity exists, a
 * WifiChannelPresenter is started and asked for the channel list. Its results arrive in
 * wifiChannelCallback, which queues each one as a delayed message on messageHandler, so
 * setChannelList, parseChannel and setSignalList run later on the handler's looper. These methods
 * fill the shared channel and signal lists and set bandMode. The popup listeners read that state
 * when the user picks a band or channel, then send the chosen value back through the presenter.
 */
package com.fentarel.android.ob.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.remote.ListParamListener;
import com.fentarel.android.ob.activity.remote.WifiChannelPresenter;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.view.ChannelPopupWindow;
import com.fentarel.android.ob.view.ColumnView;
import com.fentarel.android.ob.view.SpinnerResultView;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

public class WifiChannelSettingsFragment extends BaseFragment {
    /**
     * Values for bandMode. It is set either from the band text picked in the menu or from the
     * channel number that parseChannel reads.
     */
    private final int BAND_AUTO = 0;
    private final int BAND_2_4 = 1;
    private final int BAND_5_8 = 2;
    private int bandMode;
    /**
     * The last channel number the device reported. It is passed to the chart as the current
     * channel; on disconnect the chart gets -1, but this field is not changed.
     */
    private int channelNumber;
    /**
     * The texts shown in the spinners. The listeners compare them with the picked entry so that
     * choosing the current entry again is ignored.
     */
    private String selectedBand;
    private String selectedChannel;

    /**
     * Message codes for messageHandler. Each kind is queued separately, so a newer result only
     * replaces a pending one of the same kind.
     */
    private final int MSG_CHANNEL_LIST = 0;
    private final int MSG_CURRENT_CHANNEL = 1;
    private final int MSG_SIGNAL_LIST = 2;

    /**
     * Connection states treated as connected in onCount; any other value resets the screen.
     */
    private final int STATE_CONNECTED = 2;
    private final int STATE_UNUSED = 3;
    private SpinnerResultView wifiBandSpinner;
    private SpinnerResultView wifiChannelSpinner;
    private ChannelPopupWindow bandPopup;
    private ChannelPopupWindow channelPopup;
    private List<String> bandOptions;
    /**
     * After setChannelList this refers to the device's list itself, not to a copy.
     */
    private List<String> allChannels;
    private List<String> channels24;
    private List<String> channels58;
    /**
     * The entries shown in the channel popup. Once filled for a band, index 0 is the auto entry
     * and the rest are channel numbers as text.
     */
    private List<String> currentChannels;
    private List<Integer> signalList;
    /**
     * These may be subList views over signalList, so they follow that list's contents.
     */
    private List<Integer> signals24;
    private List<Integer> signals58;
    private RelativeLayout chartLayout;
    private ColumnView channelChart;
    private TextView dataRateValue;

    private WifiChannelPresenter channelController;
    private final String logTag = getClass().getSimpleName();

    public static WifiChannelSettingsFragment newInstance() {
        final WifiChannelSettingsFragment settingsFragment = new WifiChannelSettingsFragment();
        settingsFragment.setArguments(new Bundle());
        return settingsFragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_wifi_channel_settings);
    }

    @Override
    protected void initViews() {
        // initData must run before createPopups, because the popups are built around these list
        // objects.
        initData();
        wifiBandSpinner = (SpinnerResultView) findView(R.id.tv_wifi_band_spinner);
        wifiBandSpinner.setText(getString(R.string.settings_wifi_channel_auto));
        wifiChannelSpinner = (SpinnerResultView) findView(R.id.tv_wifi_channel_spinner);
        wifiChannelSpinner.setText(getString(R.string.settings_wifi_channel_auto));

        chartLayout = (RelativeLayout) findView(R.id.layout_chart_view);
        channelChart = (ColumnView) findView(R.id.channel_single_chart_view);

        dataRateValue = (TextView) findView(R.id.tv_data_rate_value);
        createPopups();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinners stay disabled until device data arrives and updateUi enables them.
        wifiBandSpinner.setText(getString(R.string.settings_wifi_channel_auto));
        wifiChannelSpinner.setText(getString(R.string.settings_wifi_channel_auto));
        wifiBandSpinner.setEnabled(false);
        wifiChannelSpinner.setEnabled(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the activity is recreated while this fragment instance survives, the old presenter is
        // released before a new one is created.
        if (channelController != null) {
            channelController.release();
        }
        channelController = new WifiChannelPresenter(wifiChannelCallback);
        channelController.start();
        // Only the channel list is requested here; the current channel, the signals and the set
        // results also come back through wifiChannelCallback.
        channelController.requestChannelList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initData() {
        bandMode = BAND_AUTO;
        channelNumber = 0;
        selectedBand = getString(R.string.settings_wifi_channel_auto);
        selectedChannel = getString(R.string.settings_wifi_channel_auto);
        bandOptions = new ArrayList<>();
        allChannels = new ArrayList<>();
        channels24 = new ArrayList<>();
        channels58 = new ArrayList<>();
        currentChannels = new ArrayList<>();
        signalList = new ArrayList<>();
        signals24 = new ArrayList<>();
        signals58 = new ArrayList<>();
    }

    private void createPopups() {
        bandPopup = new ChannelPopupWindow(getContext(), bandOptions, selectedBand);
        channelPopup = new ChannelPopupWindow(getContext(), currentChannels, selectedChannel);
    }

    @Override
    protected void bindListeners() {
        wifiBandSpinner.setOnClickListener(this);
        bandPopup.setOnChannelSelectListener(bandSelectListener);
        bandPopup.setOnDismissListener(bandDismissListener);
        wifiChannelSpinner.setOnClickListener(this);
        channelPopup.setOnChannelSelectListener(channelSelectListener);
        channelPopup.setOnDismissListener(channelDismissListener);
        CameraManager.getInstance().addChangeListener(dataRateListener);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_wifi_band_spinner:
                // Until the device's channel list has arrived the menu is empty, so a tap does
                // nothing.
                if (bandOptions == null || bandOptions.isEmpty()) {
                    return;
                }
                // Tapping the spinner toggles the popup. Opening it flips the arrow upward, and
                // bandDismissListener restores the arrow on any dismiss.
                if (bandPopup.isShowing()) {
                    bandPopup.dismiss();
                } else {
                    bandPopup.setWidth(wifiBandSpinner.getWidth());
                    bandPopup.showAsDropDown(wifiBandSpinner);
                    wifiBandSpinner.setImgResource(R.drawable.ic_spinner_pull_up);
                }
                break;
            case R.id.tv_wifi_channel_spinner:
                // The channel list stays empty until a band is chosen or parseChannel fills it, so
                // a tap does nothing before then.
                if (currentChannels == null || currentChannels.isEmpty()) {
                    return;
                }
                if (channelPopup.isShowing()) {
                    channelPopup.dismiss();
                } else {
                    channelPopup.setWidth(wifiChannelSpinner.getWidth());
                    channelPopup.showAsDropDown(wifiChannelSpinner);
                    wifiChannelSpinner.setImgResource(R.drawable.ic_spinner_pull_up);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
    }

    /**
     * Refreshes the spinner texts, and enables editing only while the device is connected and its
     * landed state is 1. The popup items are refreshed only while connected.
     */
    private void updateUi() {
        wifiBandSpinner.setText(selectedBand);
        wifiChannelSpinner.setText(selectedChannel);
        if (DeviceHelper.getInstance().isConnected()) {
            if (DeviceHelper.getInstance().getLandedState() == 1) {
                wifiBandSpinner.setEnabled(true);
                wifiChannelSpinner.setEnabled(true);
            } else {
                wifiBandSpinner.setEnabled(false);
                wifiChannelSpinner.setEnabled(false);
            }
            bandPopup.setItems(bandOptions, selectedBand);
            channelPopup.setItems(currentChannels, selectedChannel);
        } else {
            wifiBandSpinner.setEnabled(false);
            wifiChannelSpinner.setEnabled(false);
        }
    }

    /**
     * A null list leaves that band out of the chart. The current channel is passed so the chart
     * can mark it; it is -1 after a disconnect.
     */
    private void updateChart(List<String> channelList24, List<String> channelList58, List<Integer> signalList24, List<Integer> signalList58, int currentChannel) {
        channelChart.setData(channelList24, channelList58, signalList24, signalList58, currentChannel);
        channelChart.invalidate();
    }

    private ChannelPopupWindow.OnChannelSelectListener bandSelectListener = new ChannelPopupWindow.OnChannelSelectListener() {
        @Override
        public void onChannelSelected(int position) {
            // Ignores an out-of-range position and an empty entry.
            if (bandOptions == null || bandOptions.size() <= position || TextUtils.isEmpty(bandOptions.get(position))) {
                return;
            }
            if (TextUtils.equals(bandOptions.get(position), selectedBand)) {
                return;
            }
            selectedBand = bandOptions.get(position);
            // Band entries are matched against the localized resource strings, so the menu texts
            // must be exactly these strings.
            if (selectedBand.equals(getString(R.string.settings_wifi_channel_band_2_4))) {
                bandMode = BAND_2_4;
                currentChannels = new ArrayList<>(channels24);
                updateChart(channels24, null, signals24, null, channelNumber);
            } else if (selectedBand.equals(getString(R.string.settings_wifi_channel_band_5_8))) {
                bandMode = BAND_5_8;
                currentChannels = new ArrayList<>(channels58);
                updateChart(null, channels58, null, signals58, channelNumber);
            } else if (selectedBand.equals(getString(R.string.settings_wifi_channel_auto))) {
                bandMode = BAND_AUTO;
                // Choosing Auto sends "AUTO" to the device at once. Choosing 2.4 or 5.8 only
                // changes the chart and the channel list; nothing is sent until a channel is
                // picked.
                channelController.setWifiChannel("AUTO");
                currentChannels = new ArrayList<>(allChannels);
                updateChart(channels24, channels58, signals24, signals58, channelNumber);
            }
            // The auto entry goes at index 0 for every band. For example, channels24 [1, 6] gives
            // [Auto, 1, 6].
            currentChannels.add(0, getString(R.string.settings_wifi_channel_auto));
            wifiBandSpinner.setText(selectedBand);
            bandPopup.setItems(bandOptions, selectedBand);
            bandPopup.dismiss();
            // selectedChannel is not changed here, so the old choice is still passed as the
            // selection even if it is not in the new list.
            channelPopup.setItems(currentChannels, selectedChannel);
        }
    };

    private ChannelPopupWindow.OnChannelSelectListener channelSelectListener = new ChannelPopupWindow.OnChannelSelectListener() {
        @Override
        public void onChannelSelected(int position) {
            // The same guards as for the band menu: an out-of-range position or an empty entry is
            // ignored.
            if (currentChannels == null || currentChannels.size() <= position || TextUtils.isEmpty(currentChannels.get(position))) {
                return;
            }
            // Choosing the current channel again sends nothing to the device.
            if (currentChannels.get(position).equals(selectedChannel)) {
                return;
            }
            selectedChannel = currentChannels.get(position);
            wifiChannelSpinner.setText(selectedChannel);
            channelPopup.setItems(currentChannels, selectedChannel);
            channelPopup.dismiss();
            String selectedValue = "";
            // position 0 is the "auto" entry of the current band
            if (position == 0) {
                // The auto entry maps to a band-specific value; for example, in BAND_2_4, position
                // 0 sends "AUTO24". Any other position sends the channel text itself, such as
                // "36".
                if (bandMode == BAND_AUTO) {
                    selectedValue = "AUTO";
                } else if (bandMode == BAND_2_4) {
                    selectedValue = "AUTO24";
                } else if (bandMode == BAND_5_8) {
                    selectedValue = "AUTO58";
                }
            } else {
                selectedValue = currentChannels.get(position) ;
            }
            // selectedValue stays empty only when bandMode holds none of the three band values.
            if (!TextUtils.isEmpty(selectedValue)) {
                channelController.setWifiChannel(selectedValue);
            }
        }
    };

    /**
     * Only the texts are reset; the lists, bandMode and channelNumber keep their values.
     */
    private void resetSelection() {
        selectedBand = getString(R.string.settings_wifi_channel_auto);
        selectedChannel = getString(R.string.settings_wifi_channel_auto);
    }

    private PopupWindow.OnDismissListener bandDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            wifiBandSpinner.setImgResource(R.drawable.ic_spinner_dropdown_normal);
        }
    };

    private PopupWindow.OnDismissListener channelDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            wifiChannelSpinner.setImgResource(R.drawable.ic_spinner_dropdown_normal);
        }
    };

    /**
     * Reads the device's current channel. "g_auto,N" means auto band on channel N. "auto,N" or
     * plain "N" picks the band from N: below 15 is 2.4, anything else is 5.8. So "auto,36" gives
     * channel 36 in the 5.8 band, and "6" gives the 2.4 band.
     */
    private void parseChannel(String leftChannel) {
        if (TextUtils.isEmpty(leftChannel)) {
            return;
        }
        // Lowercasing makes the prefix test case-insensitive; substring(7) skips the seven
        // characters of "g_auto,".
        final boolean startWithGAuto = leftChannel.toLowerCase().startsWith("g_auto,");
        final boolean startWithAuto = leftChannel.toLowerCase().startsWith("auto,");
        try {
            if (startWithGAuto) {
                bandMode = BAND_AUTO;
                channelNumber = Integer.parseInt(leftChannel.substring(7));
            } else {
                if (startWithAuto) {
                    channelNumber = Integer.parseInt(leftChannel.substring("auto,".length()));
                } else {
                    channelNumber = Integer.parseInt(leftChannel);
                }
                // With a threshold of 15, channel 14 counts as 2.4 and channel 36 as 5.8.
                if (channelNumber < 15) {
                    bandMode = BAND_2_4;
                } else {
                    bandMode = BAND_5_8;
                }
            }
            if (bandMode == BAND_AUTO) {
                selectedBand = getString(R.string.settings_wifi_channel_auto);
                currentChannels = new ArrayList<>(allChannels);
            } else if (bandMode == BAND_2_4) {
                selectedBand = getString(R.string.settings_wifi_channel_band_2_4);
                currentChannels = new ArrayList<>(channels24);
            } else if (bandMode == BAND_5_8) {
                selectedBand = getString(R.string.settings_wifi_channel_band_5_8);
                currentChannels = new ArrayList<>(channels58);
            }
            // The auto entry is added only when the band has channels. If the channel list has not
            // arrived yet, the list stays empty and the channel popup will not open.
            if (currentChannels != null && currentChannels.size() > 0) {
                currentChannels.add(0, getString(R.string.settings_wifi_channel_auto));
            }
            // The spinner shows the bare number even in the g_auto case, not the auto text.
            selectedChannel = String.valueOf(channelNumber);
            updateUi();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the device's channel list by band and rebuilds the band menu. Nothing is redrawn
     * here; updateUi, which parseChannel calls, passes the new lists to the popups.
     */
    private void setChannelList(final List<String> leftChannelList) {
        if (leftChannelList == null || leftChannelList.isEmpty()) {
            return;
        }
        bandOptions.clear();
        allChannels.clear();
        channels24.clear();
        channels58.clear();
        allChannels = leftChannelList;
        try {
            for (String channel : allChannels) {
                // For example, ["1", "6", "36"] gives channels24 [1, 6] and channels58 [36]. A
                // non-numeric entry ends the loop, keeping whatever was split before it.
                if (Integer.parseInt(channel) < 15) {
                    channels24.add(channel);
                } else {
                    channels58.add(channel);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Auto is always the first band option; a band is added only if it has at least one
        // channel.
        bandOptions.add(0, getString(R.string.settings_wifi_channel_auto));
        if (channels24.size() > 0) {
            bandOptions.add(getString(R.string.settings_wifi_channel_band_2_4));
        }
        if (channels58.size() > 0) {
            bandOptions.add(getString(R.string.settings_wifi_channel_band_5_8));
        }
    }

    /**
     * Splits the signal values by band in list order: the first channels24.size() values belong to
     * 2.4, and the next ones to 5.8. The same signal list is ignored as empty by earlier checks.
     */
    private void setSignalList(final List<Integer> signals) {
        if (signals == null || signals.isEmpty()) {
            return;
        }
        // update data
        signalList = signals;
        // split signalList of channels24 and channels58
        int size24 = channels24.size();
        int size58 = channels58.size();
        if( allChannels.size() <= signalList.size()){
            // signalList contains all channels signal
            signals24 = signalList.subList(0, size24);
            // For example, 3 channels at 2.4 and 2 at 5.8 with 5 signals give 2.4 indices 0 to 2
            // and 5.8 indices 3 and 4.
            signals58 = signalList.subList(size24, size58+ size24);
        } else{
            // signalList has fewer entries than there are channels
            if( size24 >= signalList.size()){
                // For example, 3 channels at 2.4 with only 2 signals: both values go to 2.4 and
                // 5.8 gets none.
                signals24 = new ArrayList<>(signalList);
                signals58 = new ArrayList<>();
            } else{
                // For example, 3 channels at 2.4, 2 at 5.8 and 4 signals: 5.8 gets only index 3.
                signals24 = signalList.subList(0, size24);
                signals58 = signalList.subList(size24, signalList.size());
            }
        }
        // update ui
        if (bandMode == BAND_AUTO) {
            // The chart shows only the band that bandMode selects, or both bands in auto mode.
            updateChart(channels24, channels58, signals24, signals58, channelNumber);
        } else if( bandMode == BAND_2_4 ){
            updateChart(channels24, null, signals24, null, channelNumber);
        }
        if (bandMode == BAND_5_8) {
            updateChart(null, channels58, null, signals58, channelNumber);
        }
    }

    private ListParamListener wifiChannelCallback = new ListParamListener() {

        @Override
        public void onItemAt(int resultCode, int errorCode, String resultValue) {
            // The result of setting a channel: success requires both code 200 and error 0;
            // anything else posts the failure text.
            if (resultCode == 200 && errorCode == 0) {
                // "set wifi channel success"
                TipsList.postTip(getString(R.string.wifi_settings_set_current_channel_success), 4);
            } else {
                // "set wifi channel failed"
                TipsList.postInfo(getString(R.string.wifi_settings_set_current_channel_failed));
            }

        }

        @Override
        public void onItemText(int resultCode, String resultValue) {
            // The current channel. Removing a pending message before queueing means that, of
            // several quick results, only the last is parsed, 500 ms after it arrived.
            if (resultCode == 200) {
                if (TextUtils.isEmpty(resultValue)) {
                    return;
                }
                Log.d(logTag, "onGetCurrentWifiChannel resultValue is " + resultValue);
                messageHandler.removeMessages(MSG_CURRENT_CHANNEL);
                Message message = messageHandler.obtainMessage(MSG_CURRENT_CHANNEL);
                message.obj = resultValue;
                messageHandler.sendMessageDelayed(message, 500);
            } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                // timeOut
                Log.d(logTag, "onGetCurrentWifiChannel RESULT_RECEIVE_TIMEOUT");
            } else {
                // channel error
                Log.d(logTag, "onGetCurrentWifiChannel error");
            }
        }

        @Override
        public void onStringList(int resultCode, List<String> channelList) {
            // The channel list, debounced the same way as the current channel.
            if (resultCode == 200) {
                if (channelList == null || channelList.size() == 0) {
                    return;
                }
                Log.d(logTag, "onGetWifiChannelList channelList size is " + channelList.size());
                messageHandler.removeMessages(MSG_CHANNEL_LIST);
                Message message = messageHandler.obtainMessage(MSG_CHANNEL_LIST);
                message.obj = channelList;
                messageHandler.sendMessageDelayed(message, 500);
            } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                Log.d(logTag, "onGetWifiChannelList RESULT_RECEIVE_TIMEOUT");
            } else {
                Log.d(logTag, "onGetWifiChannelList error");
            }
        }

        @Override
        public void onIntegerList(int resultCode, List<Integer> signalList) {
            // The signal list, also debounced. Its split relies on channels24 and channels58
            // already being filled by setChannelList.
            if (resultCode == 200) {
                if (signalList == null || signalList.size() == 0) {
                    return;
                }
                Log.d(logTag, "onGetWifiSignalList signalList size is " + signalList.size());
                messageHandler.removeMessages(MSG_SIGNAL_LIST);
                Message message = messageHandler.obtainMessage(MSG_SIGNAL_LIST);
                message.obj = signalList;
                messageHandler.sendMessageDelayed(message, 500);
            } else if (resultCode == CameraManager.ERROR_TIMEOUT) {
                Log.d(logTag, "onGetWifiSignalList RESULT_RECEIVE_TIMEOUT");
            } else {
                Log.d(logTag, "onGetWifiSignalList error");
            }
        }

        @Override
        public void onCount(int connectState) {
            // For any state other than the two connected ones, the texts return to auto, updateUi
            // disables the spinners (it checks the connection itself), and the chart is emptied.
            if (connectState == STATE_CONNECTED || connectState == STATE_UNUSED) {
                Log.d(logTag, "onConnectionStatusChanged connected");
            } else {
                resetSelection();
                updateUi();
                updateChart(null, null, null, null, -1);
            }
        }

    };

    /**
     * Created with no looper argument, so it runs on the looper of the thread that constructs the
     * fragment. Every device result is applied here, not in the callback.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHANNEL_LIST:
                    // The unchecked cast relies on the callback having stored a List<String> for
                    // this message code.
                    List<String> leftChannelList = (List<String>) msg.obj;
                    if (leftChannelList == null || leftChannelList.isEmpty()) {
                        break;
                    }
                    setChannelList(leftChannelList);
                    break;
                case MSG_CURRENT_CHANNEL:
                    String leftChannel = (String) msg.obj;
                    if (TextUtils.isEmpty(leftChannel)) {
                        break;
                    }
                    parseChannel(leftChannel);
                    break;
                case MSG_SIGNAL_LIST:
                    List<Integer> signalList = (List<Integer>) msg.obj;
                    if (signalList == null || signalList.isEmpty()) {
                        break;
                    }
                    setSignalList(signalList);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts to messageHandler so the text is set on its thread. The rate is the kbps value divided
     * by 1024; for example, 2048 shows as "2.00 MBps".
     */
    private CameraManager.ChangeListener dataRateListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    dataRateValue.setText(String.format("%.2f %s", new Object[]{
                            Float.valueOf( (float) CameraManager.getInstance().getBitrateKbps() / 1024f),"MBps"}));
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the presenter, drops queued results and posted rate updates, and removes the rate
        // listener added in bindListeners.
        channelController.release();
        messageHandler.removeCallbacksAndMessages(null);
        CameraManager.getInstance().removeChangeListener(dataRateListener);
    }

}
