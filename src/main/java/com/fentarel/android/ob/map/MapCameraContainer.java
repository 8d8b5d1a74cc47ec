/*
 * A FrameLayout that holds a map view and a camera view, lets the user choose which one is the
 * main view, and lets either be shrunk to a small icon or to a pose ball view. The constructor
 * inflates the layout, binds the child views, wires the click listeners, applies the starting
 * remote-connection state and registers a local broadcast receiver. A one-shot layout listener
 * then sizes the pose ball and map from screen dimensions stored in preferences. Connection
 * broadcasts drive updateForRemote and postUpdateVisibility, which share state through the mini
 * icon's drawable level, the pose ball's tag and the remoteDisconnected flag; updates blocked by
 * full screen wait for an exit broadcast.
 */
package com.fentarel.android.ob.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fentarel.android.module.startpage.util.PreferenceUtils;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.CameraFragment;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.debug.MapDebugFlags;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.device.FullScreenHelper;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.util.IntHolder;
import com.fentarel.android.ob.util.ViewVisibilityUtil;

import org.greenrobot.eventbus.EventBus;

import java.math.BigDecimal;

public class MapCameraContainer extends FrameLayout {
    private FrameLayout mapCameraLayout;
    private View mapContainer;
    private View miniMapButtonContainer;
    private View mapIconButton;
    private View mapBallButton;
    private View cameraContainer;
    private View miniCameraButtonContainer;
    private View cameraIconButton;
    private View cameraBallButton;
    private ImageView miniIcon;
    private ImageView mapZoomButton;
    private View poseBallView;

    /**
     * Set when the remote controller disconnects and cleared by the next device-disconnect
     * broadcast, so that broadcast does not re-show the mini icon while postUpdateVisibility is
     * already deciding what to show.
     */
    private boolean remoteDisconnected = false;
    /**
     * Handles the four connection actions registered in registerStatusReceiver; an intent with a
     * null action is ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE":
                        // With no USB controller attached, a newly connected remote device hides
                        // the pose ball and map if they are showing; the mini icon is hidden
                        // either way.
                        if (!UsbControllerHelper.getInstance().isConnected()) {
                            if (poseBallView.getVisibility() == View.VISIBLE) {
                                ViewVisibilityUtil.setVisibleAnimated(poseBallView, false);
                            }
                            if (mapContainer.getVisibility() == View.VISIBLE) {
                                ViewVisibilityUtil.setVisibleAnimated(mapContainer, false);
                            }
                        }
                        ViewVisibilityUtil.setVisibleAnimated(miniIcon, false);
                        break;
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE":
                        if (!UsbControllerHelper.getInstance().isConnected() && !remoteDisconnected) {
                            ViewVisibilityUtil.setVisibleAnimated(miniIcon, true);
                        }
                        remoteDisconnected = false;
                        break;
                    case "com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER":
                        updateForRemote(true);
                        break;
                    case "com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER":
                        remoteDisconnected = true;
                        postUpdateVisibility(true);
                        break;
                }
            }
        }
    };

    public MapCameraContainer(@NonNull Context context) {
        this(context, null);
    }

    public MapCameraContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Returns height / width rounded half-up to two decimals. */
    public static double computeRatio(int width, int height) {
        BigDecimal bigWidth = new BigDecimal(width);
        BigDecimal bigHeight = new BigDecimal(height);
        // Keeps two decimal places, e.g. width 1080 and height 1920 gives 1.777… rounded to 1.78;
        // a zero width makes BigDecimal.divide throw ArithmeticException.
        return bigHeight.divide(bigWidth, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public MapCameraContainer(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must be inflated into this view before bindViews, because findViewById only
        // finds attached children; the listener and state steps that follow dereference the bound
        // fields, so they must come after it.
        LayoutInflater.from(context).inflate(R.layout.map_camera_container, MapCameraContainer.this, true);
        bindViews();
        setClickListeners();
        initRemoteState();

        adjustLayoutSizes(context);
    }

    private void bindViews() {
        mapCameraLayout = findViewById(R.id.map_camera_layout);
        mapContainer = findViewById(R.id.map_container);
        miniMapButtonContainer = findViewById(R.id.mini_map_button_container);
        mapIconButton = findViewById(R.id.map_icon_button);
        mapBallButton = findViewById(R.id.map_ball_button);
        mapZoomButton = findViewById(R.id.map_zoom_button);
        cameraContainer = findViewById(R.id.camera_container);
        miniCameraButtonContainer = findViewById(R.id.mini_camera_button_container);
        cameraIconButton = findViewById(R.id.camera_icon_button);
        cameraBallButton = findViewById(R.id.camera_ball_button);
        miniIcon = findViewById(R.id.mini_icon);
        poseBallView = findViewById(R.id.poseBallView);
    }

    private void adjustLayoutSizes(final Context context) {
        // Sizes run once, after the first layout pass; removing the listener at once keeps later
        // layouts from resizing views the user may have changed.
        mapCameraLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mapCameraLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenHeight = PreferenceUtils.loadInt(context, "screen_height");
                int screenWidth = PreferenceUtils.loadInt(context, "screen_width");
                // For example, a 1080 × 1920 screen gives 216 here, a 324-pixel square pose ball,
                // and a ratio of 1.78 from the swapped arguments below, so the map becomes 216
                // tall by (int)(216 × 1.78) = 384 wide, matching the screen's aspect.
                int targetLocatorHeight = screenHeight / 5;
                ViewGroup.LayoutParams layoutParams = poseBallView.getLayoutParams();
                layoutParams.height = layoutParams.width = (int) (targetLocatorHeight * 1.5);
                poseBallView.setLayoutParams(layoutParams);

                // Arguments are passed as (height, width), so the result is screenWidth /
                // screenHeight rather than the height-over-width the helper's parameter names
                // suggest.
                double ratio = computeRatio(screenHeight, screenWidth);

                layoutParams = mapContainer.getLayoutParams();
                layoutParams.height = targetLocatorHeight;
                layoutParams.width = (int) (targetLocatorHeight * ratio);
                mapContainer.setLayoutParams(layoutParams);
            }
        });
    }

    private void setClickListeners() {
        miniMapButtonContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMap();

                // Picking the map as main view sets the shared debugEnabled flag, which
                // updateForRemote later reads to keep the mini map button hidden; the map path
                // posts IntHolder 21 and the camera path 22 on the default EventBus.
                HomePageActivity.debugEnabled = true;
                EventBus.getDefault().post(new IntHolder(21));
            }
        });

        miniCameraButtonContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToCamera();

                HomePageActivity.debugEnabled = false;
                EventBus.getDefault().post(new IntHolder(22));
            }
        });

        mapIconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenHelper.resetView(mapContainer);
                // Drawable level 0 records that the map was the view minimized, so a tap on
                // miniIcon and the level checks in updateForRemote and applyVisibility restore the
                // map.
                miniIcon.setImageLevel(0);
                mapContainer.setVisibility(GONE);
                miniIcon.bringToFront();

                miniIcon.setVisibility(View.VISIBLE);
            }
        });

        cameraIconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                miniIcon.setImageLevel(1);
                cameraContainer.setVisibility(GONE);
                miniIcon.bringToFront();

                miniIcon.setVisibility(View.VISIBLE);
            }
        });

        mapBallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenHelper.resetView(mapContainer);
                mapContainer.setVisibility(GONE);
                // The plain tag records which container the pose ball stands in for; the pose
                // ball's own click listener reads it to decide which container to restore.
                poseBallView.setTag("map");
                poseBallView.bringToFront();

                poseBallView.setVisibility(View.VISIBLE);
            }
        });

        cameraBallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraContainer.setVisibility(GONE);
                poseBallView.setTag("camera");
                poseBallView.bringToFront();

                poseBallView.setVisibility(View.VISIBLE);
            }
        });

        poseBallView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenHelper.resetView(poseBallView);
                poseBallView.setVisibility(GONE);
                // The tag must have been set by one of the ball buttons, since equals is called on
                // it directly; any value other than "map" restores the camera container.
                if (poseBallView.getTag().equals("map")) {
                    mapContainer.setVisibility(VISIBLE);
                } else {
                    cameraContainer.setVisibility(VISIBLE);
                }
            }
        });

        mapZoomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's drawable level doubles as the zoom state: level 0 grows the map
                // fragment's scale by 0.5 and sets level 1, and level 1 shrinks it by the same
                // relative amount, so repeated taps toggle between two scales.
                if (mapZoomButton.getDrawable().getLevel() == 0) {
                    mapZoomButton.setImageLevel(1);
                    mapContainer.findViewById(R.id.map_fragment).animate()
                           .scaleXBy(0.5f)
                           .scaleYBy(0.5f)
                           .setDuration(333)
                           .start();
                } else {
                    mapZoomButton.setImageLevel(0);
                    mapContainer.findViewById(R.id.map_fragment).animate()
                            .scaleXBy(-0.5f)
                            .scaleYBy(-0.5f)
                            .setDuration(333)
                            .start();
                }
            }
        });

        miniIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenHelper.resetView(miniIcon);
                miniIcon.setVisibility(GONE);
                // Image level 0 stands for the map, 1 for the camera
                if (miniIcon.getDrawable().getLevel() == 0) {
                    ViewVisibilityUtil.setVisibleAnimated(mapContainer, true);
                } else {
                    cameraContainer.setVisibility(VISIBLE);
                }
            }
        });
    }

    private void initRemoteState() {
        // With a USB controller attached the map and its button are shown at once; otherwise the
        // hiding is posted and the mini icon follows whether DeviceHelper reports a connection.
        if (UsbControllerHelper.getInstance().isConnected()) {
            updateForRemote(false);
        } else {
            postUpdateVisibility(false);

            if (DeviceHelper.getInstance().isConnected()) {
                ViewVisibilityUtil.setVisibleAnimated(miniIcon, false);
            } else {
                ViewVisibilityUtil.setVisibleAnimated(miniIcon, true);
            }
        }
        // The receiver stays registered until the owner calls the public unregisterStatusReceiver;
        // this class never unregisters it itself.
        registerStatusReceiver(getContext());
    }

    private void registerStatusReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_DEVICE");
        intentFilter.addAction("com.fentarel.android.ACTION_CONNECTED_REMOTE_CONTROLLER");
        intentFilter.addAction("com.fentarel.android.ACTION_DISCONNECTED_REMOTE_CONTROLLER");
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);
    }

    private ExitFullScreenReceiver exitReceiver;
    private void registerExitReceiver(Context context) {
        // Dropping any earlier exit receiver first keeps at most one waiting for the exit
        // broadcast when updates are deferred more than once.
        unregisterExitReceiver(context);
        exitReceiver = new ExitFullScreenReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("exitFullScreen");
        LocalBroadcastManager.getInstance(context).registerReceiver(exitReceiver, intentFilter);
    }

    private void unregisterExitReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(exitReceiver);
    }

    public void unregisterStatusReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
    }

    private void setCameraStatusViewVisibility(int visibility) {
        // Assumes this view was inflated with a HomePageActivity context; any other context makes
        // this cast throw ClassCastException. Nothing happens if the camera fragment or its view
        // does not exist yet.
        final HomePageActivity activity = (HomePageActivity)getContext();
        FragmentManager manager = activity.getSupportFragmentManager();
        CameraFragment fragment = (CameraFragment) manager.findFragmentById(R.id.camera_fragment);
        if (fragment != null) {
            View view = fragment.getView();
            if (view != null) {
                View llCamStatus = view.findViewById(R.id.ll_cam_status_container);
                llCamStatus.setVisibility(visibility);
            }
        }
    }

    public void switchToMap() {
        mapZoomButton.setImageLevel(0);
        MapLayoutHelper.resetMapFragmentView(mapContainer);
        MapLayoutHelper.applyMiniCameraLayout(cameraContainer);
        // bringToFront calls stack in call order, so the mini camera sits above the main map and
        // the mini icon ends on top of both.
        cameraContainer.bringToFront();
        miniIcon.bringToFront();
        miniMapButtonContainer.setVisibility(GONE);
        miniIcon.setVisibility(GONE);
        miniCameraButtonContainer.setVisibility(VISIBLE);

        setCameraStatusViewVisibility(GONE);

        // Listeners tell the modes apart by the extra: 1 means the map is now main, 2 the camera.
        Intent intent = new Intent("com.fentarel.android.action.ACTION_MAP_CAMERA_SWITCH");
        intent.putExtra("data_map_camera_switch", 1);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    public void switchToCamera() {
        MapLayoutHelper.resetMapFragmentView(cameraContainer);
        MapLayoutHelper.applyMiniCameraLayout(mapContainer);
        // The rect view container is raised first and the mini icon last, leaving the mini icon on
        // top, then the minimized map, then the rect view container above the camera.
        findViewById(R.id.rect_view_container).bringToFront();
        mapContainer.bringToFront();
        miniIcon.bringToFront();
        miniCameraButtonContainer.setVisibility(GONE);
        miniIcon.setVisibility(GONE);
        miniMapButtonContainer.setVisibility(VISIBLE);

        setCameraStatusViewVisibility(VISIBLE);

        Intent intent = new Intent("com.fentarel.android.action.ACTION_MAP_CAMERA_SWITCH");
        intent.putExtra("data_map_camera_switch", 2);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    public void showMapPose() {
        switchToMap();
        ViewVisibilityUtil.setVisibleAnimated(poseBallView, false);
    }

    void updateForRemote(boolean animate) {
        // MapDebugFlags.suppressRemoteUpdates short-circuits both this method and
        // postUpdateVisibility.
        if (MapDebugFlags.suppressRemoteUpdates) {
            return;
        }
        if (animate) {
            // Clears the id-keyed tags only; the plain tag that records map or camera for the pose
            // ball is left untouched.
            poseBallView.setTag(poseBallView.getId(), null);
            miniIcon.setTag(miniIcon.getId(), null);
            if (!FullScreenHelper.isFullScreen() && poseBallView.getVisibility() != View.VISIBLE) {
                // The mini map button reappears only when debugEnabled is false, that is, after
                // the camera was last chosen as main view.
                ViewVisibilityUtil.setVisibleAnimated(miniMapButtonContainer, !HomePageActivity.debugEnabled);
                ViewVisibilityUtil.setVisibleAnimated(miniIcon, false);
                // Mini icon level 1 means the camera was minimized, so the camera container
                // returns; any other level brings back the map.
                if (miniIcon.getDrawable().getLevel() == 1) {
                    ViewVisibilityUtil.setVisibleAnimated(cameraContainer, true);
                } else {
                    ViewVisibilityUtil.setVisibleAnimated(mapContainer, true);
                }
            } else {
                // Defer the update until full screen is left
                registerExitReceiver(getContext());
            }
        } else {
            mapContainer.setVisibility(VISIBLE);
            miniMapButtonContainer.setVisibility(VISIBLE);
        }
    }

    void postUpdateVisibility(final boolean visible) {
        if (MapDebugFlags.suppressRemoteUpdates) {
            return;
        }
        // A MATCH_PARENT map width is taken as the map being the main view, so a switch back to
        // camera is posted first; both runnables go through post on the same queue, so
        // restoreCameraMode runs before applyVisibility.
        if (mapContainer.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
            post(() -> restoreCameraMode());
        }
        post(() -> applyVisibility(visible));
    }

    private void restoreCameraMode() {
        switchToCamera();
        HomePageActivity.debugEnabled = false;
    }

    /**
     * The animated path cancels any deferred exit-full-screen update, hides the pose ball, and
     * shows either the map or the mini icon depending on the mini icon's level; the instant path
     * hides the map and pose ball and leaves only the mini icon.
     */
    private void applyVisibility(boolean visible) {
        if (visible) {
            unregisterExitReceiver(getContext());
            ViewVisibilityUtil.setVisibleAnimated(poseBallView, false);
            if (miniIcon.getDrawable().getLevel() == 1) {
                ViewVisibilityUtil.setVisibleAnimated(mapContainer, true);
                ViewVisibilityUtil.setVisibleAnimated(miniIcon, false);
            } else {
                ViewVisibilityUtil.setVisibleAnimated(mapContainer, false);
                ViewVisibilityUtil.setVisibleAnimated(miniIcon, true);
            }
        } else {
            mapContainer.setVisibility(GONE);
            poseBallView.setVisibility(GONE);
            miniIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Registered only by registerExitReceiver when updateForRemote(true) finds full screen on or
     * the pose ball showing; if that is still the case when the broadcast arrives, updateForRemote
     * registers a new one.
     */
    class ExitFullScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("exitFullScreen")) {
                // Unregisters so only one exit broadcast is handled, then runs the deferred
                // update.
                unregisterExitReceiver(context);
                updateForRemote(true);
            }
        }
    }
}
