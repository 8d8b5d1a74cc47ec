/*
 * Shows the user centre: login state, avatar, gender flag, flight statistics and rows that open
 * other screens. onResume redraws the header from stored preferences and, when the stored flag
 * says logged in, posts the saved token for checking. A reply code of 25701 clears the login
 * preferences and switches to the logged-out view. A background AsyncTask, started in onCreate and
 * onRestart, reads flight totals from FlyingLogDao and formats them in metric or imperial units.
 * The userName, nickName and avatarUrl fields are shared state that is forwarded as extras to the
 * flight log and flight college screens.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fentarel.android.module.startpage.views.CircleCrop;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.FlightCollegeActivity;
import com.fentarel.android.ob.activity.FlightLogListActivity;
import com.fentarel.android.ob.base.BaseActivity;
import com.fentarel.android.ob.bean.SignUpBean;
import com.fentarel.android.ob.database.flightlog.FlyingLogDao;
import com.fentarel.android.ob.device.HttpHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.DateUtil;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.UnitConverter2;
import com.fentarel.android.sdk.DebugConfig;
import com.fentarel.android.sdk.SdkLog;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing HttpHelper.HttpCallback lets checkToken pass this activity as the receiver of the
 * token-check reply.
 */
public class UserCenterActivity extends BaseActivity implements HttpHelper.HttpCallback {

    private TextView signInButton;//登录
    private TextView signUpButton;//注册
    private ImageView headIcon;//头像
    private TextView loginStatusView;//显示用户信息
    private LinearLayout flightInfoLayout;//飞行统计
    private ImageView defaultBackground;//背景图
    private ImageButton settingButton;//设置
    private ImageButton closeButton;//关闭
    private ImageView genderFlag;//性别标志
    /**
     * Set only in onResume when the stored flag says logged in. onSuccess ignores any reply while
     * this is still false.
     */
    private boolean loggedIn = false;//是否登录
    private RelativeLayout feedbackLayout;//反馈
    private RelativeLayout flightLogLayout;//飞行日志
    private RelativeLayout flightCollegeLayout;//飞行学院
    private ImageView productIcon;//产品图标
    private TextView flightNumView;//飞行次数
    private TextView flightMileageView;//飞行里程
    private TextView flightTimeView;//飞行时间
    /**
     * These three start empty. refreshUserState fills them when logged in and showLoggedOutState
     * clears them. They are passed as extras when opening the flight log or the flight college.
     */
    private String userName = "";//用户名字
    private String nickName = "";//昵称
    private String avatarUrl = "";//头像地址

    @Override
    protected void initParams() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_personal_center);
        DebugConfig.setDebugEnabled(true);
    }

    @Override
    protected void initData() {
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void initViews() {
        bindViews();
    }

    private void bindViews() {
        signInButton = (TextView) findView(R.id.tv_sign_in);
        signUpButton = (TextView) findView(R.id.tv_sign_up);
        headIcon = (ImageView) findView(R.id.iv_pc_head_icon);
        loginStatusView = (TextView) findView(R.id.tv_login_status);
        flightInfoLayout = (LinearLayout) findView(R.id.ll_flight_info);
        defaultBackground = (ImageView) findView(R.id.iv_default_bg);
        settingButton = (ImageButton) findView(R.id.ibtn_setting);
        closeButton = (ImageButton) findView(R.id.ibtn_close_pc);
        genderFlag = (ImageView) findView(R.id.iv_gender_flag);
        feedbackLayout = (RelativeLayout) findView(R.id.rl_feedback);
        productIcon = (ImageView) findView(R.id.iv_product_icon);
        flightNumView = (TextView) findView(R.id.tv_flight_num);
        flightMileageView = (TextView) findView(R.id.tv_flight_mileage);
        flightTimeView = (TextView) findView(R.id.tv_flight_time);

        flightLogLayout = (RelativeLayout) findView(R.id.rl_flight_log);
        flightCollegeLayout = (RelativeLayout) findView(R.id.rl_flight_college);
    }

    private void updateFlightVisibility(boolean isLogin){
        // The flight log row is visible whenever isFeatureSupported(10) is true, logged in or not.
        // The stats strip appears only when the user is logged in and the feature is supported.
        // When it is unsupported, both are hidden.
        boolean isSupportFlightLog = ProductManager.getInstance().isFeatureSupported(10);
        if (isLogin) {
            if (isSupportFlightLog) {
                flightInfoLayout.setVisibility(View.VISIBLE);
                flightLogLayout.setVisibility(View.VISIBLE);
            } else {
                flightInfoLayout.setVisibility(View.GONE);
                flightLogLayout.setVisibility(View.GONE);
            }
        } else {
            if(isSupportFlightLog){
                flightInfoLayout.setVisibility(View.GONE);
                flightLogLayout.setVisibility(View.VISIBLE);
            }else{
                flightInfoLayout.setVisibility(View.GONE);
                flightLogLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stats load here and again in onRestart, not in onResume, so they reload after the screen
        // was stopped and shown again but not after a pause alone.
        loadFlightStats();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is redrawn from preferences first. The token check then runs only when the
        // stored flag says logged in, and its reply may later reset this view.
        refreshUserState();
        if (PreferenceUtils.getBoolean("is login", false)) {
            loggedIn = true;
            // If no token is stored, the string "default" is sent as the token.
            String token = PreferenceUtils.getString("token", "default");
            checkToken(token);
        }
    }

    private void refreshUserState() {
        boolean isLogin = PreferenceUtils.getBoolean("is login", false);
        if (isLogin) {
            // Missing values read as "default". For gender, that value reaches the default branch
            // in showLoggedInState and hides the flag.
            String nickName = PreferenceUtils.getString("nick name", "default");
            String headIconUrl = PreferenceUtils.getString("head icon", "default");
            String gender = PreferenceUtils.getString("user gender", "default");
            showLoggedInState(nickName, headIconUrl, gender);
            userName = PreferenceUtils.getString("user name","");
            this.nickName = nickName;
            this.avatarUrl = headIconUrl;
            updateFlightVisibility(true);
        } else {
            showLoggedOutState();
        }
    }

    private void showLoggedOutState() {
        // Clearing these makes later flight log and flight college launches carry empty extras.
        userName = "";
        nickName = "";
        avatarUrl = "";
        signInButton.setVisibility(View.VISIBLE);
        signUpButton.setVisibility(View.VISIBLE);
        defaultBackground.setVisibility(View.VISIBLE);
        genderFlag.setVisibility(View.GONE);

        headIcon.setImageResource(R.drawable.user_head_icon);
        defaultBackground.setBackgroundResource(R.drawable.user_center_bg);
        loginStatusView.setText(R.string.not_logged_in);
        productIcon.setVisibility(View.GONE);
        updateFlightVisibility(false);
    }

    private void checkToken(String token) {
        // 检查登陆是否过期
        JSONObject jsonBody = new JSONObject();
        // If put throws, the exception is only printed and the body is sent without a token.
        try {
            jsonBody.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonBody.toString();
        // The reply arrives in onSuccess or onFailure.
        HttpHelper.getInstance().postJsonAsync("https://usercenter.vendor.example/checkToken", jsonString, this, this);
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        flightLogLayout.setOnClickListener(this);
        findView(R.id.rl_find_the_drone).setOnClickListener(this);
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        headIcon.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        flightCollegeLayout.setOnClickListener(this);
        // The receiver is registered only here and unregistered in onDestroy, so these two calls
        // must stay paired.
        registerFinishReceiver();
    }

    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fentarel.finish.action");
        filter.addAction("com.fentarel.signfinish.action");
        registerReceiver(finishReceiver, filter);
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action is ignored; both known actions close this screen.
            if (null != intent.getAction()) {
                switch (intent.getAction()) {
                    case "com.fentarel.finish.action":

                        finish();
                        break;
                    case "com.fentarel.signfinish.action":

                        finish();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every click; the view id then picks the screen to open.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibtn_close_pc:
                finish();
                break;
            case R.id.ibtn_setting:
                startActivity(new Intent(UserCenterActivity.this, SettingActivity.class));
                break;
            case R.id.iv_pc_head_icon:
                // The stored login flag is read at click time rather than the loggedIn field. An
                // expiry already written to preferences therefore sends the user to sign-in.
                if (PreferenceUtils.getBoolean("is login", false)) {
                    startActivity(new Intent(UserCenterActivity.this, MyProfileActivity.class));
                } else {
                    Intent intent = new Intent(UserCenterActivity.this, SignUpAndSignInActivity.class);
                    // The "sign in" extra set to true opens the sign-in side. The sign-up button
                    // starts the same activity without this extra.
                    intent.putExtra("sign in", true);
                    startActivity(intent);
                }
                break;
            case R.id.tv_sign_in:
                Intent intentSignIn = new Intent(UserCenterActivity.this, SignUpAndSignInActivity.class);
                intentSignIn.putExtra("sign in", true);
                startActivity(intentSignIn);
                break;
            case R.id.tv_sign_up:
                Intent intentSignUp = new Intent(UserCenterActivity.this, SignUpAndSignInActivity.class);
                startActivity(intentSignUp);
                break;
            case R.id.rl_find_the_drone:
                startActivity(new Intent(UserCenterActivity.this, FindDroneActivity.class));
                break;
            case R.id.rl_feedback:
                if (PreferenceUtils.getBoolean("is login", false)) {
                    startActivity(new Intent(UserCenterActivity.this, FeedBackActivity.class));
                } else {
                    Intent intent = new Intent(UserCenterActivity.this, SignUpAndSignInActivity.class);
                    intent.putExtra("sign in", true);
                    startActivity(intent);
                }
                break;
            case R.id.rl_flight_log:
                // The intent is built on the application context with FLAG_ACTIVITY_NEW_TASK. The
                // three extras come from the user fields, which are empty when logged out.
                Intent intent = new Intent(this.getApplicationContext(), FlightLogListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.fentarel.android.extra.USER_NAME",userName);
                intent.putExtra("com.fentarel.android.extra.NICK_NAME",nickName);
                intent.putExtra("com.fentarel.android.extra.USER_AVATAR",avatarUrl);
                startActivity(intent);
                break;
            case R.id.rl_flight_college:
                Intent intentFlightCollegeActivity = new Intent(this.getApplicationContext(), FlightCollegeActivity.class);
                intentFlightCollegeActivity.putExtra("com.fentarel.android.extra.USER_NAME",userName);
                intentFlightCollegeActivity.putExtra("com.fentarel.android.extra.NICK_NAME",nickName);
                intentFlightCollegeActivity.putExtra("com.fentarel.android.extra.USER_AVATAR",avatarUrl);
                startActivity(intentFlightCollegeActivity);
                break;
            default:
                break;
        }
    }

    private void showLoggedInState(String name, String headIconUrl, String gender) {
        // The avatar is centre-cropped and then transformed by CircleCrop with white as its colour
        // argument. The default head icon serves as placeholder while loading, and Glide may cache
        // results on disk and in memory.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.user_head_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .transform(new CircleCrop(8, getResources().getColor(com.luck.picture.lib.R.color.white)));

        productIcon.setVisibility(View.VISIBLE);
        defaultBackground.setBackgroundResource(R.drawable.icon_user_center_bg);
        Glide.with(this).load(headIconUrl).apply(options).into(headIcon);
        loginStatusView.setText(name);
        // "1" shows the boys icon and "0" shows the girls icon. Empty, "2" and any other value,
        // including the "default" fallback, hide the flag.
        switch (gender) {
            case "":
                genderFlag.setVisibility(View.GONE);
                break;
            case "1":
                genderFlag.setVisibility(View.VISIBLE);
                genderFlag.setImageResource(R.drawable.icon_gender_boys);
                break;
            case "0":
                genderFlag.setVisibility(View.VISIBLE);
                genderFlag.setImageResource(R.drawable.icon_gender_girls);
                break;
            case "2":
                genderFlag.setVisibility(View.GONE);
                break;
            default:
                genderFlag.setVisibility(View.GONE);
                break;
        }
        loginStatusView.setCompoundDrawablePadding(10);
        signInButton.setVisibility(View.GONE);
        signUpButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onSuccess(String response) {
        // Replies are ignored unless onResume has set loggedIn. A null, malformed or empty reply
        // also does nothing, because Gson then throws or returns null.
        if (response != null && loggedIn) {
            Gson gson = new Gson();
            SignUpBean signUpBean;
            try {
                signUpBean = gson.fromJson(response, SignUpBean.class);
            } catch (JsonParseException e) {
                return;
            }
            if (signUpBean == null) {
                return;
            }
            int responseCode = signUpBean.getMessage();
            // Only code 25701 acts. The token and login flag are cleared on whatever thread
            // HttpHelper calls back on. The view switch is posted with runOnUiThread because views
            // must change on the main thread. Any other code leaves everything as it is.
            if (responseCode == 25701) {
                PreferenceUtils.putString("token", "");
                PreferenceUtils.putBoolean("is login", false);
                runOnUiThread(this::onLoginExpired);
            }
        }
    }

    @Override
    public void onFailure(IOException e) {

    }

    private void onLoginExpired(){
        showToast(R.string.login_has_expired);
        showLoggedOutState();
    }

    // 读取飞行统计值，分别为飞行次数，飞行里程和飞行时间
    private void loadFlightStats() {
        // When logged out, the current field is passed instead; it is empty after
        // showLoggedOutState and at first creation.
        if (PreferenceUtils.getBoolean("is login", false)) {
            userName = PreferenceUtils.getString("user name","");
        }
        new FlightStatsTask().execute(userName);
    }

    /**
     * Runs the flight-log queries off the main thread. The four fields are written in
     * doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
     * afterwards.
     */
    private class FlightStatsTask extends AsyncTask<String, Void, Boolean> {

        private int flightCount;
        private double totalDistance;
        private long durationSeconds;
        private double durationSecondsFloat;

        @Override
        protected Boolean doInBackground(String... params) {
            String userName = params[0];
            SdkLog.info("j.doe", "UserCenterActivity:: login userName : " + UserCenterActivity.this.userName);
            // The user name is handed to the shared DAO before the three queries, each of which is
            // passed an empty string.
            FlyingLogDao.getInstance().setUserName(userName);
            flightCount = FlyingLogDao.getInstance().countLogs("");
            totalDistance = FlyingLogDao.getInstance().sumMileage("");
            durationSeconds = FlyingLogDao.getInstance().sumDuration("");
            durationSecondsFloat = DateUtil.toSeconds(durationSeconds);
            // This always returns true, and onPostExecute does not read the result for its
            // display.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Formatting uses the default locale, so the decimal separator follows the device
            // language in every field below.
            flightNumView.setText(String.format(Locale.getDefault(), "%d%s", flightCount, getString(R.string.flight_log_unit_flight)));

            // A mode of 0, also the value when nothing is stored, means metric. Any other stored
            // value shows feet and miles.
            boolean isMetricSystem = PreferenceUtils.getInt("unite_setting_mode_key", 0) == 0;
            if (isMetricSystem) {
                // For example, 2500 m shows as 2.5 with the km unit, and 800 m shows as 800.0 with
                // the m unit.
                if (totalDistance >= 1000) {
                    double distanceKm = totalDistance / 1000;
                    flightMileageView.setText(String.format(Locale.getDefault(), "%.1f%s", distanceKm, getString(R.string.flight_log_unit_km)));
                } else {
                    flightMileageView.setText(String.format(Locale.getDefault(), "%.1f%s", totalDistance, getString(R.string.flight_log_unit_m)));
                }
            } else {
                float distanceFt = UnitConverter2.metersToFeet((float)totalDistance);
                // Feet switch to miles at 5280, so 10560 ft shows as 2.0 with the mile unit. The
                // float quotient is widened to double for formatting.
                if (distanceFt >= 5280) {
                    double distanceMile = distanceFt / 5280;
                    flightMileageView.setText(String.format(Locale.getDefault(), "%.1f%s", distanceMile, getString(R.string.flight_log_unit_mile)));
                } else {
                    flightMileageView.setText(String.format(Locale.getDefault(), "%.1f%s", distanceFt, getString(R.string.unit_ft)));
                }
            }

            // The largest fitting unit is chosen: 5400 seconds gives 1.5 hours, 90 gives 1.5
            // minutes, and 45 gives 45.0 seconds.
            if (durationSecondsFloat >= 3600) {
                double timeHour = durationSecondsFloat / 3600;
                flightTimeView.setText(String.format(Locale.getDefault(), "%.1f%s", timeHour, getString(R.string.flight_log_unit_hour)));
            } else if (durationSecondsFloat >= 60) {
                double minute = durationSecondsFloat / 60;
                flightTimeView.setText(String.format(Locale.getDefault(), "%.1f%s", minute, getString(R.string.flight_log_unit_minute)));
            } else {
                flightTimeView.setText(String.format(Locale.getDefault(), "%.1f%s", durationSecondsFloat, getString(R.string.flight_log_unit_seconds)));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        loadFlightStats();
    }
}
