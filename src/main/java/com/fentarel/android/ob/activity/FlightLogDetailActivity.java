/*
 * Shows one stored flight log: summary figures taken from the log passed in the intent, the flight
 * path on a map fragment, and a drawer handle that enlarges or restores the map over the info
 * panel. It also offers actions to delete the log or to save and share a snapshot. onCreate
 * measures the layout once through a global layout listener to fix the drawer positions, then
 * fills the text views and starts a background query whose track points go to the map fragment on
 * the UI thread. A save or share button asks the map view for a bitmap, stacks it above a capture
 * of the flight info panel at 85 percent scale, and opens a dialog with the combined image. Fling
 * callbacks run 150 ms animations that resize the map container and move the handle together,
 * disabling the handle until they end.
 */
package com.fentarel.android.ob.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.database.flightlog.FlyingLogDao;
import com.fentarel.android.ob.entity.FlyingLocationInfo;
import com.fentarel.android.ob.entity.FlyingLogInfo;
import com.fentarel.android.ob.util.DateUtil;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.util.UnitConverter2;
import com.fentarel.android.ob.view.DeleteLogsDialog;
import com.fentarel.android.ob.view.DrawerHandlerView;

import java.util.List;
import java.util.Locale;

import fentarel.android.map.UI.flightlog.MapFlightLogDetailFragment;
import fentarel.android.map.flightlog.IMapFlightLogDetail;
import fentarel.android.map.sdk.CommonCallback;
import fentarel.android.map.sdk.IMap;

public class FlightLogDetailActivity extends UserCenterBaseActivity {

    /**
     * Handle translation when the info panel is shown: the panel's top minus a third of the
     * handle's height, set at first layout.
     */
    private int collapsedY;
    /**
     * Holds -1 until first layout. It is then the panel height minus a third of the handle's
     * height, which is how much taller the map grows when the panel is hidden.
     */
    private int translationTopY = -1;

    /**
     * Handle translation when the panel is hidden: collapsedY plus translationTopY.
     */
    private int translationBottomY = -1;
    /**
     * Map container height measured at first layout; the expand animation returns to it.
     */
    private int mapHeight;

    /**
     * Map height with the panel hidden (mapHeight plus translationTopY), used as the start value
     * of the animation that restores the panel.
     */
    private int expandedY;

    /**
     * Passed through from the intent to the share dialog, as is userAvatar.
     */
    private String nickName;

    private String userAvatar;

    /**
     * Held through the map interface; captureMapSnapshot casts it back to the fragment class to
     * reach its view.
     */
    private IMapFlightLogDetail mapFragment;

    private ImageButton closeButton;

    private ImageButton deleteButton;

    private TextView dateText;

    private TextView areaText;

    private TextView timeText;

    private TextView mileageText;

    private TextView maxHeightText;

    private TextView maxSpeedText;

    private ImageButton saveCaptureButton;

    private ImageButton facebookButton;

    private ImageButton twitterButton;

    private ImageButton wechatButton;

    private ImageButton momentsButton;

    private ImageButton moreButton;

    private LinearLayout infoContainer;

    private DrawerHandlerView drawerHandle;

    private LinearLayout mapContainer;

    private LinearLayout flightInfoContainer;

    /**
     * Used only to delete the log.
     */
    private long logId;

    /**
     * Used both to query the track points and, as a decimal string, by the share dialog.
     */
    private long takeOffTime;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calls use views found in initViews. Until the layout listener fires, the drawer
        // positions keep their initial values of 0 or -1.
        initDrawerPosition();
        populateFlightInfo();
    }

    @Override
    protected void initParams() {
        setContentView(R.layout.activity_flight_log_detail);
    }

    @Override
    protected void initViews() {
        closeButton = findView(R.id.btn_close);
        deleteButton = findView(R.id.bt_delete_log);
        dateText = findView(R.id.tv_flying_date);
        areaText = findView(R.id.tv_flying_area);
        timeText = findView(R.id.tv_flying_time);
        mileageText = findView(R.id.tv_flying_mileage);
        maxHeightText = findView(R.id.tv_flying_max_height);
        maxSpeedText = findView(R.id.tv_flying_max_speed);
        saveCaptureButton = findView(R.id.ib_save_capture);
        facebookButton = findView(R.id.ib_share_facebook);
        twitterButton = findView(R.id.ib_share_twitter);
        wechatButton = findView(R.id.ib_share_wechat);
        momentsButton = findView(R.id.ib_share_moments);
        moreButton = findView(R.id.ib_share_more);
        infoContainer = findView(R.id.ll_info_container);
        drawerHandle = findView(R.id.dh_drawer);
        mapContainer = findView(R.id.ll_map_container);
        // The cast throws ClassCastException if the layout holds a fragment of a different class
        // under this id.
        mapFragment = (MapFlightLogDetailFragment) getSupportFragmentManager().findFragmentById(R.id.MapFlightLogDetailFragment);
        flightInfoContainer = findView(R.id.ll_flight_info_container);
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        saveCaptureButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        wechatButton.setOnClickListener(this);
        momentsButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        // Flings drive animateInfoPanel. The handle is also registered as its own click listener.
        drawerHandle.setOnFlingChangeListener(new DrawerFlingListener());
        drawerHandle.setOnClickListener(drawerHandle);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setupToolbar() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.bt_delete_log:
                showDeleteDialog();
                break;

            case R.id.ib_save_capture:
                // Each save or share button passes its own type code. showShareDialog treats only
                // 20005 differently, by changing the dialog's confirm text.
                captureMapSnapshot(20005);
                break;
            case R.id.ib_share_facebook:
                captureMapSnapshot(20001);
                break;
            case R.id.ib_share_twitter:
                captureMapSnapshot(20002);
                break;
            case R.id.ib_share_wechat:
                captureMapSnapshot(20003);
                break;
            case R.id.ib_share_moments:
                captureMapSnapshot(20004);
                break;
            case R.id.ib_share_more:
                captureMapSnapshot(20006);
                break;
        }
    }

    private void initDrawerPosition() {
        drawerHandle.setImageResource(R.mipmap.ic_fling_to_bottom_handle);
        // Sizes and positions are only known after layout. The listener removes itself after the
        // first call, so later layouts, including those caused by the map-resize animations, leave
        // the saved positions unchanged.
        infoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float y = infoContainer.getY();
                drawerHandle.setVisibility(View.VISIBLE);
                // Example: panel top 1200, handle 90, panel 600, map 1200. The handle height
                // divides as an int, giving 30. That yields collapsedY 1170, translationTopY 570,
                // translationBottomY 1740 and expandedY 1770.
                collapsedY = (int) (y - drawerHandle.getHeight() / 3);
                drawerHandle.setTranslationY(collapsedY);
                translationTopY = infoContainer.getHeight() - drawerHandle.getHeight() / 3;
                translationBottomY = collapsedY + translationTopY;
                mapHeight = mapContainer.getHeight();
                expandedY = mapHeight + translationTopY;
                infoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void populateFlightInfo() {
        // The intent must carry the log under this key; without it, getLogID throws
        // NullPointerException.
        FlyingLogInfo logInfo = (FlyingLogInfo) getIntent().getSerializableExtra("com.fentarel.android.extra.FLIGHT_LOG");
        nickName = getIntent().getStringExtra("com.fentarel.android.extra.NICK_NAME");
        userAvatar = getIntent().getStringExtra("com.fentarel.android.extra.USER_AVATAR");
        logId = logInfo.getLogID();
        takeOffTime = logInfo.getLogTakeOffTime();
        dateText.setText(DateUtil.formatMinute(takeOffTime));
        String location = logInfo.getLogLocation();
        long duration = logInfo.getLogDuration();
        timeText.setText(DateUtil.formatMinutesSeconds(duration));
        double mileage = logInfo.getLogTotalMileage();
        // A stored setting of 0, which is also the default, shows metric units; any other value
        // shows imperial units.
        if (PreferenceUtils.getInt("unite_setting_mode_key", 0) == 0) {
            // The test is >= 1000, so exactly 1000 m shows as 1.0 km, while 999 m stays in meters.
            if (mileage >= 1000) {
                mileageText.setText(String.format(Locale.getDefault(), "%.1f%s", (mileage / 1000), context.getString(R.string.flight_log_unit_km)));
            } else {
                mileageText.setText(String.format(Locale.getDefault(), "%.1f%s", mileage, context.getString(R.string.flight_log_unit_m)));
            }

            maxHeightText.setText(String.format(Locale.getDefault(), "%.1f%s", logInfo.getLogMaxHeight(), getString(R.string.flight_log_unit_m)));
            maxSpeedText.setText(String.format(Locale.getDefault(), "%.1f%s", logInfo.getLogMaxSpeed(), getString(R.string.unit_m_s)));
        } else {
           float c = UnitConverter2.metersToFeet((float) mileage);
            // The test here is strictly greater than, so exactly 5280 ft stays in feet. 7920 ft
            // becomes 7920 / 5280 = 1.5 miles.
            if (c>5280) {
                mileageText.setText(String.format(Locale.getDefault(), "%.1f%s", c / 5280, context.getString(R.string.flight_log_unit_mile)));
            } else {
                mileageText.setText(String.format(Locale.getDefault(), "%.1f%s", c, context.getString(R.string.unit_ft)));
            }

            maxHeightText.setText(String.format(Locale.getDefault(), "%.1f%s", UnitConverter2.metersToFeet((float) logInfo.getLogMaxHeight()), getString(R.string.unit_ft)));
            // Speed goes through the same feet conversion and is labelled in feet per second.
            maxSpeedText.setText(String.format(Locale.getDefault(), "%.1f%s", UnitConverter2.metersToFeet((float) logInfo.getLogMaxSpeed()), getString(R.string.unit_ft_s)));
        }
        // A null or empty location shows the unknown-area text.
        if (TextUtils.isEmpty(location)) {
            areaText.setText(R.string.flight_log_unknown);
        } else {
            areaText.setText(location);
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener());
        // The track query runs off the UI thread. Its result reaches mapFragment only after it
        // completes.
        new FlightTrackLoadTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        applySystemUiFlags();
    }

    private void applySystemUiFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

    }

    /**
     * Flags are reapplied each time the window regains focus, for example after one of the dialogs
     * closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applySystemUiFlags();
        }
    }

    /**
     * With true, the map height runs from expandedY down to mapHeight while the handle moves to
     * collapsedY. With false, the map height runs from mapHeight up to mapHeight plus
     * translationTopY while the handle moves to translationBottomY. In the earlier example, false
     * takes the map from 1200 to 1770 and the handle from 1170 to 1740. Each frame installs new
     * LayoutParams that have only width and height, replacing any weight or margins the container
     * had.
     */
    private void animateInfoPanel(boolean expanded) {
        if (expanded) {
            ValueAnimator animator1 = ValueAnimator.ofFloat(expandedY, mapHeight);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) value);
                    mapContainer.setLayoutParams(lp);
                }
            });
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(drawerHandle, "translationY", drawerHandle.getTranslationY(), collapsedY);
            // The listener is attached only to the handle animator. The set gives both animators
            // the same duration, so the handle stays disabled for the whole resize.
            animator2.addListener(new PanelAnimationListener());
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animator1, animator2);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.setDuration(150);
            animatorSet.start();
            // The icon changes as soon as the animation starts. In the other branch it changes
            // just before the animation is built.
            drawerHandle.setImageResource(R.mipmap.ic_fling_to_bottom_handle);
        } else {
            drawerHandle.setImageResource(R.mipmap.ic_fling_to_top_handle);
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(drawerHandle, "translationY", drawerHandle.getTranslationY(), translationBottomY);
            animator1.addListener(new PanelAnimationListener());
            ValueAnimator animator2 = ValueAnimator.ofFloat(0, translationTopY);
            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (value + mapHeight));
                    mapContainer.setLayoutParams(lp);
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animator2, animator1);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.setDuration(150);
            animatorSet.start();
        }
    }

    private class DrawerFlingListener implements DrawerHandlerView.OnFlingChangeListener {
        @Override
        public void onFlingToTop() {
            animateInfoPanel(true);
        }

        @Override
        public void onFlingToBottom() {
            animateInfoPanel(false);
        }
    }

    private class PanelAnimationListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
            drawerHandle.setEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            drawerHandle.setEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Reuses the delete dialog in type 1 as a share dialog, where confirming only dismisses it.
     */
    private void showShareDialog(int shareType, Bitmap snapshot) {
        final DeleteLogsDialog dialog = new DeleteLogsDialog(FlightLogDetailActivity.this);
        dialog.setShareType(shareType);
        dialog.setTakeOffTime(String.valueOf(takeOffTime));
        dialog.setDialogType(1);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setShareResultCallback(new ShareResultListener());
        dialog.setOnDeleteConfirmListener(new DeleteLogsDialog.OnDeleteConfirmListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }
        });
        dialog.setNickName(nickName);
        dialog.setUserAvatar(userAvatar);
        // The confirm text and the snapshot are applied after show(), which is when a Dialog first
        // runs its onCreate.
        dialog.show();
        if (shareType == 20005) {
            dialog.setConfirmText(R.string.gallery_btn_download);
        } else {
            dialog.setConfirmText(R.string.flight_log_dialog_btn_share);
        }
        dialog.setSnapshot(snapshot);
    }

    private void showDeleteDialog() {
        final DeleteLogsDialog dialog = new DeleteLogsDialog(this);
        dialog.setOnDeleteConfirmListener(new DeleteLogsDialog.OnDeleteConfirmListener() {
            @Override
            public void onConfirm() {
                // The activity finishes right after starting the asynchronous delete, without
                // waiting for it to complete.
                FlyingLogDao.getInstance().deleteLogAsync(logId);
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
        dialog.setConfirmText(R.string.flight_log_delete);
    }

    private class FlightTrackLoadTask extends AsyncTask<Void, Object, List<FlyingLocationInfo>> {

        @Override
        protected List<FlyingLocationInfo> doInBackground(Void... params) {
            return queryFlightLocations(params);
        }

        @Override
        protected void onPostExecute(List<FlyingLocationInfo> result) {
            showFlightTrack(result);
        }

        protected List<FlyingLocationInfo> queryFlightLocations(Void... params) {
            // Runs on AsyncTask's worker thread. The track is looked up by takeOffTime, not by
            // logId.
            return FlyingLogDao.getInstance().queryLocations(0, takeOffTime);
        }

        /**
         * Called from onPostExecute, so it runs on the UI thread.
         */
        protected void showFlightTrack(List<FlyingLocationInfo> result) {
            super.onPostExecute(result);
            mapFragment.showFlightTrack(result);
        }
    }

    private void captureMapSnapshot(final int shareType) {
        View view = ((MapFlightLogDetailFragment) mapFragment).getView();
        // The fragment has no view before its view is created or after it is destroyed; then
        // nothing happens.
        if (view == null) return;
        ((IMap) view).getIAdvance().snapShot(new CommonCallback() {
            @Override
            public void onResult(Object object) {
                Bitmap map = (Bitmap) object;
                super.onResult(map);
                Bitmap snapShot;
                snapShot = composeSnapshot(map);
                // A null map bitmap or a failed panel capture makes composeSnapshot return null,
                // and then no dialog opens.
                if (snapShot != null) {
                    showShareDialog(shareType, snapShot);
                }

            }
        });
    }

    private Bitmap composeSnapshot(Bitmap map) {
        if (null == map) {
            return null;
        }

        // The drawing cache has to be enabled and built before getDrawingCache can return the
        // panel's pixels. A null cache means no snapshot is made.
        flightInfoContainer.setDrawingCacheEnabled(true);
        flightInfoContainer.buildDrawingCache(true);
        Bitmap cache = flightInfoContainer.getDrawingCache();
        Bitmap flightInfoCapture = null;
        if (null != cache) {
            flightInfoCapture = Bitmap.createBitmap(cache);
        }
        if (null == flightInfoCapture) {
            return null;
        }

        // Example: a 1080x1200 map and a 300 px tall panel give a 918x1275 result, with the map
        // scaled to 918x1020 and the panel scaled to 255 px beneath it. The width comes from the
        // map alone, so a wider panel capture is clipped.
        float scaleRatio = 0.85f;
        int newMapWidth = (int) (map.getWidth() * scaleRatio);
        int newMapHeight = (int) (map.getHeight() * scaleRatio);
        int newFlightInfoHeight = (int) (flightInfoCapture.getHeight() * scaleRatio);
        Bitmap snapshot = Bitmap.createBitmap(newMapWidth, newMapHeight + newFlightInfoHeight, map.getConfig());
        Canvas canvas = new Canvas(snapshot);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Matrix mapMatrix = new Matrix();
        mapMatrix.setScale(scaleRatio, scaleRatio);
        Matrix flingInfoMatrix = new Matrix();
        // The scale is applied before the translate, so the panel is shrunk first and then moved
        // down by exactly newMapHeight. Reversing the order would scale the offset as well.
        flingInfoMatrix.postScale(scaleRatio, scaleRatio);
        flingInfoMatrix.postTranslate(0, newMapHeight);

        // Adds anti-aliasing and bitmap filtering to every draw on this canvas, which smooths the
        // scaled images.
        PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(filter);
        canvas.drawBitmap(map, mapMatrix, paint);
        canvas.drawBitmap(flightInfoCapture, flingInfoMatrix, paint);
        return snapshot;
    }

    private class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Every system UI visibility change posts hideUiRunnable to the main-thread handler.
            handler.post(hideUiRunnable);
        }
    }

    private class ShareResultListener implements DeleteLogsDialog.ShareResultCallback {

        @Override
        public void onShareResult(int resultCode) {
            // Each listed code shows its own toast; unlisted codes show nothing.
            switch (resultCode) {
                case 10001:
                    showToast(R.string.flight_log_share_tips_file_not_found);
                    break;
                case 10002:
                    showToast(R.string.flight_log_share_tips_file_unsupport_platform);
                    break;
                case 10003:
                    showToast(R.string.flight_log_share_tips_file_share_app_not_found);
                    break;
                case 10004:
                    showToast(R.string.flight_log_share_tips_unknown_error);
                    break;
                case 10005:
                    showToast(getString(R.string.flight_log_share_tips_save_complete) + "\r\n/sdcard/DCIM/FENTAREL/");
                    break;
            }
        }
    }
}
