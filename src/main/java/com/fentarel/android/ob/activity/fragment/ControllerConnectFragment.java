/*
 * Manages binding between the USB remote controller and a drone camera reached over Wi-Fi: it
 * lists the cameras the controller finds, collects a password, binds, and supports unbinding and
 * searching again. onResume registers a local broadcast receiver and a RemoteControllerListener
 * and asks the controller for camera info; onPause removes both. Listener callbacks update shared
 * fields (droneSerial, signalLevel, bindPending, bindingDone) and send message codes to
 * MessageHandler, which switches the screen between searching, camera list, bound and unbound
 * layouts. A password that leads to a successful bind is stored in preferences under "camera_ssid"
 * plus the SSID, and is offered again on the next pick.
 */
package com.fentarel.android.ob.activity.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.adapter.WifiListAdapter;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.entity.WifiInfo;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.SignalLevels;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.PasswordDialog;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.droneservice.model.CameraInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ControllerConnectFragment extends BaseFragment {

    private TextView connectedText;  //已连接文本
    private TextView unbindText;  //解绑文本
    private ImageView successIcon;  //状态图标
    private TextView serialNumText;  //无人机序列号
    private TextView repeatSearchText;  //重新搜索文本
    private TextView noBindText;  //无绑定无人机文本
    private ImageView unbindIcon;  //解绑图标
    private ImageView droneStateIcon;  //无人机状态图标
    private ImageView signalIcon;  //信号格数图标
    private ImageView searchIcon;  //搜索图标
    private RelativeLayout repeatSearchLayout;  //重新搜索布局
    private TextView animNoteText;  //动画提示文本
    private ImageView searchAnimView;   //搜索动画图标
    private RelativeLayout searchLayout;   //动画布局
    private TextView noDroneText;  //未搜索到无人机文本
    private ListView wifiListView;  //WiFi ListView
    private RelativeLayout unbindLayout; //解绑布局

    private WifiListAdapter wifiAdapter;
    /**
     * Message codes for MessageHandler. handleMessage tests msg.what against them in one if/else
     * chain, and any value it does not match falls to the last branch, which shows the no-drone
     * text.
     */
    private final int msgBindFailed = 9;  //绑定失败
    private final int msgBindSuccess = 8;  //绑定成功
    private final int msgUnknownCode = 10;
    private final int msgSearchDone = 1;
    private final int msgDevicesFound = 2;  //搜索到设备
    private final int msgSearching = 3;
    private final int msgConnected = 4;  //已连接
    private final int msgNoDevice = 5;  //无连接设备
    private final int msgBindTimeout = 6;
    private final int msgSearchError = 8;
    /**
     * This is the same list instance the adapter holds. Callers clear it before each new search,
     * and the handler thread appends results to it.
     */
    private List<WifiInfo> wifiList = new ArrayList<>();
    private MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Set when a serial arrives, so onCameraListReceived ignores further lists while bound;
     * msgSearchDone resets it after an unbind.
     */
    private boolean bindingDone = false;   //是否完成绑定
    private int signalLevel;  //信号强度
    /**
     * Set by retrySearch, so a successful unbind goes straight on to request a fresh camera list.
     */
    private boolean searchRequested = false;  //重新搜索
    /**
     * "none" marks that no camera is bound. updateConnectionStatus and the re-search click treat
     * it the same as null or empty.
     */
    private String droneSerial;  //无人机序列号
    private PasswordDialog passwordDialog;  //密码输入对话框
    private String selectedSsid;  //选择的wifi ssid
    private String enteredPassword;  //输入的密码
    /**
     * Read from preferences when a list item is clicked; a later bind failure uses it to decide
     * between the expired-password and plain-failure toasts.
     */
    private String savedPassword;  //本地的密码
    private AnimationDrawable searchAnim;  //搜索动画
    /**
     * True between a bind result and the next camera-info reply. Camera-info callbacks turn into
     * success or failure messages only while it is set.
     */
    private boolean bindPending;  //绑定中标志

    public static ControllerConnectFragment newInstance() {
        ControllerConnectFragment fragment = new ControllerConnectFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_controller_connect);
    }

    @Override
    protected void initViews() {
        connectedText = (TextView) findView(R.id.tv_drone_connected);
        unbindText = (TextView) findView(R.id.tv_unbind_drone);
        successIcon = (ImageView) findView(R.id.iv_icon_success);
        serialNumText = (TextView) findView(R.id.tv_drone_serial_num);
        repeatSearchText = (TextView) findView(R.id.tv_repeat_search);
        noBindText = (TextView) findView(R.id.tv_no_bind_drone);
        unbindIcon = (ImageView) findView(R.id.iv_unbind_icon_normal);
        droneStateIcon = (ImageView) findView(R.id.iv_drone_state_icon);
        signalIcon = (ImageView) findView(R.id.iv_drone_single_rank);
        searchIcon = (ImageView) findView(R.id.iv_search_icon);
        repeatSearchLayout = (RelativeLayout) findView(R.id.rl_repeat_search);
        animNoteText = (TextView) findView(R.id.tv_anim_text_note);
        searchAnimView = (ImageView) findView(R.id.iv_search_anim);
        searchLayout = (RelativeLayout) findView(R.id.rl_search_view);
        noDroneText = (TextView) findView(R.id.tv_no_drone_single);
        wifiListView = (ListView) findView(R.id.lv_drone_serial_number);
        unbindLayout = (RelativeLayout) findView(R.id.rl_to_unbind);
        repeatSearchText.setEnabled(false);
        initAnimation();
        // The adapter wraps wifiList itself, so items appended later reach it; it is attached to
        // the ListView only when the handler reports devices found.
        wifiAdapter = new WifiListAdapter(getContext(), wifiList);
    }

    private void initAnimation(){
        // The animation starts at once, so the search layout looks busy until the first result
        // stops it.
        searchAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.search_anim);
        searchAnimView.setBackground(searchAnim);
        if (searchAnim != null && !searchAnim.isRunning()) {
            searchAnim.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the status text right away, because broadcasts sent while paused were not
        // received.
        updateConnectionStatus();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        filter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        filter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        // Registered here and unregistered in onPause, so each resume is matched by exactly one
        // unregister.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectionReceiver, filter);
        // The reply to this request reaches droneListener.onCameraInfoReceived, which stores the
        // serial and signal level.
        UsbControllerHelper.getInstance().requestCameraInfo();
        UsbControllerHelper.getInstance().addStatusListener(droneListener);
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no action are ignored; each of the four registered actions triggers the
            // same status refresh.
            String action = intent.getAction();
            if (null == action) {
                return;
            }

            if (action.equals("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE")
                    || action.equals("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE")
                    || action.equals("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER")
                    || action.equals("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER")) {
                updateConnectionStatus();
            }
        }
    };

    /**
     * A connected drone link wins first. Otherwise, a connected controller with a serial such as
     * "ABC" shows the bound text, while a serial of "none" or empty, or no controller at all,
     * shows the unbound text.
     */
    private void updateConnectionStatus() {
        if (DeviceHelper.getInstance().isConnected()) {
            connectedText.setText(R.string.wifi_status_connected);
        } else {
            if (UsbControllerHelper.getInstance().isConnected()) {
                if (!TextUtils.isEmpty(droneSerial) && !TextUtils.equals(droneSerial, "none")) {
                    connectedText.setText(R.string.settings_rc_controller_bind);
                } else {
                    connectedText.setText(R.string.settings_rc_controller_unbind);
                }
            } else {
                connectedText.setText(R.string.settings_rc_controller_unbind);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(connectionReceiver);
        UsbControllerHelper.getInstance().removeStatusListener(droneListener);
    }

    @Override
    protected void bindListeners() {
        findView(R.id.iv_controller_back).setOnClickListener(this);
        findView(R.id.tv_settings_rc_back_icon).setOnClickListener(this);
        wifiListView.setOnItemClickListener(this);
        repeatSearchLayout.setOnClickListener(this);
        unbindLayout.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // A new dialog is made on each click, and the field is overwritten so the button lambdas
        // act on this one.
        passwordDialog = new PasswordDialog(getActivity());
        passwordDialog.setSsid(wifiList.get(position).getSSID());
        selectedSsid = wifiList.get(position).getSSID();
        // For SSID "Cam1" the key is "camera_ssid" + "Cam1"; the empty default means no prefill
        // when nothing was stored.
        savedPassword = PreferenceUtils.getString("camera_ssid"+selectedSsid,"");
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordDialog.setPassword(savedPassword);
        }
        passwordDialog.setNegativeButton(getResources().getString(R.string.app_cancel), v -> cancelPasswordDialog(v));
        passwordDialog.setPositiveButton(getResources().getString(R.string.app_connect), v -> confirmPassword(v));
        passwordDialog.show();
    }

    private void cancelPasswordDialog(View v) {
        passwordDialog.dismiss();
        passwordDialog = null;
    }

    private void confirmPassword(View v){
        enteredPassword = passwordDialog.getPassword();
        // Accepts 8 to 10 characters inclusive. A 7- or 11-character entry shows the mismatch
        // toast and leaves the dialog open.
        if (!TextUtils.isEmpty(enteredPassword) && enteredPassword.length() >= 8 && enteredPassword.length() <= 10) {
            passwordDialog.dismiss();
            if (searchAnim != null && !searchAnim.isRunning()) {
                searchAnim.start();
            }
            wifiListView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            animNoteText.setText(R.string.settings_rocker_mode_binding);
            // The outcome arrives in two steps: onBindResult marks the bind pending, and
            // onCameraInfoReceived then reports success or timeout.
            UsbControllerHelper.getInstance().bindCamera(selectedSsid, enteredPassword);
        }else{
            showToast(R.string.settings_rc_bind_pwd_not_match);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_settings_rc_back_icon) {
            if (getActivity() != null) {
                // 关闭设置页面时，重置设置页标签序号为1
                PreferenceUtils.putInt("setting tab num",1);
                ((HomePageActivity) getActivity()).closeSettingsFragment();
            }
        } else if (v.getId() == R.id.iv_controller_back) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
            if (getActivity() != null) {
                ((HomePageActivity) getActivity()).refreshSystemSettings();
            }
        }else if (v.getId() == R.id.rl_to_unbind) {
            // Unbinding is sent whenever no drone link is connected, or when the link reports
            // flight mode 1; otherwise only a tip is posted.
            if (!(DeviceHelper.getInstance().isConnected() && DeviceHelper.getInstance().getFlightMode() != 1)) {
                UsbControllerHelper.getInstance().unbindCamera();
            } else{
                TipsList.postInfo(getResources().getString(R.string.drone_mode_flying_bind));
            }
        }else if (v.getId() == R.id.rl_repeat_search){
            // A bound serial takes the confirmation path, which unbinds before searching. Without
            // one, the search starts immediately.
            if (!TextUtils.isEmpty(droneSerial) && !TextUtils.equals(droneSerial,"none")) {
                if ((DeviceHelper.getInstance().isConnected() && DeviceHelper.getInstance().getFlightMode() != 1)) {
                    TipsList.postInfo(getResources().getString(R.string.drone_mode_flying_repeat_search));
                } else {
                    // Sets the title and both buttons on tipsDialog; confirming runs retrySearch
                    // and cancelling runs dismissTipsDialog.
                    tipsDialog = new MessageDialog(getContext());
                    tipsDialog.setTitle(R.string.settings_rc_warning_title);
                    tipsDialog.setNegativeButton(getResources().getString(R.string.app_cancel), v1 -> dismissTipsDialog(v1));
                    tipsDialog.setPositiveButton(getResources().getString(R.string.settings_rc_app_sure), v1 -> retrySearch(v1));
                }
            }else{
                // The adapter is pointed at the emptied list before the new request, so results
                // fill a clean list.
                wifiList.clear();
                searchLayout.setVisibility(View.VISIBLE);
                animNoteText.setText(R.string.settings_rc_drone_searching);
                noDroneText.setVisibility(View.GONE);
                if (searchAnim != null && !searchAnim.isRunning()) {
                    searchAnim.start();
                }
                wifiAdapter.setWifiList(wifiList);
                UsbControllerHelper.getInstance().requestCameraList();
            }
        }
    }

    private MessageDialog tipsDialog;
    private void dismissTipsDialog(View v){
        if (tipsDialog != null) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }
    }

    /**
     * searchRequested is set before unbindCamera, so when onUnbindResult reports success,
     * msgSearchDone issues the camera list request. If the unbind fails, the flag stays set and a
     * failure toast is shown.
     */
    private void retrySearch(View v){
        wifiList.clear();
        searchLayout.setVisibility(View.VISIBLE);
        animNoteText.setText(R.string.settings_rc_drone_searching);
        searchRequested = true;
        UsbControllerHelper.getInstance().unbindCamera();
        if (tipsDialog != null) {
            tipsDialog.dismiss();
            tipsDialog = null;
        }
    }

    /**
     * Guarded by isAdded() because getResources() on a detached fragment throws
     * IllegalStateException.
     */
    private void showBoundState(){
        if (isAdded()) {
            noBindText.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            unbindIcon.setImageResource(R.drawable.unbind_normal);
            unbindText.setTextColor(getResources().getColor(R.color.white));
            successIcon.setVisibility(View.VISIBLE);
            serialNumText.setVisibility(View.VISIBLE);
            droneStateIcon.setVisibility(View.VISIBLE);
            signalIcon.setVisibility(View.VISIBLE);
            serialNumText.setText(droneSerial);
            wifiListView.setVisibility(View.GONE);
            // Bucket 1 shows the five-bar image and so on down to bucket 6, which shows the empty
            // one; any other bucket keeps the previous image.
            switch (SignalLevels.getSignalLevel(signalLevel)) {
                case 1:
                    signalIcon.setImageResource(R.drawable.signal_strength_five);
                    break;
                case 2:
                    signalIcon.setImageResource(R.drawable.signal_strength_four);
                    break;
                case 3:
                    signalIcon.setImageResource(R.drawable.signal_strength_three);
                    break;
                case 4:
                    signalIcon.setImageResource(R.drawable.signal_strength_two);
                    break;
                case 5:
                    signalIcon.setImageResource(R.drawable.signal_strength_one);
                    break;
                case 6:
                    signalIcon.setImageResource(R.drawable.signal_strength_null);
                    break;
            }
        }
    }

    /**
     * Leaves searchLayout and the list untouched, so a search started with it stays visible.
     */
    private void showUnboundState(){
        if (isAdded()) {
            noBindText.setVisibility(View.VISIBLE);
            unbindIcon.setImageResource(R.drawable.unbind_gary);
            unbindText.setTextColor(getResources().getColor(R.color.app_tips_color));
            successIcon.setVisibility(View.GONE);
            serialNumText.setVisibility(View.GONE);
            droneStateIcon.setVisibility(View.GONE);
            signalIcon.setVisibility(View.GONE);
            noDroneText.setVisibility(View.GONE);
        }
    }

    private UsbControllerHelper.RemoteControllerListener droneListener = new UsbControllerHelper.RemoteControllerListener() {

        // Compared with the code passed to onCameraInfoReceived: 0 with a successful reply
        // completes a pending bind, and 128 with a failed reply fails it.
        private final int successCode = 0;
        private final int timeoutCode = 128;

        @Override
        public void onSerialReceived(String serial) {
            super.onSerialReceived(serial);
            // A null serial records "none" and sends msgNoDevice, whose handler shows the unbound
            // layout and requests a camera list on its own.
            if (null != serial) {
                repeatSearchLayout.setEnabled(true);
                droneSerial = serial;
                messageHandler.sendEmptyMessage(msgConnected);
            }else{
                messageHandler.sendEmptyMessage(msgNoDevice);
                droneSerial = "none";
            }
        }

        @Override
        public void onCameraListReceived(List<WifiInfo> list) {
            super.onCameraListReceived(list);

            // Message 7 is handled in the same branch as msgBindTimeout: the animation stops and
            // the no-drone text is shown.
            if (!UsbControllerHelper.getInstance().isConnected()) {
                // 遥控器未连接
                messageHandler.sendEmptyMessage(7);
                return;
            }

            // Once bound, later lists are dropped so the bound layout is not replaced by a list.
            if (bindingDone) {
                return;
            }

            if (null == list) {
                return;
            }

            // An empty list ends the search with the no-drone text. A non-empty one is appended on
            // the main thread, where the list view reads it, so callers clear wifiList before each
            // new search.
            if (list.size() == 0) {
                // An empty list ends the search with the no-drone text.
                messageHandler.sendEmptyMessage(msgBindTimeout);
            } else {
                messageHandler.post(() -> {
                    wifiList.addAll(list);
                    messageHandler.sendEmptyMessage(msgDevicesFound);
                });
            }
        }

        @Override
        public void onBindResult(boolean success, String result) {
            super.onBindResult(success, result);
            // Both arguments are ignored; this only marks the bind as pending, and the result is
            // decided by the next camera-info reply.
            messageHandler.sendEmptyMessage(msgSearching);
        }

        @Override
        public void onUnbindResult(boolean result) {
            super.onUnbindResult(result);
            if (result) {
                messageHandler.sendEmptyMessage(msgSearchDone);
                // Setting "none" makes the next re-search click take the direct search path rather
                // than the confirmation dialog.
                droneSerial = "none";
            }else{
                // The toast is issued straight from the callback, not through the handler.
                showToast(R.string.settings_rc_unbind_failure);
            }
        }

        @Override
        public void onCameraInfoReceived(boolean success, int code, CameraInfo info) {
            super.onCameraInfoReceived(success, code, info);
            if (success && null != info) {
                // 从无人机信息中取出序列号与信号强度
                droneSerial = info.getSsid();
                signalLevel = info.getLevel();
                if (bindPending && code == successCode) {
                    messageHandler.sendEmptyMessage(msgBindSuccess);
                }
            } else {
                if (bindPending && code == timeoutCode) {
                    messageHandler.sendEmptyMessage(msgBindFailed);
                }
            }

        }
    };

    /**
     * Turns message codes into view changes, acting only while the weakly referenced fragment
     * exists and is added.
     */
    @SuppressLint("HandlerLeak") private class MessageHandler extends Handler {
        private WeakReference<ControllerConnectFragment> activityRef;

        MessageHandler(ControllerConnectFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ControllerConnectFragment fragment = activityRef.get();
            if (fragment != null && isAdded()) {
                if (msg.what == msgDevicesFound) {
                    //绑定管理页面
                    if (wifiList.size() > 0) {
                        if (searchAnim != null && searchAnim.isRunning()) {
                            searchAnim.stop();
                        }
                        searchLayout.setVisibility(View.GONE);
                        animNoteText.setText(R.string.settings_rc_drone_searching);
                        noDroneText.setVisibility(View.GONE);
                        wifiListView.setVisibility(View.VISIBLE);
                        wifiListView.setAdapter(wifiAdapter);
                    } else {
                        searchLayout.setVisibility(View.GONE);
                        noDroneText.setVisibility(View.VISIBLE);
                    }
                } else if (msg.what == msgSearching) {
                    // Only raises bindPending, so the next camera-info code can be read as a bind
                    // outcome.
                    bindPending = true;
                }else if (msg.what == msgSearchDone) {
                    // Clearing bindingDone lets onCameraListReceived accept lists again after the
                    // unbind.
                    bindingDone = false;
                    if (searchAnim != null && !searchAnim.isRunning()) {
                        searchAnim.start();
                    }
                    showUnboundState();
                    connectedText.setText(R.string.settings_rc_controller_unbind);
                    unbindLayout.setEnabled(false);
                    //解绑后搜索设备
                    if (searchRequested) {
                        searchRequested = false;
                        UsbControllerHelper.getInstance().requestCameraList();
                    }
                }else if (msg.what == msgBindSuccess) {
                    if (searchAnim != null && searchAnim.isRunning()) {
                        searchAnim.stop();
                    }
                    // The password is stored only after a successful bind, so the next click on
                    // this SSID prefills it.
                    PreferenceUtils.putString("camera_ssid" + selectedSsid, enteredPassword);
                    bindPending = false;
                    showBoundState();
                    updateConnectionStatus();
                    unbindLayout.setEnabled(true);
                } else if (msg.what == msgBindFailed) {
                    if (searchAnim != null && searchAnim.isRunning()) {
                        searchAnim.stop();
                    }
                    searchLayout.setVisibility(View.GONE);
                    wifiListView.setVisibility(View.VISIBLE);
                    unbindLayout.setEnabled(true);
                    bindPending = false;
                    // If the attempt used a stored password, that entry is blanked and the expired
                    // toast shown; for example, a stored "12345678" that fails is removed.
                    if (!TextUtils.isEmpty(savedPassword)){
                        PreferenceUtils.putString("camera_ssid"+selectedSsid,"");
                        showToast(R.string.drone_pwd_has_expired);
                    } else {
                        showToast(R.string.settings_rc_bind_failure);
                    }
                } else if (msg.what == msgConnected) {
                    // Shows the serial and signal from the last camera info, then picks the
                    // drone-connected or bound text from the live drone link.
                    showBoundState();

                    if (DeviceHelper.getInstance().isConnected()) {
                        connectedText.setText(R.string.wifi_status_connected);
                    } else {
                        connectedText.setText(R.string.settings_rc_controller_bind);
                    }
                    bindingDone = true;
                }else if (msg.what == msgNoDevice) {
                    showUnboundState();
                    // With no bound camera, a list request starts automatically, so the unbound
                    // screen fills with candidates.
                    UsbControllerHelper.getInstance().requestCameraList();

                } else if (msg.what == msgBindTimeout || msg.what == 7) {
                    if (searchAnim != null && searchAnim.isRunning()) {
                        searchAnim.stop();
                    }
                    searchLayout.setVisibility(View.GONE);
                    noDroneText.setVisibility(View.VISIBLE);
                } else {
                    searchLayout.setVisibility(View.GONE);
                    noDroneText.setVisibility(View.VISIBLE);
                }
                // Runs after every branch, so each handled message resets the search icon and the
                // re-search text colour.
                searchIcon.setImageResource(R.drawable.drone_search);
                repeatSearchText.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Only calls super; the receiver and listener are removed in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
