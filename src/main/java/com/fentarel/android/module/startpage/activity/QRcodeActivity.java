/*
 * Hosts a QR scanner fragment and returns its outcome to the caller, or lets the user connect by
 * hand instead. onCreate inflates the layout, wires the manual-connect text and creates
 * QrScanFragment with the my_camera layout and scanCallback. It then places the fragment in the
 * container and sets up the back button. Success or failure finishes with result code 111 and a
 * bundle holding result_type and result_string. The manual-connect action depends on the
 * "enter_qrcode_page_from" preference that RemoteControlConnectActivity stores when it is created.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.module.startpage.util.ToastUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.qrcodelibrary.QrCodeUtils;
import com.fentarel.qrcodelibrary.QrScanFragment;

public class QRcodeActivity extends BaseActivity implements View.OnClickListener{

    TextView manualConnectText;
    private QrScanFragment scannerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        initManualConnect();
        scannerFragment = new QrScanFragment();
        QrCodeUtils.setCameraLayout(scannerFragment, R.layout.my_camera);
        scannerFragment.setScanCallback(scanCallback);
        // 显示扫描fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, scannerFragment)
                .commit();
        setupBackButton();
    }

    private void initManualConnect() {
        manualConnectText = (TextView) findViewById(R.id.tv_qrcode_manual_connection);
        manualConnectText.setOnClickListener(this);
    }

    @Override
    protected void initLayout() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    public void setupBackButton() {
        ImageView backImage = (ImageView) findViewById(R.id.iv_gr_code_back);
        backImage.setImageResource(R.drawable.first_qr_code_back_button_selector);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Called by the scanner fragment; both branches end this activity, so exactly one result goes
     * back per scan.
     */
    QrCodeUtils.ScanCallback scanCallback = new QrCodeUtils.ScanCallback() {
        @Override
        public void onScanSuccess(Bitmap bitmap, String result) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            // result_type 1 marks success and carries the decoded text;
            // RemoteControlConnectActivity reads both in onActivityResult.
            bundle.putInt("result_type", 1);
            bundle.putString("result_string", result);
            intent.putExtras(bundle);
            setResult(111, intent);
            finish();
        }

        @Override
        public void onScanFailed() {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // result_type 2 with an empty string marks failure; the shown caller acts only on type
            // 1.
            bundle.putInt("result_type", 2);
            bundle.putString("result_string", "");
            intent.putExtras(bundle);
            setResult(111, intent);
            finish();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_qrcode_manual_connection: {
                // Flag 2: with a USB controller connected, open the connect list, else the system
                // Wi-Fi settings. Flag 0: the list when USB is connected, else the
                // str_remote_control_connect_insert toast. Any other value goes straight to the
                // Wi-Fi settings.
                int connectFlag = PreferenceUtils.loadInt(QRcodeActivity.this, "enter_qrcode_page_from");
                if(connectFlag == 2) {
                    if (UsbControllerHelper.getInstance().isConnected()) {
                        navigateTo(this, RemoteControlConnectListActivity.class);
                    } else {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                } else if(connectFlag == 0){
                    if (UsbControllerHelper.getInstance().isConnected()) {
                        navigateTo(this, RemoteControlConnectListActivity.class);
                    } else {
                        ToastUtils.getInstance().showToast(QRcodeActivity.this, getResources().getString(R.string.str_remote_control_connect_insert));
                    }
                }else {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            }
            break;
            default:
                break;
        }
    }
}
