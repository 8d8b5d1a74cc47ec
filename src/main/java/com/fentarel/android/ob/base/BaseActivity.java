/*
 * Shared setup for the app's activities: onCreate calls initParams, applies screen and window
 * flags, then calls initViews, setupToolbar, bindListeners and initData in that fixed order.
 * attachBaseContext wraps the base context through LocaleHelper, and onStart applies immersive
 * full-screen flags on each start when a navigation bar is detected. A single Toast instance is
 * reused by showToast and cancelled on back press. A Handler shows or dismisses progressDialog for
 * messages 0 and 1.
 */
package com.fentarel.android.ob.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fentarel.android.module.startpage.util.LocaleHelper;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.ScreenHelper;
import com.fentarel.android.ob.product.ProgressDialogUtil;

import java.lang.reflect.Method;

/**
 * Base Class for an Activity
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    protected LayoutInflater inflater;
    protected ProgressDialog progressDialog;
    /**
     * Holds the application context, not this activity; showToast builds its toast from it.
     */
    protected Context context;
    protected MyApplication app;
    /**
     * String resource id shown by the progress handler for message 0.
     */
    private int progressMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = MyApplication.getInstance();
        // Set before initParams so subclasses can use app and context in every hook.
        context = app.getContext();

        inflater = LayoutInflater.from(this);
        // Subclasses rely on this order: views exist before the toolbar and listeners are set up,
        // and initData runs last.
        initParams();
        ScreenHelper.getInstance().applyScreenFlags(this, 768);
        ScreenHelper.getInstance().applyWindowFlags(getWindow());
        initViews();
        setupToolbar();
        bindListeners();
        initData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resources are read, makes the activity's resources resolve
        // through LocaleHelper's context.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onStart() {
        // Runs on each start, not only on creation, so the flags are set again whenever the
        // activity comes back.
        applyImmersiveMode();
        super.onStart();
    }

    public void applyImmersiveMode() {
        // IMMERSIVE_STICKY needs API 19, hence the KITKAT check; without a navigation bar the
        // window keeps its normal UI flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasNavigationBar()) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }
        }
    }
    /**
     * Starts from the framework's config_showNavigationBar value, then lets the system property
     * qemu.hw.mainkeys override it: "1" gives false, "0" gives true. Any other value, or any
     * reflection failure, keeps the resource value; if the resource is not found the result starts
     * as false.
     */
    public boolean hasNavigationBar() {
        boolean hasSoftwareKeys = false;
        Resources resources = getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasSoftwareKeys = resources.getBoolean(id);
        }

        try {
            // android.os.SystemProperties is not part of the public SDK, so it is reached through
            // reflection and every failure is swallowed.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasSoftwareKeys = false;
            } else if ("0".equals(navBarOverride)) {
                hasSoftwareKeys = true;
            }
        } catch (Exception e) {
        }

        return hasSoftwareKeys;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before the superclass handles up navigation.
        finish();
        return super.onSupportNavigateUp();
    }



    /**
     * One toast is shared by all showToast calls so a new message replaces the text of the
     * existing toast instead of queueing another.
     */
    Toast toast = null;

    protected final void showToast(final int resId) {
        // Posting to the UI thread lets showToast be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = new Toast(context);
                    toast.setView(LayoutInflater.from(context).inflate(R.layout.widget_toast, null));
                    toast.setText(resId);
                    // Duration is set only when the toast is first built; later calls change only
                    // the text.
                    toast.setDuration(Toast.LENGTH_SHORT);
                } else {
                    toast.setText(resId);
                }
                toast.show();
            }
        });
    }

    protected final <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hides any toast still on screen after back is handled.
        if (toast != null) {
            toast.cancel();
        }
    }

    protected abstract void initParams();

    protected abstract void initViews();

    protected abstract void bindListeners();

    protected abstract void initData();

    /**
     * Setups the toolbar
     */
    protected abstract void setupToolbar();

    /**
     * Message 0 shows progressDialog with the text of progressMessageId, message 1 dismisses it,
     * any other value is ignored. Both branches assume progressDialog has been created.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    assert progressDialog != null;
                    ProgressDialogUtil.showProgress(progressDialog, getString(progressMessageId));
                    break;
                case 1:
                    assert progressDialog != null;
                    ProgressDialogUtil.dismissProgress(progressDialog);
                    break;
            }
        }
    };
}
