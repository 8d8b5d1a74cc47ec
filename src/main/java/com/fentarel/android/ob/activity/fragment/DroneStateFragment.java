/*
 * Shows a drone status panel whose rows cover GPS, IMU, compass, barometer, speed sensor, battery,
 * stick mode, gimbal and storage, and each row is filled from its own source. Sensor, battery and
 * gimbal rows change when an inner receiver gets local broadcasts. Storage rows change on camera
 * and storage-manager callbacks, and the gimbal and storage rows also refresh on product-info
 * callbacks. The stick-mode row comes either from a query sent through DroneClient or from a saved
 * preference. Listeners and the receiver are attached in initViews and detached in onDestroyView,
 * so callbacks only touch row views that were inflated.
 */
package com.fentarel.android.ob.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.GimbalCalibrationFragment;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.calibration.GeoCalibrationFragment;
import com.fentarel.android.ob.device.StorageManager;
import com.fentarel.android.ob.device.UsbControllerHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.DroneStateItemView;
import com.fentarel.android.sdk.camera.CameraManager;
import com.fentarel.android.sdk.drone.property.LoggingData;
import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.command.ByteSettingsQueryCommand;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.model.JoystickMap;

/**
 * Implements OnClickListener only for the close icon; row actions use their own anonymous
 * listeners passed to configureOperate.
 */
public class DroneStateFragment extends Fragment implements View.OnClickListener {

    private TextView titleTv;
    private ImageView closeIv;
    /**
     * Row views are assigned in initViews and are null before onCreateView, so every callback that
     * writes to them depends on the view having been built.
     */
    private DroneStateItemView gpsItem, imuItem, geoSensorItem, barometerItem, speederItem, powerItem, sdStorageItem, rockerModeItem, gimbalItem, internalStorageItem;
    private StatusReceiver statusReceiver;
    /**
     * Captures the camera singleton when the fragment is constructed; the storage methods read
     * totals and readiness from it, while listener registration calls getInstance again.
     */
    private CameraManager cameraManager = CameraManager.getInstance();
    /**
     * A no-argument Handler is bound to the looper of the thread that constructs the fragment, so
     * runnables posted through it run on that thread's queue.
     */
    private Handler handler = new Handler();

    /**
     * Added in initViews and removed in onDestroyView; the callback refreshes nothing unless both
     * flags are true.
     */
    private ProductManager.OnProductInfoListener productInfoListener =  new ProductManager.OnProductInfoListener(){
        @Override
        public void onGetProductInfo(boolean isEnableBattery, boolean isOssstActivated) {
            // If either flag is false, for example battery enabled but not activated, the gimbal
            // and storage rows keep whatever they last showed.
            if (isOssstActivated && isEnableBattery) {
                updateGimbalStatus();
                updateStorageStatus();
            }
        }
    };

    /**
     * Chooses which storage row reflects the camera's figures. For product id 2, main storage id 3
     * targets the internal row and id 0 targets the SD row, and any other storage id updates
     * nothing. Product id 1 always targets the SD row, and other product ids update nothing.
     */
    private CameraManager.ChangeListener droneConnectListener = new CameraManager.ChangeListener() {
        @Override
        public void onChange() {
            if (ProductManager.getInstance().getProductId() == 2) {
                if (StorageManager.getInstance().getMainStorageId() == 3) {
                    // The update is posted rather than applied directly, so it runs on the
                    // handler's thread whatever thread delivered the change.
                    postSdStorageStatus(internalStorageItem);
                } else if (StorageManager.getInstance().getMainStorageId() == 0) {
                    postSdStorageStatus(sdStorageItem);
                }
            } else if (ProductManager.getInstance().getProductId() == 1) {
                postSdStorageStatus(sdStorageItem);
            }
        }
    };

    /**
     * Registered for the internal storage; it re-renders both storage rows because
     * updateStorageStatus always handles them together.
     */
    private StorageManager.OnChangeListener storageListener = new StorageManager.OnChangeListener() {
        @Override
        public void onChange() {
            updateStorageStatus();
        }
    };

    /**
     * Registered separately for the SD card, and it does the same full refresh as the internal
     * listener.
     */
    private StorageManager.OnChangeListener sdStorageListener = new StorageManager.OnChangeListener() {
        @Override
        public void onChange() {
            updateStorageStatus();
        }
    };

    /**
     * Only product id 2 has a gimbal row; for any other id the row is GONE and gimbal broadcasts
     * still write to it but stay hidden.
     */
    private void updateGimbalStatus() {
        if (ProductManager.getInstance().getProductId() == 2) {
            gimbalItem.setVisibility(View.VISIBLE);
        } else {
            gimbalItem.setVisibility(View.GONE);
        }
    }

    /**
     * Two display paths. With multiple storages, both rows come from StorageManager and their
     * capability values are divided by 1024 twice. Otherwise the internal row is hidden and the SD
     * row shows the camera's totals unscaled.
     */
    private void updateStorageStatus() {
        if (StorageManager.getInstance().isMultiStorage()) {
            internalStorageItem.setVisibility(View.VISIBLE);
            StorageManager.StorageInfo internalStorage = StorageManager.getInstance().getInternalStorage();
            StorageManager.StorageInfo sdStorage = StorageManager.getInstance().getSdCardStorage();
            // A null info or a total of 0 both show N/A, so an unmounted or unreported store never
            // renders as 0.0 G/0.0 G.
            if (internalStorage == null || internalStorage.getTotalCapability() == 0) {
                internalStorageItem.setStatus("N/A");
            } else {
                float totalBytes = internalStorage.getTotalCapability();
                float availBytes = internalStorage.getAvailableCapability();
                // Worked example: available 2097152 and total 8388608 become 2.0 and 8.0 after two
                // divisions by 1024, giving "2.0 G/8.0 G".
                internalStorageItem.setStatus(String.format("%.1f G/%.1f G", availBytes / 1024 / 1024, totalBytes / 1024 / 1024));
            }
            if (sdStorage == null || sdStorage.getTotalCapability() == 0) {
                sdStorageItem.setStatus("N/A");
            } else {
                float totalBytes = sdStorage.getTotalCapability();
                float availBytes = sdStorage.getAvailableCapability();
                sdStorageItem.setStatus(String.format("%.1f G/%.1f G", availBytes / 1024 / 1024, totalBytes / 1024 / 1024));
            }

        } else {
            internalStorageItem.setVisibility(View.GONE);
            // Camera figures are used only once isStorageReady is true; before that the row reads
            // N/A.
            if (cameraManager != null && cameraManager.isStorageReady()) {
                float totalBytes = cameraManager.getTotalStorage();
                float availBytes = cameraManager.getRemainingStorage();
                sdStorageItem.setStatus(String.format("%.1f G/%.1f G", availBytes + 0F, totalBytes + 0F));
            } else {
                sdStorageItem.setStatus("N/A");
            }
        }
    }

    /**
     * Fills the given row from the camera's storage figures on the handler's thread. It uses the
     * same unscaled format as the single-storage branch of updateStorageStatus, so both paths show
     * matching numbers.
     */
    private void postSdStorageStatus(final DroneStateItemView item) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraManager != null && cameraManager.isStorageReady()) {
                        float totalBytes = cameraManager.getTotalStorage();
                        float availBytes = cameraManager.getRemainingStorage();
                        item.setStatus(String.format("%.1f G/%.1f G", availBytes, totalBytes));
                    } else {
                        item.setStatus("N/A");
                    }
                }
            });
        }
    }

    /**
     * Boolean arguments are passed as given to StorageManager; each listener added here must be
     * removed with the same instance in unregisterListeners, or the singleton would keep calling
     * into a destroyed view.
     */
    private void registerListeners() {
        CameraManager.getInstance().addChangeListener(droneConnectListener);
        StorageManager.getInstance().addInternalStorageListener(storageListener, true);
        StorageManager.getInstance().addSdCardStorageListener(sdStorageListener, true);
    }

    private void unregisterListeners() {
        CameraManager.getInstance().removeChangeListener(droneConnectListener);
        StorageManager.getInstance().removeInternalStorageListener(storageListener);
        StorageManager.getInstance().removeSdCardStorageListener(sdStorageListener);
    }

    /**
     * Each call builds a fresh view and re-runs initViews, which registers listeners and a
     * receiver again; onDestroyView undoes them, so the two must stay paired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drone_state, container, false);
        // Consume touches so they don't reach the views underneath
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initViews(view);
        return view;
    }

    /**
     * Order matters: all rows are looked up and titled before any update or registration, because
     * the updates and callbacks write straight to these fields.
     */
    private void initViews(View view) {
        titleTv = (TextView) view.findViewById(R.id.drone_state_title_tv);
        closeIv = (ImageView) view.findViewById(R.id.drone_state_close_iv);

        gpsItem = (DroneStateItemView) view.findViewById(R.id.drone_state_gps);
        imuItem = (DroneStateItemView) view.findViewById(R.id.drone_state_imu);
        geoSensorItem = (DroneStateItemView) view.findViewById(R.id.drone_state_geo_sensor);
        barometerItem = (DroneStateItemView) view.findViewById(R.id.drone_state_barometer);
        speederItem = (DroneStateItemView) view.findViewById(R.id.drone_state_speeder);
        powerItem = (DroneStateItemView) view.findViewById(R.id.drone_state_power);
        sdStorageItem = (DroneStateItemView) view.findViewById(R.id.drone_state_sd_remain_storage);
        rockerModeItem = (DroneStateItemView) view.findViewById(R.id.drone_state_rocker_mode);
        gimbalItem = (DroneStateItemView) view.findViewById(R.id.drone_state_gimbal);
        internalStorageItem = (DroneStateItemView) view.findViewById(R.id.drone_state_internal_remain_storage);

        gpsItem.setTitle(loadString(R.string.drone_state_item_gps));
        imuItem.setTitle(loadString(R.string.drone_state_item_imu));
        geoSensorItem.setTitle(loadString(R.string.drone_state_item_geo_sensor));
        barometerItem.setTitle(loadString(R.string.drone_state_item_barometer));
        speederItem.setTitle(loadString(R.string.drone_state_item_speeder));
        powerItem.setTitle(loadString(R.string.drone_state_item_power));
        sdStorageItem.setTitle(loadString(R.string.drone_state_item_sd_remain_storage));
        rockerModeItem.setTitle(loadString(R.string.drone_state_item_rocker_mode));
        gimbalItem.setTitle(loadString(R.string.drone_state_item_gimbal));
        internalStorageItem.setTitle(loadString(R.string.drone_state_internal_storage));

        closeIv.setOnClickListener(this);
        ProductManager.getInstance().addProductInfoListener(productInfoListener);
        // The receiver is registered with every view creation and unregistered in onDestroyView.
        initStatusReceiver();
        // Initial values are filled synchronously here and listeners are registered only
        // afterwards, so the panel has content even if no change callback ever fires.
        updateRockerMode();
        updateGimbalStatus();
        updateStorageStatus();
        registerListeners();
    }

    /**
     * With the USB controller helper connected, the mode is asked of the drone. Otherwise a saved
     * rockerViewMode from 1 to 4 picks the matching label, and any other value, including the -1
     * default for a missing key, shows mode 2.
     */
    private void updateRockerMode() {
        if (UsbControllerHelper.getInstance().isConnected()) {
            requestRockerMode();
        } else {
            if (PreferenceUtils.getInt("rockerViewMode", -1) == 1) {
                rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode1));
            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 2) {
                rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode2));
            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 3) {
                rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode3));
            } else if (PreferenceUtils.getInt("rockerViewMode", -1) == 4) {
                rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode4));
            } else {
                rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode2));
            }
        }
    }

    /**
     * getResources needs the fragment attached to its host, so callers, asynchronous callbacks
     * included, must run while it is attached.
     */
    private String loadString(@StringRes int resId) {
        return getResources().getString(resId);
    }

    //打开指南针校准
    private void openGeomagneticCalibration() {
        // Both the fragment manager and the activity are required; when the fragment is detached
        // the action is ignored.
        if (getFragmentManager() == null || getActivity() == null) {
            return;
        }
        // Pops this status panel off the back stack first, then shows the settings screen with
        // argument 0 and refreshes it if it is already visible.
        getFragmentManager().popBackStack();
        ((HomePageActivity) getActivity()).showFragment(
                DroneSettingsFragment.newInstance(0),
                R.id.layout_ad_settings_container,
                R.animator.slide_horizontal_right_in,
                R.animator.slide_horizontal_left_out,
                "DroneSystemSettings", true);
        ((HomePageActivity) getActivity()).refreshSystemSettingsIfShown();
        // The calibration screen is committed last, into a separate container, with its own
        // back-stack entry, so pressing back removes it and leaves the settings screen shown.
        GeoCalibrationFragment calibrationFragment = new GeoCalibrationFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
        transaction.add(R.id.ota_fragment_container, calibrationFragment, "GeomagneticFragment");
        transaction.addToBackStack("GeomagneticFragment");
        transaction.commit();
    }

    //打开云台校准
    private void openGimbalCalibration() {
        // Same flow as the compass action, but it opens the settings screen with argument 4 and
        // puts the gimbal calibration screen on top.
        if (getFragmentManager() == null || getActivity() == null) {
            return;
        }
        // The host activity is cast to HomePageActivity, so hosting this fragment in any other
        // activity would throw ClassCastException on this path.
        getFragmentManager().popBackStack();
        ((HomePageActivity) getActivity()).showFragment(
                DroneSettingsFragment.newInstance(4),
                R.id.layout_ad_settings_container,
                R.animator.slide_horizontal_right_in,
                R.animator.slide_horizontal_left_out,
                "DroneSystemSettings", true);
        ((HomePageActivity) getActivity()).refreshSystemSettingsIfShown();
        GimbalCalibrationFragment gimbalCalibrationFragment = GimbalCalibrationFragment.newInstance();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out, R.anim.right_slide_in, R.anim.right_slide_out);
        transaction.add(R.id.ota_fragment_container, gimbalCalibrationFragment, "GimbalCalibrationFragment");
        transaction.addToBackStack("GimbalCalibrationFragment");
        transaction.commit();
    }

    /**
     * Maps the four joystick channel values to a mode label by exact permutation: (2,3,0,1) is
     * mode 1, (0,3,2,1) mode 2, (2,1,0,3) mode 3 and (0,1,2,3) mode 4.
     */
    private void requestRockerMode() {
        DroneClient.getInstance().sendRequest(new ByteSettingsQueryCommand(), new ResponseHandler() {
            @Override
            public void onSuccess(Result response) {
                super.onSuccess(response);
                // The response context is cast to JoystickMap without a check, so this handler
                // relies on the query command always producing that type.
                JoystickMap joystickMap = (JoystickMap) response.getContext();
                int channel1 = joystickMap.getChannel1();
                int channel2 = joystickMap.getChannel2();
                int channel3 = joystickMap.getChannel3();
                int channel4 = joystickMap.getChannel4();
                if (channel1 == 2 && channel2 == 3 && channel3 == 0 && channel4 == 1) {
                    rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode1));
                } else if (channel1 == 0 && channel2 == 3 && channel3 == 2 && channel4 == 1) {
                    rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode2));
                } else if (channel1 == 2 && channel2 == 1 && channel3 == 0 && channel4 == 3) {
                    rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode3));
                } else if (channel1 == 0 && channel2 == 1 && channel3 == 2 && channel4 == 3) {
                    // Any other channel order, for example (1,0,2,3), leaves the row's previous
                    // text, and unlike the preference path there is no fallback to mode 2.
                    rockerModeItem.setStatus(loadString(R.string.drone_state_rocker_mode4));
                }
            }
        });
    }

    /**
     * A new receiver object is created on every view creation and stored in the field, replacing
     * the previous one that onDestroyView already unregistered.
     */
    private void initStatusReceiver() {
        statusReceiver = new StatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA");
        intentFilter.addAction("com.fentarel.android.action.MSG_ID_SYS_STATUS");
        // Tied to the activity's LocalBroadcastManager, and the same instance is used for
        // unregistering in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, intentFilter);
    }

    /**
     * Runs for the two registered actions and writes to row views directly; each action carries
     * its data in the intent extras, and a null bundle is ignored.
     */
    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.fentarel.android.action.MSG_ID_SYS_STATUS": {
                    if (bundle != null) {
                        // A missing component id defaults to 1, so a bundle without that key is
                        // read as a battery update.
                        byte componentId = bundle.getByte("sys_status_component_id", (byte) 1);
                        // Component 1 updates the battery row, for example 57 becomes "57%".
                        // Component -102 updates the gimbal row, and any other component is
                        // ignored.
                        if (componentId == 1) {
                            int batteryState = bundle.getInt("drone_data_battery_remaining_percent", 0);
                            powerItem.setStatus(String.valueOf(batteryState) + "%");
                        } else if (componentId == -102) {
                            int errorsComm = bundle.getInt("gimbal_data_errors_comm", 0);
                            int errorsCount1 = bundle.getInt("gimbal_data_errors_count1", 0);
                            int errorsCount2 = bundle.getInt("gimbal_data_errors_count2", 0);
                            int errorsCount3 = bundle.getInt("gimbal_data_errors_count3", 0);
                            // The OR is nonzero when either count is nonzero, for example count2 =
                            // 0 and count3 = 4 gives 4, so the row shows the in-calibration state.
                            if ((errorsCount2 | errorsCount3) != 0) {
                                gimbalItem.setStatus(loadString(R.string.drone_state_in_calibration));
                                gimbalItem.setStatusColor(getResources().getColor(R.color.white));
                            } else {
                                // With count1 at 0 the gimbal is shown uncalibrated and the
                                // calibrate action is enabled. With count1 at 1 the final state
                                // depends on errorsComm, and any other count1 value leaves the row
                                // unchanged.
                                if (errorsCount1 == 0) {
                                    gimbalItem.setStatus(loadString(R.string.drone_state_uncalibrated));
                                    gimbalItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                                    gimbalItem.configureOperate(View.VISIBLE, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openGimbalCalibration();
                                        }
                                    });
                                } else if (errorsCount1 == 1) {
                                    gimbalItem.setStatus(loadString(R.string.drone_state_normal));
                                    gimbalItem.setStatusColor(getResources().getColor(R.color.white));
                                    // errorsComm decides the final text and colour in this branch:
                                    // 0 leaves it normal, any other value marks it abnormal.
                                    if (errorsComm == 0) {
                                        gimbalItem.setStatus(loadString(R.string.drone_state_normal));
                                        gimbalItem.setStatusColor(getResources().getColor(R.color.white));
                                    } else {
                                        gimbalItem.setStatus(loadString(R.string.drone_state_abnormal));
                                        gimbalItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case "com.fentarel.android.action.MAVLINK_MSG_ID_LOGGING_DATA": {
                    if (bundle != null) {
                        // LoggingData is read under this extra key; when it is missing, no row
                        // changes for this broadcast.
                        LoggingData loggingData = bundle.getParcelable("drone_data_logging_data_gimbal_pitch");
                        if (loggingData != null) {
                            //GPS状态
                            if (loggingData.getGpsStatus() == 0) {
                                gpsItem.setStatus(loadString(R.string.drone_state_normal));
                                gpsItem.setStatusColor(getResources().getColor(R.color.white));
                            } else {
                                gpsItem.setStatus(loadString(R.string.drone_state_abnormal));
                                gpsItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                            }
                            //气压计
                            if (loggingData.getBarometerStatus() == 0) {
                                barometerItem.setStatus(loadString(R.string.drone_state_normal));
                                barometerItem.setStatusColor(getResources().getColor(R.color.white));
                            } else {
                                barometerItem.setStatus(loadString(R.string.drone_state_abnormal));
                                barometerItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                            }
                            //测速仪
                            if (loggingData.getSpeederStatus() == 0) {
                                speederItem.setStatus(loadString(R.string.drone_state_normal));
                                speederItem.setStatusColor(getResources().getColor(R.color.white));
                            } else {
                                speederItem.setStatus(loadString(R.string.drone_state_abnormal));
                                speederItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                            }
                            //惯性测量单元IMU
                            if (loggingData.getImu1Status() == 0 && loggingData.getImu2Status() == 0) {
                                imuItem.setStatus(loadString(R.string.drone_state_normal));
                                imuItem.setStatusColor(getResources().getColor(R.color.white));
                            } else if (loggingData.getImu1Status() == 1 || loggingData.getImu2Status() == 1) {
                                imuItem.setStatus(loadString(R.string.drone_state_abnormal));
                                imuItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                            } else if (loggingData.getImu1Status() == 2 || loggingData.getImu2Status() == 2) {
                                imuItem.setStatus(loadString(R.string.drone_state_abnormal));
                                imuItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                            }

                            //电子罗盘
                            if (loggingData.getCompassStatus() == 0) {
                                geoSensorItem.setStatus(loadString(R.string.drone_state_normal));
                                geoSensorItem.setStatusColor(getResources().getColor(R.color.white));
                                geoSensorItem.configureOperate(View.GONE, null);
                            } else if (loggingData.getCompassStatus() == 1) {
                                geoSensorItem.setStatus(loadString(R.string.drone_state_abnormal));
                                geoSensorItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                                geoSensorItem.configureOperate(View.VISIBLE, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openGeomagneticCalibration();
                                    }
                                });
                            } else if (loggingData.getCompassStatus() == 2) {
                                geoSensorItem.setStatus(loadString(R.string.drone_state_uncalibrated));
                                geoSensorItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                                geoSensorItem.configureOperate(View.VISIBLE, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openGeomagneticCalibration();
                                    }
                                });
                            }else if (loggingData.getCompassStatus() == 3) {
                                geoSensorItem.setStatus(loadString(R.string.drone_state_uncalibrated));
                                geoSensorItem.setStatusColor(getResources().getColor(R.color.drone_state_abnormal_color));
                                geoSensorItem.configureOperate(View.VISIBLE, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openGeomagneticCalibration();
                                    }
                                });
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close icon is handled; clicking it pops this panel off the back stack, and
        // other ids are ignored.
        if (v.getId() == R.id.drone_state_close_iv) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes exactly what initViews added: the product listener, the camera and storage
        // listeners, and the receiver, so the singletons and the broadcast manager stop holding
        // this view.
        ProductManager.getInstance().removeProductInfoListener(productInfoListener);
        unregisterListeners();
        if (statusReceiver != null) {
            // Unregisters through the same activity-scoped LocalBroadcastManager used to register
            // the receiver, because a receiver registered on one manager cannot be removed through
            // another.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);
        }
    }
}
