/*
 * Shows no layout. On creation it sends the ATTACH action as a local broadcast inside this app's
 * process, then finishes at once, acting only as a relay for that event.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class EmptyActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("com.fentarel.usb.accessory.action.ATTACH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void initLayout() {

    }
}
