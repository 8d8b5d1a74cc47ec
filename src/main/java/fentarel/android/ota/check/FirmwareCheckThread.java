/*
 * Runs one firmware update check as a chain of asynchronous device and network calls, each turned
 * into a blocking step: the callback stores its result in a field and unparks this thread, which
 * parked right after making the call. The steps are, in order: device presence, Wi-Fi binding,
 * device info refresh, controller and drone versions, choosing a firmware-set URL for the model,
 * then fetching and parsing the server JSON. The parsed entries become one UpdateInfo for the
 * controller and one for the drone. The listener then hears up to date, a check result with
 * notices, or a no-device, no-network or server-disabled failure. Parsing also writes retry and
 * interval values into static OtaConfig fields.
 */
package fentarel.android.ota.check;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fentarel.android.ota.OtaConfig;
import fentarel.android.ota.callback.ServiceLocator;
import fentarel.android.ota.callback.SimpleResultCallback;
import fentarel.android.ota.download.UpdateInfo;
import fentarel.android.ota.util.FeatureFlags;
import fentarel.android.ota.util.ModelConfig;
import fentarel.android.ota.util.NetworkUtil;

public class FirmwareCheckThread extends Thread {
    private final String logTag = "CheckThread";
    /**
     * Set by the device API callbacks before the first park returns, then unboxed by the later
     * presence checks.
     */
    Boolean hasController;
    String controllerVersion = "";
    Boolean hasDrone;
    String droneVersion = "";
    /**
     * Holds the fetched body, which is null when the fetch fails. After parsing it is cleared and
     * reused for the trimmed controller firmware name that goes into the controller UpdateInfo.
     */
    String responseBody = "";
    String droneFirmware = "";


    FirmwareCheckListener listener;
    /**
     * Static, so the URL chosen by updateFirmwareUrl carries over to later threads. A model the
     * switch does not name keeps whichever URL was set last, which starts as the v18s set.
     */
    private static String firmwareUrl = OtaConfig.firmwareServer + "firmwareset?typename=v18s&limit=1";
    private Context context;

    public FirmwareCheckThread(Context context) {
        this.context = context;
    }

    public interface FirmwareCheckListener {
        void onNoNetwork();
        void onCheckResult(UpdateInfo controllerInfo, UpdateInfo droneInfo, JSONArray notices);
        void onServerDisabled();
        void onNoDevice();
        void onUpToDate();
    }

    public void setListener(FirmwareCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Picks the firmware-set query for the model. Verified and locked uses the factory server's
     * test set, verified but not locked uses the firmware server's out-test set, and unverified
     * uses the public set. For example, TYPHOONH3, verified and not locked, gives
     * typename=out-test-h3.
     */
    private void updateFirmwareUrl() {
        switch (ModelConfig.model) {
            case V18S:
                firmwareUrl = ModelConfig.verified ? ModelConfig.locked ? OtaConfig.factoryServer + "firmwareset?typename=test-v18s&limit=1" : OtaConfig.firmwareServer + "firmwareset?typename=out-test-v18s&limit=1"
                        : OtaConfig.firmwareServer + "firmwareset?typename=v18s&limit=1";
                break;
            case V18S02:
                firmwareUrl = ModelConfig.verified ? ModelConfig.locked ? OtaConfig.factoryServer + "firmwareset?typename=test-v18s02&limit=1" : OtaConfig.firmwareServer + "firmwareset?typename=out-test-v18s02&limit=1"
                        : OtaConfig.firmwareServer + "firmwareset?typename=v18s02&limit=1";
                break;
            case TYPHOONH3:
                firmwareUrl = ModelConfig.verified ? ModelConfig.locked ? OtaConfig.factoryServer + "firmwareset?typename=test-h3&limit=1" : OtaConfig.firmwareServer + "firmwareset?typename=out-test-h3&limit=1"
                        : OtaConfig.firmwareServer + "firmwareset?typename=H3&limit=1";
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        ServiceLocator.getInstance().getDeviceApi().isControllerConnected(new SimpleResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                hasController = result;
                ServiceLocator.getInstance().getDeviceApi().isDroneConnected(new SimpleResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        hasDrone = result;
                        // The unpark happens only after both answers are in, because the drone
                        // query is nested inside the controller callback.
                        LockSupport.unpark(FirmwareCheckThread.this);
                    }
                });
            }
        });
        // each asynchronous step blocks here until its callback unparks this thread
        LockSupport.park(this);
        // If the callbacks ran synchronously, the unpark came before the park, and the saved
        // permit makes park return at once, so either order works. With neither device present the
        // check ends before any network work.
        if (!hasController && !hasDrone) {
            listener.onNoDevice();
            return;
        }

        NetworkUtil.bindToWifiNetwork(context, new SimpleResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (!result) {
                    listener.onNoNetwork();
                    // The interrupt marks the failure. It is read right after the park, so the
                    // thread returns without any further device or network calls.
                    interrupt();
                }
                LockSupport.unpark(FirmwareCheckThread.this);
            }
        });
        LockSupport.park(this);

        if (isInterrupted()) return;
        SystemClock.sleep(100);
        if (hasController||hasDrone) {
            ServiceLocator.getInstance().getDeviceApi().refreshDeviceInfo(new SimpleResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    LockSupport.unpark(FirmwareCheckThread.this);
                }
            });
            LockSupport.park(this);
        }

        if (hasController) {
            ServiceLocator.getInstance().getDeviceApi().getControllerVersion(new SimpleResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    controllerVersion = result;
                    LockSupport.unpark(FirmwareCheckThread.this);
                }

            });
            LockSupport.park(this);
        }

        if (hasDrone) {
            ServiceLocator.getInstance().getDeviceApi().getDroneVersion(new SimpleResultCallback<String>() {
                @Override
                public void onResult(String result) {
                    droneVersion = result;
                    Log.d(logTag, "drone device version is " + result);
                    LockSupport.unpark(FirmwareCheckThread.this);
                }
            });
            LockSupport.park(this);
        }

        updateFirmwareUrl();

        // A null body means the server gave nothing usable. The callback reports server disabled,
        // and the thread stops right after the park.
        NetworkUtil.fetchContent(context, firmwareUrl, new SimpleResultCallback<String>() {
            @Override
            public void onResult(String result) {
                responseBody = result;
                if (responseBody == null) {
                    listener.onServerDisabled();
                }
                LockSupport.unpark(FirmwareCheckThread.this);
            }
        });
        LockSupport.park(this);
        if (responseBody == null) return;

        try {
            JSONObject responseJson = new JSONObject(responseBody);
            responseBody = "";
            // Expects the shape data.firmwareset[0].editition[0] holding firmware and notice
            // arrays. A non-success status or a missing key, which throws JSONException, both end
            // in onServerDisabled.
            if (responseJson.getString("status").equals("success")) {
                JSONArray versionArray = responseJson.getJSONObject("data").getJSONArray("firmwareset");
                JSONArray jsonArray = versionArray.getJSONObject(0).getJSONArray("editition").getJSONObject(0).getJSONArray("firmware");
                Log.d(logTag,"jsonArray length is " + jsonArray.length());
                JSONObject droneJson = null;
                JSONObject controllerJson = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    Log.d(logTag, "jsonArray[" + i + "] = " + jsonArray.getJSONObject(i).toString());
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // Component names are compared trimmed and upper-cased, so " controller "
                    // matches. When entries repeat, the last matching one wins.
                    if ("CONTROLLER".equals(jsonObj.getString("component").trim().toUpperCase())) {
                        controllerJson = jsonObj;
                    } else if ("DRONE".equals(jsonObj.getString("component").trim().toUpperCase())) {
                        // A drone entry is kept only if its wifiband appears between underscores
                        // in the drone version, or if its band is G. For example, band A matches a
                        // version that contains _A_.
                        if (droneVersion.contains("_" + jsonObj.getString("wifiband") + "_") || "G".equals(jsonObj.getString("wifiband").toUpperCase())) {
                            droneJson = jsonObj;
                        }
                    }
                }
                // Finding no usable entry for either component is reported the same way as a
                // server failure.
                if (droneJson ==null && controllerJson == null) {
                    listener.onServerDisabled();
                    return;
                }

                /* get notices */
                JSONArray notices = responseJson.getJSONObject("data").getJSONArray("firmwareset").getJSONObject(0).getJSONArray("editition").getJSONObject(0).getJSONArray("notice");

                if (hasDrone && droneJson != null) {
                    try {
                        // A positive upgradeTime replaces OtaConfig.maxRetries, while zero or a
                        // negative value leaves it unchanged. A missing key falls back to fixed
                        // values chosen by model and, for V18S, by wifiband.
                        int time = droneJson.getInt("upgradeTime");
                        if (time > 0)
                            OtaConfig.maxRetries = time;
                    } catch (JSONException e) {
                        switch (ModelConfig.model) {
                            case V18S:
                                switch (droneJson.getString("wifiband").trim().toUpperCase()) {
                                    case "E":
                                        OtaConfig.maxRetries = 208;
                                        break;
                                    case "A":
                                        OtaConfig.maxRetries = 150;
                                        break;
                                    case "C":
                                        OtaConfig.maxRetries = 150;
                                        break;
                                }
                                break;
                            case V18S02:
                                OtaConfig.maxRetries = 215;
                                break;
                            default:
                                break;
                        }
                    }

                    droneFirmware = droneJson.getString("name").trim();
                    // Keeps the text from one character before the first dot up to the last dot.
                    // For example, "fw1.2.3.bin" has its first dot at 3 and its last at 7, so
                    // substring(2, 7) gives "1.2.3".
                    int first = droneFirmware.indexOf(".") - 1;
                    int last = droneFirmware.lastIndexOf(".");
                    droneFirmware = droneFirmware.substring(first, last);

                    if (!FeatureFlags.debugMode) {
                        droneFirmware = "test";
                    }
                }

                // controllerJson can be null here when only a drone entry matched. The resulting
                // NullPointerException is caught below and reported as server disabled.
                if (hasController) {
                    try {
                        int time = controllerJson.getInt("upgradeTime");
                        if (time > 0)
                            OtaConfig.pollIntervalSec = time;
                    } catch (JSONException e) {
                        switch (ModelConfig.model) {
                            case V18S:
                                break;
                            case V18S02:
                                break;
                            default:
                                break;
                        }
                    }

                    responseBody = controllerJson.getString("name").trim();
                    int first = responseBody.indexOf(".") - 1;
                    int last = responseBody.lastIndexOf(".");
                    responseBody = responseBody.substring(first, last);

                    if (!FeatureFlags.verboseLog) {
                        responseBody = "test";
                    }
                }

                // The drone info counts as present only when the drone is connected and a matching
                // entry was found. The controller info takes its presence from the connection
                // alone.
                UpdateInfo droneInfo = new UpdateInfo(false, hasDrone && droneJson != null, droneVersion, droneFirmware, droneJson);
                UpdateInfo controllerInfo = new UpdateInfo(true, hasController,  controllerVersion, responseBody, controllerJson);

                // Reports up to date only when every connected device's UpdateInfo has
                // isTargetMissing false. Otherwise both infos and the notices go to onCheckResult.
                if ((hasDrone && hasController && !droneInfo.isTargetMissing() && !controllerInfo.isTargetMissing())
                        || (hasDrone && !hasController && !droneInfo.isTargetMissing())
                        || (!hasDrone && hasController && !controllerInfo.isTargetMissing())) {
                    listener.onUpToDate();
                } else {
                    listener.onCheckResult(controllerInfo, droneInfo, notices);
                }
            } else {
                listener.onServerDisabled();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onServerDisabled();
        } catch (NullPointerException e) {
            listener.onServerDisabled();
        }
    }
}
