/*
 * A pass-through screen: it shows its layout, and each time it resumes it launches
 * FirstPageActivity and finishes itself.
 */
package com.fentarel.android.ob.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.fentarel.android.module.startpage.activity.FirstPageActivity;
import com.fentarel.android.ob.R;

public class TransferOrientationActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_orientation);
    }

    @Override protected void onResume() {
        super.onResume();
        // reopen the app
        Intent intent = new Intent(TransferOrientationActivity.this, FirstPageActivity.class);
        startActivity(intent);
        // Finishing here stops it from launching FirstPageActivity again on a later resume.
        finish();
    }
}
