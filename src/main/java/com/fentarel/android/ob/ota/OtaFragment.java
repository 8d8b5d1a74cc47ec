/*
 * Hosts the firmware-upgrade screen. It sets the OTA library's flags from factory settings and
 * registers an OtaDelegate with ServiceLocator, so the embedded OTAView reaches the device through
 * it. It mirrors the view's state changes in the title and in HomePageActivity's upgrading flag.
 * The delegate caches the pre-upgrade firmware version and the product model in static fields.
 * After an upgrade completes, the fragment reads the device's new version and, for the "v18s"
 * model crossing the 1.1.04 boundary, builds a calibration dialog that leads to
 * CalibrationFragment. Connection listeners added by the delegate are removed when the view is
 * destroyed.
 */
package com.fentarel.android.ob.ota;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.activity.HomePageActivity;
import com.fentarel.android.ob.activity.fragment.CalibrationFragment;
import com.fentarel.android.ob.activity.fragment.DroneSettingsFragment;
import com.fentarel.android.ob.activity.fragment.FactorySettingsFragment;
import com.fentarel.android.ob.util.DeviceConnectMonitor;
import com.fentarel.android.ob.util.PreferenceUtils;
import com.fentarel.android.ob.view.MessageDialog;
import com.fentarel.droneservice.command.ThreeStringQueryCommand;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.model.ControllerVersion;
import com.fentarel.droneservice.support.SerialCommandQueue;
import com.fentarel.ota.OtaUpdater;

import java.io.File;
import java.util.HashMap;

import fentarel.android.ota.OTAView;
import fentarel.android.ota.callback.OtaController;
import fentarel.android.ota.callback.ResultCallback;
import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.util.FeatureFlags;
import fentarel.android.ota.util.FeatureSwitch;
import fentarel.android.ota.util.ModelConfig;

public class OtaFragment extends Fragment {
    private View closeButton, backButton;
    private TextView titleView;
    private OTAView otaView;
    private OtaDelegate otaDelegate;
    /**
     * Firmware version read from the device after an upgrade completes. It stays empty until
     * fetchRemoteVersion succeeds, and checkForcedCalibration does nothing while it is empty.
     */
    private String remoteVersion = "";

    /**
     * Static so the static OtaDelegate can write it and every instance in the process shares it.
     * It holds the version read before the upgrade, and checkForcedCalibration compares it with
     * remoteVersion.
     */
    private static String firmwareVersion = "";
    /**
     * Filled by loadFirmwareVersion from the controller-type query; the calibration prompt only
     * goes on when it equals "v18s".
     */
    private static String productModel = "";

    /**
     * Makes the button open a new OtaFragment on the back stack under the "OTAFragment" tag, which
     * UpgradePrompt looks up to detect a visible OTA screen. The button is disabled on click so
     * repeated taps cannot stack fragments. A lifecycle callback re-enables it when an OtaFragment
     * is destroyed and then unregisters itself, so it fires once. The activity must be a
     * HomePageActivity because of the cast.
     */
    public static void bindOpenButton(View button, final FragmentActivity activity,
                                      final int containerId) {
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setEnabled(false);
                activity.getSupportFragmentManager()
                        .registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                                if (f instanceof OtaFragment) {
                                    if (v != null) {
                                        v.setEnabled(true);
                                    }
                                    fm.unregisterFragmentLifecycleCallbacks(this);
                                }
                            }
                        }, false);
                OtaFragment otaFragment = new OtaFragment();
                activity.getSupportFragmentManager().beginTransaction()
                        .add(containerId, otaFragment, "OTAFragment").addToBackStack("OTAFragment").commit();
                ((HomePageActivity)activity).refreshSystemSettingsIfShown();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both library flags follow the inverse of the factory "disable version compare" switch:
        // with comparison enabled, verbose logging and debug mode are both on.
        boolean versionCompareCheck = !FactorySettingsFragment.isDisableVersionCompare();
        FeatureFlags.setVerboseLog(versionCompareCheck);
        FeatureFlags.setDebugMode(versionCompareCheck);
        // Server type 1 maps to setStatus(false, false), 2 to (true, true) and 3 to (true, false);
        // any other value leaves ModelConfig as it was.
        int value = FactorySettingsFragment.getServerType();
        if (value == 1) {
            ModelConfig.setStatus(false, false);
        } else if (value == 2) {
            ModelConfig.setStatus(true, true);
        } else if (value == 3) {
            ModelConfig.setStatus(true, false);
        }

        // The delegate is created here, before the view exists, and set as the library's
        // controller; onDestroyView relies on it being non-null. UpgradePrompt also installs its
        // own OtaDelegate, so whichever set call ran last is the one in use.
        otaDelegate = new OtaDelegate();
        ServiceLocator.getInstance().setController(otaDelegate);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ota, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.back_button);
        closeButton = view.findViewById(R.id.close_button);
        titleView = (TextView) view.findViewById(R.id.title);
        otaView = (OTAView) view.findViewById(R.id.ota_view);
    }

    /**
     * Called when the OTA view reports the upgrade done. It sends one ThreeStringQueryCommand
     * through a new queue that stops on error. On result code 0 it stores the reported firmware
     * version and continues on the UI thread with checkForcedCalibration. A null result or a
     * nonzero code leaves remoteVersion unchanged and ends there.
     */
    private void fetchRemoteVersion() {
        SerialCommandQueue.create().setContinueOnError(false)
                .enqueue(new ThreeStringQueryCommand(), new ResponseHandler<Result<ControllerVersion>>() {
                    @Override
                    public void onSuccess(Result<ControllerVersion> context) {
                        if (context != null && context.getCode() == 0) {
                            final ControllerVersion version = context.getContext();
                            remoteVersion = version.getFirmwareVersion();
                            // A detached fragment has no activity by the time the response
                            // arrives, so the check is skipped.
                            if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkForcedCalibration();
                                    }
                                });
                        }
                    }
                }).sendNext();
    }

    private void checkForcedCalibration() {
        // All three strings must be non-empty, which needs values from the delegate's version
        // query, its model query and fetchRemoteVersion.
        if (!TextUtils.isEmpty(firmwareVersion) && !TextUtils.isEmpty(remoteVersion) && !TextUtils.isEmpty(productModel)) {
            //只比较"_"之前的版本号
            String lastDeviceVersion = firmwareVersion.substring(0, firmwareVersion.indexOf("_"));
            // Example: "1.1.05_abc" becomes "1.1.05" before the comparison.
            String newDeviceVersion = remoteVersion.substring(0, remoteVersion.indexOf("_"));

            int oldVersion = compareVersions(lastDeviceVersion, "1.1.04");
            int newVersion = compareVersions(newDeviceVersion, "1.1.04");
            // Only a crossing of the threshold matches. Old "1.1.04" gives 0 and new "1.1.05"
            // gives 1, so it goes on. Old "1.1.05" to new "1.1.06" gives 1 and 1, so it does not.
            if (oldVersion <= 0 && newVersion > 0) {
                //目前只需要针对V18S
                if (productModel.equals("v18s") && getActivity() != null) {
                    // The dialog has no cancel path: it is not cancelable and its single button
                    // opens calibration and then dismisses it.
                    final MessageDialog dialog = new MessageDialog(getActivity());
                    dialog.setVisibility(View.GONE);
                    dialog.setMessageRes(R.string.settings_force_rocker_calibration_note);
                    dialog.setMessageGravity(Gravity.START);
                    dialog.setDialogCancelable(false);
                    dialog.setSingleButton(true);
                    dialog.setPositiveButton(getResources().getString(R.string.app_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //拉起摇杆校准界面
                            openCalibrationFragment();
                            dialog.dismissDialog();
                        }
                    });
                }
            }
        }
    }

    /**
     * 按点分段比较版本号
     */
    private int compareVersions(String version1, String version2) {
        // The result is built one dot segment at a time. Within a segment the longer string counts
        // as larger before any characters are compared, so "10" is above "9". Equal-length
        // segments compare lexicographically, so "05" against "04" gives 1. A leading zero counts
        // toward length, so "1.1.4" compares below "1.1.04". Callers test only the sign, not the
        // size.
        int result = 0;
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int length = Math.min(vals1.length, vals2.length);
        for (int i = 0; i < length; i++) {
            result = vals1[i].length() - vals2[i].length();
            if (0 != result) {
                break;
            } else {
                result = vals1[i].compareTo(vals2[i]);
                if (0 != result) {
                    break;
                }
            }
        }
        // If every shared segment matched, the version with more segments is larger: "1.1" against
        // "1.1.04" returns 2 - 3 = -1.
        return 0 == result ? vals1.length - vals2.length : result;
    }

    /**
     * Leaves the OTA screen by popping the back stack, then shows CalibrationFragment. If the
     * activity has ota_fragment_container, calibration is added there at once. Otherwise it first
     * opens DroneSettingsFragment and waits for that fragment's view to be created, then adds
     * calibration into ota_fragment_container.
     */
    private void openCalibrationFragment() {
        if (null == getFragmentManager() || null == getActivity()) {
            return;
        }
        getFragmentManager().popBackStack();
        if (getActivity().findViewById(R.id.ota_fragment_container) != null) {
            //如果是DroneSettingsFragment上拉起
            ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
            CalibrationFragment controllerCalibrateFragment = new CalibrationFragment();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // The four animations cover enter, exit, pop-enter and pop-exit, so popping
            // calibration slides it back the opposite way.
            ft.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out,
                    R.anim.right_slide_in, R.anim.right_slide_out);
            ft.add(R.id.ota_fragment_container, controllerCalibrateFragment, "ControllerCalibrateFragment");
            ft.addToBackStack("ControllerCalibrateFragment");
            ft.commit();
        } else {
            // Registered before showFragment runs so the DroneSettingsFragment view creation is
            // not missed. It is non-recursive, so only fragments of this manager are seen.
            getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                                                                        @Override
                                                                        public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                                                                            super.onFragmentViewCreated(fm, f, v, savedInstanceState);
                                                                            if (f instanceof DroneSettingsFragment) {
                                                                                if (null != getActivity()) {
                                                                                    ((HomePageActivity)getActivity()).refreshSystemSettingsIfShown();
                                                                                }
                                                                                CalibrationFragment controllerCalibrateFragment = new CalibrationFragment();
                                                                                FragmentTransaction ft = fm.beginTransaction();
                                                                                ft.setCustomAnimations(R.anim.left_slide_in, R.anim.left_slide_out,
                                                                                        R.anim.right_slide_in, R.anim.right_slide_out);
                                                                                ft.add(R.id.ota_fragment_container, controllerCalibrateFragment, "ControllerCalibrateFragment");
                                                                                ft.addToBackStack("ControllerCalibrateFragment");
                                                                                ft.commit();
                                                                                // Unregistering inside the callback makes it act
                                                                                // only for the first DroneSettingsFragment view.
                                                                                fm.unregisterFragmentLifecycleCallbacks(this);
                                                                            }
                                                                        }
                                                                    }
                    , false);
            ((HomePageActivity)getActivity())
                    .showFragment(DroneSettingsFragment.newInstance(0), R.id.layout_ad_settings_container,
                            R.animator.slide_horizontal_right_in, R.animator.slide_horizontal_left_out,
                            "DroneSystemSettings", true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupListeners(view);
    }

    @Override
    public void onDestroyView() {
        // The map is cleared so a recreated view starts with no old entries while the same
        // delegate stays installed.
        super.onDestroyView();
        // The OTA view's connection listeners go with the view.
        for (DeviceConnectMonitor.ConnectionListener listener : otaDelegate.pendingListeners.values()) {
            DeviceConnectMonitor.getInstance().removeListener(listener);
        }
        otaDelegate.pendingListeners.clear();
    }

    /**
     * Wires the header buttons and the OTA view's state callbacks. Title changes are posted to
     * titleView so they run on the UI thread, whatever thread OTAView reports from.
     */
    private void setupListeners(View view) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the OTA feature switch is off, both buttons do nothing.
                if (!FeatureSwitch.isEnabled()) {
                    return;
                }

                // With no pending upgrade and no ota_fragment_container in the activity, either
                // button only removes this fragment. hasUpgrade is written by UpgradePrompt on
                // each device connection.
                if(!UpgradePrompt.hasUpgrade && (null != getActivity()) && (null == getActivity().findViewById(R.id.ota_fragment_container))) {
                    closeSelf();
                    return;
                }
                if (v.getId() == R.id.back_button) {
                    if (null != getFragmentManager()) {
                        getFragmentManager().popBackStack();
                    }
                    if (null != getActivity()) {
                        ((HomePageActivity)getActivity()).refreshSystemSettings();
                    }
                } else if (v.getId() == R.id.close_button) {
                    if (null != getActivity()) {
                        PreferenceUtils.putInt("setting tab num", 4);
                        //返回系统设置界面
                        ((HomePageActivity)getActivity()).closeSettingsFragment();
                    }
                }
            }
        };
        closeButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // onRetryDownload is the only callback that marks the activity as upgrading, and both done
        // and failure clear it, so settings stay blocked between those points.
        otaView.setStateListener(new OTAView.StateListener() {
            @Override
            public void onStartDownload() {
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText(R.string.ota_view_title_check);
                    }
                });

            }

            @Override
            public void onStartUpgrade() {
                titleView.post(new Runnable() {

                    @Override
                    public void run() {
                        titleView.setText(R.string.ota_view_title_download);
                    }
                });
            }

            @Override
            public void onRetryDownload() {
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText(R.string.ota_view_title_upgrade);
                        //通知系统更新过程中不应进入设置界面
                        ((HomePageActivity)getActivity()).setOtaUpgrading(true);
                    }
                });
            }

            // After posting the title change, reads the device's new firmware version for the
            // calibration check.
            @Override
            public void onUpgradeDone() {
                titleView.post(new Runnable() {

                    @Override
                    public void run() {
                        titleView.setText(R.string.ota_view_title_upgrade_success);
                        //允许进入系统设置界面
                        ((HomePageActivity)getActivity()).setOtaUpgrading(false);
                    }
                });
                //过程中拿固件版本
                fetchRemoteVersion();
            }

            @Override
            public void onUpgradeFailed() {
                titleView.post(new Runnable() {

                    @Override
                    public void run() {
                        titleView.setText(R.string.ota_view_title_upgrade_fail);
                        //允许进入系统设置界面
                        ((HomePageActivity)getActivity()).setOtaUpgrading(false);
                    }
                });
            }

            @Override
            public void onReset() {
                // When this fragment sits directly in top_container, as UpgradePrompt adds it,
                // reset removes just this fragment. Otherwise the whole settings fragment is
                // closed, after tab 4 is stored.
                if(((View)getView().getParent()).getId() == R.id.top_container) {
                    closeSelf();
                }else {
                    PreferenceUtils.putInt("setting tab num", 4);
                    //返回系统设置界面
                    ((HomePageActivity)getActivity()).closeSettingsFragment();
                }
            }
        });
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // On enter the view slides from one settings-container width to the right back to 0 over
        // 333 ms while fading from 0 to 1 over 444 ms; exit runs both in reverse. For example, a
        // 400 px width gives translationX 400 to 0 on enter.
        final float defaultTranslationX = getResources().getDimension(R.dimen.setting_container_width);
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(getView(),
                "TranslationX", new float[]{enter ? defaultTranslationX : 0f, enter ? 0f : defaultTranslationX});
        translationAnimator.setDuration(333);
        translationAnimator.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(getView(), "alpha",
                new float[]{enter ? 0f : 1f, enter ? 1f : 0f});
        fadeAnimator.setDuration(444).setInterpolator(new AccelerateInterpolator());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationAnimator, fadeAnimator);
        return animatorSet;
    }

    private void closeSelf() {
        // Removes the fragment directly instead of popping, so it also works when the fragment was
        // added without a back stack entry, as UpgradePrompt adds it.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Adapts the OTA library's OtaController to the device. Connection, version, install and MD5
     * calls go to an OtaUpdater. Upgrade checks, network checks, download, progress and file
     * checks go to an OtaUpgradeController. It writes the outer class's static firmwareVersion and
     * productModel.
     */
    public static class OtaDelegate implements OtaController {
        OtaUpdater deviceService = new OtaUpdater();
        OtaUpgradeController delegate = new OtaUpgradeController();

        /**
         * Maps each library callback to the monitor listener that wraps it, so onDestroyView can
         * unregister every listener it added.
         */
        HashMap<ResultCallback<Boolean>, DeviceConnectMonitor.ConnectionListener> pendingListeners = new HashMap<>();

        @Override
        public void addConnectionListener(final ResultCallback<Boolean> callback) {
            final DeviceConnectMonitor.ConnectionListener connectionListener = new DeviceConnectMonitor.ConnectionListener() {
                @Override
                public void onConnectionChanged(boolean connected) {
                    callback.onResult(connected);
                }
            };
            pendingListeners.put(callback, connectionListener);
            DeviceConnectMonitor.getInstance().addListener(connectionListener);
        }

        @Override
        public void queryConnected(ResultCallback<Boolean> callback) {
            // Answers synchronously from the updater's current connection state.
            callback.onResult(deviceService.isConnected());
        }

        /**
         * Caches the reported version in the static firmwareVersion before passing it on, so
         * isVersionChanged and checkForcedCalibration compare against it. It also starts the
         * product model query.
         */
        @Override
        public void queryFirmwareVersion(final ResultCallback<String> callback) {
            deviceService.queryControllerVersion(new com.fentarel.callback.ResultCallback<ControllerVersion>() {
                @Override
                public void onSuccess(ControllerVersion controllerVersion) {
                    firmwareVersion = controllerVersion.getFirmwareVersion();
                    callback.onResult(firmwareVersion);
                }
            });
            loadFirmwareVersion();
        }

        @Override
        public void installFile(File updateFile, final SimpleResultCallback<Boolean> callback) {
            // The integer the updater reports through onError is forwarded as a progress value.
            // Only onFailure ends the install as failed.
            deviceService.startUpdate(updateFile, new com.fentarel.callback.ResultCallback<Void>() {
                @Override
                public void onError(int i) {
                    callback.onProgress(i);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    callback.onSuccess();
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
        }

        @Override
        public void isVersionChanged(final ResultCallback<Boolean> callback) {
            deviceService.sendMd5(new com.fentarel.callback.ResultCallback<ControllerVersion>() {
                @Override
                public void onSuccess(ControllerVersion controllerVersion) {
                    // True when the version reported after sending the MD5 differs from the cached
                    // one. Cached "A" with reported "B" gives true, and an empty cache gives true
                    // for any non-empty report.
                    callback.onResult(!(controllerVersion.getFirmwareVersion().equals(firmwareVersion)));
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
        }

        private void loadFirmwareVersion() {
            deviceService.queryControllerType(new com.fentarel.callback.ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    productModel = s;
                }
            });
        }

        @Override
        public void checkUpgrade(ResultCallback<Boolean> callback) {
            // This and the rest of the delegate's methods pass straight through to
            // OtaUpgradeController.
            delegate.checkUpgrade(callback);
        }

        @Override
        public void checkNetwork(ResultCallback<Boolean> callback) {
            delegate.checkNetwork(callback);
        }

        @Override
        public void fetchVersion(ResultCallback<String> callback) {
            delegate.fetchVersion(callback);

        }

        @Override
        public void fetchChangelog(ResultCallback<String> callback) {
            delegate.fetchChangelog(callback);
        }

        @Override
        public void verifyFile(File file, SimpleResultCallback<Boolean> callback) {
            delegate.verifyFile(file, callback);
        }

        @Override
        public void startDownload(ResultCallback<Boolean> callback) {
            delegate.startDownload(callback);
        }

        @Override
        public void queryProgress(ResultCallback<Integer> callback) {
            delegate.queryProgress(callback);
        }
    }
}
