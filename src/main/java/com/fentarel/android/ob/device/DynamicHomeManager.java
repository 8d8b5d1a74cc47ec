/*
 * Runs a dynamic-home feature. When the user turns it on and the device is connected, it starts a
 * phone GPS locator, sends an enable request to the device, and then streams the phone's location
 * to the device as MissionCommand reports. The on/off choice is saved in preferences and announced
 * to change listeners. Replies to enable and disable requests arrive on a main-looper handler,
 * update positionValid and are announced to result listeners. Delayed runnables on that same
 * handler poll the position, post a bad-GPS tip and retry showing a location-settings dialog in
 * whichever activity the lifecycle callbacks last saw resumed. init() must run once after
 * getInstance() and before anything else, because the handler, the locator and the listener
 * registrations are all created there.
 */
package com.fentarel.android.ob.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;

import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.command.EnableFlagRequest;
import com.fentarel.android.sdk.command.MissionCommand;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.camera.CameraManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DynamicHomeManager {
    private static DynamicHomeManager instance;
    private Handler handler;
    private GpsProvider homeLocator;
    /**
     * Holds the most recently sent request; the reply handler calls getState on this object, so it
     * must be assigned before dispatch.
     */
    private EnableFlagRequest homeRequest;
    /**
     * Starts at the unset sentinel (-1,-1); only updatePosition, driven by locationUpdateTask,
     * moves it.
     */
    private HomePosition lastPosition = new HomePosition();
    /**
     * Set from the state of an enable reply; a disable reply with the same states clears it.
     */
    private boolean positionValid;
    /**
     * Changed only by applyEnabled on the main thread; it gates the timeout resends and both
     * periodic tasks.
     */
    private boolean dynamicHomeActive = false;
    /**
     * Mirrors the "sp_dynamic_home_key" preference; only saveEnabled writes it after init.
     */
    private boolean dynamicHomeEnabled;
    /**
     * Deferred start that waits until onHomeAcquired first sees both flags true; a newer request
     * replaces an older one.
     */
    private Runnable pendingHomeTask;
    private ProductManager.OnProductInfoListener positionCallback;
    /**
     * Change listeners fire on saveEnabled and result listeners fire on request replies;
     * concurrent queues let a listener add or remove itself during a notify loop.
     */
    private ConcurrentLinkedQueue<OnChangeListener> enabledListeners = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<OnChangeListener> resultListeners = new ConcurrentLinkedQueue<>();
    /**
     * Weak, so a destroyed activity is not kept alive; onActivityDestroyed sets it to null.
     */
    private WeakReference<Activity> resumedActivity;
    /**
     * Set when the locator reports error 2, so that the next activity resume reschedules the
     * dialog retry; cleared when the provider comes back.
     */
    private boolean pendingActivityCheck;
    private boolean signalStable;
    /**
     * Becomes true on the first onHomeAcquired with both flags true and is never cleared; until
     * then, start requests are only stored in pendingHomeTask.
     */
    private boolean homeSet;
    private MessageDialog locationDialog;

    private DynamicHomeManager() {
        // Only the product callback is built here; every other piece of state is set up in init.
        positionCallback = (isEnabled, accuracyGood) -> onHomeAcquired(isEnabled, accuracyGood);
    }

    public void init() {
        // An empty reference rather than null, so get() simply returns null until an activity
        // resumes.
        resumedActivity = new WeakReference<>(null);
        // Uses the main looper, so replies, retries and delayed tasks all run on the main thread
        // and share fields without locks.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // getInt returns 0 when the key is absent, which matches neither branch below.
                int resultCode = msg.getData().getInt("resultCode");
                switch (msg.what) {
                    // Message what 1 is the reply to sendHomeRequest(true).
                    case 1:
                        if (resultCode == 200) {
                            int state = homeRequest.getState();
                            // For example, state 5 gives true and state 3 gives false; the value
                            // is replaced, not merged.
                            positionValid = state == 0 || state == 5;
                            notifyResultChanged();
                            scheduleGpsBadTip();
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT && dynamicHomeActive) {
                            sendHomeRequest(true);
                        }
                        break;
                    // Message what 2 is the disable reply; states other than 0 and 5 leave
                    // positionValid as it was.
                    case 2:
                        if (resultCode == 200) {
                            int state = homeRequest.getState();
                            if (state == 0 || state == 5) {
                                positionValid = false;
                            }
                            notifyResultChanged();
                        } else if (resultCode == CameraManager.ERROR_TIMEOUT && dynamicHomeActive) {
                            sendHomeRequest(false);
                        }
                        break;
                }
            }
        };
        // Only the saved flag survives a restart; validity, stability and homeSet always start out
        // false.
        dynamicHomeEnabled = loadEnabledPreference();
        positionValid = false;
        signalStable = false;
        pendingActivityCheck = false;
        homeSet = false;
        // Calling init a second time would register these callbacks and the product listener
        // again.
        MyApplication.getInstance().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        ProductManager.getInstance().addProductInfoListener(positionCallback);
        initLocator();
    }

    /**
     * Double-checked lazy creation; construction does not initialise, so callers still need init.
     */
    public static DynamicHomeManager getInstance() {
        if (instance == null) {
            synchronized (DynamicHomeManager.class) {
                if (instance == null) {
                    instance = new DynamicHomeManager();
                }
            }
        }
        return instance;
    }

    public boolean isHomeEnabled() {
        return isEnabled();
    }

    public boolean isPositionValid() {
        return positionValid;
    }

    public boolean isSignalStable() {
        // signalStable can remain true from earlier polls, so it counts only while the position is
        // valid.
        return positionValid && signalStable;
    }

    /**
     * The first call only stores the position. After that, a valid position that differs from the
     * stored one sets stable, an invalid one clears it, and a valid but unchanged one leaves it
     * alone. For example, unset → (10,20) just stores it; then (10,21) while valid sets stable to
     * true.
     */
    public void updatePosition(double lat, double lon) {
        if (!lastPosition.isUnset()) {
            boolean locationChanged = lastPosition.setPosition(lat, lon);
            if (isPositionValid()) {
                if (locationChanged) {
                    signalStable = true;
                }
            } else {
                signalStable = false;
            }
        } else {
            lastPosition.setPosition(lat, lon);
        }
    }

    public void addChangeListener(OnChangeListener listener) {
        enabledListeners.add(listener);
    }

    public void removeChangeListener(OnChangeListener listener) {
        enabledListeners.remove(listener);
    }

    public void addResultListener(OnChangeListener listener) {
        resultListeners.add(listener);
    }

    public void removeResultListener(OnChangeListener listener) {
        resultListeners.remove(listener);
    }

    /**
     * Saves the flag as enabled and notifies listeners every time. If the device is not connected,
     * nothing else happens; before homeSet the start is deferred, and afterwards it runs at once.
     */
    public void requestHome() {
        saveEnabled(true);
        if (DeviceHelper.getInstance().isConnected()) {
            if (!homeSet) {
                pendingHomeTask = () -> trySetHomeWhenReady();
            } else {
                trySetHomeWhenReady();
            }
        }
    }

    /**
     * Does nothing unless feature 15 is supported and the saved flag is on.
     */
    private void trySetHomeWhenReady() {
        if (isHomeFeatureSupported() && isHomeEnabled()) {
            setHomeNow();
        }
    }

    private void setHomeNow() {
        startHomeLocator();
    }

    /**
     * Removing first keeps a single pending tip, so each successful enable reply pushes it back by
     * a full 60 s.
     */
    private void scheduleGpsBadTip() {
        if (handler != null) {
            handler.removeCallbacks(gpsBadTipTask);
            handler.postDelayed(gpsBadTipTask, 60000L);
        }
    }

    /**
     * Saves the flag only if it was on, so change listeners hear about it once, but the locator
     * stop and the disable request happen on every call.
     */
    public void stopDynamicHome() {
        if (this.dynamicHomeEnabled) {
            saveEnabled(false);
        }
        stopHomeLocator();
    }

    /**
     * Posting serialises changes on the main thread; it throws if init has not created the
     * handler.
     */
    void setEnabledAsync(boolean isEnabled) {
        handler.post(() -> applyEnabled(isEnabled));
    }

    /**
     * Enabling follows the same connected and homeSet path as requestHome but does not save the
     * flag. Disabling stops the locator only while the saved flag is on, dismisses the dialog and
     * sends no disable request.
     */
    private void applyEnabled(boolean isEnabled) {
        dynamicHomeActive = isEnabled;
        if (isEnabled) {
            if (DeviceHelper.getInstance().isConnected()) {
                if (!homeSet) {
                    pendingHomeTask = () -> trySetHomeWhenReady();
                } else {
                    trySetHomeWhenReady();
                }
            }
            return;
        }
        if (isEnabled()) {
            homeLocator.stop();
        }
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
    }

    /**
     * Runs on the caller's thread, so change listeners run on whichever thread called saveEnabled.
     */
    private void notifyEnabledChanged() {
        for (OnChangeListener listener : enabledListeners) {
            listener.onChange();
        }
    }

    /**
     * Called only from the reply handler, so result listeners run on the main thread.
     */
    private void notifyResultChanged() {
        for (OnChangeListener listener : resultListeners) {
            listener.onChange();
        }
    }

    /**
     * Ignored unless both flags are true. With the feature supported, the deferred start is posted
     * once and then dropped; without it, the locator is stopped.
     */
    private void onHomeAcquired(boolean isEnabled, boolean accuracyGood) {
        if (isEnabled && accuracyGood) {
            homeSet = true;
            if (isHomeFeatureSupported()) {
                if (pendingHomeTask != null) {
                    handler.post(pendingHomeTask);
                    pendingHomeTask = null;
                }
            } else {
                homeLocator.stop();
            }
        }
    }

    private boolean isHomeFeatureSupported() {
        return ProductManager.getInstance().isFeatureSupported(15);
    }

    /**
     * The locator's callbacks drive the rest of the flow: provider enabled cancels the dialog
     * retry, errors turn the feature off or wait for location services, and good fixes are
     * forwarded to the device.
     */
    private void initLocator() {
        this.homeLocator = new GpsProvider();
        this.homeLocator.setListener(new GpsProvider.GpsCallback() {
            @Override
            public void onProviderEnabled() {
                pendingActivityCheck = false;
                handler.removeCallbacks(homeRetryTask);
                if (locationDialog != null) {
                    locationDialog.dismiss();
                }
            }

            @Override
            public void onError(int errorCode) {
                // Codes 1 and 4 turn the feature off; code 2, while enabled, retries the dialog
                // after 200 ms. Every code then goes to showLocationError, which posts a tip only
                // for codes 1 to 4.
                switch (errorCode) {
                    case 1:
                        stopDynamicHome();
                        break;
                    case 2:
                        if (isEnabled()) {
                            pendingActivityCheck = true;
                            handler.removeCallbacks(homeRetryTask);
                            handler.postDelayed(homeRetryTask, 200L);
                        }
                        break;
                    case 4:
                        stopDynamicHome();
                        break;
                }
                showLocationError(errorCode);
            }

            @Override
            public void onLocationUpdate(Location location, int accuracy) {
                // Only updates with accuracy of at least 5 are forwarded, and none while the
                // control state is 1. Each forwarded update restarts the 1500 ms poll and sends
                // one report.
                if (accuracy >= 5) {
                    if (DeviceHelper.getInstance().getControlState() == 1) {
                        return;
                    }
                    scheduleGpsCheck();
                    sendLocationReport(location, accuracy);
                }
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onStopped() {
            }
        });
    }

    private void showLocationError(int code) {
        switch (code) {
            case 1:
                TipsList.postInfo(GeneralHelper.getString(R.string.str_tips_has_no_gps_moudle));
                return;
            case 2:
                TipsList.postInfo(GeneralHelper.getString(R.string.str_tips_enable_location_services_));
                return;
            case 3:
            case 4:
                TipsList.postInfo(GeneralHelper.getString(R.string.str_tips_request_location_permissions));
                return;
            default:
                return;
        }
    }

    /**
     * A burst of updates leaves only one poll pending; locationUpdateTask then re-posts itself.
     */
    private void scheduleGpsCheck() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.locationUpdateTask);
            this.handler.postDelayed(this.locationUpdateTask, 1500L);
        }
    }

    @SuppressLint("InflateParams")
    private void showGpsDialog(@NonNull Activity activity) {
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
        locationDialog = new MessageDialog(activity);
        locationDialog.setTitle(R.string.app_tips);
        locationDialog.setMessageRes(com.fentarel.android.ob.R.string.str_dynamic_home_prompt);
        locationDialog.setMessageGravity(8388611);
        locationDialog.setCancelable(false);
        locationDialog.setPositiveButton(activity.getResources().getString(R.string.factory_settings_warning_confirmed), view -> {
            openLocationSettings(view);
        });
        locationDialog.setNegativeButton(activity.getResources().getString(R.string.app_cancel), view -> {
            cancelGpsDialog(view);
        });
    }

    private void openLocationSettings(View view) {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.addFlags(268435456);
        // Started from the application context, not from the activity shown in the dialog.
        MyApplication.getInstance().startActivity(intent);
        locationDialog.dismiss();
    }

    private void cancelGpsDialog(View view) {
        stopDynamicHome();
        locationDialog.dismiss();
    }

    private boolean loadEnabledPreference() {
        return PreferenceUtils.getBoolean("sp_dynamic_home_key", false);
    }

    private boolean isEnabled() {
        return dynamicHomeEnabled;
    }

    /**
     * The field is updated before listeners are notified, so a listener that reads isHomeEnabled
     * sees the new value.
     */
    private void saveEnabled(boolean isEnabled) {
        PreferenceUtils.putBoolean("sp_dynamic_home_key", isEnabled);
        dynamicHomeEnabled = isEnabled;
        notifyEnabledChanged();
    }

    private void startHomeLocator() {
        homeLocator.start();
        sendHomeRequest(true);
    }

    /**
     * Each call replaces homeRequest, and what is 1 for enable and 2 for disable so the handler
     * can tell the replies apart.
     */
    private void sendHomeRequest(boolean isEnabled) {
        homeRequest = new EnableFlagRequest(isEnabled);
        RequestRouter.dispatch(MyApplication.getInstance().getContext(), homeRequest, handler.obtainMessage(isEnabled ? 1 : 2));
    }

    /**
     * A null location sends nothing. Degrees are scaled by 1e7 (47.1234567 → 471234567), metres to
     * millimetres (12.5 → 12500), speed by 1000 and bearing by 100 (90.5 → 9050). A horizontal
     * accuracy of 5..20 is divided by 4 (12 → 3), and 4 or 21 pass through unchanged.
     */
    private void sendLocationReport(Location loc, int accuracy) {
        int reportedHAcc;
        int reportedVAcc;
        if (loc != null) {
            long timeUtc = loc.getTime();
            int lat = (int) (loc.getLatitude() * 1E07);
            int lon = (int) (loc.getLongitude() * 1E07);
            int altMslMm = (int) (loc.getAltitude() * 1000.0);
            int altEllipsoidMm = 255;
            int hAcc = (int) loc.getAccuracy();
            int vAcc = 0;
            // Before API 26, vAcc stays 0 and so is sent unchanged.
            if (Build.VERSION.SDK_INT >= 26) {
                vAcc = (int) loc.getVerticalAccuracyMeters();
            }
            if (hAcc < 5 || hAcc > 20) {
                reportedHAcc = hAcc;
            } else {
                reportedHAcc = hAcc / 4;
            }
            // A vertical accuracy of 10..20 is halved (16 → 8); any other value is sent as it is.
            if (vAcc < 10 || vAcc > 20) {
                reportedVAcc = vAcc;
            } else {
                reportedVAcc = vAcc / 2;
            }
            sendLocationMessage(timeUtc, lat, lon, altMslMm, altEllipsoidMm, reportedHAcc, reportedVAcc, (int) (loc.getSpeed() * 1000.0), (int) (loc.getBearing() * 100.0), 3, accuracy, 255);
        }
    }

    private void sendLocationMessage(long timeUsec, int lat, int lon, int altMsl, int altEllipsoid, int hAcc, int vAcc, int velXY, int headXY, int velSrc, int hdopXY, int satCount) {
        MissionCommand command = new MissionCommand(timeUsec, lat, lon, altMsl, altEllipsoid, hAcc, vAcc, velXY, headXY, velSrc, hdopXY, satCount);
        // Dispatched with no reply message, so no result for a report ever reaches the handler.
        RequestRouter.dispatch(MyApplication.getInstance().getContext(), command, null);
    }

    /**
     * The disable reply comes back as what 2.
     */
    private void stopHomeLocator() {
        homeLocator.stop();
        sendHomeRequest(false);
    }

    /**
     * Runs once, 60 s after the last successful enable reply, and posts the tip only when the
     * feature is enabled, valid and active but not stable.
     */
    private Runnable gpsBadTipTask = new Runnable() {
        @Override
        public void run() {
            if (DynamicHomeManager.this.homeLocator == null) {
                return;
            }
            if (DeviceHelper.getInstance().getControlState() == 1) {
                return;
            }
            if (DynamicHomeManager.this.isHomeEnabled() && DynamicHomeManager.this.isPositionValid()) {
                if (!DynamicHomeManager.this.dynamicHomeActive) {
                    return;
                }
                if (!DynamicHomeManager.this.isSignalStable()) {
                    TipsList.postInfo(GeneralHelper.getString(R.string.str_dynamic_home_local_gps_bad));
                }
            }
        }
    };

    /**
     * Polls the locator every 1500 ms. The first failed check ends the chain until the next
     * forwarded location update restarts it.
     */
    private Runnable locationUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (DynamicHomeManager.this.homeLocator == null) {
                return;
            }
            if (DeviceHelper.getInstance().getControlState() == 1) {
                return;
            }
            if (!DynamicHomeManager.this.isHomeEnabled()) {
                return;
            }
            if (!DynamicHomeManager.this.isPositionValid()) {
                return;
            }
            if (!DynamicHomeManager.this.dynamicHomeActive) {
                return;
            }
            DynamicHomeManager.this.updatePosition(DynamicHomeManager.this.homeLocator.getLatitude(), DynamicHomeManager.this.homeLocator.getLongitude());
            if (DynamicHomeManager.this.handler != null) {
                DynamicHomeManager.this.handler.postDelayed(this, 1500L);
            }
        }
    };

    /**
     * Waits in 300 ms steps until a resumed activity with a base context exists, then shows the
     * dialog; it stops quietly once the feature is off or unsupported.
     */
    private Runnable homeRetryTask = new Runnable() {
        @Override
        public void run() {
            if (isEnabled() && isHomeFeatureSupported()) {
                if (resumedActivity == null || resumedActivity.get() == null || resumedActivity.get().getBaseContext() == null) {
                    handler.postDelayed(this, 300L);
                } else {
                    showGpsDialog(resumedActivity.get());
                }
            }
        }
    };

    public interface OnChangeListener {
        void onChange();
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Every resume replaces the reference; a pending location check is then retried 300 ms
            // later in this activity.
            resumedActivity = new WeakReference<>(activity);
            if (pendingActivityCheck) {
                handler.removeCallbacks(homeRetryTask);
                handler.postDelayed(homeRetryTask, 300L);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the tracked activity counts; the null reference is treated by homeRetryTask as
            // "no activity yet".
            if (resumedActivity != null && resumedActivity.get() == activity) {
                handler.removeCallbacks(homeRetryTask);
                resumedActivity = null;
                if (locationDialog != null) {
                    locationDialog.dismiss();
                    locationDialog = null;
                }
            }
        }
    };

    private static class HomePosition {
        private double latitude;
        private double longitude;

        private HomePosition() {
            reset();
        }

        public void reset() {
            this.latitude = -1;
            this.longitude = -1;
        }

        private boolean isUnset() {
            return this.latitude == -1 && this.longitude == -1;
        }

        /**
         * Uses exact double comparison and returns true only when at least one coordinate differs.
         */
        private boolean setPosition(double lat, double lon) {
            if (this.latitude == lat && this.longitude == lon) {
                return false;
            }
            this.latitude = lat;
            this.longitude = lon;
            return true;
        }
    }
}
