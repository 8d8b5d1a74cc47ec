/*
 * Lists the camera networks reported by a USB-connected remote controller, binds the controller to
 * one of them with a password, and unbinds the current one. UsbControllerHelper callbacks arrive
 * in remoteListener, which records state and posts codes to MessageHandler, and the handler
 * updates the views on the main thread; bind and unbind replies come back as MSG_BIND_PREPARE and
 * MSG_UNBIND with the outcome in arg1. A bind completes in two steps: onBindResult arms
 * bindPending, then a camera-info report with operate code 0x00 or 0x80 decides success or
 * failure. The listener is attached only between onResume and onPause, and the disconnect receiver
 * only between onStart and onStop. A password is stored per SSID only after a bind with it
 * succeeds, and is offered again next time.
 */
package com.fentarel.android.module.startpage.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fentarel.utils.log.AppLog;
import com.fentarel.android.module.startpage.util.ToastUtils;
import com.fentarel.android.module.startpage.views.PasswordInputDialog;
import com.fentarel.android.module.startpage.adapter.WifiListAdapter;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.entity.WifiInfo;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.droneservice.model.CameraInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RemoteControlConnectListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Row i of the adapter is wifiList.get(i), so item clicks index into this list by adapter
     * position.
     */
    private ArrayList<WifiInfo> wifiList;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private WifiListAdapter wifiAdapter;
    private TextView refreshText, droneNameText, unbindText, titleText;
    /**
     * Set when the warning dialog is confirmed; once set, each successful unbind starts a new
     * scan.
     */
    private boolean unbindRequested;
    /**
     * Serial or SSID of the drone the controller is bound to, null or empty when none; a non-empty
     * value makes the refresh button ask before scanning.
     */
    private String boundDroneName;
    /**
     * While true, camera-list reports are dropped and restartScan shows no loading dialog;
     * confirming the warning dialog sets it back to false.
     */
    private boolean listenerPaused;
    /**
     * True from an accepted bind request until the camera-info report that settles it; camera-info
     * codes count as bind results only while it is set.
     */
    private boolean bindPending;
    private MessageDialog warningDialog;
    private String selectedSsid;
    /**
     * Password typed for the bind in progress, written to preferences only when that bind
     * succeeds.
     */
    private String pendingPassword;
    /**
     * Password stored from an earlier bind for selectedSsid, empty when none; if a bind fails
     * while it is non-empty, the stored copy is blanked.
     */
    private String savedPassword;

    /**
     * Codes for Message.what; 5 to 8 travel only in arg1, as the outcome of an unbind or bind
     * request.
     */
    private final int MSG_WIFI_LIST = 0;
    private final int MSG_UNBIND = 1;
    private final int MSG_BIND_PREPARE = 2;
    private final int MSG_BIND_SUCCESS = 3;
    private final int MSG_BIND_FAILURE = 4;
    private final int MSG_UNBIND_SUCCESS = 5;
    private final int MSG_UNBIND_FAILURE = 6;
    private final int MSG_BIND_REQUEST_OK = 7;
    private final int MSG_BIND_REQUEST_FAILED = 8;
    private final int MSG_SHOW_BOUND = 9;
    private final int MSG_SHOW_UNBOUND = 10;
    /**
     * Built while the activity is constructed, so it handles messages on the main thread, where
     * the views may be touched.
     */
    private MessageHandler messageHandler = new MessageHandler(this);

    // 连接状态监听
    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the disconnect action changes anything: the loading dialog closes and the
            // listener is detached, so no controller callbacks reach this screen until onResume
            // adds it again.
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                    dismissLoadingDialog();
                    UsbControllerHelper.getInstance().removeStatusListener(remoteListener);
                    break;
            }
        }
    };

    private UsbControllerHelper.RemoteControllerListener remoteListener = new UsbControllerHelper.RemoteControllerListener() {

        // Operate code that, in a successful camera-info report while a bind is pending, means the
        // bind succeeded.
        private final int zeroValue = 0x00;

        // Operate code that, in a failed report while a bind is pending, means the bind failed;
        // any other code on failure is ignored.
        private final int errorCode = 0x80;

        @Override
        public void onSerialReceived(String serial) {
            super.onSerialReceived(serial);
            // A non-null serial shows the bound title and name; null switches only the title to
            // unbound and leaves boundDroneName as it was.
            if (serial != null) {
                boundDroneName = serial;
                messageHandler.sendEmptyMessage(MSG_SHOW_BOUND);
            } else {
                messageHandler.sendEmptyMessage(MSG_SHOW_UNBOUND);
            }
        }

        @Override
        public void onCameraInfoReceived(boolean isSuccess, int operateCode, CameraInfo cameraInfo) {
            if (isSuccess) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boundDroneName = cameraInfo.getSsid();
                        if (boundDroneName != null) {
                            droneNameText.setText(boundDroneName);
                        }
                    }
                });
                // Example, with bindPending set: (true, 0x00) posts MSG_BIND_SUCCESS, (false,
                // 0x80) posts MSG_BIND_FAILURE, and (true, 0x80) or (false, 0x00) post nothing.
                if (bindPending) {
                    if (operateCode == zeroValue) {
                        messageHandler.sendEmptyMessage(MSG_BIND_SUCCESS);
                    }
                }
            } else if (bindPending && operateCode == errorCode) {
                messageHandler.sendEmptyMessage(MSG_BIND_FAILURE);
            }
        }

        @Override
        public void onCameraListReceived(List<WifiInfo> list) {
            // A dropped report leaves the current rows and any loading dialog as they are.
            if (listenerPaused) {
                return;
            }
            // The list is cleared and refilled rather than replaced, so the adapter, built on this
            // same instance in initRecyclerView, sees the new items once MSG_WIFI_LIST calls
            // notifyDataSetChanged. The adapter reads the list on the main thread, so it is
            // refilled there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wifiList == null) {
                        wifiList = new ArrayList<>();
                    } else {
                        wifiList.clear();
                    }

                    // A null or empty report leaves the list empty, which MSG_WIFI_LIST shows as
                    // the empty layout.
                    if (list != null && list.size() > 0) {
                        wifiList.addAll(list);
                    }
                    messageHandler.sendEmptyMessage(MSG_WIFI_LIST);
                }
            });
        }

        @Override
        public void onBindResult(boolean isSuccess, String resMsg) {
            // bind command after the response
            super.onBindResult(isSuccess, resMsg);
            // An accepted request only arms bindPending, keeping the loading dialog up until
            // camera info settles the bind; a refused one only shows a toast.
            if (isSuccess) {
                Message msg = Message.obtain();
                msg.what = MSG_BIND_PREPARE;
                msg.arg1 = MSG_BIND_REQUEST_OK;
                messageHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = MSG_BIND_PREPARE;
                msg.arg1 = MSG_BIND_REQUEST_FAILED;
                messageHandler.sendMessage(msg);
            }
        }

        @Override
        public void onUnbindResult(boolean isSuccess) {
            super.onUnbindResult(isSuccess);
            // The outcome goes in arg1, so a single handler case closes the loading dialog for
            // both results.
            if (isSuccess) {
                Message msg = Message.obtain();
                msg.what = MSG_UNBIND;
                msg.arg1 = MSG_UNBIND_SUCCESS;
                messageHandler.sendMessage(msg);
            } else {
                Message msg = Message.obtain();
                msg.what = MSG_UNBIND;
                msg.arg1 = MSG_UNBIND_FAILURE;
                messageHandler.sendMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control_connect_list);
        setupBackButton();
        // Created before initViews because initRecyclerView hands this same instance to the
        // adapter.
        wifiList = new ArrayList<>();
        initViews();
    }

    private void initViews() {
        refreshText = (TextView) findViewById(R.id.tv_remote_control_list_connect_refresh);
        refreshText.setOnClickListener(this);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_drone_connect_list_empty);
        droneNameText = (TextView) findViewById(R.id.tv_remote_control_list_connect_drone_name);
        unbindText = (TextView) findViewById(R.id.tv_remote_control_list_connect_unbind);
        titleText = (TextView) findViewById(R.id.tv_remote_control_list_connect_title);
        unbindText.setOnClickListener(this);
        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_drone_connect_refresh_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        wifiAdapter = new WifiListAdapter(this, wifiList);
        recyclerView.setAdapter(wifiAdapter);
        wifiAdapter.setOnItemClickListener(new WifiListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Rows with an empty SSID do not open the password dialog.
                if (wifiList == null || TextUtils.isEmpty(wifiList.get(position).getSSID())) {
                    return;
                }
                selectedSsid = wifiList.get(position).getSSID();
                PasswordInputDialog dialog = new PasswordInputDialog(RemoteControlConnectListActivity.this, selectedSsid);
                dialog.show();
                // Stored passwords are keyed by "camera_ssid" plus the SSID, e.g. SSID Drone1
                // gives key camera_ssidDrone1; a stored value prefills the dialog.
                savedPassword = PreferenceUtils.getString("camera_ssid" + selectedSsid, "");
                if (!TextUtils.isEmpty(savedPassword)) {
                    dialog.setPasswordText(savedPassword);
                }

                dialog.setListener(new PasswordInputDialog.OnPasswordInputListener() {
                    @Override
                    public void onConfirm(String password) {
                        AppLog.logError("password :******");

                        // Held until MSG_BIND_SUCCESS so that only a password that bound is saved.
                        pendingPassword = password;
                        dialog.dismiss();
                        showLoadingDialog(getResources().getString(R.string.settings_rocker_mode_binding));
                        // The reply comes back through onBindResult and later
                        // onCameraInfoReceived, which decide when the loading dialog closes.
                        UsbControllerHelper.getInstance().bindCamera(wifiList.get(position).getSSID(), password);
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        // Paired with the unregister in onStop, so disconnects are seen only while the activity is
        // started.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The remembered name is shown only when both device and controller report a connection
        // and the controller has a camera SSID.
        if (DeviceHelper.getInstance().isConnected()
                && UsbControllerHelper.getInstance().isConnected()
                && !TextUtils.isEmpty(UsbControllerHelper.getInstance().getCameraSsid())) {
            droneNameText.setText(boundDroneName);
        }
        // The reply reaches onSerialReceived, which sets the bound or unbound title.
        UsbControllerHelper.getInstance().requestCameraSerial();
        UsbControllerHelper.getInstance().addStatusListener(remoteListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_remote_control_list_connect_refresh:
                // With a drone bound, scanning goes through the warning dialog, whose confirm
                // unbinds first and rescans once the unbind succeeds.
                if (!TextUtils.isEmpty(boundDroneName)) {
                    warningDialog = new MessageDialog(this);
                    warningDialog.setTitleText(R.string.settings_rc_warning_title);
                    warningDialog.setNegativeButton(getResources().getString(R.string.app_cancel), v -> onCancelUnbindClick(v));
                    warningDialog.setPositiveButton(getResources().getString(R.string.settings_rc_app_sure), v -> onConfirmUnbindClick(v));
                    warningDialog.show();
                } else {
                    restartScan();
                }
                break;
            case R.id.tv_remote_control_list_connect_unbind:
                // An empty name view means nothing is bound. This path does not set
                // unbindRequested, so a successful unbind here rescans only if the warning dialog
                // was confirmed earlier.
                if (droneNameText.getText().toString().isEmpty()) {
                    break;
                }
                showLoadingDialog(getResources().getString(R.string.str_remote_control_list_connect_unbind));
                UsbControllerHelper.getInstance().unbindCamera();
                break;
        }
    }

    private void onCancelUnbindClick(View v) {
        warningDialog.close();
        warningDialog = null;
    }

    private void onConfirmUnbindClick(View v) {
        // The dialog closes at once; MSG_UNBIND reports the result later and, with unbindRequested
        // now true, restarts the scan on success.
        UsbControllerHelper.getInstance().unbindCamera();
        listenerPaused = false;
        unbindRequested = true;
        warningDialog.close();
        warningDialog = null;
    }

    private void restartScan() {
        if (!listenerPaused) {
            showLoadingDialog(getResources().getString(R.string.str_remote_control_list_connect_refresh));
        }
        // The empty layout stays visible until MSG_WIFI_LIST brings rows to show.
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        UsbControllerHelper.getInstance().requestCameraList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with addStatusListener in onResume, so controller callbacks stop while the
        // activity is paused.
        UsbControllerHelper.getInstance().removeStatusListener(remoteListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
    }

    @Override
    protected void initLayout() {
        MyApplication.getInstance().addActivity(this);
    }

    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        private WeakReference<RemoteControlConnectListActivity> activityRef;

        private MessageHandler(RemoteControlConnectListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The weak reference only gates handling: once the activity is gone, messages are
            // dropped.
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WIFI_LIST:
                    // Every list report closes any loading dialog, then shows the rows when there
                    // is at least one and the empty layout otherwise.
                    dismissLoadingDialog();
                    if (wifiList != null && wifiList.size() > 0) {
                        emptyLayout.setVisibility(View.GONE);
                        wifiAdapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    break;

                case MSG_UNBIND:
                    dismissLoadingDialog();
                    if (msg.arg1 == MSG_UNBIND_SUCCESS) {
                        ToastUtils.getInstance().showToast(getApplicationContext(), getResources().getString(R.string.settings_rc_unbind_successful));
                        // Clearing the name, title and boundDroneName makes the next refresh scan
                        // without the warning dialog.
                        droneNameText.setText("");
                        titleText.setText(R.string.settings_rc_controller_unbind);
                        boundDroneName = null;
                        if (unbindRequested) {
                            restartScan();
                        }
                    } else if (msg.arg1 == MSG_UNBIND_FAILURE) {
                        ToastUtils.getInstance().showToast(getApplicationContext(), getResources().getString(R.string.settings_rc_unbind_failure));
                    }
                    break;

                case MSG_BIND_PREPARE:
                    if (msg.arg1 == MSG_BIND_REQUEST_OK) {
                        bindPending = true;
                    } else if (msg.arg1 == MSG_BIND_REQUEST_FAILED) {
                        ToastUtils.getInstance().showToast(getApplicationContext(), getResources().getString(R.string.settings_rc_bind_failure));
                    }
                    break;
                case MSG_BIND_SUCCESS:
                    // The password is stored under "camera_ssid" plus the SSID picked in the list,
                    // then the screen moves to the home page.
                    PreferenceUtils.putString("camera_ssid" + selectedSsid, pendingPassword);
                    ToastUtils.getInstance().showToast(getApplicationContext(), boundDroneName + getResources().getString(R.string.settings_rc_bind_successful));
                    dismissLoadingDialog();
                    bindPending = false;
                    navigateTo(RemoteControlConnectListActivity.this, HomePageActivity.class);
                    break;
                case MSG_BIND_FAILURE:
                    // With a stored password in play, the failure blanks that stored value, so the
                    // next dialog for this SSID opens empty, and the expired-password toast is
                    // shown.
                    if (!TextUtils.isEmpty(savedPassword)) {
                        PreferenceUtils.putString("camera_ssid" + selectedSsid, "");
                        ToastUtils.getInstance().showToast(getApplicationContext(), getResources().getString(R.string.drone_pwd_has_expired));
                    } else {
                        ToastUtils.getInstance().showToast(getApplicationContext(), getResources().getString(R.string.settings_rc_bind_failure));
                    }

                    dismissLoadingDialog();
                    bindPending = false;
                    break;
                case MSG_SHOW_UNBOUND:
                    titleText.setText(R.string.settings_rc_controller_unbind);
                    break;

                case MSG_SHOW_BOUND:
                    dismissLoadingDialog();
                    titleText.setText(R.string.settings_rc_controller_bind);
                    droneNameText.setText(boundDroneName);
                    break;
            }
        }
    }
}
