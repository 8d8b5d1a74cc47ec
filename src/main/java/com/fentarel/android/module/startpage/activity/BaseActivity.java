/*
 * Abstract base for start-page screens. onCreate hides the title and status bars, sets the shared
 * title layout, calls the subclass's initLayout, and then applies screen and window flags through
 * ScreenHelper. attachBaseContext wraps every context with LocaleHelper. Helpers wire a back
 * button and an optional skip button in the title bar, start other activities, and show one
 * tracked LoadingDialog that onDestroy dismisses.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.module.startpage.util.LocaleHelper;
import com.fentarel.android.module.startpage.views.LoadingDialog;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.device.ScreenHelper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses add their content here. It runs after the title layout is set and before the
     * screen flags are applied.
     */
    protected abstract void initLayout();

    ImageView backButton;
    TextView skipButton;
    /**
     * Holds only the most recently shown dialog. Showing another replaces the reference, so
     * dismissLoadingDialog reaches only the latest one.
     */
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏ActionBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Calls AppCompatActivity's version directly, so a subclass override of setContentView is
        // bypassed for the title frame.
        super.setContentView(R.layout.activity_app_title);
        initLayout();
        // The layout flags let content draw behind the system bars while keeping the layout
        // stable.
        ScreenHelper.getInstance().applyScreenFlags(this,
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        ScreenHelper.getInstance().applyWindowFlags(getWindow());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here applies the locale before the activity loads any resources.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    public void setupBackButton() {
        // The current layout must contain iv_gr_code_back, otherwise setting the listener throws.
        backButton = findViewById(R.id.iv_gr_code_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 在标题栏中显示“跳过”按钮。
     *
     * @param listener 跳过按钮的监听器。
     */
    public void showSkipButton(boolean isRegister, final SkipListener listener) {
        // When isRegister is false, the skip view keeps its layout visibility and gets no
        // listener.
        if (isRegister) {
            skipButton = findViewById(R.id.tv_skip);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs first and then the home page starts. This activity is not
                    // finished.
                    listener.onSkip();
                    navigateTo(BaseActivity.this, HomePageActivity.class);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so it does not outlive the window.
        dismissLoadingDialog();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public interface SkipListener {
        void onSkip();
    }

    public void navigateTo(Context fromContext, Class<?> toActivity) {
        Intent intent = new Intent(fromContext, toActivity);
        startActivity(intent);
    }

    // 可选：带动画的导航
    public void navigateToWithAnimation(Context fromContext, Class<?> toActivity, boolean withAnimation) {
        Intent intent = new Intent(fromContext, toActivity);
        startActivity(intent);
        // The transition is set after startActivity, the order overridePendingTransition needs.
        // Passing false behaves like navigateTo.
        if (withAnimation) {
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    public LoadingDialog showLoadingDialog(String message) {
        loadingDialog = new LoadingDialog(this, message);
        loadingDialog.show();
        return loadingDialog;
    }

    public LoadingDialog showProgressDialog(String message, int timeoutMillis) {
        loadingDialog = new LoadingDialog(this, message);
        // The timeout is set before show; what happens when it expires is up to LoadingDialog.
        loadingDialog.setTimeoutMillis(timeoutMillis);
        loadingDialog.show();
        return loadingDialog;
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}
