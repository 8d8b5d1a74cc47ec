/*
 * Records where a drone was last seen while armed, so a later screen can show it. start()
 * registers a telemetry listener and a local broadcast receiver. Armed device-state and
 * home-position updates write coordinates and a model name into LastDroneStore's static fields;
 * device-state updates also write the current time. Each such update then persists everything with
 * LastDroneStore.save. The receiver only sets the landed and airborne flags. start must run with a
 * non-null context before stop, because unregistering and saving both use the stored context.
 */
package com.fentarel.android.module.startpage.finddrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.device.DeviceHelper;
import com.fentarel.android.ob.product.ProductManager;
import com.fentarel.android.sdk.net.listener.TelemetryDispatcher;
import com.fentarel.android.sdk.net.listener.TelemetryListener;
import com.fentarel.android.sdk.net.listener.model.DeviceState;

public class DroneStateTracker {
    private static DroneStateTracker instance;
    private Context context;

    private boolean landed;
    private boolean airborne;

    /**
     * Lazily creates the one shared tracker on the first call and returns that same object
     * afterwards, so its flags and stored context carry over between start and stop cycles.
     */
    public static DroneStateTracker getInstance() {
        if (instance == null) {
            instance = new DroneStateTracker();
        }
        return instance;
    }

    public void start(Context context) {
        // A null context returns before anything is registered or stored, and any earlier context
        // stays in place.
        if (context == null) {
            return;
        }
        // Stored before registering, because registerStateReceiver and the listeners'
        // LastDroneStore.save calls both read this field.
        this.context = context;
        TelemetryDispatcher.getInstance().addListener(netListener);
        registerStateReceiver();
    }

    public void stop() {
        TelemetryDispatcher.getInstance().removeListener(netListener);
        unregisterStateReceiver();
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle args = intent.getExtras();
            // The filter built in registerStateReceiver admits only this action, so this is the
            // only case that can be reached.
            switch (action) {
                case "com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE":
                    // A missing extra defaults to 0, which onLandedState ignores, so both flags
                    // stay as they were.
                    int landedState = args.getInt("drone_data_landed_state", 0);
                    onLandedState(landedState);
                    break;
            }
        }
    };

    private void registerStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentarel.android.action.MSG_ID_EXTENDED_SYS_STATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, intentFilter);
    }

    private void unregisterStateReceiver() {
        if (stateReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
        }
    }

    /**
     * A status of 1 marks the drone landed and 2 marks it airborne. Any other value, including the
     * default 0, leaves both flags unchanged.
     */
    private void onLandedState(int status) {
        switch (status) {
            case 1:
                landed = true;
                airborne = false;
                break;
            case 2:
                landed = false;
                airborne = true;
                break;
        }
    }

    private TelemetryListener netListener = new TelemetryListener() {
        @Override
        public void onDeviceState(DeviceState deviceState) {
            // Only updates received while armed are recorded, so the saved position is the last
            // one seen while armed.
            if (DeviceHelper.getInstance().isArmed()) {
                int lat = deviceState.getLat();
                int lng = deviceState.getLng();
                LastDroneStore.setLastTime(System.currentTimeMillis());
                // Telemetry gives fixed-point integers, and dividing by 1e7 gives the decimal
                // value. For example, 473977420 becomes 47.397742.
                LastDroneStore.setLastDroneLat(lat / 1e7);
                LastDroneStore.setLastDroneLng(lng / 1e7);

                // Rewrites the model name when the name saved in preferences differs from the
                // current product's name.
                if (!isSameModel()) {
                    saveModel();
                }

                // Any armed update is treated as airborne, so the flag is set here even if no
                // landed-state broadcast arrived. The first such update also writes the model
                // name.
                if (!DroneStateTracker.this.airborne) {
                    DroneStateTracker.this.airborne = true;
                    saveModel();
                }

                // save writes every cached field, including ones this update did not touch, to
                // preferences in the background.
                LastDroneStore.save(context);
            }
        }

        @Override
        public void onIntTriple(int homeLat, int homeLng, int homeAlt) {
            if (DeviceHelper.getInstance().isArmed()) {
                // Uses the same 1e7 scaling as the drone position. homeAlt is not stored.
                LastDroneStore.setLastHomeLat(homeLat / 1e7);
                LastDroneStore.setLastHomeLng(homeLng / 1e7);

                if (!isSameModel()) {
                    saveModel();
                }

                if (!DroneStateTracker.this.airborne) {
                    DroneStateTracker.this.airborne = true;
                    saveModel();
                }

                LastDroneStore.save(context);
            }
        }
    };

    private boolean isSameModel() {
        if (context != null) {
            // Compares against the persisted model name, not the in-memory LastDroneStore value.
            String model = context.getSharedPreferences("find_drone_data", Context.MODE_PRIVATE).getString("last_model", "");
            return model.equals(currentModelName());
        } else {
            return false;
        }
    }

    /**
     * Product id 1 or 2 maps to a localized name. Any other id, or a null context, gives the empty
     * string.
     */
    private String currentModelName() {
        String model_name = "";
        if (context != null) {
            int productType = ProductManager.getInstance().getProductId();
            if (productType == 1) {
                model_name = context.getResources().getString(R.string.str_fentarel_drone_name);
            } else if (productType == 2) {
                model_name = context.getResources().getString(R.string.product_mantis_g);
            }
        }
        return model_name;
    }

    private void saveModel() {
        LastDroneStore.setLastModel(currentModelName());
    }

}
