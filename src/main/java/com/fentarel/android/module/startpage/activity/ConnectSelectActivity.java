/*
 * Offers two ways to connect, through the remote controller or through the phone's Wi-Fi, and
 * opens RemoteControlConnectActivity in the chosen mode. The skip button just closes this screen.
 * The mode is handed over twice: it is stored in the static QrCodeWifiHelper.currentMode and also
 * passed as the connectFlag extra.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.fentarel.android.module.startpage.util.QrCodeWifiHelper;
import com.fentarel.android.ob.R;

public class ConnectSelectActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_select);
        // Must come after setContentView, because initViews looks up views in that layout.
        initViews();
        showSkipButton(true, new SkipListener() {
            @Override
            public void onSkip() {
                finish();
            }
        });
    }

    RelativeLayout remoteControlLayout, mobilePhoneLayout;

    @Override
    protected void initLayout() {

    }

    private void initViews() {
        remoteControlLayout = (RelativeLayout) findViewById(R.id.rl_remote_control_connect);
        mobilePhoneLayout = (RelativeLayout) findViewById(R.id.rl_mobile_phone_connect);
        remoteControlLayout.setOnClickListener(this);
        mobilePhoneLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_remote_control_connect:
                startConnectActivity(QrCodeWifiHelper.DEVICE_CONNECT_MODE);
                break;
            case R.id.rl_mobile_phone_connect:
                startConnectActivity(QrCodeWifiHelper.WIFI_CONNECT_MODE);
                break;
        }
    }

    private void startConnectActivity(int mode) {
        // Static state that other screens can see. This field and the connectFlag extra always
        // hold the same mode value.
        QrCodeWifiHelper.currentMode = mode;
        Intent intent = new Intent(this, RemoteControlConnectActivity.class);
        Bundle value = new Bundle();
        value.putInt("connectFlag", mode);
        intent.putExtras(value);
        startActivity(intent);
    }
}
