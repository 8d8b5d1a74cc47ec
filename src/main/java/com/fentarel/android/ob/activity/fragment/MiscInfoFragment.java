/*
 * Factory settings page showing the radio signal strength and the name of the latest log file on
 * the device. Each onStart requests the log list and registers a local receiver for radio status
 * broadcasts, and onStop unregisters it. The refresh button repeats the log query. On a 200 reply,
 * the handler builds a file name from the last log index and its timestamp, shows it, and then
 * dispatches a log-transfer-end request without a result message.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.sdk.command.LogStateResponse;
import com.fentarel.android.sdk.command.LogTransferEndRequest;
import com.fentarel.android.sdk.net.RequestRouter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MiscInfoFragment extends BaseFragment implements View.OnClickListener {

    private ImageView backButton;
    private ImageView closeButton;
    private TextView wifiRssiText;
    private TextView logFileText;
    private Button refreshButton;

    /**
     * Kept in a field because the handler reads the reply from the request object after dispatch.
     * Each query replaces it, so a reply is read from the latest request.
     */
    private LogStateResponse logListRequest;
    /**
     * A compile-time constant, which lets it serve as a case label in the handler.
     */
    private final int logListWhat = 1;

    private BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the radio status action is registered in registerRssiReceiver, so that is the
            // only case.
            switch (intent.getAction()) {
                case "com.fentarel.android.action.MAVLINK_MSG_ID_RADIO_STATUS":
                    // When the extra is missing, the default 6 is shown. The value is appended
                    // directly to the label, so 42 appears as the label followed by "42".
                    short rssi = intent.getShortExtra("drone_data_signal_strength_rssi",
                            (short) 6);
                    String text = MiscInfoFragment.this.context.getResources().getString(R.string.factory_settings_wifi_rssi)
                            + rssi;
                    wifiRssiText.setText(text);
                    break;
            }
        }
    };

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_factory_settings_misc_info);
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) findView(R.id.back_button);
        closeButton = (ImageView) findView(R.id.close_button);
        wifiRssiText = (TextView) findView(R.id.tv_wifi_rssi);
        logFileText = (TextView) findView(R.id.tv_log_file);
        refreshButton = (Button) findView(R.id.btn_refresh_log_file);
    }

    /**
     * The log query and the receiver both run on every start. The receiver is unregistered in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        requestLogList();
        registerRssiReceiver();
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors onStart, where registration comes after
        // super.onStart.
        unregisterRssiReceiver();
        super.onStop();
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.close_button:
                if (getActivity() != null) {
                    ((HomePageActivity) getActivity()).closeSettingsFragment();
                }
                break;
            case R.id.btn_refresh_log_file:
                requestLogList();
                break;
        }
    }

    private void requestLogList() {
        logListRequest = new LogStateResponse();
        // The message carries logListWhat, so the reply lands in the matching case of
        // resultHandler.
        RequestRouter.dispatch(context, logListRequest,
                resultHandler.obtainMessage(logListWhat));
    }

    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int code = msg.getData().getInt("resultCode");
            switch (msg.what) {
                case logListWhat:
                    if (code == 200) {
                        // The last value is multiplied by 1000L, which turns seconds into
                        // milliseconds in long arithmetic. For example, 1000000 becomes 1000000000
                        // ms.
                        int index = logListRequest.getLastCode();
                        long utcMs = logListRequest.getLastValue() * 1000L;
                        Log.d("dumplog", "mMavLogListReq last id " + index);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                        // The time is formatted in the device's default time zone.
                        sdf.setTimeZone(TimeZone.getDefault());
                        String utcDate = sdf.format(new Date(utcMs));
                        Log.d("dumplog", "mMavLogListReq last utc " + utcMs + " => " + utcDate);
                        // Any formatted date containing "2000" anywhere in the string is shown as
                        // UnknownDate instead.
                        if (utcDate.contains("2000")) {
                            utcDate = "UnknownDate";
                        }
                        // For index 12 with that placeholder, the text is the label followed by
                        // "log_12_UnknownDate.ulg".
                        String text = context.getResources().getString(R.string.factory_settings_log_file)
                                + "log_" + index + "_" + utcDate + ".ulg";
                        logFileText.setText(text);
                        // The transfer-end request is sent only after a successful reply, and
                        // passing null means no result message comes back.
                        RequestRouter.dispatch(context, new LogTransferEndRequest(), null);
                    }
                    break;
            }
        }
    };

    private void registerRssiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_RADIO_STATUS");
        LocalBroadcastManager.getInstance(context).registerReceiver(rssiReceiver, filter);
    }

    private void unregisterRssiReceiver() {
        if (rssiReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(rssiReceiver);
        }
    }
}
