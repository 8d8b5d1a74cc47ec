/*
 * Walks the user through two or three pages of connection hints and lets them move on once a
 * device is connected. onCreate stores connectFlag for QRcodeActivity, binds views, builds the
 * pages and adds a skip button that finishes. The pager listener sets currentPage through
 * updatePage. Only on the last page does refreshNextButton draw the next button from DeviceHelper
 * and UsbControllerHelper state. A local receiver, live between onResume and onPause, redraws it
 * on six connection actions. The QR scan runs for result with request code 111.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.module.startpage.adapter.ViewPageAdapter;
import com.fentarel.android.module.startpage.util.QrCodeWifiHelper;
import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.module.startpage.util.ToastUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;

import java.util.ArrayList;
import java.util.List;

public class RemoteControlConnectActivity extends BaseActivity implements View.OnClickListener {

    TextView nextButtonText;
    ImageView droneImage;
    ViewPager guidePager;
    TextView hintPageTitle;
    LinearLayout page3ScanLayout;
    LinearLayout page3WifiLayout;
    TextView page3ToWhereText;
    ImageView page3WifiIcon;
    LinearLayout nextLayout;
    /**
     * Mode from the "connectFlag" extra, left at 0 when there are no extras; compared with
     * QrCodeWifiHelper.DEVICE_CONNECT_MODE to choose the page set and click handling.
     */
    int connectFlag = 0;
    /**
     * Index of the selected pager page; refreshNextButton and the next-button click compare it
     * with pageViews.size() - 1 to detect the last page.
     */
    private int currentPage = 0;
    /**
     * Pages in order: page 1, page 2 only in device-connect mode, then page 3; the list size fixes
     * which index counts as last.
     */
    private List<View> pageViews = new ArrayList<>();
    View hintSkip2Indicator;
    View hintSkip3Indicator;
    ImageView hintSkipIcon1;
    ImageView hintSkip2Icon;
    ImageView hintSkip3Icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control_connect);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is missing.
            connectFlag = bundle.getInt("connectFlag");
        }
        // Saved before the scan screen can open, because QRcodeActivity's manual-connect button
        // reads this value.
        PreferenceUtils.saveInt(RemoteControlConnectActivity.this, "enter_qrcode_page_from", connectFlag);

        setupBackButton();
        bindViews();
        // bindViews must run before setupPages, which writes hintPageTitle and the step
        // indicators.
        setupPages();
        showSkipButton(true, new BaseActivity.SkipListener() {
            @Override
            public void onSkip() {
                finish();
            }
        });
    }

    @Override
    protected void initLayout() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws first to catch connection changes that happened while the receiver was
        // unregistered, then listens again.
        refreshNextButton();
        registerConnectionReceiver(getApplication());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; both use the same connectionReceiver instance.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the drone image and the step icons' backgrounds when the screen is destroyed.
        releaseImages();
    }

    private void releaseImages() {
        droneImage.setImageDrawable(null);
        hintSkipIcon1.setBackground(null);
        hintSkip2Icon.setBackground(null);
        hintSkip3Icon.setBackground(null);
    }

    private void bindViews() {
        nextLayout = findViewById(R.id.ll_remote_control_connect_next);
        nextLayout.setOnClickListener(this);
        nextButtonText = findViewById(R.id.tv_remote_control_connect_next);
        droneImage = findViewById(R.id.iv_drone_connect_img);
        hintPageTitle = findViewById(R.id.tv_remote_control_connect_hint_page);
        guidePager = findViewById(R.id.vp_remote_control_connect);
        hintSkipIcon1 = findViewById(R.id.iv_remote_control_connect_hint_skip_1);
        hintSkip2Indicator = findViewById(R.id.view_remote_control_connect_hint_skip_2);
        hintSkip3Indicator = findViewById(R.id.view_remote_control_connect_hint_skip_3);
        hintSkip2Icon = findViewById(R.id.iv_remote_control_connect_hint_skip_2);
        hintSkip3Icon = findViewById(R.id.iv_remote_control_connect_hint_skip_3);
    }

    private void setupPages() {
        // Cleared first so a repeated call does not append the pages twice.
        pageViews.clear();
        View view1 = LayoutInflater.from(this).inflate(R.layout.remote_control_connect_hint_page1, null);
        View view2 = LayoutInflater.from(this).inflate(R.layout.remote_control_connect_hint_page2, null);
        View view3 = LayoutInflater.from(this).inflate(R.layout.remote_control_connect_hint_page3, null);

        // Page 3's two action rows send clicks to onClick; their text and icon are set per mode
        // below.
        page3ScanLayout = (LinearLayout) view3.findViewById(R.id.ll_remote_control_connect_page_3_scan);
        page3WifiLayout = (LinearLayout) view3.findViewById(R.id.ll_remote_control_connect_page_3_to_wifi_setting);
        page3ScanLayout.setOnClickListener(this);
        page3WifiLayout.setOnClickListener(this);

        page3ToWhereText = view3.findViewById(R.id.tv_control_connect_page_3_to_where);
        page3WifiIcon = view3.findViewById(R.id.iv_remote_control_connect_page_3_to_wifi_setting);

        pageViews.add(view1);

        // Device-connect mode gives three pages with step 3 visible. Other modes give two pages
        // with step 3 hidden, so page 3 sits at index 1.
        if(connectFlag == QrCodeWifiHelper.DEVICE_CONNECT_MODE) {
            hintPageTitle.setText(R.string.str_remote_control);

            page3ToWhereText.setText(R.string.str_qr_code_info2);
            page3WifiIcon.setImageResource(R.drawable.drone_signal_img);

            pageViews.add(view2);
            hintSkip3Indicator.setVisibility(View.VISIBLE);
            hintSkip3Icon.setVisibility(View.VISIBLE);
        } else {
            hintPageTitle.setText(R.string.str_mobile_phone);

            page3ToWhereText.setText(R.string.str_remote_control_page3_to_wifi_setting);
            page3WifiIcon.setImageResource(R.drawable.remote_control_connect_img3);

            hintSkip3Indicator.setVisibility(View.GONE);
            hintSkip3Icon.setVisibility(View.GONE);
        }
        pageViews.add(view3);
        guidePager.setAdapter(new ViewPageAdapter(pageViews));
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // updatePage runs first, then the step indicators are recoloured. Example in the
                // two-page mode: swiping to index 1 lights step 2 and is also the last page, so
                // the button shows connection state. Case 2 leaves step 2 untouched, keeping the
                // selected look from case 1.
                updatePage(position);
                switch (position) {
                    case 0:
                        hintSkip2Indicator.setBackgroundResource(R.color.connect_hint_num_unselect);
                        hintSkip2Icon.setBackgroundResource(R.drawable.connect_hint_skip_2_unselect);
                        hintSkip3Indicator.setBackgroundResource(R.color.connect_hint_num_unselect);
                        hintSkip3Icon.setBackgroundResource(R.drawable.connect_hint_skip_3_unselect);
                        break;
                    case 1:
                        hintSkip2Indicator.setBackgroundResource(R.color.drone_connect_btn_click);
                        hintSkip2Icon.setBackgroundResource(R.drawable.connect_hint_skip_2_selected);
                        hintSkip3Indicator.setBackgroundResource(R.color.connect_hint_num_unselect);
                        hintSkip3Icon.setBackgroundResource(R.drawable.connect_hint_skip_3_unselect);
                        break;
                    case 2:
                        hintSkip3Indicator.setBackgroundResource(R.color.drone_connect_btn_click);
                        hintSkip3Icon.setBackgroundResource(R.drawable.connect_hint_skip_3_selected);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void updatePage(int position) {
        currentPage = position;
        // Last page: the button depends on connection state. Any earlier page: always enabled as a
        // plain next button, with the drone image hidden.
        if (position == pageViews.size() - 1) {
            refreshNextButton();
        } else {
            nextLayout.setEnabled(true);
            nextButtonText.setText(R.string.str_wel_next);
            nextButtonText.setTextColor(getResources().getColor(com.luck.picture.lib.R.color.white));
            nextLayout.setBackground(getResources().getDrawable(R.drawable.agree_button_selector));
            droneImage.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshNextButton() {
        // Does nothing unless the last page is showing, although onResume and the receiver call it
        // on any page.
        if (currentPage == pageViews.size() - 1) {
            // Device connected: enabled, with R.drawable.control when a USB controller is also
            // connected and R.drawable.mobile otherwise. USB only: disabled with the USB-connected
            // text. Neither: disabled with the unconnected text.
            if (DeviceHelper.getInstance().isConnected()) {
                nextLayout.setEnabled(true);
                nextButtonText.setText(R.string.str_fentarel_drone_connected);
                nextButtonText.setTextColor(getResources().getColor(com.luck.picture.lib.R.color.white));
                nextLayout.setBackground(getResources().getDrawable(R.drawable.drone_connected_status_button_selector));
                droneImage.setVisibility(View.VISIBLE);
                if(UsbControllerHelper.getInstance().isConnected()){
                    droneImage.setImageResource(R.drawable.control);
                } else {
                    droneImage.setImageResource(R.drawable.mobile);
                }
            } else if (UsbControllerHelper.getInstance().isConnected()) {
                nextLayout.setEnabled(false);
                nextButtonText.setText(R.string.str_fentarel_drone_usb_connected);
                nextButtonText.setTextColor(getResources().getColor(R.color.welcome_btn_click));
                nextLayout.setBackground(getResources().getDrawable(R.drawable.usb_connected_status_button_selector));
                droneImage.setVisibility(View.INVISIBLE);
            } else {
                nextLayout.setEnabled(false);
                nextButtonText.setText(R.string.str_fentarel_drone_unconnected);
                nextButtonText.setTextColor(getResources().getColor(com.luck.picture.lib.R.color.black));
                nextLayout.setBackground(getResources().getDrawable(R.drawable.usb_connected_shape_unclick));
                droneImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any of the six actions registered below triggers a redraw; the action is not used
            // further.
            if ("com.fentarel.android.ACTION_CONNECTED_SYSTEM_WIFI".equals(action)
                    || "com.fentarel.android.ACTION_DISCONNECTED_SYSTEM_WIFI".equals(action)
                    || "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER".equals(action)
                    || "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER".equals(action)
                    || "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE".equals(action)
                    || "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE".equals(action)) {
                refreshNextButton();
            }
        }
    };

    private void registerConnectionReceiver(Context application) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_SYSTEM_WIFI");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_SYSTEM_WIFI");
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");

        LocalBroadcastManager.getInstance(application).registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_remote_control_connect_next:
                // With a device connected on the last page this opens the home page; otherwise it
                // moves one page forward. On the last page without a device the layout is
                // disabled, so no click arrives.
                if (DeviceHelper.getInstance().isConnected() && currentPage == pageViews.size() - 1) {
                    navigateTo(this, HomePageActivity.class);
                } else {
                    guidePager.setCurrentItem(guidePager.getCurrentItem() + 1, true);
                }
                break;
            case R.id.ll_remote_control_connect_page_3_scan:
                // In device-connect mode the scanner opens only with a USB controller connected;
                // other modes open it directly, and its result returns under request code 111.
                if (connectFlag == QrCodeWifiHelper.DEVICE_CONNECT_MODE && !UsbControllerHelper.getInstance().isConnected()) {
                    ToastUtils.getInstance().showToast(RemoteControlConnectActivity.this, getResources().getString(R.string.str_remote_control_connect_insert));
                } else {
                    startActivityForResult(new Intent(RemoteControlConnectActivity.this, QRcodeActivity.class), 111);
                }
                break;
            case R.id.ll_remote_control_connect_page_3_to_wifi_setting:
                // Device-connect mode: connect list with USB connected, toast otherwise. Other
                // modes: home page if a device is already connected, else the system Wi-Fi
                // settings.
                if (connectFlag == QrCodeWifiHelper.DEVICE_CONNECT_MODE) {
                    if (UsbControllerHelper.getInstance().isConnected()) {
                        navigateTo(this, RemoteControlConnectListActivity.class);
                    } else {
                        ToastUtils.getInstance().showToast(RemoteControlConnectActivity.this, getResources().getString(R.string.str_remote_control_connect_insert));
                    }
                } else {
                    if (DeviceHelper.getInstance().isConnected()) {
                        navigateTo(this, HomePageActivity.class);
                    } else {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only scan results that carry extras are handled; result_type 1 passes the decoded text
        // to QrCodeWifiHelper.handleQrCode.
        if (requestCode == 111 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt("result_type") == 1) {
                QrCodeWifiHelper.handleQrCode(RemoteControlConnectActivity.this, bundle.getString("result_string"));
            } else {
                bundle.getInt("result_type");
            }
        }
    }
}
