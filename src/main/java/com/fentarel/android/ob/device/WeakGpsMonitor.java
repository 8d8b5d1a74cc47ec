/*
 * Checks phone GPS readiness before a follow mode starts. start() first requires the location
 * switch to be on. It then registers location and satellite listeners, asks DynamicHomeManager for
 * a valid home and, 200 ms later, shows a waiting dialog. Satellite updates re-run the stability
 * check, which either fires FollowCallback.onLocationUpdated once, provided the home is ready, or
 * after enough failed checks closes the follow UI by local broadcast. init(context) must precede
 * start, and stop unregisters everything and resets the readings.
 */
package com.fentarel.android.ob.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.util.GpsUtil;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.android.ob.view.WaitingDialog;
import com.fentarel.android.ob.view.TipsList;

import java.util.Iterator;

public class WeakGpsMonitor {
    private static WeakGpsMonitor instance = null;
    /**
     * Location updates are requested at most every 200 ms or 0.5 m.
     */
    private static final long NOTIFY_TIME = 200;
    private static final float NOTIFY_DISTANCE = 0.5f;
    private Context context;
    private FollowCallback listener;
    private LocationManager locationManager;
    private MessageDialog gpsSwitchDialog;
    private Criteria criteria;
    private boolean started;
    private int satelliteCount = 0;
    /**
     * -1 means no reading yet; the last* fields keep the previous raw readings for spike and
     * stability checks.
     */
    private float accuracy = -1;
    private float verticalAccuracy = -1;
    private float lastAccuracy = -1;
    private float lastVerticalAccuracy = -1;
    /**
     * True when neither accuracy improved by more than 10 m since the previous reading.
     */
    private boolean accurate;
    private float bearing;
    /**
     * Not reset on success; only reset() clears it.
     */
    private int retryCount;
    private WaitingDialog waitDialog;
    private GnssStatus.Callback gnssCallback;
    private WaitingDialog.ProgressListener waitDialogCallback;
    private boolean homeReady;
    private boolean followStarted;
    /**
     * Called on every dynamic-home request reply: a valid position marks the home ready, and
     * anything else closes the follow UI.
     */
    DynamicHomeManager.OnChangeListener homeChangeListener = new DynamicHomeManager.OnChangeListener() {
        @Override
        public void onChange() {
            if (DynamicHomeManager.getInstance().isPositionValid()) {
                homeReady = true;
            } else {
                sendCloseBroadcast();
            }
        }
    };

    /**
     * Posted 200 ms after start; it shows the waiting dialog that the stability checks later
     * resolve.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            showWeakGpsDialog();
        }
    };

    public void setListener(FollowCallback listener) {
        this.listener = listener;
    }
    public static WeakGpsMonitor getInstance() {
        if (instance == null) {
            synchronized (WeakGpsMonitor.class) {
                if (instance == null) {
                    instance = new WeakGpsMonitor();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        started = true;
    }

    /**
     * When the home is already valid, no request or listener is needed. Called from start and
     * again whenever the provider is re-enabled.
     */
    private void subscribeHome() {
        if (DynamicHomeManager.getInstance().isPositionValid()) {
            homeReady = true;
        } else {
            DynamicHomeManager.getInstance().requestHome();
            DynamicHomeManager.getInstance().addResultListener(homeChangeListener);
        }

    }

    /**
     * With the switch off, only the dialog is shown and nothing is registered, so start must be
     * called again later. The GNSS callback is created before registerGps because registerGps
     * passes it to the manager.
     */
    public void start() {
        if (!GpsUtil.isGpsEnabled(context)) {
            showGpsSwitchDialog();
            return;
        }
        createGnssCallback();
        registerGps();
        subscribeHome();
        handler.postDelayed(timeoutTask, 200);
    }

    /**
     * Example: 12 satellites, accuracy 6, vertical accuracy 8 and accurate true give success.
     * Failing checks 1 to 10 only increment retryCount, and every failing check after that reports
     * failure. Before the dialog exists, outcomes are dropped.
     */
    private void checkLocationStable() {
        if (satelliteCount >= 10 &&
                accuracy >= 0 && accuracy <= 10 &&
                verticalAccuracy >= 0 && verticalAccuracy <= 10 &&
                accurate) {
            if (waitDialog != null && waitDialogCallback != null) {
                waitDialogCallback.onSuccess();
            }
        } else {
            if (retryCount < 10) {
                retryCount++;
                return;
            }
            if (waitDialog != null && waitDialogCallback != null) {
                waitDialogCallback.onFailure();
            }
        }
    }

    /**
     * Clears the readings and flags but leaves the listeners registered; stop handles those.
     */
    private void reset() {
        followStarted = false;
        homeReady = false;
        started = false;
        accurate = false;
        bearing = 0;
        retryCount = 0;
        satelliteCount = 0;
        accuracy = -1;
        verticalAccuracy = -1;
        lastAccuracy = -1;
        lastVerticalAccuracy = -1;
    }

    public String getStringResource(int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * The callback is attached after show; checks that happen before that find it null and do
     * nothing. On success without a ready home, the dialog closes and no callback fires.
     */
    private void showWeakGpsDialog() {
        waitDialog = new WaitingDialog(context);
        waitDialog.setProgressStyle(0);
        waitDialog.setMessage(getStringResource(R.string.flying_controller_mode_car_follow_weak_gps_waiting));
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();
        waitDialogCallback = new WaitingDialog.ProgressListener() {
            @Override
            public void onSuccess() {
                waitDialog.dismiss();
                if (!followStarted && homeReady) {
                    followStarted = true;
                    if (listener != null) {
                        listener.onLocationUpdated();
                    }
                }
            }

            @Override
            public void onFailure() {
                waitDialog.dismiss();
                TipsList.postInfo(getStringResource(R.string.flying_controller_mode_car_follow_weak_gps));
                sendCloseBroadcast();
            }

            @Override
            public void onCancel() {
                waitDialog.dismiss();
                sendCloseBroadcast();
            }
        };
        waitDialog.setProgressListener(waitDialogCallback);
    }

    /**
     * Casts context to Activity, so init must receive an Activity for this button to work; the
     * settings result comes back with request code 1000.
     */
    private void showGpsSwitchDialog() {
        if (gpsSwitchDialog != null) {
            gpsSwitchDialog.dismiss();
        }
        gpsSwitchDialog = new MessageDialog(context);
        gpsSwitchDialog.setMessage(R.string.tips_open_gps_switch);
        gpsSwitchDialog.setSingleButton(true);
        gpsSwitchDialog.setCancelable(false);
        gpsSwitchDialog.setPositiveButton(getStringResource(R.string.factory_settings_warning_confirmed), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gpsSwitchDialog == null) {
                    return;
                }
                gpsSwitchDialog.dismiss();
                gpsSwitchDialog = null;
                final Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                ((Activity) context).startActivityForResult(intent, 1000);
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void registerGps() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            criteria.setBearingRequired(true);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            criteria.setSpeedRequired(true);
            satelliteCount = 0;
        }
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, NOTIFY_TIME, NOTIFY_DISTANCE, locationListener);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            locationManager.registerGnssStatusCallback(gnssCallback);
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }
    }

    private void createGnssCallback() {
        if (Build.VERSION.SDK_INT >= 24) {
            gnssCallback = new GnssStatus.Callback() {
                @RequiresApi(api = Build.VERSION_CODES.N)
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // Any new satellite count immediately re-runs the stability check.
                    satelliteCount = GpsProvider.countStrongSatellites(status);
                    checkLocationStable();
                }
            };
        }
    }

    @SuppressLint("MissingPermission")
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The bearing is forwarded on every fix. A jump of at least 100 m over the previous
            // raw value is replaced by that value, so last 5 and now 120 gives 5. Below API 26 the
            // vertical accuracy stays 0.
            if (location != null) {
                bearing = location.getBearing();
                if (listener != null) {
                    listener.onBearingChanged(bearing);
                }
                accuracy = location.getAccuracy();
                verticalAccuracy = 0;
                if (Build.VERSION.SDK_INT >= 26) {
                    verticalAccuracy = location.getVerticalAccuracyMeters();
                }
                float rawAccuracy = accuracy;
                float rawVerticalAccuracy = verticalAccuracy;
                if (accuracy >= 0 && (accuracy - lastAccuracy) >= 100) {
                    accuracy = lastAccuracy;
                }
                if (verticalAccuracy >= 0 && (verticalAccuracy - lastVerticalAccuracy) >= 100) {
                    verticalAccuracy = lastVerticalAccuracy;
                }
                // accurate compares the current values with the previous readings before those are
                // updated.
                if (lastAccuracy >= 0 && (lastAccuracy - accuracy) <= 10 &&
                        lastVerticalAccuracy >= 0 && (lastVerticalAccuracy - verticalAccuracy) <= 10) {
                    accurate = true;
                } else {
                    accurate = false;
                }
                // Raw values are stored, so after a spike of 120 a following 6 compares against
                // 120, a gap of 114, and accurate becomes false.
                lastAccuracy = rawAccuracy;
                lastVerticalAccuracy = rawVerticalAccuracy;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // The dialog is dismissed through the handler, and the home subscription is renewed
            // right away.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gpsSwitchDialog != null) {
                        gpsSwitchDialog.dismiss();
                        gpsSwitchDialog = null;
                    }
                }
            });
            subscribeHome();
        }

        @Override
        public void onProviderDisabled(String provider) {
            sendCloseBroadcast();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            GpsStatus status = locationManager.getGpsStatus(null);
            updateSatelliteCount(event, status);
        }
    };

    /**
     * Counts satellites with an SNR above 10 and stops once the count passes getMaxSatellites;
     * non-status events are ignored.
     */
    private void updateSatelliteCount(int event, GpsStatus status) {
        if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            return;
        }
        int maxSatellites = status.getMaxSatellites();
        Iterator<GpsSatellite> it = status.getSatellites().iterator();
        int count = 0;
        while (it.hasNext() && count <= maxSatellites) {
            if (it.next().getSnr() > 10) {
                count++;
            }
        }
        satelliteCount = count;
        checkLocationStable();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void sendCloseBroadcast() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_FOLLOW_CAR_UI"));
    }

    /**
     * The location manager is kept for reuse, while the dialog's listener is detached so a late
     * event cannot act after stopping.
     */
    public void stop() {
        reset();
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
        DynamicHomeManager.getInstance().removeResultListener(homeChangeListener);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
        }
        if (waitDialog != null) {
            waitDialog.setProgressListener((WaitingDialog.ProgressListener) null);
            waitDialog.dismiss();
        }
    }

    public interface FollowCallback {
        void onBearingChanged(float bearing);

        void onLocationUpdated();
    }
}
