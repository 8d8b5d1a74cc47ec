/*
 * Base activity for the user center screens, with the same creation sequence as the main base
 * activity: initParams, screen and window flags, initViews, setupToolbar, bindListeners, initData.
 * Its immersive flags differ: the navigation bar is hidden and light status bar icons are
 * requested, but the status bar stays visible and the layout is not stretched under it. It adds a
 * text overload of showToast; both overloads share one Toast, whose duration is fixed by whichever
 * overload builds it first.
 */
package com.fentarel.android.ob.base;

import android.annotation.TargetApi;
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

public abstract class UserCenterBaseActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    protected LayoutInflater inflater;
    protected ProgressDialog progressDialog;
    /**
     * Application context rather than this activity; used to build the shared toast.
     */
    protected Context context;
    protected MyApplication app;
    /**
     * String resource id used by the progress handler for message 0.
     */
    private int progressMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = MyApplication.getInstance();
        // Both fields are ready before initParams, so each subclass hook can use them.
        context = app.getContext();

        inflater = LayoutInflater.from(this);
        // Views must exist before setupToolbar and bindListeners, and data is loaded last.
        initParams();
        ScreenHelper.getInstance().applyScreenFlags(this, 768);
        ScreenHelper.getInstance().applyWindowFlags(getWindow());
        initViews();
        setupToolbar();
        bindListeners();
        initData();
    }

    @Override
    protected void onStart() {
        // Runs before the superclass start on each start, so the flags are restored when the
        // activity returns.
        applyImmersiveMode();
        super.onStart();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this activity resolve through the context LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is an API 23 constant, which this annotation covers while
     * the check below only tests for API 19.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void applyImmersiveMode() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasNavigationBar()) {
                // Flags are applied only when a navigation bar is detected; on devices with
                // hardware keys the default UI stays.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                );
            }
        }
    }
    /**
     * The framework resource value is the default; the property qemu.hw.mainkeys overrides it, "1"
     * meaning no bar and "0" meaning a bar. Example: resource true, property "1" gives false;
     * property empty or unreadable keeps true.
     */
    public boolean hasNavigationBar() {
        boolean hasSoftwareKeys = false;
        Resources resources = getResources();

        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasSoftwareKeys = resources.getBoolean(id);
        }

        try {
            // SystemProperties is not in the public SDK, so reflection is used and any exception
            // leaves the resource result.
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
        finish();
        return super.onSupportNavigateUp();
    }



    Toast toast = null;

    /**
     * Posts to the UI thread, so it can be called from background threads.
     */
    protected final void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = new Toast(context);
                    toast.setView(LayoutInflater.from(context).inflate(R.layout.widget_toast, null));
                    toast.setText(text);
                    // A toast first built here is long; because the instance is reused, later
                    // resource-id toasts stay long too.
                    toast.setDuration(Toast.LENGTH_LONG);
                } else {
                    toast.setText(text);
                }
                toast.show();
            }
        });
    }
    /**
     * Shares the same toast as the text overload; if this builds it first, every later toast stays
     * short.
     */
    protected final void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = new Toast(context);
                    toast.setView(LayoutInflater.from(context).inflate(R.layout.widget_toast, null));
                    toast.setText(resId);
                    // Short duration applies only when this call creates the toast; otherwise only
                    // the text changes.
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
        // Hides any toast still showing after back is handled.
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
     * Message 0 shows progressDialog with progressMessageId's text and message 1 dismisses it;
     * other values do nothing, and both branches expect progressDialog to be set.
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
