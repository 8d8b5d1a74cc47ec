/*
 * Lets the user start and stop a GPS follow mode on the device while streaming the phone's
 * location to it. onResume walks through the location permission, then the GPS switch, then
 * location updates. Each fix is scaled to integers and sent at once as a MissionCommand, together
 * with a satellite count kept by a separate GPS status listener. The go button toggles by its tag.
 * Start dispatches a ValueSetRequest and launches a scheduler that resends the last fix when fixes
 * stall; stop dispatches a PositionRequest and shuts the scheduler down. Replies reach the
 * Handler, which sets the button's tag, icon and enabled state.
 */
package com.fentarel.android.ob.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.BaseFragment;
import com.fentarel.android.ob.util.ErrorMessageFormatter;
import com.fentarel.android.ob.util.GpsUtil;
import com.fentarel.android.ob.view.TipsList;
import com.fentarel.android.sdk.SdkLog;
import com.fentarel.android.sdk.command.MissionCommand;
import com.fentarel.android.sdk.command.PositionRequest;
import com.fentarel.android.sdk.command.ValueSetRequest;
import com.fentarel.android.sdk.net.RequestRouter;
import com.fentarel.android.sdk.util.StorageUtils;
import com.fentarel.android.sdk.camera.CameraManager;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GpsFollowFragment extends BaseFragment {

    private Button helpButton;
    private ImageButton goTaskButton;
    private AlertDialog permissionDialog;
    /**
     * Decides whether onResume runs the permission check. onRequestPermissionsResult and the
     * permission dialog flip it.
     */
    private boolean autoCheckPermission = true;
    private LocationManager locationManager;
    private AlertDialog gpsSwitchDialog;
    private Criteria criteria;
    /**
     * Number of satellites with SNR above 10 in the latest status event; it goes out with every
     * report. It is reset to 0 only when the location manager is first built.
     */
    private int satelliteCount = 0;
    /**
     * The type passed to newInstance, read in onActivityCreated. It is sent unchanged in both the
     * start and stop requests and defaults to 0.
     */
    private int followType = 0;
    /**
     * Kept as fields so the Handler can read getReturnCode from the same request object once its
     * reply arrives.
     */
    private ValueSetRequest startFollowRequest;
    private PositionRequest stopFollowRequest;
    private MissionCommand gpsReportRequest;
    /**
     * Non-null while reporting runs; startReporting and stopReporting use it to keep at most one
     * executor.
     */
    private ScheduledExecutorService scheduler;

    public static GpsFollowFragment newInstance(int type) {
        GpsFollowFragment gpsFragment = new GpsFollowFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("gps_follow_key", type);
        gpsFragment.setArguments(bundle);
        return gpsFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key leaves the type at 0.
            followType = bundle.getInt("gps_follow_key", 0);
        }
    }

    @Override
    protected void initLayout() {
        inflateLayout(R.layout.fragment_gps_follow);
    }

    @Override
    protected void initViews() {
        helpButton = (Button) findView(R.id.bt_help_tips);
        goTaskButton = (ImageButton) findView(R.id.ib_go_task);
    }

    @Override
    protected void bindListeners() {
        helpButton.setOnClickListener(this);
        goTaskButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after a permission answer other than a grant, so the onResume that follows the
        // system permission dialog does not prompt again in a loop. It is set again just before
        // the app settings screen is opened, so coming back re-checks.
        if (autoCheckPermission) {
            checkLocationPermission();
        }
    }

    private void startGpsFollow(int followType) {
        startFollowRequest = new ValueSetRequest(followType);
        // The reply comes back as Handler message 0; the go button stays disabled until then.
        RequestRouter.dispatch(context, startFollowRequest, handler.obtainMessage(0));
    }

    private void stopGpsFollow(int followType) {
        stopFollowRequest = new PositionRequest(followType);
        RequestRouter.dispatch(context, stopFollowRequest, handler.obtainMessage(1));
    }

    private void sendGpsReport(long gpsTime, final int mLatitude, final int mLongitude, final int mAltitude,
                               final int mSpeed, final int mBearing, int satelliteCount) {
        gpsReportRequest = new MissionCommand(gpsTime, mLatitude, mLongitude,
                mAltitude, mSpeed, mBearing, satelliteCount);
        // Dispatched with no reply message, so reports are never acknowledged.
        RequestRouter.dispatch(context, gpsReportRequest, null);
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // The manager and criteria are built once and reused across pause and resume. Only the
        // provider lookup and the listener registration repeat on each call.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            //Build Criteria
            criteria = new Criteria();
            // 设置查询条件
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Get altitude or not
            criteria.setAltitudeRequired(true);
            // Get bearing or not
            criteria.setBearingRequired(true);
            // Get cots or not
            criteria.setCostAllowed(true);
            // Set power requirement
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setSpeedRequired(true);
            satelliteCount = 0;
        }
        // Chooses among enabled providers only, matching the criteria above, each time updates
        // start.
        String provider = locationManager.getBestProvider(criteria, true);
        // Requests a fix at most every 200 ms with no minimum distance; onPause removes the
        // listener again.
        locationManager.requestLocationUpdates(provider, 200, 0, locationListener);
        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // The permission can be revoked while updates run, so on API 23 and up it is checked
            // on every status event. If it is missing, it is requested with the same 8001 code as
            // checkLocationPermission and the event is dropped.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 8001);
                    return;
                } else {
                    //Update Satellite count
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    updateSatelliteCount(event, gpsStatus);
                }
            } else {
                GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                updateSatelliteCount(event, gpsStatus);
            }
        }
    };

    private void updateSatelliteCount(int event, GpsStatus status) {
        // Only satellite status events change the count; other GPS events keep the previous value.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            int maxGpsSatellites = status.getMaxSatellites();
            Iterator<GpsSatellite> gpsSatellites = status.getSatellites().iterator();
            //Calculate the count of visible satellites
            int count = 0;
            // Counts satellites with SNR above 10. The loop ends when the iterator runs out or
            // once count exceeds getMaxSatellites. Example: SNRs of 25, 8 and 15 give a count of
            // 2.
            while (gpsSatellites.hasNext() && count <= maxGpsSatellites) {
                GpsSatellite satellite = gpsSatellites.next();
                if (satellite.getSnr() > 10) {
                    count++;
                }
            }
            satelliteCount = count;
        }
    }

    /**
     * If GPS is off, the dialog leads to the location settings screen; coming back runs onResume,
     * which checks again.
     */
    public void checkGpsAndStartLocationUpdates() {
        if (!GpsUtil.isGpsEnabled(context)) {
            showGpsSwitchDialog();
        } else {
            SdkLog.info("j.doe", "gps-onResume() called(): ");
            startLocationUpdates();
        }
    }

    /**
     * Below API 23 the permission is granted at install, so the check goes straight to the GPS
     * switch.
     */
    public void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 8001);
            } else {
                checkGpsAndStartLocationUpdates();
            }
        } else {
            checkGpsAndStartLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8001) {
            // If grantResults is empty, autoCheckPermission stays false and nothing is shown.
            autoCheckPermission = false;
            if (grantResults.length > 0 && permissions[0].equals(ACCESS_FINE_LOCATION)) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // A denial is explained with the app's own dialog before asking again or
                    // sending the user to settings.
                    showPermissionDialog();
                } else {
                    // Granted, so a re-check prompts no more: resumes start the updates again.
                    autoCheckPermission = true;
                    checkGpsAndStartLocationUpdates();
                }
            }
        }
    }

    private void showPermissionDialog() {
        // At most one permission dialog shows at a time; another denial while it is visible
        // changes nothing.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new AlertDialog.Builder(getActivity()).create();
        permissionDialog.setMessage(getString(R.string.permission_request_location_permission));
        // Not cancelable, so OK is the only way out.
        permissionDialog.setCancelable(false);
        permissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nulling the field on the first click makes any second click return here.
                        if (permissionDialog == null) {
                            return;
                        }
                        permissionDialog.dismiss();
                        permissionDialog = null;
                        // If the system would still show its prompt, ask again directly. Otherwise
                        // the system will not prompt again, so the user is sent to the app
                        // settings screen, and autoCheckPermission is set first so that coming
                        // back re-checks.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), ACCESS_FINE_LOCATION)) {
                            if (Build.VERSION.SDK_INT >= 23)
                                requestPermissions(new String[]{ACCESS_FINE_LOCATION},
                                        8001);
                        } else {
                            autoCheckPermission = true;
                            StorageUtils.openAppSettings(context);
                        }
                    }
                });
        permissionDialog.show();
    }

    private void showGpsSwitchDialog() {
        // Same one-at-a-time rule as the permission dialog, since both onProviderDisabled and
        // checkGpsAndStartLocationUpdates can open it.
        if (gpsSwitchDialog != null && gpsSwitchDialog.isShowing()) {
            return;
        }
        gpsSwitchDialog = new AlertDialog.Builder(getActivity()).create();

        gpsSwitchDialog.setMessage(getString(R.string.tips_open_gps_switch));
        gpsSwitchDialog.setCancelable(false);
        gpsSwitchDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (gpsSwitchDialog == null) {
                            return;
                        }
                        gpsSwitchDialog.dismiss();
                        gpsSwitchDialog = null;
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the system location settings with request code 8002. The re-check
                        // on return comes from onResume.
                        startActivityForResult(intent, 8002);
                    }
                });
        gpsSwitchDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when updates were never started, for example while the permission or GPS is still
        // missing.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    private void startReporting() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // First run after 1 s, then every 100 ms, on the executor's own thread rather than the
            // main thread.
            scheduler.scheduleAtFixedRate(new PositionReporter(), 1000, 100, TimeUnit.MILLISECONDS);
        }
    }

    private void stopReporting() {
        if (scheduler != null) {
            // shutdown lets a run already in progress finish but schedules no more.
            scheduler.shutdown();
            scheduler = null;
        }
        // Zeroing makes PositionReporter skip until handleLocation records a fresh fix, so a
        // restart does not resend an old position.
        lastReportTime = 0;
    }

    private class PositionReporter implements Runnable {
        @Override
        public void run() {
            // Resends the stored fix once 1500 ms or more pass without a fresh one. The resend
            // does not update lastReportTime, so after fixes stop it goes out on every 100 ms tick
            // until handleLocation runs again. Example: with a last fix at 10000 ms, the tick at
            // 11400 skips, and the ticks at 11500 and 11600 both send.
            if (System.currentTimeMillis() - lastReportTime >= 1500 && lastReportTime != 0) {
                sendGpsReport(gpsTime, latitude, longitude, altitude, speed, bearing, satelliteCount);
            }
        }
    }

    /**
     * Runs for every fix while updates are active, whether or not follow has been started, and
     * sends the report straight away.
     */
    private void handleLocation(Location location) {
        if (location != null) {
            // Converts to fixed-point integers, truncating toward zero: degrees ×10^7, altitude in
            // metres ×1000, speed in m/s ×1000, bearing in degrees ×100. Example: latitude 45.5
            // gives 455000000, longitude -122.25 gives -1222500000, altitude 12.5 gives 12500 and
            // bearing 271.5 gives 27150. ±180° ×10^7 still fits in an int.
            longitude = (int) (location.getLongitude() * Math.pow(10, 7));
            latitude = (int) (location.getLatitude() * Math.pow(10, 7));
            altitude = (int) (location.getAltitude() * Math.pow(10, 3));
            speed = (int) (location.getSpeed() * Math.pow(10, 3));
            gpsTime = location.getTime();
            bearing = (int) (location.getBearing() * Math.pow(10, 2));
            TipsList.postInfo("longitude :" + longitude + ", mLatitude:"
                    + latitude + ", mAltitude:" + altitude
                    + ", mSpeed:" + speed + ", mGpsTime:" + gpsTime
                    + ", mBearing:" + bearing);
            sendGpsReport(gpsTime, latitude, longitude, altitude, speed,
                    bearing, satelliteCount);
            // Time of the last report sent from a real fix; PositionReporter measures its 1500 ms
            // gap from here.
            lastReportTime = System.currentTimeMillis();
        } else {
            TipsList.postInfo(getResources().getString(R.string.status_can_not_get_gps_info));
        }
    }

    /**
     * The last fix in handleLocation's scaled units, written from the location callbacks and read
     * by PositionReporter on the executor thread.
     */
    private int longitude = 0;
    private int latitude = 0;
    private int altitude = 0;
    private int speed = 0;
    private long gpsTime = 0;
    private int bearing = 0;
    private long lastReportTime = 0;

    @SuppressLint("MissingPermission")
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            SdkLog.info("gpsInfo", "onLocationChanged");
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            SdkLog.info("gpsInfo", "onStatusChanged: " + provider + ", status: " + status + ", extras " + extras);
            // Any provider status change is shown to the user as missing GPS info; the stored fix
            // is left untouched.
            handleLocation(null);
        }

        @Override
        public void onProviderEnabled(String provider) {
            SdkLog.info("gpsInfo", "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            SdkLog.info("gpsInfo", "onProviderDisabled");
            // Losing the provider mid-session brings the GPS switch dialog back.
            showGpsSwitchDialog();
        }
    };

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.bt_help_tips:
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    // Only sends the local CLOSE_GPS_FOLLOW_UI broadcast; whichever receiver
                    // handles it decides what closes.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fentarel.android.action.CLOSE_GPS_FOLLOW_UI"));
                }
                break;
            case R.id.ib_go_task:
                if ((getActivity() != null && !getActivity().isFinishing())) {
                    // The button must carry a String tag: "1" means this press starts following,
                    // and any other value stops it. The button stays disabled until the Handler
                    // gets the reply.
                    String tag = (String) goTaskButton.getTag();
                    if (tag.equals("1")) {
                        startGpsFollow(followType);
                        // Reporting starts immediately, not after the start reply, and the stop
                        // branch halts it immediately too.
                        startReporting();
                    } else {
                        stopGpsFollow(followType);
                        stopReporting();
                    }
                    goTaskButton.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts the scheduler down if it is still running; onPause has already removed the
        // location updates.
        stopReporting();
    }

    // Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            int result = bundle.getInt("resultCode");
            // Message 0 answers the start request and message 1 the stop request. A resultCode
            // other than 200 or CameraManager.ERROR_TIMEOUT matches no branch, leaving the button
            // disabled and its tag unchanged.
            switch (msg.what) {
                case 0:
                    if (result == 200) {
                        int code = startFollowRequest.getReturnCode();
                        // Return codes 0 and 5 both count as started, and the tag becomes "0" so
                        // the next press stops. Any other code restores the start state and shows
                        // the formatted error.
                        if (code == 0
                                || code == 5) {
                            goTaskButton.setTag("0");
                            goTaskButton.setEnabled(true);
                            goTaskButton.setImageResource(R.drawable.btn_stop_running_selector);
                        } else {
                            goTaskButton.setTag("1");
                            goTaskButton.setEnabled(true);
                            goTaskButton.setImageResource(R.drawable.btn_start_running_selector);
                            TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(
                                    context, getResourceString(R.string.is_error_start_gps_follow), startFollowRequest.getReturnCode()));
                        }
                    } else if (result == CameraManager.ERROR_TIMEOUT) {
                        // On timeout the button returns to the start state; the scheduler started
                        // in onClick is not stopped here.
                        goTaskButton.setTag("1");
                        goTaskButton.setEnabled(true);
                        goTaskButton.setImageResource(R.drawable.btn_start_running_selector);
                        TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_start_gps_follow),
                                getResourceString(R.string.is_error_time_out)));
                    }
                    break;
                case 1:
                    if (result == 200) {
                        int code = stopFollowRequest.getReturnCode();
                        // A successful stop puts the button back to start; a rejected stop keeps
                        // it showing stop.
                        if (code == 0
                                || code == 5) {
                            goTaskButton.setTag("1");
                            goTaskButton.setEnabled(true);
                            goTaskButton.setImageResource(R.drawable.btn_start_running_selector);
                        } else {
                            goTaskButton.setTag("0");
                            goTaskButton.setEnabled(true);
                            goTaskButton.setImageResource(R.drawable.btn_stop_running_selector);
                            TipsList.postInfo(ErrorMessageFormatter.formatErrorMessage(
                                    context, getResourceString(R.string.is_error_stop_gps_follow), stopFollowRequest.getReturnCode()));
                        }
                    } else if (result == CameraManager.ERROR_TIMEOUT) {
                        // A stop timeout also returns the button to the start state, as a start
                        // timeout does.
                        goTaskButton.setTag("1");
                        goTaskButton.setEnabled(true);
                        goTaskButton.setImageResource(R.drawable.btn_start_running_selector);
                        TipsList.postInfo(String.format("%s,%s", getResourceString(R.string.is_error_stop_gps_follow),
                                getResourceString(R.string.is_error_time_out)));
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
