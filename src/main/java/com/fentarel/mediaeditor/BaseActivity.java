package com.fentarel.mediaeditor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the editor screens. onCreate runs the hooks in order: layout, extras, views, data,
 * listeners; releaseData runs when the screen is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        initExtras();
        init();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        releaseData();
        super.onDestroy();
    }

    protected abstract void setLayout();

    protected void initExtras() {
    }

    protected void init() {
    }

    protected void initData() {
    }

    protected void initListeners() {
    }

    protected void releaseData() {
    }
}
